/*
 * Lists and updates rows of the SyncERP table for the current corp: download() filters and
 * decorates rows for display, and modify() changes one row's Status_.
 */
package site.obvoro.stock.syncErp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;

@Component
@Scope("prototype")
public class TAppSyncERPStatus extends CustomService {

	/**
	 * Only filters whose input has a value are applied; the corp filter is always applied. Rows
	 * are ordered by AppDate_.
	 */
	public boolean download() {
		DataRow headIn = this.dataIn().head();

		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		if (headIn.hasValue("Status_"))
			f.byField("Status_", headIn.getInt("Status_"));
		if (headIn.hasValue("UID_"))
			f.byField("UID_", headIn.getInt("UID_"));
		if (headIn.hasValue("TBNo_"))
			f.byField("TBNo_", headIn.getString("TBNo_"));
		if (headIn.hasValue("ProjCode_"))
			f.byField("ProjCode_", headIn.getString("ProjCode_"));
		// AppDateTo_ must be given along with AppDateFrom_; it is moved forward one day so that
		// rows from the whole final day fall inside the range.
		if (headIn.hasValue("AppDateFrom_"))
			f.byBetween("AppDate_", headIn.getDatetime("AppDateFrom_"), headIn.getDatetime("AppDateTo_").inc(Datetime.DateType.Day, 1));
		if (headIn.hasValue("DataIn_"))
			f.byLink(new String[] { "DataIn_" }, headIn.getString("DataIn_"));

		f.add("select * from %s ", "SyncERP");
		f.setOrderText("order by AppDate_");
		MysqlQuery cdsTmp = f.open();
		while (cdsTmp.fetch()) {
			dataOut().append();
			dataOut().copyRecord(cdsTmp.current(), new String[0]);
			String dataIn = cdsTmp.getString("DataIn_");
			// Long payloads are shortened for display: a 55-character DataIn_ becomes its first 40
			// characters plus "...", and 40 or fewer are kept as is.
			dataOut().setValue("ShortDataIn_", dataIn.length()>40?dataIn.substring(0, 40)+"...":dataIn);
			String appUser = cdsTmp.getString("AppUser_");
			dataOut().setValue("AppName_", UserList.getName(appUser));
			String updateUser = cdsTmp.getString("UpdateUser_");
			dataOut().setValue("UpdateName_", UserList.getName(updateUser));
		}

		return true;
	}

	/**
	 * UID_ is required, and a missing row stops the call through DataValidateException. Status_
	 * defaults to 0 when it is not given.
	 */
	public boolean modify() throws DataValidateException {
		String uid = this.dataIn().head().getString("UID_");
		DataValidateException.stopRun("参数传递错误", "".equals(uid));
		int status = this.dataIn().head().getInt("Status_");

		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		f.byField("UID_", uid);
		f.add("select * from %s", "SyncERP");
		MysqlQuery cdsTmp = f.open();
		DataValidateException.stopRun("找不到该数据信息", cdsTmp.eof());
		cdsTmp.edit();
		cdsTmp.setValue("Status_", status);
		cdsTmp.post();

		return true;
	}
}
