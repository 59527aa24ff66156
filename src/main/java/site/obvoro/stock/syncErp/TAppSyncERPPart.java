/*
 * Pushes one part record from the ERP input head into the stock part service, either updating the
 * existing part or appending a new one. The input fields are read first, with the box unit and box
 * rate taken from optional override fields. The supplier's ERP code is translated to an internal
 * code through the supinfo table. A lookup through TAppPartStock decides the branch. The update
 * branch logs class changes and keeps several stored values, and the append branch fills fixed
 * defaults.
 */
package site.obvoro.stock.syncErp;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.LastModified;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.stock.services.TAppPartStock;
import site.obvoro.mis.other.HistoryLevel;

@LastModified(name = "Zhao Ming", date = "2023-09-28")
@Component
@Scope("prototype")
public class TAppSyncERPPart extends CustomService {

    /**
     * Returns true whenever it does not throw. If the lookup's state is not 1, neither branch runs
     * and no tag is written.
     */
    public boolean appendOrExists() throws CusNotFindException, PartNotFindException, WorkingException, DataException, UserNotFindException {
        DataRow head = this.dataIn().head();
        //获取数据
        String PartCode = head.getString("Code_");//编号
        String Brand = head.getString("VineBrand_");//品牌
        String Class1 = head.getString("VineClass1_");//大类
        String Class2 = head.getString("VineClass2_");//中类
        String Class3 = head.getString("VineClass3_");//系列
        String CWCode = head.getString("WHCode_");//仓别
        String Desc = head.getString("Desc_");//品名
        String Spec = head.getString("Spec_");//规格
        String BoxUnit = head.getString("Unit1_");//箱单位
        String strUnit = head.getString("Unit_");//单位
        String boxNum = head.getString("Rate1_");//箱转比
        String Name = head.getString("Name_");//刀模规格
        // An ERP supplier code with no match for this corp becomes an empty supplier code, not an
        // error.
        String supCode = getSupCode(head.getString("SupCode_"));
        String oldCode = head.getString("Drawingno_");//旧编码
        //取外销价，及B、A级价
        double outUP = head.getDouble("SellUPC_");//零售价=C级价
        double outUP2 = head.getDouble("SellUPB_");//PSO，二级外销价=B级价
        double listUP = head.getDouble("SellUPA_");//FSO,一级外销价=A级价
        boolean disable = head.getBoolean("Disable_");
        String LocationCode = head.getString("LocationCode_");
        Integer SupLeadTime = head.getInt("SupLeadTime_");
        boolean finish = head.getBoolean("Finish_");
        // The override fields are checked only when BoxUnit_ exists. Each one replaces Unit1_ or
        // Rate1_ only when it is not blank after trimming, so an all-space BoxNum_ keeps Rate1_.
        if (head.exists("BoxUnit_")) { //最小外包装单位，最小包装转换率
            if (!"".equals(head.getString("BoxUnit_").trim())) { //不为空
                BoxUnit = head.getString("BoxUnit_");
            }
            if (!"".equals(head.getString("BoxNum_").trim())) { //不为空
                boxNum = head.getString("BoxNum_");
            }
        }
        String modifyUser = head.getString("ModifyUser_"); //更新人
        String modifyTime = head.getString("ModifyTime_"); //更新时间

        // headIn is the service's own input head, so values set here are also sent by the later
        // Append() call in the new-part branch.
        TAppPartStock app = Application.getBean(this, TAppPartStock.class);
        DataRow headIn = app.dataIn().head();
        headIn.setValue("Code_", PartCode);
        headIn.setValue("SearchText_", PartCode);
        headIn.setValue("SyncERPToVine", true);
        DataSet dataOut = app.download(this, headIn);

        // Both branches run only when the lookup's state is 1; any other state skips the sync but
        // still returns true.
        if (dataOut.state() == 1) {
            if (dataOut.size() > 0) { //存在修改
                // A separate bean is used for the update, so its input starts empty, and the part
                // is sent as one appended body row rather than in the head.
                TAppPartStock appEdit = Application.getBean(this, TAppPartStock.class);
                DataSet dataSet = appEdit.dataIn();
                dataSet.head().setValue("SyncERPToVine", true);
                dataSet.append();
                dataSet.setValue("Code_", PartCode);
                dataSet.setValue("Brand_", Brand);
                dataSet.setValue("CWCode_", CWCode);

                // Each class level is compared with the stored value, and a 3-year history entry
                // records the old and new values before the new one is written regardless.
                String vineClass1 = dataOut.getString("Class1_");
                if (!Class1.equals(vineClass1)) {
                    String tempStr = String.format("%s 于 %s 在ERP修改了商品 %s 大类，将系统大类由 %s 修改为 %s", modifyUser, modifyTime, PartCode, vineClass1, Class1);
                    HistoryLevel.Year3.append(this, tempStr);
                }
                dataSet.setValue("Class1_", Class1);

                String vineClass2 = dataOut.getString("Class2_");
                if (!Class2.equals(vineClass2)) {
                    String tempStr = String.format("%s 于 %s 在ERP修改了商品 %s 中类，将系统中类由 %s 修改为 %s", modifyUser, modifyTime, PartCode, vineClass2, Class2);
                    HistoryLevel.Year3.append(this, tempStr);
                }
                dataSet.setValue("Class2_", Class2);

                String vineClass3 = dataOut.getString("Class3_");
                if (!Class3.equals(vineClass3)) {
                    String tempStr = String.format("%s 于 %s 在ERP修改了商品 %s 系列，将系统系列由 %s 修改为 %s", modifyUser, modifyTime, PartCode, vineClass3, Class3);
                    HistoryLevel.Year3.append(this, tempStr);
                }
                dataSet.setValue("Class3_", Class3);

                dataSet.setValue("Desc_", Desc);
                dataSet.setValue("Spec_", Spec);
                dataSet.setValue("BoxUnit_", BoxUnit);
                dataSet.setValue("Unit_", strUnit);
                dataSet.setValue("BoxNum_", boxNum);
                dataSet.setValue("AllowDiscount_", 0);
                dataSet.setValue("PartType_", ""); //类别
                dataSet.setValue("InitStock_", 0);
                // Classify_ 1 zeroes the purchase price; any other value keeps the stored InUP_.
                if (dataOut.getInt("Classify_") == 1) { //自制
                    dataSet.setValue("InUP_", 0);
                } else { //外购
                    dataSet.setValue("InUP_", dataOut.getDouble("InUP_"));
                }

                dataSet.setValue("OutUP_", outUP); //零售价

                dataSet.setValue("OutUP2_", outUP2); // PSO，二级外销价

                dataSet.setValue("ListUP_", listUP); // FSO,一级外销价

                dataSet.setValue("CostUP_", 0); //成本价
                dataSet.setValue("Remark_", Name);
                dataSet.setValue("DefaultCW_", LocationCode);//默认仓别编号
                dataSet.setValue("SupCode_", supCode);
                dataSet.setValue("OldCode_", oldCode);
                dataSet.setValue("PurFrontDay_", SupLeadTime);//采购前置天数
                dataSet.setValue("ForbidPur_", finish);//停止采购
                // Delivery cycle, push month and English description and spec are not ERP fields
                // here, so the stored values are sent back unchanged.
                dataSet.setValue("DeliveryCycle_", dataOut.getInt("DeliveryCycle_"));
                dataSet.setValue("PushMonth_", dataOut.getString("PushMonth_"));
                dataSet.setValue("EnDesc_", dataOut.getString("EnDesc_"));
                dataSet.setValue("EnSpec_", dataOut.getString("EnSpec_"));
                // Disable_ true gives Used_ 2; false gives 0.
                if (disable) {
                    dataSet.setValue("Used_", 2);
                } else {
                    dataSet.setValue("Used_", 0);
                }
                // CorpNo_ is set on the row so the modify targets this corp's part.
                dataSet.setValue("CorpNo_", this.getCorpNo());
                // A refused modify surfaces the service's message as a WorkingException.
                if (!appEdit.modify()) {
                    throw new WorkingException(appEdit.message());
                }

                this.dataOut().head().setValue("tag", String.format("料品编号资料 %s 已修改同步完.", PartCode));
            } else {
                // New parts are built on the same head used for the lookup, so SearchText_ set
                // earlier is still present.
                headIn.setValue("Code_", PartCode);
                headIn.setValue("Brand_", Brand);
                headIn.setValue("CWCode_", CWCode);
                headIn.setValue("Class1_", Class1);
                headIn.setValue("Class2_", Class2);
                headIn.setValue("Class3_", Class3);
                headIn.setValue("Desc_", Desc);
                headIn.setValue("Spec_", Spec);
                headIn.setValue("BoxUnit_", BoxUnit);
                headIn.setValue("Unit_", strUnit);
                headIn.setValue("BoxNum_", boxNum);
                headIn.setValue("AllowDiscount_", 0);
                headIn.setValue("PartType_", "");
                headIn.setValue("InitStock_", 0);
                // New parts always start with zero purchase, cost and initial stock values.
                headIn.setValue("InUP_", 0);
                headIn.setValue("OutUP_", outUP);
                headIn.setValue("OutUP2_", outUP2);
                headIn.setValue("ListUP_", listUP);
                headIn.setValue("CostUP_", 0);
                headIn.setValue("SyncERPToVine", true);
                headIn.setValue("Remark_", Name);
                headIn.setValue("DefaultCW_", LocationCode);
                headIn.setValue("SupCode_", supCode);
                headIn.setValue("OldCode_", oldCode);
                headIn.setValue("PurFrontDay_", SupLeadTime);//采购前置天数
                headIn.setValue("ForbidPur_", finish);
                // New parts get a fixed delivery cycle of 3; updates keep whatever is stored.
                headIn.setValue("DeliveryCycle_", 3);
                if (disable) {
                    headIn.setValue("Used_", 2);
                } else {
                    headIn.setValue("Used_", 0);
                }
                // A failed append throws, so the success tag is written only after the part
                // exists.
                if (!app.Append()) {
                    throw new WorkingException(app.message());
                }
                this.dataOut().head().setValue("tag", String.format("料品编号资料 %s 已同步完成.", PartCode));
            }
        }
        return true;
    }

    /**
     * Looks up the internal supplier Code_ in supinfo by this corp and the ERP code, returning ""
     * when no row matches.
     */
    private String getSupCode(String erpCode) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("ERPCode_", erpCode);
        f.add("select Code_ from %s ", "supinfo");
        MysqlQuery cdsTmp = f.open();
        return cdsTmp.eof() ? "" : cdsTmp.getString("Code_");
    }
}
