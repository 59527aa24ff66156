/*
 * Lists and edits which warehouse codes each user of the current corporation may access, stored as
 * user/warehouse pairs in WHAccess. download reads the stored pairs joined to either the
 * consignment warehouse list or the normal warehouse list, chosen by the isCsm head flag. When the
 * request filters by one warehouse it pads the result with the corporation's users, and when it
 * filters by one user it pads it with the active warehouses. Each row then gets a user name and a
 * Status_ flag. save walks the input rows and inserts or deletes pairs according to the append and
 * delete head flags.
 */
package site.obvoro.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;

@Component
@Scope("prototype")
public class TAppWHAccess extends CustomService {

    /**
     * 取得员工授权的仓别
     */
    public boolean download() throws WorkingException {
        String corpNo = getCorpNo();

        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        String isCsm = headIn.getString("isCsm");

        f.byField("wh.CorpNo_", corpNo);
        f.add("select wh.UserCode_,wh.CWCode_ from %s wh ", "WHAccess");
        // Only the exact string "true" selects the consignment list; a missing or other value uses
        // stockcwlist. The inner join drops stored pairs whose warehouse is absent from the chosen
        // list or inactive there.
        if ("true".equals(isCsm)) {
            f.add(
                    "inner join %s sl on wh.CorpNo_=sl.corp_no_ and wh.CWCode_=sl.csm_cw_code_ and used_<2",
                    "t_cw_entrust_list");
        } else {
            f.add(
                    "inner join %s sl on wh.CorpNo_=sl.CorpNo_ and wh.CWCode_=sl.CWCode_ and sl.Disable_=0",
                    "stockcwlist");
        }

        if (headIn.hasValue("UserCode_")) {
            f.byField("wh.UserCode_", headIn.getString("UserCode_"));
        }

        if (headIn.hasValue("CWCode_")) {
            f.byField("wh.CWCode_", headIn.getString("CWCode_"));
        }

        DataSet dataOut = this.dataOut().appendDataSet(f.open());

        // With a warehouse filter, each corporation user not already granted is appended with only
        // UserCode_ set, so CWCode_ stays empty and Status_ later comes out false; the caller sees
        // every user, granted or not.
        if (headIn.hasValue("CWCode_")) {
            ServiceSign svr = AdminServices.ApiUserInfo.loadList.callRemote(new CenterToken(this), DataRow.of("CorpNo_", corpNo));
            // A failed remote user lookup aborts the whole download with that service's message.
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet ds = svr.dataOut();
            while (ds.fetch()) {
                if (!dataOut.locate("UserCode_", ds.getString("Code_"))) {
                    dataOut.append();
                    dataOut.setValue("UserCode_", ds.getString("Code_"));
                }
            }
            dataOut.setSort("UserCode_");
        }
        // With a user filter, each active warehouse not yet in the output is appended without a
        // user code. If both filters are given, both kinds of padding rows end up in the same
        // result.
        if (headIn.hasValue("UserCode_")) {
            BuildQuery other = new BuildQuery(this);
            if ("true".equals(isCsm)) {
                other.byField("corp_no_", corpNo);
                other.byParam("used_<2");
                other.add("select csm_cw_code_ as CWCode_,remark_ as Remark_,stock_state_ as StockState_");
                other.add("from %s", "t_cw_entrust_list");
            } else {
                other.byField("CorpNo_", corpNo);
                other.byField("Disable_", false);
                other.add("select CWCode_,Remark_,NotScan_,StockState_ from %s", "stockcwlist");
            }
            MysqlQuery ds = other.open();
            while (ds.fetch()) {
                if (!dataOut.locate("CWCode_", ds.getString("CWCode_"))) {
                    dataOut.append();
                    dataOut.setValue("CWCode_", ds.getString("CWCode_"));
                    dataOut.setValue("Remark_", ds.getString("Remark_"));
                    dataOut.setValue("NotScan_", ds.getString("NotScan_"));
                    dataOut.setValue("StockState_", ds.getString("StockState_"));
                }
            }
            dataOut.setSort("CWCode_");
        }

        // Rewinds the cursor before visiting every row, since the appends above moved it.
        dataOut.first();
        while (dataOut.fetch()) {
            String userCode = dataOut.getString("UserCode_");
            if (!"".equals(userCode)) {
                dataOut.setValue("UserName", UserList.getName(userCode));
            }
            // Status_ is true only when both codes are non-empty. For example, a padded user row
            // with CWCode_ "" gets false, and a stored pair gets true.
            boolean status = "".equals(userCode) || "".equals(dataOut.getString("CWCode_"));
            dataOut.setValue("Status_", !status);
        }

        return true;
    }

    /**
     * Loads every WHAccess row of the corporation once and matches each input row against them by
     * the UserCode_ and CWCode_ pair. exists is read before any change. So with both flags set, a
     * missing pair is appended and kept, and an existing pair is deleted.
     */
    public boolean save() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.add("select * from %s ", "WHAccess");
        MysqlQuery ds2 = f.open();

        while (this.dataIn().fetch()) {
            String userCode = this.dataIn().getString("UserCode_");
            String cwCode = this.dataIn().getString("CWCode_");
            boolean exists = ds2.locate("UserCode_;CWCode_", userCode, cwCode);

            // head.exists tests only that the key is present, not its value. An already stored
            // pair is left untouched, so no duplicate is inserted.
            if (headIn.exists("append") && !exists) {
                ds2.append();
                ds2.setValue("CorpNo_", this.getCorpNo());
                ds2.setValue("UserCode_", userCode);
                ds2.setValue("CWCode_", cwCode);
                ds2.setValue("UpdateUser_", this.getUserCode());
                ds2.setValue("UpdateDate_", new Datetime());
                ds2.setValue("AppUser_", this.getUserCode());
                ds2.setValue("AppDate_", new Datetime());
                ds2.post();
            }

            if (headIn.exists("delete")) {
                // Deleting a pair that is not stored is silently ignored.
                if (exists) {
                    ds2.delete();
                }
            }
        }

        return true;
    }

}
