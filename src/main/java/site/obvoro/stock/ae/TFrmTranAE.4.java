package site.obvoro.stock.ae;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;

import java.io.IOException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TStock", name = "库存盘点单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-01-23")
public class TFrmTranAE extends CustomForm implements ShoppingForm {

    /**
     * Sends each row's current and counted stock, remark, part and lot under the document number.
     * A failed import is raised as a WorkingException.
     */
    private void excelModify(DataSet dataSet, String tbNo) throws WorkingException {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo);
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.setValue("CurStock_", dataSet.getDouble("CurStock_"));
            dataIn.setValue("NewStock_", dataSet.getDouble("NewStock_"));
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            dataIn.setValue("PartCode_", dataSet.getString("PartCode_"));
            dataIn.setValue("LotNo_", dataSet.getString("LotNo_"));
            dataIn.post();
        }
        ServiceSign svr = StockServices.TAppTranAE.importModify.callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
    }

    // 重新获取账面库存
    public IPage reGetCurStock() {
        // This form buffer carries tbNo for the modify page and receives the message that the page
        // shows after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            String tbNo = buff.getString("tbNo");
            try (TranAERecord obj = new TranAERecord(this)) {
                DataSet dataAE = obj.open(tbNo);
                dataAE.first();
                // 查询库存数据
                var dataIn = new DataSet();
                while (dataAE.fetch()) {
                    dataIn.append();
                    dataIn.setValue("PartCode_", dataAE.getString("PartCode_"));
                    dataIn.setValue("CWCode_", dataAE.getString("CWCode_"));
                    dataIn.setValue("LotNo_", dataAE.getString("LotNo_"));
                }
                ServiceSign svr = StockServices.TAppTranAE.ReGetCurStock.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    // On failure the message is left in the buffer and the document is not
                    // touched.
                    return new RedirectPage(this, "TFrmTranAE.modify");
                }
                DataSet dataRe = svr.dataOut();
                // 库存放入库存点单
                dataAE.first();
                while (dataAE.fetch()) {
                    // Rows are matched on PartCode_ and LotNo_ only, not CWCode_. A row with no
                    // match keeps its old CurStock_ and Num_.
                    if (dataRe.locate("PartCode_;LotNo_", dataAE.getString("PartCode_"),
                            dataAE.getString("LotNo_"))) {
                        dataAE.setValue("CurStock_", dataRe.getDouble("CurStock_"));
                        // Num_ is recomputed from the refreshed book stock, so NewStock_ 7 against
                        // a new CurStock_ 9 gives -2.
                        dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                    }
                }
                obj.modify();
                buff.setValue("msg", "账面库存重取成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranAE.modify");
    }

    // 重新获取成本单价
    public IPage reGetOriUP() {
        var jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 构建查询数据服务的数据格式
            ServiceSign svr1 = StockServices.TAppTranAE.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAE.modify");
            }
            DataSet dataOut = svr1.dataOut();
            DataSet dataIn2 = new DataSet();
            dataOut.first();
            // Only It_ and PartCode_ are sent, so the price lookup can be keyed back to each row.
            while (dataOut.fetch()) {
                dataIn2.append();
                dataIn2.setValue("It_", dataOut.getInt("It_"));
                dataIn2.setValue("PartCode_", dataOut.getString("PartCode_"));
                dataIn2.post();
            }
            // 获取成本单价
            ServiceSign svr2 = StockServices.TAppTranAE.RepairTranAE_OriUP.callLocal(this, dataIn2);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranAE.modify");
            }
            DataSet dataSet = svr2.dataOut();
            // 将成本单价放入点单
            dataSet.first();
            while (dataSet.fetch()) {
                // Prices are matched back by It_, not by part code, so each row gets the price
                // returned for its own line number.
                if (dataOut.locate("It_", dataSet.getString("It_"))) {
                    dataOut.setValue("OriUP_", dataSet.getDouble("OriUP_"));
                }
            }
            // 更新点单
            ServiceSign svr3 = StockServices.TAppTranAE.modify.callLocal(this, dataOut);
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
            } else {
                buff.setValue("msg", "商品单价更新成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranAE.modify");
    }

    // 修改单身
    public IPage modifyBody() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.addLeftMenu("TFrmTranAE.modify", "修改库存盘点单");
        header.setPageTitle("修改库存盘点单单身");
        ReportOptions report = new ReportOptions(this);
        TUserUPControl showInUP = report.getShowInUP();
        return new BuildModifyRecord() {

            public void initScript(UIComponent document, UIFormVertical search) {
                var headIn = search.current();
                // The page script gets the head Status_ so it can set up the body editor for that
                // status.
                jspPage.addScriptFile("js/stock/ae/TFrmTranAE_modifyBody.js");
                jspPage.addScriptCode(
                        html -> html.println("page_main(%s);", headIn.getString("Status_")));
            }

            public void initFields(UIFormVertical form, DataRow record) {
                new StringField(form, "品名规格", "descSpec")
                        .createText((rs, html) -> {
                            String descSpec = rs.getString("Desc_");
                            String sepc = rs.getString("Spec_");
                            // A non-empty Spec_ is joined with a full-width comma, so Desc_ "Bolt"
                            // and Spec_ "M3" show as "Bolt，M3".
                            if (!"".equals(sepc)) {
                                descSpec += "，" + sepc;
                            }
                            html.println(descSpec);
                        })
                        .setReadonly(true);
                new StringField(form, "单位", "Unit_").setReadonly(true);
                new StringField(form, "仓别", "CWCode_", 4).setReadonly(true)
                        .setDialog(DialogConfig.showPartStockDialog());
                new DoubleField(form, "账面库存", "CurStock_", 4).setReadonly(true);
                var fdNewStock = new DoubleField(form, "实际库存", "NewStock_", 4);
                fdNewStock.setAutofocus(true);
                fdNewStock.setOninput("NewStock_oninput()");
                fdNewStock.setOnclick("this.select()"); // 光标点进去，全选
                new DoubleField(form, "盈亏数量", "Num_", 4).setReadonly(true);
                // upHide hides both the cost price and the cost amount. The price stays editable
                // only under upReadWrite.
                if (showInUP != TUserUPControl.upHide) {
                    var fdOriUP = new DoubleField(form, "成本单价", "OriUP_", 4);
                    fdOriUP.setOninput("OriUP_oninput()");
                    fdOriUP.setOnclick("this.select()"); // 光标点进去，全选
                    fdOriUP.setReadonly(showInUP != TUserUPControl.upReadWrite);
                }
                if (showInUP != TUserUPControl.upHide) {
                    new DoubleField(form, "成本金额", "OriAmount_", 4).setReadonly(true);
                }
                new StringField(form, "备注", "Remark_");
            }

            public void beforePost(DataSet dataIn) {
                double tOriAmount = 0;
                // 计算总金额
                dataIn.first();
                while (dataIn.fetch()) {
                    tOriAmount += dataIn.getDouble("OriAmount_");
                }
                // The head total is the sum of the row amounts posted, so rows of -7.5 and 12 give
                // TOriAmount_ 4.5.
                dataIn.head().setValue("TOriAmount_", tOriAmount);
            }

            public void initRight(UIToolbar toolbar) {
                var section0 = new UISheetHelp(toolbar);
                section0.addLine("请依照实际情况填写");
            }
        }.build(jspPage, this, "TFrmTranAE", "TAppTranAE.download", "TAppTranAE.modify");
    }

    public Object contentDeleteBody() {
        var jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 构建查询数据服务的数据格式
            ServiceSign svr1 = StockServices.TAppTranAE.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAE.modify");
            }
            DataSet dataOut = svr1.dataOut();
            String it = getRequest().getParameter("it");
            // The row comes from the "it" request parameter. If nothing matches, the unchanged
            // document is still sent to modify.
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            // 更新点单
            ServiceSign svr2 = StockServices.TAppTranAE.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranAE.modify");
    }

    // 新增盘点单
    public IPage appendStep1() {
        // The default out-warehouse is stored now because appendHead runs only after the
        // department page returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.appendHead")) {
            // 获取默认仓别
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        // SelectDeptInfo reads these keys to set its title, back link and the page it returns to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", "登记盘点单");
            buff.setValue("proirPage", "TFrmTranAE");
            buff.setValue("selectTarget", "TFrmTranAE.appendHead");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    // 新增盘点单单头
    public IPage appendHead() throws WorkingException {
        var jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.appendHead")) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank user warehouse falls back to the corporate default warehouse code.
            if (localWH.trim().isEmpty()) {
                localWH = DefaultCWCode.getString(this);
            }
            DataRow headIn = new DataRow();
            // A new document starts with status 0, zero amounts and tax, CNY at exchange rate 1,
            // and Final_ false.
            headIn.setValue("TB_", TBType.AE.name());
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("SalesCode_", getUserCode());
            headIn.setValue("WHCode_", localWH);
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("ExRate_", 1);
            headIn.setValue("Tax_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("PayType_", 1);
            headIn.setValue("Type_", 0);
            headIn.setValue("Final_", false);

            ServiceSign svr = StockServices.TAppTranAE.append.callLocal(this, headIn);
            if (svr.isFail())
                throw new WorkingException(svr.message());
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // The new document number is passed in the URL so the modify page opens it directly.
            return new RedirectPage(this, String.format("TFrmTranAE.modify?tbNo=%s", tbNo));

        }
    }

    // 选择商品
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAE.selectProduct");
        // The warehouse is read from the buffer of the select page's owner page, so it has to be
        // written there before this runs.
        var buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm,
                getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("cwCode"),
                "TB_", TBType.AE.name());
    }

    // 根据选择商品返回数据填写点单
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            try (TranAERecord obj = new TranAERecord(this)) {
                StringBuffer msg = new StringBuffer();
                String tbNo = buff.getString("tbNo");
                var remark = getRequest().getParameter("remark");
                DataSet dataAE = obj.open(tbNo);
                DataRow headAE = dataAE.head();
                // 获取仓别
                String WHCode = headAE.getString("WHCode_");
                // Every item is looked up in the head warehouse, the same one later written into
                // CWCode_ for new rows.
                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();
                    double num = item.getNum();
                    // 获取数据库商品对象
                    DataRow headIn = new DataRow();
                    headIn.setValue("TB_", TBType.AE.name());
                    headIn.setValue("CWCode_", WHCode);
                    headIn.setValue("PartCode_", partCode);
                    ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        // Returning here skips obj.modify(), so rows already changed for earlier
                        // items in this batch are not saved either.
                        return;
                    }
                    DataSet dataSource = svr.dataOut();
                    // 判断当前点单中是否存在当前选择的商品
                    if (dataAE.locate("PartCode_", partCode)) {
                        // 重新定义新库存
                        if (Boolean.valueOf(getRequest().getParameter("modifyNum"))) {
                            // With modifyNum true, the entered count replaces the counted stock
                            // and the request remark overwrites the row's remark.
                            dataAE.setValue("NewStock_", num);
                            dataAE.setValue("Remark_", remark);
                        } else {
                            // Otherwise the selected quantity is added to what was already
                            // counted, so picking 3 twice gives 6.
                            dataAE.setValue("NewStock_", dataAE.getDouble("NewStock_") + num);
                        }
                    } else {
                        dataAE.append();
                        // Code_ maps to PartCode_ and Stock_ maps to CurStock_, so the book stock
                        // is the value read at selection time. Remark_ is copied here but cleared
                        // just below.
                        dataAE.copyRecord(dataSource.current(),
                                new String[] { "Code_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Stock_",
                                        "Remark_" },
                                new String[] { "PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_",
                                        "CurStock_", "Remark_" });
                        // It_ takes the row's position right after append, so an item appended as
                        // the fifth row gets It_ 5; reGetOriUP and contentDeleteBody later find
                        // rows by this value.
                        dataAE.setValue("It_", dataAE.recNo());
                        dataAE.setValue("CostUP_", 0);
                        dataAE.setValue("SpareNum_", 0);
                        dataAE.setValue("NewStock_", num);
                        dataAE.setValue("CWCode_", headAE.getString("WHCode_"));
                        dataAE.setValue("Remark_", "");
                        dataAE.setValue("Final_", false);
                    }
                    // 计算盈亏数量
                    dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                    // Both values are recomputed for every selected item, new or existing. For
                    // example, CurStock_ 10 and NewStock_ 7 give Num_ -3, and with OriUP_ 2.5 that
                    // gives OriAmount_ -7.5.
                    dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
                }
                // 更新点单
                if (!obj.modify()) {
                    // A failed save reports the record's message and leaves the result unset.
                    sh.addMessage(obj.getMessage());
                    return;
                }
                if (msg.length() > 0) {
                    sh.addMessage(msg.toString());
                } else {
                    sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                }
                sh.setResult(true);
                sh.setNum(dataAE.size());
                // The shopping record stores the document's total row count, not the number of
                // items added in this call.
                Application.getBean(this, ShoppingImpl.class).write(TBType.AE, tbNo, dataAE.size());
            }
        } catch (Exception e) {
            // Any exception, including one from opening the document, ends up as a message only,
            // and setResult(true) is never reached.
            sh.addMessage(e.getMessage());
        }
    }

}
