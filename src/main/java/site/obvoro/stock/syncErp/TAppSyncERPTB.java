/*
 * Mirrors documents sent from an ERP as local documents: stock adjustments, other in/out slips,
 * purchase payments, sales receipts, expense claims and sales orders. It also relays status
 * changes and reports how many local documents carry a given ERP number. A create method reads the
 * ERP header from dataIn().head() and the detail lines from dataIn()'s records. It first retires
 * or removes any earlier local copy found by ManageNo_, Remark_ or a local number, then builds a
 * fresh DataSet. It appends or saves that DataSet through the matching local service and sets the
 * document effective, all inside one Transaction. The local number goes back in dataOut().head()
 * as VineTBNo_. Payment and receipt creation are also guarded by a Redis key named after the ERP
 * number, so two concurrent syncs of that number cannot overlap.
 */
package site.obvoro.stock.syncErp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.trade.TradeServices;

/**
 * Spring's prototype scope gives a new instance for each lookup. The request state in dataIn() and
 * dataOut(), which every method here reads or writes, is therefore not shared between callers.
 */
@Component
@Scope("prototype")
public class TAppSyncERPTB extends CustomService {
    // 盘点调整对接
    public boolean createAE() throws ServiceException {
        // Every step below runs in one transaction that is committed only at the end. A thrown
        // exception leaves the earlier voiding and the new document uncommitted.
        try (Transaction tx = new Transaction(this)) {
            DataRow head = dataIn().head();
            String manageNo = head.getString("TBNo_");
            // Utils.copy is 1-based here and takes one character, so only the first letter of the
            // ERP number picks the quantity sign below. "A123" gives "A", and "a123" does too
            // after upper-casing.
            String tb = Utils.copy(manageNo, 1, 1).toUpperCase();
            Datetime tbDate = head.getDatetime("TBDate_");
            // The search is keyed by ManageNo_, the field where a local document keeps its ERP
            // number. It finds an earlier sync of this number so that sync can be retired before a
            // new copy is built.
            ServiceSign app1 = StockServices.TAppTranAE.search.callLocal(this,
                    DataRow.of("ManageNo_", manageNo));
            // 先查询是否已经同步过此单号，如已同步且已生效，则先将其反审核，再作废此单据
            if (app1.isOk()) {
                DataSet data = app1.dataOut();
                // Only the current record of the search output is examined, so one earlier local
                // document is handled per call.
                if (data.size() != 0 && data.getInt("Status_") == 1) {
                    String tbNo = data.getString("TBNo_");
                    DataRow headIn = new DataRow();
                    headIn.setValue("TBNo_", tbNo);
                    headIn.setValue("Status_", 0);
                    // 反审核，蜂巢此单指令需要同步和蜂巢同步
                    headIn.setValue("SyncERPToVine", true);
                    // The same headIn row is sent twice and only Status_ changes between the
                    // calls. The document is taken back to 0 and then voided with -1.
                    StockServices.TAppTranAE.updateStatus0.callLocal(this, headIn).isOkElseThrow();
                    headIn.setValue("Status_", -1);
                    StockServices.TAppTranAE.updateStatus3.callLocal(this, headIn).isOkElseThrow();
                } else if (data.size() != 0 && data.getInt("Status_") == 0) {
                    // A document still at status 0 skips the unaudit and is voided directly. Any
                    // other status, such as an already voided -1, is left as it is.
                    StockServices.TAppTranAE.updateStatus3.callLocal(this,
                            DataRow.of("TBNo_", data.getString("TBNo_"), "Status_", -1, "SyncERPToVine", true))
                            .isOkElseThrow();
                }
            }
            // 检查库别是否存在或者停用
            DataSet stockcw = StockServices.TAppStockCW.Download
                    .callLocal(this, DataRow.of("CWCode_", head.getString("WHCode_"), "stockcw", false))
                    .getDataOutElseThrow();
            if (stockcw.eof())
                throw new WorkingException("库别不存在或已停用,同步失败！");
            // 开始创建单据
            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            headIn.setValue("TBDate_", tbDate);
            // The department, currency CNY at rate 1, zero tax and a zero total are fixed values
            // here, whatever the ERP sent.
            headIn.setValue("DeptCode_", "10050001");
            headIn.setValue("SalesCode_", getUserCode());
            headIn.setValue("ManageNo_", manageNo);
            headIn.setValue("Remark_", "");
            headIn.setValue("Status_", 0);
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("ExRate_", 1);
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("Final_", false);
            headIn.setValue("Tax_", 0);
            headIn.setValue("PayType_", 0);
            headIn.setValue("OrdNo_", "");
            headIn.setValue("Type_", 1);
            // The code is upper-cased and trimmed, so " ab1 " is stored as "AB1". The detail loop
            // reads this head value back for its stock lookup.
            headIn.setValue("WHCode_", head.getString("WHCode_").toUpperCase().trim());
            headIn.setValue("SyncERPToVine", true);
            headIn.setValue("CostCorpNo_", "T");
            // 新单创建
            dataIn().first();
            while (dataIn().fetch()) {
                dataIn.append();
                // Each detail line runs its own PartInfo query for the current company. A part
                // code with no row aborts the whole sync, and the message names that code.
                BuildQuery tmp = new BuildQuery(this);
                tmp.byField("pi.CorpNo_", this.getCorpNo());
                tmp.byField("pi.Code_", dataIn().getString("PartCode_"));
                tmp.add("select pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,pi.CostUP_,pi.Unit_ from %s pi", "PartInfo");
                MysqlQuery ds = tmp.open();
                if (ds.eof())
                    throw new WorkingException("PartCode not find:" + dataIn().getString("PartCode_"));
                dataIn.setValue("Desc_", ds.getString("Desc_"));
                dataIn.setValue("Spec_", ds.getString("Spec_"));
                dataIn.setValue("Unit_", ds.getString("Unit_"));
                dataIn.setValue("OriUP_", ds.getDouble("InUP_"));
                dataIn.setValue("CostUP_", ds.getDouble("CostUP_"));
                dataIn.setValue("SpareNum_", 0);
                // Current stock is read for the header warehouse, not for the line's own WHCode_,
                // which is written to CWCode_ further down.
                dataIn.setValue("CurStock_",
                        GetStockDetail.getStockNum(this, dataIn().getString("PartCode_"), headIn.getString("WHCode_")));
                // It_ is the input row position, so the lines are numbered 1, 2, 3 in input order.
                dataIn.setValue("It_", dataIn().recNo());
                dataIn.setValue("PartCode_", dataIn().getString("PartCode_").toUpperCase().trim());
                // Worked example with CurStock_ 50 and an input Num_ of 5. An "A" number stores
                // Num_ 5 and NewStock_ 55. Any other first letter stores Num_ -5 and NewStock_ 45.
                if ("A".equals(tb)) {
                    dataIn.setValue("Num_", dataIn().getDouble("Num_")); // 数量
                    // 如果是 'A'，实时盘点调整
                    dataIn.setValue("NewStock_", dataIn.getDouble("CurStock_") + dataIn().getDouble("Num_"));
                } else {
                    dataIn.setValue("Num_", -(dataIn().getDouble("Num_"))); // 数量
                    // 其它单别按减少库存处理
                    dataIn.setValue("NewStock_", dataIn.getDouble("CurStock_") - dataIn().getDouble("Num_"));
                }
                dataIn.setValue("SpareNum_", 0);
                // The amount uses the signed Num_ already stored on the line. With InUP_ 2 in the
                // example, that gives 10 for "A" and -10 otherwise.
                dataIn.setValue("OriAmount_", dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
                dataIn.setValue("Remark_", "");
                dataIn.setValue("CWCode_", dataIn().getString("WHCode_").toUpperCase().trim());
                dataIn.setValue("Final_", false);
            }
            // 先录入数据
            ServiceSign open = StockServices.TAppTranAE.append.callLocal(this, dataIn);
            if (!open.isOk())
                throw new WorkingException("同步失败！");
            // 再审核单据
            String tbno = open.dataOut().head().getString("TBNo_");
            // headIn is still the built DataSet's head. Clearing it drops the header fields set
            // above, so the audit call receives only TBNo_, Status_ and the flag.
            headIn.clear();
            headIn.setValue("TBNo_", tbno);
            headIn.setValue("Status_", 1);
            headIn.setValue("SyncERPToVine", true);
            // The audit runs in the same transaction as the append. If it is rejected,
            // isOkElseThrow throws and the appended document is not committed either.
            StockServices.TAppTranAE.updateStatus1.callLocal(this, headIn).isOkElseThrow();
            // 单据创建成功，返回单号
            dataOut().head().setValue("VineTBNo_", tbno);
            tx.commit();
            return true;
        }
    }

    // 盘点调整作废
    public boolean deleteAE() throws ServiceException {
        // Cancelling a stock adjustment is idempotent. No match, a failed search or a status other
        // than 1 all commit and return true without any status call.
        try (Transaction tx = new Transaction(this)) {
            DataRow head = dataIn().head();
            String manageNo = head.getString("TBNo_");
            ServiceSign app = StockServices.TAppTranAE.search.callLocal(this, DataRow.of("ManageNo_", manageNo));
            if (app.isOk()) {
                if (app.dataOut().size() == 0) {
                    tx.commit();
                    return true;
                }
                // Documents at 0 or -1 are left untouched, so sending the same cancel again
                // returns true without further calls.
                if (app.dataOut().getInt("Status_") != 1) {
                    tx.commit();
                    return true;
                }
                // Only an effective document gets here. It is taken back to 0 and then voided with
                // -1, in the same order createAE uses.
                String tbNo = app.dataOut().getString("TBNo_");
                DataRow headIn = new DataRow();
                headIn.setValue("TBNo_", tbNo);
                headIn.setValue("Status_", 0);
                // 反审核，蜂巢此单指令需要同步和蜂巢同步
                headIn.setValue("SyncERPToVine", true);
                StockServices.TAppTranAE.updateStatus0.callLocal(this, headIn).isOkElseThrow();
                headIn.setValue("Status_", -1);
                StockServices.TAppTranAE.updateStatus3.callLocal(this, headIn).isOkElseThrow();
            }
            tx.commit();
            return true;
        }
    }

    // 其他出入库单对接
    public boolean createAH() throws ServiceException {
        // Builds the same kind of document as createAE, with two differences: the quantity keeps
        // the sign it arrived with, and an earlier copy is deleted instead of voided.
        try (Transaction tx = new Transaction(this)) {
            DataRow head = dataIn().head();
            String manageNo = head.getString("TBNo_");
            Datetime tbDate = head.getDatetime("TBDate_");
            // 如已同步过此单号，则先反审核再删除
            ServiceSign app1 = StockServices.TAppTranAE.search.callLocal(this,
                    DataRow.of("ManageNo_", manageNo));
            // The earlier copy is found through the same AE search service, keyed by ManageNo_,
            // and only the current record of its output is used.
            if (app1.isOk() && app1.dataOut().size() != 0) {
                String tbNo = app1.dataOut().getString("TBNo_");
                app1.dataIn().head().setValue("TBNo_", tbNo);
                app1.dataIn().head().setValue("Status_", 0);
                app1.dataIn().head().setValue("SyncERPToVine", true);
                ServiceSign open = StockServices.TAppTranAE.updateStatus0.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "Status_", 0, "SyncERPToVine", true));
                // The delete is attempted only if the unaudit succeeded. If the unaudit fails, the
                // old document stays and creation goes on.
                if (open.isOk()) {
                    StockServices.TAppTranAE.delete.callLocal(this, DataRow.of("TBNo_", tbNo)).isOkElseThrow();
                }
            }
            DataSet data = new DataSet();
            DataRow headIn = data.head();
            headIn.setValue("TBDate_", tbDate);
            headIn.setValue("DeptCode_", "10050001");
            headIn.setValue("SalesCode_", getUserCode());
            headIn.setValue("ManageNo_", manageNo);
            headIn.setValue("Remark_", "");
            headIn.setValue("Status_", 0);
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("ExRate_", 1);
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("Final_", false);
            headIn.setValue("Tax_", 0);
            headIn.setValue("PayType_", 0);
            headIn.setValue("OrdNo_", "");
            headIn.setValue("Type_", 1);
            // The header warehouse code is normalised the same way as in createAE, and the detail
            // stock lookup below reads it back from this head.
            headIn.setValue("WHCode_", head.getString("WHCode_").toUpperCase().trim());
            headIn.setValue("SyncERPToVine", true);
            headIn.setValue("CostCorpNo_", "T");
            // 开始创建单据
            dataIn().first();
            while (dataIn().fetch()) {
                data.append();
                BuildQuery tmp = new BuildQuery(this);
                tmp.byField("pi.CorpNo_", this.getCorpNo());
                tmp.byField("pi.Code_", dataIn().getString("PartCode_"));
                tmp.add("select pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,pi.CostUP_,pi.Unit_ from %s pi", "PartInfo");
                MysqlQuery ds = tmp.open();
                if (ds.eof())
                    throw new WorkingException("PartCode not find:" + dataIn().getString("PartCode_"));
                data.setValue("Desc_", ds.getString("Desc_"));
                data.setValue("Spec_", ds.getString("Spec_"));
                data.setValue("Unit_", ds.getString("Unit_"));
                data.setValue("OriUP_", ds.getDouble("InUP_"));
                data.setValue("CostUP_", ds.getDouble("CostUP_"));
                data.setValue("SpareNum_", 0);
                data.setValue("CurStock_",
                        GetStockDetail.getStockNum(this, dataIn().getString("PartCode_"), headIn.getString("WHCode_")));
                data.setValue("It_", dataIn().recNo());
                data.setValue("PartCode_", dataIn().getString("PartCode_").toUpperCase().trim());
                data.setValue("Num_", dataIn().getDouble("Num_")); // 数量
                // The quantity sign comes straight from the ERP. With CurStock_ 50, an input Num_
                // of -3 gives NewStock_ 47, and 3 gives 53.
                data.setValue("NewStock_", data.getDouble("CurStock_") + dataIn().getDouble("Num_"));
                data.setValue("SpareNum_", 0);
                // The amount is the input Num_ times the part's InUP_, so -3 × 2 gives -6.
                data.setValue("OriAmount_", dataIn().getDouble("Num_") * data.getDouble("OriUP_"));
                data.setValue("Remark_", "");
                data.setValue("CWCode_", dataIn().getString("WHCode_").toUpperCase().trim());
                data.setValue("Final_", false);
            }
            // 先录入数据
            ServiceSign app2 = StockServices.TAppTranAE.append.callLocal(this, data);
            // Unlike createAE, the failure message appends the message returned by the append
            // service.
            if (!app2.isOk())
                throw new WorkingException("同步失败:" + app2.dataOut().message());
            // 再审核单据
            String tbno = app2.dataOut().head().getString("TBNo_");
            app2.dataIn().head().setValue("TBNo_", tbno);
            app2.dataIn().head().setValue("Status_", 1);
            app2.dataIn().head().setValue("SyncERPToVine", true);
            StockServices.TAppTranAE.updateStatus1.callLocal(this,
                    DataRow.of("TBNo_", tbno, "Status_", 1, "SyncERPToVine", true)).isOkElseThrow();
            // 单据创建成功，返回单号
            dataOut().head().setValue("VineTBNo_", tbno);
            tx.commit();
            return true;
        }
    }

    // 采购付款单对接
    public boolean createEC() throws ServiceException {
        // 获取ERP单据标题
        DataRow head = dataIn().head();
        // This local variable is the same DataSet as dataIn(). Its head supplies the header values
        // and its records supply the payment lines read in the loop further down.
        DataSet dataIn = dataIn();
        String manageNo = head.getString("TBNo_");

        // A Redis key equal to the ERP number marks a sync in progress. Any value stored under it
        // refuses the call before any lookup or write happens.
        if (!Utils.isEmpty(Redis.getValue(manageNo))) {
            throw new WorkingException(String.format("同步失败，单号 %s 同步还未结束，不允许重复进行", manageNo));
        }
        // The marker is stored with a timeout of 10 and is not removed anywhere in this class. A
        // resend of the same number is refused until the marker lapses, whether the earlier sync
        // succeeded or failed.
        Redis.setValue(manageNo, "true", 10);

        String tbNo = head.getString("ManageNo_"); // 是蜂巢ERP的单号
        String corpCode = head.getString("Contact_"); // 合作公司的代码
        String appUser = head.getString("AppUser_"); // 申请人
        Datetime appDate = head.getDatetime("AppDate_"); // 申请时间
        String salesCode = head.getString("SalesCode_"); // 员工代码
        String ERPSupCode = head.getString("SupCode_");// 供应商代码
        String supCode = "";
        String supName = "";// 供应商名称
        String currency = "";
        String bankAccount = head.getString("BankAccount_");// 银行账户
        // The bank name comes from getBankName. An account with no matching bank row falls back to
        // the cash name returned there.
        String bankName = getBankName(bankAccount);// 银行名称
        double amount = head.getDouble("Amount_"); // 付款金额
        Datetime tbDate = head.getDatetime("TBDate_"); // 同步过来的单据日期

        // 判断单据是否存在
        DataRow headIn = new DataRow();
        // Chooses how to find an earlier copy. An input ManageNo_ such as "AP0001" searches by
        // that local number, while an empty value or any other prefix searches by Remark_ equal to
        // the ERP number.
        if (!"".equals(tbNo) && tbNo.startsWith("AP")) {
            headIn.setValue("TBNo_", tbNo);
        } else {
            headIn.setValue("Remark_", manageNo);
        }
        // The search runs before the transaction opens. Its result decides, inside the
        // transaction, whether the found document is unaudited.
        ServiceSign app3 = FinanceServices.TAppTranAP.Search.callLocal(this, headIn);

        try (Transaction tx = new Transaction(this)) {
            // 查询出有本单号的记录，已生效的先反审核
            if (app3.isOk()) {
                if (!(app3.dataOut().size() == 0)) {
                    // The found document's number replaces tbNo, so the head built below carries
                    // TBNo_ and the save is aimed at that document.
                    tbNo = app3.dataOut().getString("TBNo_");// 获取蜂巢AP单据号
                    headIn.clear();
                    headIn.setValue("TBNo_", tbNo);
                    // Only a document at 已生效 is moved back to 未生效 before it is saved again. A
                    // document in any other state is saved as found.
                    if (app3.dataOut().getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
                        headIn.setValue("Status_", TBStatusEnum.未生效);
                        headIn.setValue("SyncERPToVine", true);// 需要同步至Vine
                        FinanceServices.TAppTranAP.update_status.callLocal(this, headIn).isOkElseThrow();
                    }
                }
            }

            // 查询供应商资料
            DataSet dataOut2 = ScmServices.TAppSupInfo.Download
                    .callLocal(this, DataRow.of("ERPSupCode", ERPSupCode, "Disable_", false)).dataOut();
            if (!dataOut2.eof()) {
                supCode = dataOut2.getString("Code_");
                supName = dataOut2.getString("ShortName_");
                currency = dataOut2.getString("Currency_");// 供应商币别
            }

            // 币别为空或者为RMB按CNY处理
            if ("".equals(currency) || "RMB".equals(currency)) {
                currency = "CNY";
            }

            // 开始用ERP的数据创建蜂巢ERP单据
            DataSet data = new DataSet();
            DataRow headIn2 = data.head();
            // 有蜂巢详细单号，带上它可以直接走修改
            if (!"".equals(tbNo) && tbNo.startsWith("AP")) {
                headIn2.setValue("TBNo_", tbNo);
            }

            headIn2.setValue("ObjCode_", supCode); // 供应商代号
            headIn2.setValue("ObjName_", supName);
            headIn2.setValue("BankName_", bankName);
            headIn2.setValue("TBDate_", tbDate);
            headIn2.setValue("DueDate_", tbDate); // 到期日期区分不了，先用单据日期代替
            headIn2.setValue("OriAmount_", amount);
            headIn2.setValue("ManageNo_", manageNo); // 关键字段，保存 ERP 单号，用于判断是否已同步
            headIn2.setValue("SalesCode_", salesCode);
            headIn2.setValue("Subject_", head.getString("Subject_"));
            headIn2.setValue("Remark_", head.getString("Remark_"));
            headIn2.setValue("Offset_", true); // 设置 是否立即核销 勾上
            headIn2.setValue("Final_", false); // 是否结案
            headIn2.setValue("SyncERPToVine", true);
            // An empty Contact_ makes the cost company the fixed code "T". Any other value is
            // passed through unchanged.
            if ("".equals(corpCode)) {
                corpCode = "T";
                headIn2.setValue("CostCorpNo_", corpCode);
            } else {
                headIn2.setValue("CostCorpNo_", corpCode);
            }
            // 如果申请人代码为131001开头，添加申请人跟申请时间
            if (appUser.startsWith("131001")) {
                headIn2.setValue("AppUser_", appUser);
                headIn2.setValue("AppDate_", appDate);
            }

            headIn2.setValue("Currency_", currency);
            // If currencyh has no row for the code, the rate falls back to 1.0 in getExRate.
            headIn2.setValue("ExRate_", getExRate(currency));

            // 读取供应商信息
            String supCode1 = supCode;
            // supCode1 exists because the lambda needs an effectively final copy of supCode, which
            // is reassigned above. If no supplier entity matches, SupNotFindException aborts the
            // sync before the save.
            SupInfoEntity supInfo = EntityQuery
                    .findOne(this, SupInfoEntity.class, supCode1)
                    .orElseThrow(() -> new SupNotFindException(supCode1));

            headIn2.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
            headIn2.setValue("SupAccountBank_", supInfo.getSupAccountBank_());

            // 开始创建单据
            dataIn.first();
            while (dataIn.fetch()) {
                data.append();
                data.setValue("It_", dataIn.recNo()); // 序号
                data.setValue("Subject_", dataIn.getString("Subject_"));
                data.setValue("Amount_", dataIn.getDouble("Amount_"));
                data.setValue("SrcNo_", "");
                data.post();
            }
            // 保存数据
            ServiceSign app1 = FinanceServices.TAppTranAP.save.callLocal(this, data);
            if (app1.isOk()) {
                // 最后审核此单据
                String tbno = app1.dataOut().head().getString("TBNo_");
                FinanceServices.TAppTranAP.update_status
                        .callLocal(this,
                                DataRow.of("TBNo_", tbno, "Status_", TBStatusEnum.已生效, "SyncERPToVine", true))
                        .isOkElseThrow(); // 审核
                // 单据创建成功，返回单号
                dataOut().head().setValue("VineTBNo_", tbno);
                tx.commit();
                return true;
            } else {
                // A failed save throws without committing, so the unaudit done earlier in this
                // method is not kept either.
                throw new WorkingException("同步失败！");
            }
        }

    }

    // 销售收款单对接
    public boolean createCE() throws ServiceException {
        // 获取ERP单据标题
        DataRow head = dataIn().head();
        // Same flow as createEC, but with the AR services and customer records instead of AP and
        // suppliers.
        DataSet dataIn = dataIn();
        String manageNo = head.getString("TBNo_");
        // 判断是否已经存在缓存之中，存在则不处理
        if (!Utils.isEmpty(Redis.getValue(manageNo))) {
            throw new WorkingException(String.format("同步失败，单号 %s 同步还未结束，不允许重复进行", manageNo));
        }
        // Payments and receipts use the same Redis key scheme, so an ERP payment and an ERP
        // receipt with the same number block each other while the key lives.
        Redis.setValue(manageNo, "true", 10);

        String tbNo = head.getString("ManageNo_"); // 是蜂巢ERP的单号
        String corpCode = head.getString("Contact_"); // 合作公司的代码
        String appUser = head.getString("AppUser_"); // 申请人
        Datetime appDate = head.getDatetime("AppDate_"); // 申请时间
        String salesCode = head.getString("SalesCode_"); // 员工代码
        String ERPCusCode = head.getString("CusCode_");// 客户代码
        String cusCode = "";// 客户代号
        String cusName = "";// 客户名称
        String currency = "";// 客户币别
        String bankAccount = head.getString("BankAccount_"); // 银行帐号
        String bankName = getBankName(bankAccount);// 银行名称
        double amount = head.getDouble("Amount_"); // 收款金额
        Datetime tbDate = head.getDatetime("TBDate_"); // 同步过来的单据日期

        // 判断单据是否存在

        DataRow headIn = new DataRow();
        // Same search-key choice as for payments, with the prefix "AR": an AR number searches by
        // local number, anything else searches by Remark_.
        if (!"".equals(tbNo) && tbNo.startsWith("AR")) {
            headIn.setValue("TBNo_", tbNo);
        } else {
            headIn.setValue("Remark_", manageNo);
        }
        ServiceSign app3 = FinanceServices.TAppTranAR.Search.callLocal(this, headIn);

        try (Transaction tx = new Transaction(this)) {
            // 查询出有本单号的记录，已生效的先反审核
            if (app3.isOk()) {
                if (!(app3.dataOut().size() == 0)) {
                    tbNo = app3.dataOut().getString("TBNo_");// 获取蜂巢AR单据号
                    headIn.clear();
                    headIn.setValue("TBNo_", tbNo);
                    // The status is compared with the integer 1 here, while the payment path
                    // compares it with TBStatusEnum.已生效.
                    if (app3.dataOut().getInt("Status_") == 1) {
                        headIn.setValue("Status_", TBStatusEnum.未生效);
                        headIn.setValue("SyncERPToVine", true);// 需要同步至Vine
                        FinanceServices.TAppTranAR.update_status.callLocal(this, headIn).isOkElseThrow();
                    }
                }
            }

            // 查询客户资料
            DataSet app2 = CrmServices.TAppCusInfo.Download
                    .callLocal(this, DataRow.of("ERPCusCode", ERPCusCode, "Disable_", false)).dataOut();
            if (!app2.eof()) {
                cusCode = app2.getString("Code_");
                cusName = app2.getString("ShortName_");
                currency = app2.getString("Currency_");// 客户币别
            }
            // 币别为空或者为RMB按CNY处理
            if ("".equals(currency) || "RMB".equals(currency)) {
                currency = "CNY";
            }
            // 开始用ERP的数据创建蜂巢ERP单据
            DataSet data = new DataSet();
            DataRow headIn2 = data.head();

            // 有蜂巢详细单号，带上它可以直接走修改
            if (!"".equals(tbNo) && tbNo.startsWith("AR")) {
                headIn2.setValue("TBNo_", tbNo);
            }
            headIn2.setValue("TBDate_", tbDate);
            headIn2.setValue("DueDate_", tbDate);
            headIn2.setValue("BankName_", bankName);
            headIn2.setValue("ObjCode_", cusCode);
            headIn2.setValue("ObjName_", cusName);
            headIn2.setValue("OriAmount_", amount);
            headIn2.setValue("Remark_", head.getString("Remark_"));
            headIn2.setValue("Subject_", head.getString("Subject_"));
            headIn2.setValue("ManageNo_", manageNo); // 关键字段，保存 ERP 单号，用于判断是否已同步
            // An empty SalesCode_ falls back to the calling user's code.
            if (!"".equals(salesCode)) {
                headIn2.setValue("SalesCode_", salesCode);
            } else {
                headIn2.setValue("SalesCode_", getUserCode());
            }
            headIn2.setValue("Offset_", true); // 设置 是否立即核销 勾上
            // Besides Offset_, this receipt head also sets OffsetStatus_, which the payment head
            // in createEC does not.
            headIn2.setValue("OffsetStatus_", true); // 设置 已核销 勾上
            headIn2.setValue("SyncERPToVine", true);
            // Contact_ is passed through as it arrived, empty included. There is no "T" default as
            // in createEC.
            headIn2.setValue("CostCorpNo_", corpCode);
            // 如果申请人代码为131001开头，添加申请人跟申请时间
            if (appUser.startsWith("131001")) {
                headIn2.setValue("AppUser_", appUser);
                headIn2.setValue("AppDate_", appDate);
            }
            headIn2.setValue("Currency_", currency);
            headIn2.setValue("ExRate_", getExRate(currency));

            // 开始创建单据
            dataIn.first();
            while (dataIn.fetch()) {
                data.append();
                data.setValue("It_", dataIn.recNo()); // 序号
                data.setValue("Subject_", dataIn.getString("Subject_"));
                data.setValue("Amount_", dataIn.getDouble("Amount_"));
                data.setValue("SrcNo_", "");
                data.post();
            }
            // 保存数据
            ServiceSign app1 = FinanceServices.TAppTranAR.save.callLocal(this, data);
            if (app1.isOk()) {
                // 最后审核此单据
                String tbno = app1.dataOut().head().getString("TBNo_");
                FinanceServices.TAppTranAR.update_status
                        .callLocal(this,
                                DataRow.of("TBNo_", tbno, "Status_", TBStatusEnum.已生效, "SyncERPToVine", true))
                        .isOkElseThrow(); // 审核
                // 单据创建成功，返回单号
                dataOut().head().setValue("VineTBNo_", tbno);
                tx.commit();
                return true;
            } else {
                throw new WorkingException("同步失败！");
            }
        }
    }

    // 根据银行账编码取得银行名称
    private String getBankName(String bankAccount) {
        // Looks up the bank of the current company whose Remark_ equals the account. The first
        // row's Name_ is returned.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Remark_", bankAccount);
        f.add("select Name_ from %s", "scmbank");
        MysqlQuery ds = f.open();
        // 如果找不到银行则按 现金 计算
        return ds.eof() ? "现金" : ds.getString("Name_");
    }

    // 取得指定币别的汇率
    private double getExRate(String code) {
        // Reads NewRate_ for the currency code in the current company. For example, "USD" with no
        // currencyh row gives 1.0.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Code_", code);
        f.add("select NewRate_ from %s", "currencyh");
        MysqlQuery ds = f.open();
        // 如果找不到汇率则按 1 计算
        return ds.eof() ? 1.0 : ds.getDouble("NewRate_");
    }

    // 采购付款单作废
    public boolean deleteEC() throws ServiceException {
        // Cancels a payment by the ERP number stored in Remark_. A failed search or no match
        // throws, so the ERP receives an error rather than a silent success.
        try (Transaction tx = new Transaction(this)) {
            // 获取ERP单据标题
            DataRow head = dataIn().head();
            String manageNo = head.getString("TBNo_"); // ERP 单号

            // 判断单据是否存在
            ServiceSign app = FinanceServices.TAppTranAP.Search
                    .callLocal(this, DataRow.of("Remark_", manageNo, "SyncERPToVine", true));

            if (!app.isOk()) {
                throw new WorkingException("同步失败！");
            } else {
                if (app.dataOut().size() == 0) {
                    throw new WorkingException("撤销失败，系统中未找到此单号！");
                } else {
                    String tbNo = app.dataOut().getString("TBNo_");

                    // The document is moved to 未生效 and then to 已作废, and both steps must succeed
                    // before the commit.
                    FinanceServices.TAppTranAP.update_status.callLocal(this,
                            DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.未生效, "SyncERPToVine", true)).isOkElseThrow();
                    FinanceServices.TAppTranAP.update_status.callLocal(this,
                            DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已作废, "SyncERPToVine", true))
                            .isOkElseThrow();
                    tx.commit();
                }
            }
            // This is reached with a commit only when the document was voided, because both other
            // branches throw first.
            return true;
        }
    }

    // 销售收款单作废
    public boolean deleteCE() throws ServiceException {
        // Same cancel sequence as deleteEC, applied to receipts through the AR services.
        try (Transaction tx = new Transaction(this)) {
            // 获取ERP单据标题
            DataRow head = dataIn().head();
            String manageNo = head.getString("TBNo_");

            // 判断单据是否存在，并获取单号
            ServiceSign app = FinanceServices.TAppTranAR.Search
                    .callLocal(this, DataRow.of("Remark_", manageNo, "SyncERPToVine", true));
            if (!app.isOk()) {
                throw new WorkingException("同步失败！");
            } else {
                if (app.dataOut().size() == 0) {
                    throw new WorkingException("撤销失败，系统中未找到此单号！");
                } else {
                    String tbNo = app.dataOut().getString("TBNo_");
                    FinanceServices.TAppTranAR.update_status.callLocal(this,
                            DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.未生效, "SyncERPToVine", true)).isOkElseThrow();
                    FinanceServices.TAppTranAR.update_status.callLocal(this,
                            DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已作废, "SyncERPToVine", true))
                            .isOkElseThrow();
                    tx.commit();
                }
            }
            return true;
        }
    }

    /**
     * Reads TBNo_ and CorpNo_ from the input's current record. The prefix of that one number
     * decides which service receives every number listed in the input.
     */
    public boolean updatetb() throws ServiceExecuteException, DataValidateException {

        // 非空检验
        String tbNo = dataIn().getString("TBNo_");
        String corpNo = dataIn().getString("CorpNo_");

        // stopRun throws with the message when corpNo is empty, so no status call is made.
        DataValidateException.stopRun("公司别不允许为空！", Utils.isEmpty(corpNo));

        // Takes the first two characters: "BC0001" gives "BC" and goes to updateBC. Any value
        // TBType.of returns that has no case of its own, such as RA, goes to updateRARB.
        String tb = Utils.copy(tbNo, 1, 2);
        switch (TBType.of(tb)) {
            case BC:
                return updateBC(corpNo);
            case AG:
                return updateAG(corpNo);
            case AR:
                return updateAR(corpNo);
            case AP:
                return updateAP(corpNo);
            case AB:
            case BG:
                return updateABBG(corpNo);
            case AD:
                return updateAD(corpNo);
            default:
                return updateRARB(corpNo);
        }
    }

    /**
     * 销货单审核状态对接
     */
    private boolean updateBC(String corpNo) throws ServiceExecuteException {
        // 修改销货单审核状态
        DataSet data = new DataSet();
        // The integer status becomes a boolean: 1 gives true, while 0 or -1 gives false. One value
        // applies to every number in the batch.
        data.head().setValue("Status_", dataIn().head().getInt("Status_") == 1);
        data.head().setValue("SyncERPToVine", true);// 需要同步至Vine
        data.head().setValue("CorpNo_", corpNo);

        // All input numbers are collected into one DataSet and sent in a single updateLock call.
        // That call's result decides success for the whole batch.
        while (dataIn().fetch()) {
            data.append();
            data.setValue("TBNo_", dataIn().getString("TBNo_"));
        }
        TradeServices.TAppTranBC.updateLock.callLocal(this, data).isOkElseThrow();
        return true;
    }

    /**
     * Same batch pattern as updateBC, sent to the trade AG service. Here each row is posted before
     * the next one is appended.
     */
    private boolean updateAG(String corpNo) throws ServiceExecuteException {
        // 修改销退单审核状态
        DataSet data = new DataSet();
        data.head().setValue("Status_", dataIn().head().getInt("Status_") == 1);
        data.head().setValue("SyncERPToVine", true);// 需要同步至Vine
        data.head().setValue("CorpNo_", corpNo);

        while (dataIn().fetch()) {
            data.append();
            data.setValue("TBNo_", dataIn().getString("TBNo_"));
            data.post();
        }
        TradeServices.TAppTranAG.updateLock.callLocal(this, data).isOkElseThrow();
        return true;
    }

    /**
     * Reached for every prefix that updatetb does not list, and sent to the expense service
     * TAppTranFY.
     */
    private boolean updateRARB(String corpNo) throws ServiceExecuteException {
        // 修改费用报销单审核状态
        DataSet data = new DataSet();
        data.head().setValue("Status_", dataIn().head().getInt("Status_") == 1);
        data.head().setValue("SyncERPToVine", true);// 需要同步至Vine
        data.head().setValue("CorpNo_", corpNo);

        while (dataIn().fetch()) {
            data.append();
            data.setValue("TBNo_", dataIn().getString("TBNo_"));
            data.post();
        }

        FinanceServices.TAppTranFY.updateLock.callLocal(this, data).isOkElseThrow();
        return true;
    }

    /**
     * Sends the batch to the AR service, the same family that createCE writes to.
     */
    private boolean updateAR(String corpNo) throws ServiceExecuteException {
        // 修改销售收款单审核状态
        DataSet data = new DataSet();
        data.head().setValue("Status_", dataIn().head().getInt("Status_") == 1);
        data.head().setValue("SyncERPToVine", true);// 需要同步至Vine
        data.head().setValue("CorpNo_", corpNo);

        while (dataIn().fetch()) {
            data.append();
            data.setValue("TBNo_", dataIn().getString("TBNo_"));
            data.post();
        }

        FinanceServices.TAppTranAR.updateLock.callLocal(this, data).isOkElseThrow();
        return true;
    }

    /**
     * Sends the batch to the AP service, the same family that createEC writes to.
     */
    private boolean updateAP(String corpNo) throws ServiceExecuteException {
        // 修改采购付款单状态
        DataSet data = new DataSet();
        data.head().setValue("Status_", dataIn().head().getInt("Status_") == 1);
        data.head().setValue("SyncERPToVine", true);// 需要同步至Vine
        data.head().setValue("CorpNo_", corpNo);

        while (dataIn().fetch()) {
            data.append();
            data.setValue("TBNo_", dataIn().getString("TBNo_"));
            data.post();
        }

        FinanceServices.TAppTranAP.updateLock.callLocal(this, data).isOkElseThrow();
        return true;
    }

    /**
     * Both AB and BG numbers end up in this single stock AB call.
     */
    private boolean updateABBG(String corpNo) throws ServiceExecuteException {
        // 修改产品入库单状态
        DataSet data = new DataSet();
        data.head().setValue("Status_", dataIn().head().getInt("Status_") == 1);
        data.head().setValue("SyncERPToVine", true);// 需要同步至Vine
        data.head().setValue("CorpNo_", corpNo);
        while (dataIn().fetch()) {
            data.append();
            data.setValue("TBNo_", dataIn().getString("TBNo_"));
            data.post();
        }
        StockServices.TAppTranAB.updateLock.callLocal(this, data).isOkElseThrow();
        return true;
    }

    /**
     * The same batch pattern, sent to the stock AD service.
     */
    private boolean updateAD(String corpNo) throws ServiceExecuteException {
        // 调拨单状态
        DataSet data = new DataSet();
        data.head().setValue("Status_", dataIn().head().getInt("Status_") == 1);
        data.head().setValue("SyncERPToVine", true);// 需要同步至Vine
        data.head().setValue("CorpNo_", corpNo);

        while (dataIn().fetch()) {
            data.append();
            data.setValue("TBNo_", dataIn().getString("TBNo_"));
            data.post();
        }
        StockServices.TAppTranAD.updateLock.callLocal(this, data).isOkElseThrow();
        return true;
    }

    // 生成费用报销单
    public boolean createCA() throws ServiceException {
        // No earlier document with this ManageNo_ is looked up here, so each call appends a new
        // expense document.
        try (Transaction tx = new Transaction(this)) {
            // 获取ERP单据标题
            DataRow head = dataIn().head();
            String manageNo = head.getString("TBNo_"); // ERP 单号
            String ERPCusCode = head.getString("CusCode_");// 客户代码
            Datetime tbDate = head.getDatetime("TBDate_");
            String name = head.getString("Name_");// 客户名称
            double amount = head.getDouble("OriAmount_"); // 金额
            String cusCode = "";// 客户代号
            // Only the customer's Code_ is used, and it goes into DeptCode_ below. With no match,
            // the department stays empty.
            DataSet app2 = CrmServices.TAppCusInfo.Download.callLocal(this,
                    DataRow.of("ERPCusCode", ERPCusCode, "Disable_", false)).dataOut();
            if (!app2.eof()) {
                cusCode = app2.getString("Code_");
            }
            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            headIn.setValue("TBDate_", tbDate);
            headIn.setValue("DueDate_", tbDate);// 到期日期区分不了，先用单据日期代替
            headIn.setValue("BankName_", "现金");
            headIn.setValue("DeptCode_", cusCode);
            // TB_ is fixed to RA, the same type that deleteCA filters on when it looks the
            // document up.
            headIn.setValue("TB_", TBType.RA.name());
            headIn.setValue("Final_", false); // 是否结案
            headIn.setValue("Status_", TBStatusEnum.未生效);
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("ExRate_", 1);
            headIn.setValue("OriAmount_", amount);
            headIn.setValue("Remark_", name);
            headIn.setValue("ManageNo_", manageNo);
            // The account code comes from AccBaseFactory for this session.
            headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1000());
            headIn.setValue("SalesCode_", this.getUserCode());
            headIn.setValue("SyncERPToVine", true);// 需要同步至Vine
            // 开始创建单据
            while (dataIn().fetch()) {
                dataIn.append();
                // It_ is copied from the input line instead of using the row position, as the
                // other create methods do.
                dataIn.setValue("It_", dataIn().getInt("It_")); // 序号
                // The subject is the first 50 characters of the line's Remark_. A 60-character
                // remark keeps characters 1 to 50.
                dataIn.setValue("Subject_", Utils.copy(dataIn().getString("Remark_"), 1, 50));
                dataIn.setValue("OriAmount_", dataIn().getDouble("OriAmount_"));
                dataIn.setValue("Final_", false);
                dataIn.setValue("Remark_", "");
                dataIn.post();
            }
            // 保存数据
            ServiceSign app1 = FinanceServices.TAppTranFY.append.callLocal(this, dataIn);
            if (app1.isOk()) {
                // 最后审核此单据
                String tbno = app1.dataOut().head().getString("TBNo_");
                FinanceServices.TAppTranFY.update_status
                        .callLocal(this,
                                DataRow.of("TBNo_", tbno, "Status_", TBStatusEnum.已生效, "SyncERPToVine", true))
                        .isOkElseThrow(); // 审核
                // 单据创建成功，返回单号
                dataOut().head().setValue("VineTBNo_", tbno);
                tx.commit();
                return true;
            } else {
                throw new WorkingException("同步失败！");
            }
        }
    }

    // 费用报销单作废
    public boolean deleteCA() throws ServiceException {
        // Finds the expense document by free-text search on the ERP number with TB_ RA. A failed
        // search or no hit throws.
        try (Transaction tx = new Transaction(this)) {
            // 获取ERP单据标题
            DataRow head = dataIn().head();
            String manageNo = head.getString("TBNo_");
            // 判断单据是否存在，并获取单号
            ServiceSign app = FinanceServices.TAppTranFY.search_FY
                    .callLocal(this, DataRow.of("SearchText_", manageNo, "TB_", TBType.RA.name(), "SyncERPToVine", true));
            if (!app.isOk()) {
                throw new WorkingException("同步失败！");
            } else {
                if (app.dataOut().size() == 0) {
                    throw new WorkingException("撤销失败，系统中未找到此单号！");
                } else {
                    String tbNo = app.dataOut().getString("TBNo_");
                    FinanceServices.TAppTranFY.update_status.callLocal(this,
                            DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.未生效, "SyncERPToVine", true)).isOkElseThrow();
                    // After the revert to 未生效, the expense document is deleted outright rather
                    // than voided as payments and receipts are.
                    FinanceServices.TAppTranFY.delete.callLocal(this, DataRow.of("TBNo_", tbNo)).isOkElseThrow();
                    tx.commit();
                }
            }
            return true;
        }
    }

    /**
     * Counts local header rows whose ManageNo_ equals the ERP number and returns one
     * ManageNo_/Count_ row per group.
     */
    public boolean search() {
        DataRow head = dataIn().head();
        String manageno = head.getString("TBNo_");
        // The first two characters of the ERP number pick the table, for example "CE0001" gives
        // "CE".
        String tb = Utils.copy(manageno, 1, 2);
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("ManageNo_", manageno);
        // The date filter is added only when TBDate_From is present, and both bounds are read as
        // FastDate.
        if (head.exists("TBDate_From")) {
            f.byBetween("TBDate_", dataIn().head().getFastDate("TBDate_From"),
                    dataIn().head().getFastDate("TBDate_To"));
        }
        // A true IsObvoRo_ forces TranC2H whatever the prefix is.
        if (head.getBoolean("IsObvoRo_")) {
            f.add("select ManageNo_,Count(*) as Count_ from %s ", "TranC2H");
        } else {
            // The mapping is OD to OrdH, BC to TranB1H, AG to TranB2H, CE to ARCashH and CA to
            // APDeptH. Every other prefix falls back to TranC2H.
            if (tb.equals(TBType.OD.name())) {
                f.add("select ManageNo_,Count(*) as Count_ from %s ", "OrdH");
            } else if (tb.equals(TBType.BC.name())) {
                f.add("select ManageNo_,Count(*) as Count_ from %s ", "TranB1H");
            } else if (tb.equals(TBType.AG.name())) {
                f.add("select ManageNo_,Count(*) as Count_ from %s ", "TranB2H");
            } else if (tb.equals(TBType.CE.name())) {
                // 销售收款单
                f.add("select ManageNo_,Count(*) as Count_ from %s h", "ARCashH");
            } else if ("CA".equals(tb)) {
                // 费用报销单
                f.add("select ManageNo_,Count(*) as Count_ from %s h", "APDeptH");
            } else {
                // 其它蜂巢内単别，如：蜂巢采购单、其它入库、其它出库、盘点调整
                f.add("select ManageNo_,Count(*) as Count_ from %s ", "TranC2H");
            }
        }
        // setOrderText is what adds the group by clause to the built query.
        f.setOrderText("group by ManageNo_");
        MysqlQuery ds = f.open();
        // With no matching rows, dataOut() stays empty and the method still returns true.
        while (!ds.eof()) {
            dataOut().append();
            dataOut().setValue("ManageNo_", ds.getString("ManageNo_"));
            dataOut().setValue("Count_", ds.getInt("Count_"));
            ds.next();
        }
        return true;
    }

    // 销售订单对接
    public boolean createOD() throws ServiceException, DataValidateException {
        // 获取ERP单据标题
        try (Transaction tx = new Transaction(this)) {
            // The whole rebuild runs in one transaction, including the removal of the earlier
            // order done by existsOD.
            DataRow headIn = dataIn().head();
            DataSet dataIn = dataIn();
            String manageNo = headIn.getString("TBNo_"); // ERP 单号
            String erpCusCode = headIn.getString("CusCode_"); // 客户代码
            // The default warehouse option fills the header WHCode_. Each line's CWCode_ comes
            // from the ERP line instead.
            String whCode = DefaultCWCode.getString(this); // 蜂巢库别
            // 判断单据是否存在
            existsOD(manageNo);
            // 查找客户信息
            String cusCode = ""; // 客户代码
            String salesCode = ""; // 员工代码
            String freightWay = ""; // 交货方式
            String currency = ""; // 货币
            // The customer match supplies the code, sales person, freight way and currency. With
            // no match these stay empty, and getBelongCorpCode then receives an empty sales code.
            DataSet app2 = CrmServices.TAppCusInfo.Download.callLocal(this,
                    DataRow.of("ERPCusCode", erpCusCode, "Disable_", false)).dataOut();
            if (!app2.eof()) {
                cusCode = app2.getString("Code_");
                salesCode = app2.getString("SalesCode_");
                freightWay = app2.getString("FreightWay_");
                currency = app2.getString("Currency_");
            }
            // 取出当前订单部门
            String deptCode = "";
            // The department comes from the default options for type OD. A failed call leaves it
            // empty.
            ServiceSign opt = AdminServices.TAppTBOptions.DeptDefault.callLocal(this,
                    DataRow.of("TB_", TBType.OD.name(), "TBName_", "销售订单"));
            if (opt.isOk()) {
                deptCode = opt.dataOut().head().getString("DeptCode_");
            }
            // 开始创建单据头档
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("ID_", Utils.newGuid());
            dataSet.head().setValue("TB_", TBType.OD.name());
            dataSet.head().setValue("WHCode_", whCode);
            dataSet.head().setValue("CusCode_", cusCode); // 客户代码
            dataSet.head().setValue("RecCode_", cusCode);
            dataSet.head().setValue("FreightWay_", freightWay);
            dataSet.head().setValue("SalesCode_", salesCode);
            dataSet.head().setValue("ManageNo_", manageNo); // 关键字段，保存 ERP
            // 单号，用于判断是否已同步
            dataSet.head().setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(this, salesCode));
            dataSet.head().setValue("PayType_", 1); // 付款方式
            dataSet.head().setValue("Tax_", 0); // 税
            dataSet.head().setValue("Status_", 0); // 状态
            // The order is dated today rather than with the ERP date.
            dataSet.head().setValue("TBDate_", new FastDate());
            dataSet.head().setValue("DeptCode_", deptCode);
            dataSet.head().setValue("Currency_", currency);
            dataSet.head().setValue("ExRate_", getExRate(currency));
            dataSet.head().setValue("Final_", false); // 是否结案
            dataSet.head().setValue("MakeToMK_", false);
            // InVine_ set to true is the marker that existsOD and cancelOD filter on with
            // InVine_=1.
            dataSet.head().setValue("InVine_", true);
            dataSet.head().setValue("SyncERPToVine", true); // 需要同步至Vine
            // 开始创建单据档
            GetPartInfo part = new GetPartInfo(this);
            dataIn.first();
            while (dataIn.fetch()) {
                dataSet.append();
                // 序号
                dataSet.setValue("It_", dataIn.getString("It_"));
                // Copies the listed fields from the current ERP line. The calculations below read
                // the copied values from dataSet.
                dataSet.copyRecord(dataIn.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Num_",
                        "SpareNum_", "OriUP_", "Discount_", "Remark_", "OutDate_"});
                dataSet.setValue("CWCode_", dataIn.getString("WHCode_"));
                // A zero discount is replaced by 1 so the GoodUP_ division has a non-zero divisor.
                // OriUP_ 8 with Discount_ 0.8 gives GoodUP_ 10, and with Discount_ 0 it gives 8.
                if (dataSet.getDouble("Discount_") == 0)
                    dataSet.setValue("Discount_", 1);
                dataSet.setValue("GoodUP_", Utils.formatFloat("0.####",
                        dataSet.getDouble("OriUP_") / dataSet.getDouble("Discount_")));
                // The spare quantity is excluded from the amount. OriUP_ 8, Num_ 10 and SpareNum_
                // 2 give 8 × (10 − 2) = 64.
                dataSet.setValue("OriAmount_",
                        dataSet.getDouble("OriUP_") * (dataSet.getDouble("Num_") - dataSet.getDouble("SpareNum_")));
                dataSet.setValue("OutNum_", 0);
                dataSet.setValue("SpareOut_", 0);
                dataSet.setValue("RetNum_", 0);
                dataSet.setValue("CostUP_", 0);
                dataSet.setValue("MakeNum_", 0);
                dataSet.setValue("InNum_", 0);
                dataSet.setValue("Finish_", 0);
                dataSet.setValue("MKFinish_", 0);
                dataSet.setValue("ToMK_", 0);
                dataSet.setValue("UPControl_", 0); // 单价控制
                dataSet.setValue("CusPurNo_", "");
                dataSet.setValue("CusPurIt_", 0);
                dataSet.setValue("CurStock_", GetStockDetail.getStockNum(this, dataIn.getString("PartCode_"),
                        dataIn.getString("WHCode_")));
                // The part lookup supplies the box unit and box count written to Unit1_ and
                // Rate1_.
                PartinfoEntity item = part.lookup(dataIn.getString("PartCode_"));
                dataSet.setValue("Unit1_", item.getBoxUnit_());
                dataSet.setValue("Rate1_", item.getBoxNum_());
                dataSet.setValue("UpdateKey_", Utils.newGuid());
            }
            // getDataOutElseThrow throws when the call fails. A returned state other than 1 is
            // also treated as failure and carries the service message.
            DataSet dataOut = TradeServices.TAppTranOD.append.callLocal(this, dataSet).getDataOutElseThrow();
            if (dataOut.state() == 1) {
                String tbNo = dataOut.head().getString("TBNo_");
                TradeServices.TAppTranOD
                        .update_status
                        .callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1, "SyncERPToVine", true))
                        .isOkElseThrow(); // 审核

                dataOut().head().setValue("VineTBNo_", tbNo);
                tx.commit();
            } else {
                throw new WorkingException("同步失败！" + dataOut.message());
            }
        }
        return true;
    }

    // 销售订单作废
    public boolean cancelOD() throws ServiceException {
        // Cancelling a sales order uses the same filters as existsOD, but a missing order throws
        // instead of being skipped.
        try (Transaction tx = new Transaction(this)) {
            // 获取ERP单据标题
            DataRow head = dataIn().head();
            String manageNo = head.getString("TBNo_");
            BuildQuery f = new BuildQuery(this);
            f.byField("CorpNo_", this.getCorpNo());
            f.byField("TB_", "OD");
            f.byField("ManageNo_", manageNo);
            f.byParam("InVine_=1");
            f.add("select * from %s", "OrdH");
            MysqlQuery dsOD = f.open();
            if (dsOD.eof())
                throw new WorkingException("同步失败！");
            String tbNo = dsOD.getString("TBNo_");
            // The order is set to status 0 whatever its current status, and then its rows are
            // removed.
            TradeServices.TAppTranOD.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 0, "SyncERPToVine", true))
                    .isOkElseThrow();
            deleteOD(tbNo);
            tx.commit();
        }
        return true;
    }

    /**
     * Only the current matching order row is handled. Its status decides whether a revert precedes
     * deleteOD.
     */
    private void existsOD(String manageNo) throws ServiceException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", "OD");
        f.byField("ManageNo_", manageNo);
        f.byParam("InVine_=1");
        f.add("select * from %s", "OrdH");
        MysqlQuery dsOD = f.open();
        if (!dsOD.eof()) {
            String tbNo = dsOD.getString("TBNo_");
            int status = dsOD.getInt("Status_");
            // 如果是有效单据，则先改为无效，再删除
            if (status == 1) {
                TradeServices.TAppTranOD.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 0, "SyncERPToVine", true))
                        .isOkElseThrow();
            }
            deleteOD(tbNo);
        }
    }

    /**
     * Deletes through query cursors, removing every OrdB line of the number before the OrdH
     * header. There is no status check here, so callers revert status first.
     */
    private void deleteOD(String tbNo) {
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "OrdB");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsB.open();
        while (dsB.fetch()) {
            dsB.delete();
        }
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "OrdH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsH.open();
        // The header is deleted only when a row exists, so calling this for an unknown number does
        // nothing.
        if (!dsH.eof())
            dsH.delete();
    }

}
