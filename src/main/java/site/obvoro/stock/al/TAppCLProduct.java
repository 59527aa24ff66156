package site.obvoro.stock.al;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.stock.entity.ClproductEntity;

@Component
@Scope("prototype")
public class TAppCLProduct extends CustomService {

	public DataSet Search(IHandle handle, DataRow headIn) {
		BuildQuery f = new BuildQuery(this);
		f.add("select * from %s ", "CLProduct"); //定义查询表
		// 条件
		f.byField("CorpNo_", this.getCorpNo());

		if (headIn.hasValue("TBNo_")) {
			f.byField("TBNo_", headIn.getString("TBNo_")); //单据编号
		}
		if (headIn.hasValue("PartCode_")) { //半成品编号
			f.byField("PartCode_", headIn.getString("PartCode_"));
		}
		//商品编号,规格,品名条件
		if (headIn.hasValue("SearchText_")) {
			f.byLink(new String[] { "PartCode_", "Desc_", "Spec_" },
					headIn.getString("SearchText_"));
		}
		// 是否为退货弹出框，只有 1 时才过滤
		if (headIn.hasValue("IsReturn_")) {
			String isReturn = headIn.getString("IsReturn_");
			// Only "1" adds a filter; any other value lists returned and non-returned documents
			// alike.
			if ("1".equals(isReturn)) {
				f.byField("IsReturn_", isReturn);
			}
		}
		if (headIn.hasValue("TBDate_From")) { // 日期条件
			// TBDate_To is read whenever TBDate_From is present, even if the caller did not send
			// it.
			f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
		}

		if (headIn.hasValue("MaxRecord_")) {
			f.setMaximum(headIn.getInt("MaxRecord_"));
		}

		// With ShowAllCus on, the caller chooses whose documents to list (everyone's when none is
		// named); otherwise the list is limited to the current user.
		if (ShowAllCus.isOn(this)) {
			if (headIn.hasValue("AppUser_"))
				f.byField("AppUser_", headIn.getString("AppUser_"));
		} else {
			f.byField("AppUser_", this.getUserCode());
		}
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay)) {
			// Hides documents dated more than ADay days before today.
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
		}
		f.setOrderText("order by TBDate_,TBNo_");
		MysqlQuery cdsTmp = f.openReadonly();
		// AppName and UpdateName are filled only in the returned data set, not stored in the
		// table.
		while (cdsTmp.fetch()) {
			String appUser = cdsTmp.getString("AppUser_");
			cdsTmp.setValue("AppName", UserList.getName(appUser));
			String updateUser = cdsTmp.getString("UpdateUser_");
			cdsTmp.setValue("UpdateName", UserList.getName(updateUser));
		}
		return cdsTmp.setState(1).disableStorage();
	}

	public boolean Append() throws WorkingException {
		try (Transaction tx = new Transaction(this)) {
			// The number is generated inside the transaction, and the existence check guards
			// against reusing a number already in the table.
			String TBNo = BuildTBNo.CreateOfTB(this, TBType.CL);
			DataRow headIn = this.dataIn().head();
			EntityOne.open(this, ClproductEntity.class, TBNo)
					.isPresentThrow(() -> new WorkingException(String.format("拆零单号 %s 已经存在！", TBNo)))
					.orElseInsert(cl -> {
						//数据存储
						cl.setTBNo_(TBNo);
						cl.setCorpNo_(this.getCorpNo());
						cl.setTBDate_(headIn.getFastDate("TBDate_"));
						cl.setIt_(headIn.getInt("It_"));
						cl.setPartCode_(headIn.getString("PartCode_"));
						cl.setDesc_(headIn.getString("Desc_"));
						cl.setSpec_(headIn.getString("Spec_"));
						cl.setUnit_(headIn.getString("Unit_"));
						cl.setNum_(headIn.getDouble("Num_"));
						cl.setGoodUP_(headIn.getDouble("GoodUP_"));
						cl.setOriUP_(headIn.getDouble("OriUP_"));
						cl.setRemark_(headIn.getString("Remark_"));
						cl.setIsReturn_(headIn.getBoolean("IsReturn_"));
						cl.setFinish_(headIn.getInt("Finish_"));
						//计算原币销售总额
						cl.setOriAmount_(cl.getNum_() * cl.getOriUP_());
					});
			this.dataOut().head().setValue("TBNo_", TBNo);
			tx.commit();
		}
		return true;
	}

	public boolean Modify() throws TBNoNotFindException, WorkingException {
		try (Transaction tx = new Transaction(this)) {
			DataRow headIn = this.dataIn().head();
			String TBNo = headIn.getString("TBNo_"); //单据编号
			// Only an empty number is rejected here; an unknown one is rejected by isEmptyThrow
			// below.
			if ("".equals(TBNo)) {
				throw new WorkingException("拆零单号不允许为空！");
			}
			EntityOne.open(this, ClproductEntity.class, TBNo)
					.isEmptyThrow(() -> new WorkingException(String.format("%s 找不到单据编号", TBNo)))
					.update(cl -> {
						cl.setNum_(headIn.getDouble("Num_"));
						cl.setRemark_(headIn.getString("Remark_"));
						//计算原币销售总额
						cl.setOriAmount_(cl.getNum_() * cl.getOriUP_());
					});
					
			tx.commit();
		}
		return true;
	}

	public boolean Download() throws WorkingException {
		boolean Result = false;
		String TBNo = dataIn().head().getString("TBNo_");
		if ("".equals(TBNo)) {
			throw new WorkingException("拆零单号不允许为空！");
		}
		MysqlQuery cdsTmp = new MysqlQuery(this);
		cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "CLProduct", this.getCorpNo(),
				Utils.safeString(TBNo));
		cdsTmp.open();
		if (cdsTmp.eof()) {
			throw new WorkingException(String.format("拆零单号 %s 不存在！", TBNo));
		}
		dataOut().head().copyValues(cdsTmp.current());
		String appUser = cdsTmp.getString("AppUser_");
		dataOut().head().setValue("AppName", UserList.getName(appUser));
		String updateUser = cdsTmp.getString("UpdateUser_");
		dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
		Result = true;
		return Result;
	}

	public boolean Delete() throws WorkingException {
		try (Transaction tx = new Transaction(this)) {
			DataRow headIn = this.dataIn().head();
			String TBNo = headIn.getString("TBNo_"); //单据编号
			if ("".equals(TBNo)) {
				throw new WorkingException("拆零单号不允许为空！");
			}
			EntityOne.open(this, ClproductEntity.class, TBNo)
					.isEmptyThrow(() -> new WorkingException(String.format("拆零单号 %s 不存在！", TBNo)))
					.delete();
			tx.commit();
		}
		return true;
	}

	public boolean UpdateIsReturn() throws WorkingException {
		try (Transaction tx = new Transaction(this)) {
			DataRow headIn = this.dataIn().head();
			this.dataIn().first();
			// The IsReturn_ flag comes from the head and is applied to every row's document. One
			// unknown number throws before commit, so none of the rows is committed.
			while (this.dataIn().fetch()) {
				String TBNo = this.dataIn().getString("TBNo_");
				EntityOne.open(this, ClproductEntity.class, TBNo)
						.isEmptyThrow(() -> new WorkingException(String.format("拆零单号 %s 不存在！", TBNo)))
						.update(cl -> {
							cl.setIsReturn_(headIn.getBoolean("IsReturn_"));
							// Return date is stamped with the current time when the flag is set
							// and cleared otherwise, and Finish_ mirrors the flag (1 or 0).
							cl.setRetureDate_(headIn.getBoolean("IsReturn_") ? new Datetime() : null);
							cl.setFinish_(headIn.getBoolean("IsReturn_") ? 1 : 0);
						});
			}
			tx.commit();
		}
		return true;
	}
}
