/*
 * Serves per-warehouse (CWCode_) stock and safety-stock data. The query methods build filtered SQL
 * over PartInfo, joined to StockNum rows for the current year-month, to PartStock or to
 * t_safestock_compute, and append the results to dataOut. The update methods write lower and upper
 * limits through UpdateSafeNum or SafestockComputeEntity. The part-mapping methods keep part_sup
 * and part_cus rows in step with a supplier corporation inside one Transaction.
 * AutoSafestockCompute turns 90 days of posted movements into daily averages and limits and copies
 * them into this month's StockNum rows; partStock must run after that step, because it sums those
 * rows per part into PartStock.
 */
package site.obvoro.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.WebMethod;
import cn.cerc.mis.core.WebService;

import java.util.List;

import org.springframework.context.annotation.Scope;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.crm.services.TAppCusShareBrand;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.entity.SafestockComputeEntity;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.stock.bo.GetMrpNum;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.UpdateSafeNum;

/**
 * Prototype scope makes the container build a new instance for each lookup instead of sharing one,
 * so the dataIn()/dataOut() state used by the methods is not shared between instances.
 */
@Scope("prototype")
@WebService(describe = "储位库存总表管理")
public class TAppStockCWT extends CustomService {

    /**
     * Lists active parts that are not model parts (Used_<2, UPControl_>=0, Classify_<>1) with
     * their StockNum row for this month. The left join keeps parts that have no stock row; their
     * st columns come back null. Each head field is an optional filter that applies only when the
     * field exists.
     */
    public boolean Download() {
        // The year-month key is compared with StockNum.YM_ and is placed unquoted into the join
        // condition.
        String ym = new Datetime().getYearMonth();
        DataRow headIn = dataIn().head();

        // 取出相关商品资料
        BuildQuery f = new BuildQuery(this);
        // The corporation filter always applies; the other conditions are added on top of it.
        f.byField("pi.CorpNo_", getCorpNo());
        f.byParam("pi.Used_<2 and pi.UPControl_>=0 and pi.Classify_<>1");
        if (headIn.exists("BrandText_")) {
            f.byField("pi.Brand_", headIn.getString("BrandText_"));
        }
        if (headIn.exists("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.exists("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.exists("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.exists("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // SearchText_ is matched across the descriptive and code columns listed here, so one text
        // box can hit brand, class, code, description, spec, pinyin code or either barcode.
        if (headIn.exists("SearchText_")) {
            f.byLink(new String[]{"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "pi.Desc_",
                    "pi.Spec_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_"}, headIn.getString("SearchText_"));
        }
        // The "or st.CWCode_ is null" branch keeps parts that have no StockNum row this month when
        // a warehouse filter is given; without it the left join would act like an inner join.
        if (headIn.exists("CWCode_")) {
            f.byParam(String.format("(st.CWCode_=N'%s' or st.CWCode_ is null)",
                    Utils.safeString(headIn.getString("CWCode_"))));
        }
        // Index_ 1 to 4 sorts by the lower or upper safety limit, ascending or descending, with
        // UpdateDate_ as the tie-breaker. Any other number sorts by UpdateDate_ alone. Without
        // Index_, no order text is set.
        if (headIn.exists("Index_")) {
            switch (headIn.getInt("Index_")) {
                case 1:
                    f.setOrderText("order by st.SafeStock_, st.UpdateDate_ ");
                    break;
                case 2:
                    f.setOrderText("order by st.SafeStock_ desc, st.UpdateDate_ ");
                    break;
                case 3:
                    f.setOrderText("order by st.UpSafeStock_, st.UpdateDate_ ");
                    break;
                case 4:
                    f.setOrderText("order by st.UpSafeStock_ desc, st.UpdateDate_ ");
                    break;
                default:
                    f.setOrderText("order by st.UpdateDate_ ");
            }
        }

        // With user accreditation switched on, a part is kept only if the user has a UserAccredit
        // row whose ObjCode_ is a prefix of the part's ObjType_. For example, ObjCode_ '01'
        // matches ObjType_ '0103' but not '0201'.
        if (PdmTools.enableUserAccredit(this)) {
            String sql = String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode());
            f.byParam(sql);
        }

        f.add("select st.CorpNo_,st.SafeStock_,st.UpSafeStock_,");
        f.add("pi.Code_ as PartCode_,st.CWCode_,st.Stock_,st.UpdateUser_,st.UpdateDate_,");
        f.add("pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_ ");
        // The table names are passed as format arguments, so the SQL text carries only the alias
        // placeholders.
        f.add("from %s pi ", "PartInfo");
        f.add("left join %s st on st.CorpNo_=N'%s' ", "StockNum", getCorpNo());
        f.add("and st.PartCode_=pi.Code_ and st.YM_=%s", ym);

        // open() runs the assembled query with every filter and order set above; all conditions
        // must be added before this call.
        MysqlQuery ds = f.open();
        // Walks every fetched row and adds UpdateName, resolved from UpdateUser_ through the
        // UserList cache, before the whole set is copied to the output.
        while (ds.fetch()) {
            String updaeUser = ds.getString("UpdateUser_");
            ds.setValue("UpdateName", UserList.getName(updaeUser));
        }

        dataOut().appendDataSet(ds);
        return true;
    }

    // 取出相关的客户商品资料
    public boolean Download_PartInfo() throws CusNotFindException, SupNotFindException, DataValidateException {
        // Reads one part from another corporation's PartInfo, so it needs the partner's
        // corporation number rather than a local code.
        DataRow headIn = dataIn().head();
        // 取出相关商品资料
        MysqlQuery cdsTmp = new MysqlQuery(this);
        String CusCode = headIn.getString("CusCode");
        String VineCorp;
        // When IsCus_ is true, CusCode is resolved as a supplier of this corporation; otherwise it
        // goes through the customer share-brand lookup. Either way, CusPart is then read from that
        // corporation's rows.
        if (headIn.getBoolean("IsCus_"))
            VineCorp = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), CusCode);
        else
            VineCorp = TAppCusShareBrand.GetCusVineCorp(this, CusCode);
        String CusPart = headIn.getString("CusPart");
        cdsTmp.add(
                "select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,pi.Unit_ from %s pi where pi.CorpNo_=N'%s' and pi.Code_=N'%s'",
                "PartInfo", VineCorp, CusPart);
        // Returns at most the single part whose code matches; an unknown code yields an empty set
        // with success.
        cdsTmp.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Returns one figure, CurStock_, in the output head for the given part and warehouse.
     */
    public boolean getCWCodeStock() {
        DataRow headIn = dataIn().head();
        String WHCode = headIn.getString("WHCode_");
        String PartCode = headIn.getString("PartCode_");
        // AvailableStockOption decides whether CurStock_ is the available quantity or the physical
        // stock count.
        if (AvailableStockOption.isOn(this)) {
            //可用库存
            dataOut().head().setValue("CurStock_", GetStockDetail.getAvaiNum(this, PartCode, WHCode));
        } else {
            //实际库存
            dataOut().head().setValue("CurStock_", GetStockDetail.getStockNum(this, PartCode, WHCode));
        }
        return true;
    }

    // 取出所有的商品资料
    public boolean Search() {
        // Unlike Download, this applies no Used_, UPControl_ or Classify_ restriction and no
        // accreditation filter, so any part of the corporation that matches the optional filters
        // can be returned.
        DataRow headIn = dataIn().head();
        boolean Result = false;
        // 查询商品资料
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        if (headIn.exists("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.exists("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.exists("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.exists("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.exists("SearchText_")) {
            String value = headIn.getString("SearchText_");
            String[] filds = {"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "pi.Desc_",
                    "pi.Spec_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_",};
            f.byLink(filds, value);
        }
        if (headIn.exists("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,");
        f.add("pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_ ");
        // The array form passes the table name as the single format argument, which is the same as
        // the plain string form used elsewhere.
        f.add("from %s pi", new Object[]{"PartInfo"});

        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        Result = true;
        return Result;
    }

    // 取出商品库存记录
    public boolean Search2() {
        // Lists the parts held in one warehouse this month. The inner join with StockNum drops
        // parts that have no stock row there. Stock_ is returned twice, the second time as Num_,
        // and InUP_ is returned as OriUP_.
        DataRow headIn = dataIn().head();
        String CWCode = headIn.getString("CWCode_");
        // Only an empty string is rejected; the caller receives a failure message instead of an
        // empty list.
        if ("".equals(CWCode)) {
            return fail("源头存储仓别不允许为空！");
        }
        // 查询商品资料

        BuildQuery f = new BuildQuery(this);
        f.byField("p.CorpNo_", getCorpNo());
        if (PdmTools.enableUserAccredit(this)) { // 启用人员授权
            String sql = String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(p.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode());
            f.byParam(sql);
        }
        // The current year-month restricts stock rows to this month's period, as in Download.
        f.byField("ps.YM_", new Datetime().getYearMonth());
        f.byField("ps.CWCode_", CWCode);
        if (headIn.exists("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.add("select p.Code_ as PartCode_,p.InUP_ as OriUP_,p.Desc_,p.Spec_,p.Unit_,ps.Stock_,ps.Stock_ as Num_");
        f.add("from %s p ", new Object[]{"PartInfo"});
        f.add("inner join %s ps on p.CorpNo_=ps.CorpNo_ and p.Code_=ps.PartCode_", new Object[]{"StockNum"});
        MysqlQuery cdsTmp = f.open();
        // An empty result counts as failure, so callers never get success with no rows.
        if (!cdsTmp.eof()) {
            dataOut().appendDataSet(cdsTmp);
            return true;
        } else {
            return fail(String.format("源头存储仓别 %s 没有库存，请检查！", CWCode));
        }
    }

    // 修改商品资料的安全库存
    public boolean UpdateNum_SafeCWT() throws DataValidateException {
        // Every body row is validated and written inside one transaction. Commit is reached only
        // after all rows pass, so one bad row, for example upper 5 below lower 10, aborts the
        // whole batch.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            // The warehouse comes from the head and applies to every body row; rows carry only
            // part codes and limits.
            String cwCode = dataIn().head().getString("CWCode_");
            // 修改商品资料
            dataIn.first();
            UpdateSafeNum obj = new UpdateSafeNum();
            obj.init(this);
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                double safeStock = dataIn.getDouble("SafeStock_");
                double upSafeStock = dataIn.getDouble("UpSafeStock_");
                // Equal limits are accepted: lower 10 with upper 10 passes, while lower 10 with
                // upper 5 throws.
                if (upSafeStock < safeStock) {
                    throw new DataValidateException(String.format("商品 %s，仓别 %s，安全库存上限必须大于等于安全库存下限！", partCode, cwCode));
                }
                // The single UpdateSafeNum object is reused; setting the part code before each
                // update points it at that row's part.
                obj.setPartCode(partCode);
                obj.update(cwCode, safeStock, upSafeStock);
            }
            tx.commit();
            return true;
        }
    }

    public boolean ResetStockCWT() {
        return true;
    }

    // 双方取消商品对照
    public boolean DeletePartCodeCompare() throws SupNotFindException, DataValidateException {
        // All three head fields must be non-empty. The supplier code is resolved to the supplier's
        // corporation number, and then the remote and local deletions run inside the transaction.
        try (Transaction tx = new Transaction(this)) {
            boolean Result = false;
            DataRow headIn = dataIn().head();
            String cusPart = headIn.getString("CusPart_");
            if ("".equals(cusPart)) {
                throw new DataValidateException("错误的调用方式：商品料号不允许为空！");
            }
            String partCode = headIn.getString("PartCode_");
            if ("".equals(partCode)) {
                throw new DataValidateException("错误的调用方式：上游商品料号不允许为空！");
            }
            // 上游供应商代码
            String supCode = headIn.getString("SupCode_");
            if ("".equals(supCode)) {
                throw new DataValidateException("错误的调用方式：供应商代码不允许为空！");
            }
            // The lookup throws SupNotFindException when the supplier cannot be resolved, before
            // anything is deleted.
            String vineCorp = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
            // 修改供应商资料
            deletePartCus_Sup(vineCorp, partCode, cusPart);
            Result = true;
            // Reaching this point means no exception was thrown, so the transaction is committed.
            if (Result) {
                tx.commit();
            }
            return Result;
        }
    }

    /**
     * Deletes the mapping on the supplier's side first, through a remote call. A remote failure
     * throws before any local row is touched. Locally, PartCode_ holds this corporation's code
     * (cusPart) and SupPart_ holds the supplier's code (partCode), the same layout
     * modifyPartCus_Sup2 writes.
     */
    private void deletePartCus_Sup(String vineCorp, String partCode, String cusPart) throws DataValidateException {
        // 修改供应商资料
        ServiceSign svr = PdmServices.ApiCusPart.deletePart_Cus.callRemote(new RemoteToken(this, vineCorp),
                DataRow.of("SupCorpNo_", vineCorp, "CusCorpNo_", this.getCorpNo(), "PartCode_", partCode, "CusPart_",
                        cusPart));
        // The remote call runs outside the local transaction, so its result is checked explicitly
        // and turned into an exception.
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }

        // 取消本公司维护的商品对照资料
        MysqlQuery dsSup = new MysqlQuery(this);
        dsSup.add("select * from %s ", "part_sup");
        dsSup.add("where CorpNo_='%s' and SupCorpNo_='%s' ", this.getCorpNo(), vineCorp);
        dsSup.add("and PartCode_='%s' and SupPart_='%s' ", cusPart, partCode);
        dsSup.open();
        // Deletes only the current row, the first match; a missing local row is not treated as an
        // error.
        if (!dsSup.eof()) {
            dsSup.delete();
        }
    }

    // 双方绑定商品对照
    public boolean ModifyPartCodeCompare() throws SupNotFindException, DataValidateException {
        // Binds this corporation's part CusPart to the supplier's part PartCode. The local part
        // must exist and must not be a model part (Classify_=1). The supplier's part, read through
        // its remote API, must meet the same two conditions.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            String corpNo = headIn.getString("CorpNo");
            // The head's CorpNo is this corporation's code for the supplier. It is resolved to the
            // supplier's corporation number here and later stored as SupCode_.
            String vineCorp = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), corpNo);
            String partCode = headIn.getString("PartCode");
            String cusPart = headIn.getString("CusPart");
            // 取出下游客户的编号
            String cusCode = TAppCusShareBrand.GetMyCusCode(this, vineCorp);

            // 检查是否为型号商品，如果是则不能绑定
            MysqlQuery cdsPart = new MysqlQuery(this);
            cdsPart.add("select Brand_,Classify_ from %s where CorpNo_='%s' and Code_='%s'", "PartInfo",
                    this.getCorpNo(), cusPart);
            cdsPart.open();
            // A missing local part stops the binding before any remote call is made.
            if (cdsPart.eof()) {
                throw new DataValidateException("商品品牌不存在，请确认！");
            }
            if (cdsPart.getInt("Classify_") == 1) {
                throw new DataValidateException(String.format("商品编号 %s 为型号商品，不允许设置对照关系", cusPart));
            }

            // The supplier's PartInfo is read through its own service using a token for that
            // corporation, not from the local database.
            ServiceSign svrSupPart = PdmServices.ApiPartInfo.openSinglePart.callRemote(new RemoteToken(this, vineCorp),
                    DataRow.of("PartCode_", partCode));
            if (svrSupPart.isFail()) {
                throw new DataValidateException(svrSupPart.message());
            }
            DataSet cdsTmp = svrSupPart.dataOut();
            // An empty remote result means the supplier has no such part code.
            if (cdsTmp.eof()) {
                throw new DataValidateException("商品品牌不存在，请确认！");
            }
            if (cdsTmp.getInt("Classify_") == 1) {
                throw new DataValidateException(String.format("上游料号 %s 为型号商品，不允许设置对照关系", partCode));
            }

            // 取出资料后提交给上游供应商
            modifyPartCus_Sup2(vineCorp, cusCode, partCode, cusPart, corpNo);
            // Commit happens only after both the remote append and the local upsert have
            // succeeded.
            tx.commit();
            return true;
        }
    }

    /**
     * Upserts the mapping on both sides: first the supplier's part_cus through
     * appendPart_CusBySync, then the local part_sup row. The local row is keyed by corporation,
     * supplier corporation, supplier code and this corporation's part code, so binding again
     * replaces SupPart_ for that local part.
     */
    private void modifyPartCus_Sup2(String vineCorp, String cusCode, String partCode, String cusPart, String supCode)
            throws DataValidateException {
        // 修改上游供应商的商品对照资料
        DataRow headIn = new DataRow();
        headIn.setValue("CusCode_", cusCode);
        headIn.setValue("CusCorpNo_", this.getCorpNo());
        headIn.setValue("PartCode_", partCode);
        headIn.setValue("CusPartCode_", cusPart);
        // A remote failure throws before the local row is written.
        ServiceSign svr = PdmServices.ApiCusPart.appendPart_CusBySync.callRemote(new RemoteToken(this, vineCorp),
                headIn);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }

        // 修改本公司的商品对照资料
        MysqlQuery dsSup = new MysqlQuery(this);
        dsSup.add("select * from %s ", "part_sup");
        dsSup.add("where CorpNo_='%s' and SupCorpNo_='%s' and SupCode_='%s' ", this.getCorpNo(), vineCorp, supCode);
        dsSup.add("and PartCode_='%s' ", cusPart);
        dsSup.open();
        // An existing row is edited; otherwise a new row gets its key fields. Both paths then set
        // SupPart_ and the audit fields, so AppUser_ and AppDate_ are overwritten on edit too.
        if (!dsSup.eof())
            dsSup.edit();
        else {
            dsSup.append();
            dsSup.setValue("CorpNo_", this.getCorpNo());
            dsSup.setValue("SupCode_", supCode);
            dsSup.setValue("SupCorpNo_", vineCorp);
            dsSup.setValue("PartCode_", cusPart);
        }
        dsSup.setValue("SupPart_", partCode);
        dsSup.setValue("UpdateUser_", this.getUserCode());
        dsSup.setValue("UpdateDate_", new Datetime());
        dsSup.setValue("AppUser_", this.getUserCode());
        dsSup.setValue("AppDate_", new Datetime());
        dsSup.post();
    }

    // 根据输入的上游厂商的商品料号，来搜寻下游客户资料，并进行修改
    public boolean ModifyCusPartCompare() throws SupNotFindException, DataValidateException {
        // Performs the same binding as ModifyPartCodeCompare, but with local reads and writes
        // only. The model-part checks query both corporations' PartInfo in this database, and
        // modifyPartCus_Sup1 writes the supplier's part_cus row directly. Each fail() return
        // leaves the transaction uncommitted.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            String corpNo = headIn.getString("CorpNo");
            // 上游厂商的资料
            String vineCorp = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), corpNo);
            String partCode = headIn.getString("PartCode");
            String cusPart = headIn.getString("CusPart");
            // 取出下游客户的编号
            String cusCode = TAppCusShareBrand.GetMyCusCode(this, vineCorp);

            // 禁止上游为型号商品的对照修改
            MysqlQuery dsPrior = new MysqlQuery(this);
            dsPrior.add("select * from %s ", "PartInfo");
            // Only an existing model part blocks the binding; a supplier code missing from
            // PartInfo passes this check.
            dsPrior.add("where CorpNo_='%s' and Code_='%s' and Classify_=1", vineCorp, partCode);
            dsPrior.open();
            if (!dsPrior.eof())
                return fail(String.format("上游料号 %s 为型号商品，不允许设置对照关系", partCode));
            // 禁止下游为型号商品的对照修改
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s ", "PartInfo");
            ds.add("where CorpNo_='%s' and Code_='%s' and Classify_=1", this.getCorpNo(), cusPart);
            ds.open();
            if (!ds.eof())
                return fail(String.format("商品料号 %s 为型号商品，不允许设置对照关系", cusPart));

            // Both mapping rows are written before the commit, so a failure in either leaves
            // neither committed.
            modifyPartCus_Sup1(vineCorp, cusCode, partCode, cusPart, corpNo);
            tx.commit();
            return true;
        }
    }

    /**
     * Upserts part_cus under the supplier's CorpNo_, keyed by the supplier part, then part_sup
     * under this corporation, keyed by SupPart_. Unlike modifyPartCus_Sup2, the local row is found
     * by the supplier part, so binding again replaces this corporation's PartCode_ for that
     * supplier part.
     */
    private void modifyPartCus_Sup1(String vineCorp, String cusCode, String partCode, String cusPart, String supCode) {
        // 修改下游客户的商品对照资料
        MysqlQuery dsCus = new MysqlQuery(this);
        dsCus.add("select * from %s ", "part_cus");
        dsCus.add("where CorpNo_='%s' and CusCode_='%s' and CusCorpNo_='%s'", vineCorp, cusCode, this.getCorpNo());
        dsCus.add("and PartCode_='%s' ", partCode);
        dsCus.open();
        // Both branches end by setting CusPart_ and the audit fields, so an existing mapping is
        // repointed rather than duplicated.
        if (!dsCus.eof()) {
            dsCus.edit();
        } else {
            dsCus.append();
            dsCus.setValue("CorpNo_", vineCorp);
            dsCus.setValue("CusCode_", cusCode);
            dsCus.setValue("CusCorpNo_", this.getCorpNo());
            dsCus.setValue("PartCode_", partCode);
        }
        dsCus.setValue("CusPart_", cusPart);
        dsCus.setValue("UpdateUser_", this.getUserCode());
        dsCus.setValue("UpdateDate_", new Datetime());
        dsCus.setValue("AppUser_", this.getUserCode());
        dsCus.setValue("AppDate_", new Datetime());
        dsCus.post();

        // 修改本公司的商品对照资料
        MysqlQuery dsSup = new MysqlQuery(this);
        dsSup.add("select * from %s ", "part_sup");
        dsSup.add("where CorpNo_='%s' and SupCorpNo_='%s' and SupCode_='%s' ", this.getCorpNo(), vineCorp, supCode);
        dsSup.add("and SupPart_='%s' ", partCode);
        dsSup.open();
        // The branch mirrors the part_cus upsert above, with SupPart_ as the key and PartCode_ as
        // the value written.
        if (!dsSup.eof()) {
            dsSup.edit();
        } else {
            dsSup.append();
            dsSup.setValue("CorpNo_", this.getCorpNo());
            dsSup.setValue("SupCode_", supCode);
            dsSup.setValue("SupCorpNo_", vineCorp);
            dsSup.setValue("SupPart_", partCode);
        }
        dsSup.setValue("PartCode_", cusPart);
        dsSup.setValue("UpdateUser_", this.getUserCode());
        dsSup.setValue("UpdateDate_", new Datetime());
        dsSup.setValue("AppUser_", this.getUserCode());
        dsSup.setValue("AppDate_", new Datetime());
        dsSup.post();
    }

    // 下载库存预警信息
    public boolean DownloadHints() throws DataValidateException {
        // Lists parts whose PartStock row signals a warning: available stock below a non-zero
        // WarnNum_, above a non-zero MaxStock_, or a non-zero ForecastNum_. Filters use hasValue,
        // so empty head fields are ignored. Each row receives a requested quantity from GetMrpNum.
        DataRow headIn = dataIn().head();
        // 取出相关商品资料
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", getCorpNo());
        f.byParam(
                "pi.Used_<2 and pi.UPControl_>=0 and ((ps.WarnNum_<>0 and ps.AvaiStock_<ps.WarnNum_) or (ps.MaxStock_<>0 and ps.AvaiStock_>ps.MaxStock_) or (ps.ForecastNum_<>0))");

        if (headIn.hasValue("BrandText_")) {
            f.byField("pi.Brand_", headIn.getString("BrandText_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // When stringAsList yields at least one item, SearchText_ is treated as an exact list
            // of part codes; otherwise it is a fuzzy match over the descriptive columns.
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f.byRange("pi.Code_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "pi.Desc_",
                        "pi.Spec_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_",}, headIn.getString("SearchText_"));
            }
        }
        // Any CWCode_ value aborts the call. The query joins PartStock on corporation and code
        // only, so it has no per-warehouse figures to filter.
        if (headIn.hasValue("CWCode_")) {
            throw new DataValidateException("为保障准确性，安全库存预警不再支持按分仓查询！");
        }
        // The sort choices match Download's but use WarnNum_ and MaxStock_, the PartStock
        // counterparts of the lower and upper limits.
        if (headIn.hasValue("Index_")) {
            switch (headIn.getInt("Index_")) {
                case 1:
                    f.setOrderText("order by ps.WarnNum_, ps.UpdateDate_ ");
                    break;
                case 2:
                    f.setOrderText("order by ps.WarnNum_ desc, ps.UpdateDate_ ");
                    break;
                case 3:
                    f.setOrderText("order by ps.MaxStock_, ps.UpdateDate_ ");
                    break;
                case 4:
                    f.setOrderText("order by ps.MaxStock_ desc, ps.UpdateDate_ ");
                    break;
                default:
                    f.setOrderText("order by ps.UpdateDate_ ");
            }
        }

        if (PdmTools.enableUserAccredit(this)) {
            String sql = String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode());
            f.byParam(sql);
        }

        f.add("select ps.WarnNum_,ps.MaxStock_,pi.BoxNum_,");
        f.add("pi.Code_ as PartCode_,ps.Stock_,ps.UpdateUser_,ps.UpdateDate_,ps.AvaiStock_,pi.ForecastCountMRP_,");
        f.add("pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_,");
        f.add("ps.PurNum_,ps.MakeNum_,ps.OrdNum_,ps.PlanNum_,ps.ForecastNum_ ");
        f.add("from %s pi ", "PartInfo");
        f.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_ ", "PartStock");
        // Lifts the SQL row cap set from MaxRecord_ above, so every candidate reaches the Java
        // loop. There, daNum filtering happens before MaxRecord_ is counted. For example, with
        // MaxRecord_ 50, rows skipped by daNum do not use up the 50.
        f.setMaximum(-1);

        MysqlQuery cdsTmp = f.open();
        // GetMrpNum computes the requested quantity from the whole current row, so the selected
        // columns must include the figures it reads.
        GetMrpNum mrp = new GetMrpNum(this);
        DataSet dataOut = dataOut();
        int i = 1;
        for (cdsTmp.first(); cdsTmp.fetch(); ) {
            // 计算订货量
            double advNum = mrp.getReqNum(cdsTmp.current());// 请购量
            // Rows whose requested quantity is at or below daNum are skipped. For example, daNum 0
            // keeps only rows that need a positive order.
            if (headIn.hasValue("daNum")) {
                if (advNum <= headIn.getDouble("daNum")) {
                    continue;
                }
            }
            // i counts appended rows, so the loop stops once MaxRecord_ rows have been output.
            if (headIn.hasValue("MaxRecord_") && i > headIn.getInt("MaxRecord_")) {
                break;
            }
            dataOut.append();
            // Copies every selected column, then adds SafeStock_ and UpSafeStock_ holding the
            // WarnNum_ and MaxStock_ values, plus the updater's name and AdvNum.
            dataOut.copyRecord(cdsTmp.current(), new String[0]);
            dataOut.setValue("SafeStock_", cdsTmp.getDouble("WarnNum_"));
            dataOut.setValue("UpSafeStock_", cdsTmp.getDouble("MaxStock_"));
            String updateUser = cdsTmp.getString("UpdateUser_");
            dataOut.setValue("UpdateName", UserList.getName(updateUser));
            dataOut.setValue("AdvNum", advNum);
            i++;
        }
        return true;
    }

    public boolean makingNumDetail() throws DataValidateException {
        // Lists order lines that are final and not yet finished (Final_=1, MKFinish_=0) for one
        // part and warehouse, with each line's MakeNum_ and InNum_.
        DataRow headIn = dataIn().head();

        // exists checks only that the field is present, so an empty value still passes to the
        // query.
        DataValidateException.stopRun("商品料号不允许为空！", !headIn.exists("PartCode_"));
        DataValidateException.stopRun("商品库别不允许为空！", !headIn.exists("CWCode_"));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,MakeNum_,InNum_");
        ds.add("from %s ", "OrdB");
        ds.add("where CorpNo_='%s' and PartCode_='%s'", this.getCorpNo(), headIn.getString("PartCode_"));
        ds.add("and Final_=1 and MKFinish_=0 and CWCode_='%s'", headIn.getString("CWCode_"));
        ds.open();

        dataOut().appendDataSet(ds);

        return true;
    }

    /**
     * Computes a reorder quantity for the current row, topping up to the upper limit in whole
     * boxes. Example: upper 100, lower 20, available 10, PurNum_ 5, MakeNum_ 0 gives 85. With
     * BoxNum_ 12 that becomes ceil(85/12)=8 boxes, that is 96.
     */
    protected double getAdvNum(DataSet ds) {
        double maxSafeStock = ds.getDouble("UpSafeStock_");
        double minSafeStock = ds.getDouble("SafeStock_");
        double avaiStock = ds.getDouble("AvaiStock_");
        double purNum = ds.getDouble("PurNum_");
        double makeNum = ds.getDouble("MakeNum_");
        if (minSafeStock == 0) {
            return 0;// 如果安全库存下限设为 0，则自动忽略不计算
        }
        if (maxSafeStock == 0) {
            return 0;// 如果安全库存上限设为 0，则自动忽略不计算
        }
        // Available stock equal to the lower limit still goes on to the gap check below; only
        // stock strictly above the limit returns 0.
        if (avaiStock > minSafeStock) {
            return 0;
        }

        double result = maxSafeStock - avaiStock - purNum - makeNum;
        // The lower-limit gap decides whether to order at all. For example, lower 20, available 15
        // and PurNum_ 10 give -5, so nothing is ordered even though available stock is below the
        // limit.
        double mixAdvNum = minSafeStock - avaiStock - purNum - makeNum;
        if (mixAdvNum <= 0) {
            return 0;
        }

        int boxNum = ds.getInt("BoxNum_");
        // 确保起订数
        if (boxNum > 1) {
            result = Utils.ceil(result / boxNum) * boxNum;
        }
        return result;
    }

    // 修改商品资料的安全库存
    public boolean UpdateSafeStock() throws DataValidateException {
        // Single-row form of UpdateNum_SafeCWT. There is no transaction here and no check that the
        // upper limit is at least the lower one; the values go to UpdateSafeNum as given.
        DataRow headIn = dataIn().head();
        String partCode = headIn.getString("PartCode_");
        String cwCode = headIn.getString("CWCode_");
        double safeStock = headIn.getDouble("SafeStock_");
        double upSafeStock = headIn.getDouble("UpSafeStock_");

        UpdateSafeNum obj = new UpdateSafeNum();
        obj.init(this);
        obj.setPartCode(partCode);
        obj.update(cwCode, safeStock, upSafeStock);
        return true;
    }

    public boolean count() {
        // Uses the same product filters, warehouse condition and month join as Download, but
        // selects count(*) instead of the columns.
        String ym = new Datetime().getYearMonth();
        DataRow headIn = dataIn().head();
        // 取出相关商品资料
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", getCorpNo());
        f.byParam("pi.Used_<2 and pi.UPControl_>=0 and pi.Classify_<>1");
        if (headIn.exists("BrandText_")) {
            f.byField("pi.Brand_", headIn.getString("BrandText_"));
        }
        if (headIn.exists("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.exists("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.exists("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.exists("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.exists("SearchText_")) {
            String[] filds = {"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "pi.Desc_",
                    "pi.Spec_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_"};
            f.byLink(filds, headIn.getString("SearchText_"));
        }
        if (headIn.exists("CWCode_")) {
            f.byParam(String.format("(st.CWCode_=N'%s' or st.CWCode_ is null)",
                    Utils.safeString(headIn.getString("CWCode_"))));
        }
        if (headIn.exists("Index_")) {
            switch (headIn.getInt("Index_")) {
                case 1:
                    f.setOrderText("order by st.SafeStock_, st.UpdateDate_ ");
                    break;
                case 2:
                    f.setOrderText("order by st.SafeStock_ desc, st.UpdateDate_ ");
                    break;
                case 3:
                    f.setOrderText("order by st.UpSafeStock_, st.UpdateDate_ ");
                    break;
                case 4:
                    f.setOrderText("order by st.UpSafeStock_ desc, st.UpdateDate_ ");
                    break;
                default:
                    f.setOrderText("order by st.UpdateDate_ ");
            }
        }
        f.add("select count(*) as countNum ");
        f.add("from %s pi ", "PartInfo");
        // 取额外的表
        f.add("left join %s st on st.CorpNo_=N'%s' ", "StockNum", this.getCorpNo());
        f.add("and st.PartCode_=pi.Code_ and st.YM_=%s", ym);
        f.open();
        // The query yields one row, and its countNum is copied into the output head.
        dataOut().head().setValue("countNum", f.dataSet().getValue("countNum"));
        return true;
    }

    /**
     * The only method here marked with WebMethod. It delegates to SafeStock_toDA and returns
     * whatever data set its execute produces for dataIn.
     */
    @WebMethod("安全库存转采购单")
    public DataSet createPur(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        return new SafeStock_toDA(handle).execute(dataIn);
    }

    /**
     * 下载自动计算安全库存基础数据
     *
     * @param handle
     * @param headIn
     * @return
     */
    public DataSet autoCountStockDownload(IHandle handle, DataRow headIn) {
        // Applies the same product filters as Download but joins t_safestock_compute with no month
        // key, so each part shows its per-warehouse cycles and daily average. Parts without a row
        // come back with null sac columns.
        BuildQuery f = new BuildQuery(handle);
        f.byField("pi.CorpNo_", handle.getCorpNo());
        f.byParam("pi.Used_<2 and pi.UPControl_>=0 and pi.Classify_<>1");
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("SearchText_")) {
            String[] filds = {"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "pi.Desc_",
                    "pi.Spec_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_"};
            f.byLink(filds, headIn.getString("SearchText_"));
        }
        // The null branch keeps parts that have no cycle setting yet when a warehouse is chosen.
        if (headIn.hasValue("CWCode_")) {
            f.byParam(String.format("(sac.CWCode_=N'%s' or sac.CWCode_ is null)",
                    Utils.safeString(headIn.getString("CWCode_"))));
        }
        if (headIn.hasValue("Index_")) {
            switch (headIn.getInt("Index_")) {
                case 1:
                    f.setOrderText("order by sac.SafeCycle_, sac.UpdateDate_ ");
                    break;
                case 2:
                    f.setOrderText("order by sac.SafeCycle_ desc, sac.UpdateDate_ ");
                    break;
                case 3:
                    f.setOrderText("order by sac.UpSafeCycle_, sac.UpdateDate_ ");
                    break;
                case 4:
                    f.setOrderText("order by sac.UpSafeCycle_ desc, sac.UpdateDate_ ");
                    break;
                default:
                    f.setOrderText("order by sac.UpdateDate_ ");
            }
        }

        if (PdmTools.enableUserAccredit(handle)) {
            String sql = String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", handle.getCorpNo(), getUserCode());
            f.byParam(sql);
        }
        //取数 虚拟表用left join  且sac.CorpNo_间不加'and'
        f.add("select sac.CorpNo_,sac.SafeCycle_,sac.UpSafeCycle_,sac.DayAvgSaleNum_,");
        f.add("pi.Code_ as PartCode_,sac.CWCode_,sac.UpdateUser_,sac.UpdateDate_,sac.AppUser_,sac.AppDate_,");
        f.add("pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_");
        f.add("from %s pi ", "PartInfo");
        f.add("left join %s sac on sac.CorpNo_=N'%s' ", "t_safestock_compute", handle.getCorpNo());
        f.add("and sac.PartCode_=pi.Code_");

        MysqlQuery ds = f.open();
        // Adds display names for both the creator and the last updater from the UserList cache.
        while (ds.fetch()) {//取建档人和修改人名称
            ds.setValue("AppName", UserList.getName(ds.getString("AppUser_")));
            ds.setValue("UpdateName", UserList.getName(ds.getString("UpdateUser_")));
        }
        return ds.setState(1);
    }


    /**
     * 按商品查询对应库别的下限上限周期
     *
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     * @throws WorkingException
     */
    public DataSet SearchAutoCountStock(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        // Returns one row per enabled warehouse of the corporation with this part's lower and
        // upper cycles, or null cycles where no t_safestock_compute row exists. The part must
        // exist first.
        String partCode = headIn.getString("PartCode_");
        //因为是按商品来查询，所以将料号不允许为空这个判断在外面写
        DataValidateException.stopRun("商品料号不允许为空！", Utils.isEmpty(partCode));
        EntityOne.open(handle, PartinfoEntity.class, partCode).isEmptyThrow(() -> new WorkingException("该商品料号不存在"));

        BuildQuery f = new BuildQuery(handle);
        //stockcwlist与safestock_compute左连接，条件写在on中
        f.byField("C.CorpNo_", handle.getCorpNo());
        f.byParam("C.Disable_=0");
        f.add("select C.CWCode_,S.SafeCycle_,S.UpSafeCycle_");
        f.add("from %s C", "stockcwlist");
        f.add("left join %s S", "t_safestock_compute");
        // Because the part filter sits in the ON clause, warehouses A and B with settings only for
        // A still return two rows, with null cycles for B.
        f.add("on C.CorpNo_=S.CorpNo_ and C.CWCode_=S.CWCode_ and PartCode_='%s'", partCode);

        MysqlQuery ds = f.open();
        // The left join cannot drop warehouse rows, so an empty result means the corporation has
        // no enabled warehouse.
        if (ds.eof()) {
            throw new WorkingException("未设置仓别代码表，请先维护仓别资料！");
        }
        return ds.setState(1);
    }

    /**
     * 按仓别修改对应商品的下限上限周期
     *
     * @param handle
     * @param dataIn
     * @return
     * @throws DataValidateException
     * @throws WorkingException
     */
    public DataSet UpdateAutoCountStock(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {
        // The warehouse comes from the head and each body row supplies a part. Every row goes
        // through update(), which validates and upserts it; no transaction is opened here.
        String cwCode = dataIn.head().getString("CWCode_");
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            double safeCycle = dataIn.getDouble("SafeCycle_");
            double upSafeCycle = dataIn.getDouble("UpSafeCycle_");
            update(handle, partCode, cwCode, safeCycle, upSafeCycle);
        }
        return new DataSet().setState(1);
    }

    /**
     * 按商品修改
     *
     * @param handle
     * @param dataIn
     * @return
     * @throws DataValidateException
     * @throws WorkingException
     */
    public DataSet UpdateSetAutoCountStock(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {
        // The inverse of UpdateAutoCountStock: one part from the head, and a warehouse and its
        // cycles for each body row.
        String partCode = dataIn.head().getString("PartCode_");
        while (dataIn.fetch()) {
            String cwCode = dataIn.getString("CWCode_");
            double safeCycle = dataIn.getDouble("SafeCycle_");
            double upSafeCycle = dataIn.getDouble("UpSafeCycle_");
            update(handle, partCode, cwCode, safeCycle, upSafeCycle);
        }
        return new DataSet().setState(1);
    }

    /**
     * 对数据进行校验和更新操作
     *
     * @param handle
     * @param partCode
     * @param cwCode
     * @param safeCycle
     * @param upSafeCycle
     * @throws DataValidateException
     * @throws WorkingException
     */
    public void update(IHandle handle, String partCode, String cwCode, double safeCycle, double upSafeCycle) throws DataValidateException, WorkingException {
        // Checks that the lower cycle does not exceed the upper one, that both keys are non-empty
        // and that the part exists, then upserts the t_safestock_compute row keyed by part and
        // warehouse.
        DataValidateException.stopRun("下限周期不允许大于上限周期！", safeCycle > upSafeCycle);
        //料号不能为空
        DataValidateException.stopRun("料号不允许为空！", Utils.isEmpty(partCode));
        //库别不能为空
        DataValidateException.stopRun("仓别不允许为空！", Utils.isEmpty(cwCode));
        //料号不存在时给提示
        EntityOne.open(handle, PartinfoEntity.class, partCode).isEmptyThrow(() -> new WorkingException("该商品料号不存在"));

        EntityOne<SafestockComputeEntity> entity = EntityOne.open(handle, SafestockComputeEntity.class, partCode, cwCode);
        // New rows start with a zero daily average and zero limits until AutoSafestockCompute
        // recomputes them. Existing rows keep their computed values, and only the cycles change.
        if (entity.isEmpty()) {                  //不存在时
            //新增
            entity.orElseInsert(item -> {        //insert新增
                item.setPartCode_(partCode);
                item.setCWCode_(cwCode);
                item.setDayAvgSaleNum_(0.0);     //日均销量初始化为0
                item.setSafeStock_(0.0);         //下限库存初始化为0
                item.setUpSafeStock_(0.0);       //上限库存初始化为0
                item.setSafeCycle_(safeCycle);
                item.setUpSafeCycle_(upSafeCycle);
            });
        } else {   //存在时更新
            //修改
            entity.update(item -> {
                item.setSafeCycle_(safeCycle);
                item.setUpSafeCycle_(upSafeCycle);
            });
        }
    }

    /**
     * 自动汇总近三个月销售数量
     *
     * @param handle
     * @param dataIn
     * @return
     * @throws DataValidateException
     * @throws WorkingException
     */
    public DataSet AutoSafestockCompute(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {
        // For each t_safestock_compute row of the corporation, sums the part's posted movements in
        // that warehouse over the date window. It stores the ceiling of the daily average and the
        // limits derived from it, mirrors the limits into this month's StockNum, and finally rolls
        // them up into PartStock, all in one transaction.
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery safestock = new MysqlQuery(handle);//用于循环遍历对应库别料号
            safestock.add("select * from %s where CorpNo_='%s'", "t_safestock_compute", handle.getCorpNo());
            safestock.open();

            Datetime date = new Datetime();
            // Both bounds come from the current date, the end one day back; the average below
            // divides by 90.
            String endDate = date.inc(Datetime.DateType.Day, -1).getDate();
            String beginDate = date.inc(Datetime.DateType.Day, -90).getDate();//获得近三个月日期

            while (safestock.fetch()) {
                // The part is expected to exist for every row, since get() is used without an
                // empty check.
                PartinfoEntity partinfo = EntityOne.open(handle, PartinfoEntity.class, safestock.getString("PartCode_")).get();
                MysqlQuery query = new MysqlQuery(handle);//增加条件后统计销售数量的MysqlQuery
                MysqlQuery query2 = new MysqlQuery(handle);//无需再加条件后统计销售数量的MysqlQuery
                String partCode = safestock.getString("PartCode_");
                String cwCode = safestock.getString("CWCode_");
                double num = 0;
                // Parts whose Class1_ contains this class text are measured from TranC2 documents
                // of types BA and AM, where BA lines add and AM lines subtract. All other parts
                // sum TranB1 lines plus TranB2 lines of type BE.
                if (partinfo.getClass1_().indexOf("原材料") != -1) {//对应库别料号为原材料
                    query.add("select sum(case when h.TB_='BA' then b.Num_ else -b.Num_ end) as Num_ from %s b",
                            "TranC2B");
                    query.add("inner join %s h on b.CorpNo_=h.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2H");
                    query.add("where b.CorpNo_='%s' and b.PartCode_='%s'", handle.getCorpNo(), partCode);
                    query.add("and h.Status_=1 and b.CWCode_='%s' and h.TB_ in ('%s','%s')", cwCode,
                            TBType.BA.name(), TBType.AM.name());
                    query.add("and h.TBDate_ between '%s' and '%s'", beginDate, endDate);
                    query.add("group by b.PartCode_");
                    // Only documents with Status_=1 inside the window count; no matching rows
                    // leaves num at 0.
                    query.openReadonly();
                    if (!query.eof()) {
                        num = query.getDouble("Num_");
                    }
                } else {//其余
                    query.add("select sum(b.Num_) as Num_ from %s b", "TranB1B");
                    query.add("inner join %s h on b.CorpNo_=h.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
                    query.add("where b.CorpNo_='%s' and b.PartCode_='%s' and h.Status_=1", handle.getCorpNo(),
                            partCode);
                    query.add("and b.CWCode_='%s' and h.TBDate_ between '%s' and '%s'", cwCode, beginDate, endDate);
                    query.add("group by b.PartCode_");
                    query.openReadonly();
                    if (!query.eof()) {
                        num = query.getDouble("Num_");
                    }
                    // 外销出货销售
                    query2.add("select sum(b.Num_) as Num_ from %s b", "TranB2B");
                    query2.add("inner join %s h on b.CorpNo_=h.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2H");
                    query2.add("where b.CorpNo_='%s' and b.PartCode_='%s'", handle.getCorpNo(), partCode);
                    query2.add("and h.Status_=1 and b.CWCode_='%s' and h.TB_='BE'", cwCode);
                    query2.add("and h.TBDate_ between '%s' and '%s'", beginDate, endDate);
                    query2.add("group by b.PartCode_");
                    query2.openReadonly();
                    if (!query2.eof()) {
                        num += query2.getDouble("Num_");
                    }
                }
                // A net quantity of zero leaves both this row and StockNum untouched, so earlier
                // limits remain. A negative net still updates them.
                if (num != 0) {
                    //更新到日均销量中
                    safestock.edit();
                    // Example: num 100, SafeCycle_ 7, UpSafeCycle_ 15 give a daily average of
                    // ceil(1.11)=2, a lower limit of ceil(7.78)=8 and an upper limit of
                    // ceil(16.67)=17. The limits use the unrounded average, not the stored 2.
                    safestock.setValue("DayAvgSaleNum_", Utils.ceil(num / 90));
                    int safeStock = Utils.ceil((num / 90) * safestock.getDouble("SafeCycle_"));    //下上限库存自动保留整数，不四舍五入
                    int upSafeStock = Utils.ceil((num / 90) * safestock.getDouble("UpSafeCycle_"));//下上限库存自动保留整数，不四舍五入
                    safestock.setValue("SafeStock_", safeStock);
                    safestock.setValue("UpSafeStock_", upSafeStock);
                    safestock.post();
                    //备份安全库存到stockNum
                    MysqlQuery stock = new MysqlQuery(handle);//备份安全库存到库存总表
                    stock.add("select * from %s", "StockNum");
                    stock.add("where CorpNo_='%s' and YM_=%s", handle.getCorpNo(), new Datetime().getYearMonth());//先查询表里面是否已经存在数据
                    stock.add("and PartCode_='%s' and CWCode_='%s'", partCode, cwCode);
                    stock.open();
                    if (!stock.eof()) {//存在时
                        stock.edit();
                        stock.setValue("SafeStock_", safeStock);
                        stock.setValue("UpSafeStock_", upSafeStock);
                        stock.post();
                    } else {//不存在时
                        stock.append();
                        stock.setValue("CorpNo_", handle.getCorpNo());
                        stock.setValue("YM_", new Datetime().getYearMonth());
                        stock.setValue("PartCode_", partCode);
                        stock.setValue("CWCode_", cwCode);
                        stock.setValue("CostUP_", 0);
                        stock.setValue("InitStock_", 0);
                        stock.setValue("Stock_", 0);
                        stock.setValue("InNum_", 0);
                        stock.setValue("InAmount_", 0);
                        stock.setValue("InRetNum_", 0);
                        stock.setValue("InRetAmount_", 0);
                        stock.setValue("OutNum_", 0);
                        stock.setValue("OutAmount_", 0);
                        stock.setValue("OutRetNum_", 0);
                        stock.setValue("OutRetAmount_", 0);
                        stock.setValue("BRNum_", 0);
                        stock.setValue("BRAmount_", 0);
                        stock.setValue("AdjuNum_", 0);
                        stock.setValue("AdjuAmount_", 0);
                        stock.setValue("AHNum_", 0);
                        stock.setValue("AHAmount_", 0);
                        stock.setValue("ALNum_", 0);
                        stock.setValue("ALAmount_", 0);
                        stock.setValue("SafeStock_", safeStock);
                        stock.setValue("UpSafeStock_", upSafeStock);
                        stock.setValue("UpdateUser_", handle.getUserCode());
                        stock.setValue("UpdateDate_", new Datetime());
                        stock.post();
                    }
                }
            }
            // Runs after the loop so the rollup sees every StockNum row written above, inside the
            // same transaction.
            partStock(handle);//备份安全库存到库存资料
            tx.commit();
            return new DataSet().setState(1);

        }
    }

    /**
     * 备份安全库存到库存资料
     *
     * @param handle
     */
    public void partStock(IHandle handle) {
        // Sums SafeStock_ and UpSafeStock_ over all of this month's StockNum warehouses for each
        // part into PartStock. For example, warehouse limits of 8 and 5 give WarnNum_ 13. Parts
        // with no StockNum row this month are left untouched by the inner join.
        BatchScript bs = new BatchScript(handle);
        // SafeStock 和UpSafeStock 的值分别是库存资料的WarnNum_ 和MaxStock_
        bs.add("update %s ps", "PartStock");
        bs.add("inner join (select sum(SafeStock_) as SafeStock,sum(UpSafeStock_) as UpSafeStock,PartCode_,CorpNo_");
        bs.add("from %s", "StockNum");
        bs.add("where CorpNo_='%s' and YM_=%s group by PartCode_) s", handle.getCorpNo(), new Datetime().getYearMonth());
        bs.add("on s.CorpNo_=ps.CorpNo_ and s.PartCode_=ps.Code_");
        bs.add("set ps.WarnNum_=s.SafeStock,ps.MaxStock_=s.UpSafeStock where ps.CorpNo_='%s'", handle.getCorpNo());
        bs.addSemicolon();
        bs.exec();
    }

    /**
     * 自动计算虚拟表中新增/修改数据
     *
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     * @throws WorkingException
     */
    public DataSet appendAutoSafestock(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        // Single-row variant of update() that also requires the warehouse to be an enabled
        // stockcwlist entry, and returns the entity's data set.
        String partCode = headIn.getString("PartCode_");
        String cwCode = headIn.getString("CWCode_");
        double safeCycle = headIn.getDouble("SafeCycle_");
        double upSafeCycle = headIn.getDouble("UpSafeCycle_");

        //下限周期不允许大于上限周期
        DataValidateException.stopRun("下限周期不允许大于上限周期！", safeCycle > upSafeCycle);
        DataValidateException.stopRun("料号不允许为空！", Utils.isEmpty(partCode));
        DataValidateException.stopRun("仓别不允许为空！", Utils.isEmpty(cwCode));
        //料号不存在时给提示
        EntityOne.open(handle, PartinfoEntity.class, partCode).isEmptyThrow(() -> new WorkingException("该商品料号不存在"));

        //判断仓别是否存在
        MysqlQuery ds = new MysqlQuery(this);
        // Loads all enabled warehouse codes of the corporation and searches them in memory with
        // locate.
        ds.add("select CWCode_ from %s where CorpNo_='%s' and Disable_=0", "stockcwlist", this.getCorpNo());
        ds.openReadonly();
        if (!ds.locate("CWCode_", cwCode)) {
            throw new WorkingException("该仓别不存在");
        }
        EntityOne<SafestockComputeEntity> entity = EntityOne.open(handle, SafestockComputeEntity.class, partCode, cwCode);
        if (entity.isEmpty()) {  //不存在时
            //新增
            entity.orElseInsert(item -> {        //insert新增
                item.setPartCode_(partCode);
                item.setCWCode_(cwCode);
                item.setDayAvgSaleNum_(0.0);     //日均销量初始化为0
                item.setSafeStock_(0.0);         //下限库存初始化为0
                item.setUpSafeStock_(0.0);       //上限库存初始化为0
                item.setSafeCycle_(safeCycle);
                item.setUpSafeCycle_(upSafeCycle);
            });
        } else {   //存在时更新
            //修改
            entity.update(item -> {
                item.setSafeCycle_(safeCycle);
                item.setUpSafeCycle_(upSafeCycle);
            });
        }
        // The returned set holds the inserted or updated row, so callers see the stored values.
        return entity.dataSet().setState(1);
    }
}
