/*
 * Builds the edit page for a document whose lines each either leave one warehouse (out) or enter
 * another (in). The head row of dataOut carries the document number, the Status_ state and the two
 * warehouse codes; the body rows carry part, quantity, price and the in/out flag Type_. Each
 * override fills one part of the page supplied by CustomModifyDocument: scripts, head form, body
 * grid, footer buttons, totals, side links, print links and the session buffer. Status_ 0 is the
 * only state in which quantities and prices can be edited, lines deleted or products added.
 */
package site.obvoro.stock.al;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

public class TFrmTranAL_modify_document extends CustomModifyDocument {

    public TFrmTranAL_modify_document(AbstractForm form, UICustomPage page, UIComponent document) {
        super(form, page);
    }

    @Override
    public void initScript(UIFormHorizontal form) {
        // 定义 page 不同状态的初始化动作
        int status = form.current().getInt("Status_");
        jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
        jspPage.addScriptFile("js/stock/al/TFrmTranAL_modify.js");
        jspPage.addScriptCode(html -> {
            html.print("page_main(%s);", status);
            html.print("trPosition();");
            html.println("initTran('%s');", TranAutoSave.getSecond(this));
        });
    }

    @Override
    public void initHeadFields(UIFormHorizontal form) {
        new StringField(form, "拆装单号", "TBNo_").setReadonly(true);
        // The pattern only checks the shape of four digits, dash, two digits, dash, two digits. A
        // value like 2xxx-13-45 in that shape passes here, so real date checks must happen
        // elsewhere.
        new DateField(form, "单据日期", "TBDate_").setPlaceholder("yyyy-MM-dd")
                .setPattern("\\d{4}-\\d{2}-\\d{2}").setDialog(DialogConfig.showDateDialog());
        new StringField(form, "部门名称", "DeptName").setReadonly(true);
        // Both warehouse fields are read-only, so their values can change only through the
        // part-stock dialog, not by typing.
        new StringField(form, "出库仓别", "WHCode0_").setReadonly(true)
                .setDialog(DialogConfig.showPartStockDialog());
        new StringField(form, "入库仓别", "WHCode1_").setReadonly(true)
                .setDialog(DialogConfig.showPartStockDialog());
        new StringField(form, "管理编号", "ManageNo_");
        new StringField(form, "备注", "Remark_");
        new UserField(form, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
        new UserField(form, "建档人员", "AppUser_", "AppName").setReadonly(true);
    }

    @Override
    public OperaField initBodyFields(DataGrid gridBottom, int status, OperaField fdDelete) {
        // 定义 body grid 的显示字段
        AbstractField it = new StringField(gridBottom, "序", "It_", 2).setShortName("");
        AbstractField f0 = new DescSpecField(gridBottom, "品名规格", "PartCode_")
                .setShortName("");
        AbstractField col1 = new StringField(gridBottom, "类别", "Type_", 3);
        // A true Type_ prints 入库 (in) and false prints 出库 (out). TranALReport uses the same
        // mapping through its "true"/"false" option items.
        col1.createText((record, html) -> {
            if (record.getBoolean("Type_"))
                html.print("入库");
            else
                html.print("出库");
        });
        AbstractField col2 = new DoubleField(gridBottom, "仓别库存", "CurStock_", 3);
        DoubleField col3 = new DoubleField(gridBottom, "数量", "Num_", 3);
        // Editing quantity or unit price calls the page function onGridEdit(). Both editors are
        // locked once status is not 0.
        col3.getEditor().setOnUpdate("onGridEdit()");
        col3.setReadonly(status != 0);
        DoubleField col4 = new DoubleField(gridBottom, "单价", "OriUP_", 3);
        col4.getEditor().setOnUpdate("onGridEdit()");
        col4.setReadonly(status != 0);
        // OriAmount_ is only shown here. initDataTotal recomputes the amounts from Num_ times
        // OriUP_ and does not read this column.
        AbstractField col5 = new DoubleField(gridBottom, "金额", "OriAmount_", 3);
        AbstractField col6 = new StringField(gridBottom, "备注", "Remark_", 8).setReadonly(false);
        AbstractField col7 = new StringField(gridBottom, "单位", "Unit_", 3);

        OperaField opera = new OperaField(gridBottom);
        opera.setName("查看");

        if (status == 0) {
            gridBottom.addComponent(fdDelete);
        }

        // The scan link always passes the head's out-warehouse code, whatever the line's own Type_
        // is.
        String cwCode = dataOut().head().getString("WHCode0_");
        boolean isPartSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        // 定义扫描功能
        OperaField fdScan = null;
        // The scan column exists only when the corporation has the FrmPartSecurity menu. Otherwise
        // fdScan stays null.
        if (isPartSecurity) {
            fdScan = new OperaField(gridBottom);
            fdScan.setShortName("").setValue("扫描");
            // Each scan link becomes a javascript: call with the document number, line number,
            // status, "in" or "out" from Type_, the part code and the out warehouse. For example,
            // line It_ 3 with Type_ true passes '3' and 'in'.
            fdScan.createUrl((record, ur) -> ur.setSite(
                                    "javascript:scanSecurityCode('TFrmTranAL.securityCode','%s','%s','%s','%s','%s','%s')",
                                    record.getString("TBNo_"), record.getString("It_"), status,
                                    record.getBoolean("Type_")?"in":"out",record.getString("PartCode_"), cwCode));
        }
        // Phone clients get a stacked layout of six lines: sequence, name and view, then type and
        // stock, quantity and price, amount, unit, and remark last.
        if (getForm().getClient().isPhone()) {
            PhoneLine phone = gridBottom.addLine();
            phone.addItem(it, f0, opera);

            // The delete and scan items sit on the first phone line, and only while the document
            // can still be edited.
            if (status == 0)
                phone.addItem(fdDelete, fdScan);

            // 2行
            phone = gridBottom.addLine();
            phone.addItem(col1, col2).setTable(true);

            // 第3行
            phone = gridBottom.addLine();
            phone.addItem(col3, col4).setTable(true);

            // 第4行
            phone = gridBottom.addLine();
            phone.addItem(col5).setTable(true);

            phone = gridBottom.addLine();
            phone.addItem(col7).setTable(true);

            // 第6行
            phone = gridBottom.addLine();
            phone.addItem(col6).setTable(true);
        }

        return opera;
    }

    @Override
    public void initBottom(UIFooter footer, int status) {
        // Products can only be added while status is 0. The button leads to
        // TFrmTranAL.selectProduct.
        if (status == 0)
            footer.addButton("增加", "TFrmTranAL.selectProduct");
    }

    @Override
    public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
        PageHelp.get(toolbar, "TFrmTranAL.modify");
    }

    @Override
    public void initDataTotal(UISheetLine sheetLine, DataSet dataOut) {
        double InNum = 0;
        double InAmount = 0;
        double OutNum = 0;
        double OutAmount = 0;
        while (dataOut.fetch()) {
            if (dataOut.getBoolean("Type_")) {
                InNum += dataOut.getDouble("Num_");
                InAmount += dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_");
            } else {
                OutNum += dataOut.getDouble("Num_");
                OutAmount += dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_");
            }
        }

        new StrongItem(sheetLine).setName("出库数量").setValue(OutNum).setId("OutNum");
        new StrongItem(sheetLine).setName("出库金额").setValue(OutAmount).setId("OutAmount");
        new StrongItem(sheetLine).setName("入库数量").setValue(InNum).setId("InNum");
        new StrongItem(sheetLine).setName("入库金额").setValue(InAmount).setId("InAmount");
    }

    @Override
    public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
        UISheetUrl sheet = new UISheetUrl(toolbar);
        sheet.addUrl().setName("商品库存管理").setSite("TFrmPartStock");
        String tbNo = dataOut.head().getString("TBNo_");
        int status = dataOut.head().getInt("Status_");

        UrlRecord ur = sheet.addUrl();
        ur.setName("复制此拆装单为新拆装单");
        ur.setSite("TFrmTranAL.copyAL");
        ur.putParam("copyTBNo", tbNo);
        ur = sheet.addUrl();
        ur.setName("更新仓别库存");
        ur.setSite("TFrmTranAL.updateStock");
        ur.putParam("tbNo", tbNo);

        // The lot-number link is hidden only for status -1. The status travels as a string
        // parameter.
        if (status != -1) {
            sheet.addUrl().setName("批号管理")
                    .setSite("TFrmTranAL.selectLotNo")
                    .putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status));
        }

        Plugins.attachMenu(getForm(), sheet, "modify");

        // The 批号扫描 link appears only for the corporation number compared here, and only while
        // status is 0.
        if ("224023".equals(getCorpNo()) && (status == 0)) {
            sheet.addUrl().setSite("TFrmTranAL.searchLotNoDetail")
                    .setName("批号扫描");
        }
        // 单据已生效且具有会计凭证录入权限时才显示凭证相关链接
        PassportRecord ps = new PassportRecord(this, "acc.data.input");
        // The check reads Status_ again from the head, so it matches the status local above.
        if (dataOut.head().getInt("Status_") == 1 && ps.isExecute()){
            String accNo = dataOut.head().getString("ToAccNo_");
            // With no voucher number in ToAccNo_, the link goes to the finance source records for
            // this document type and number. The document date is used as both the start and the
            // end of the range.
            if (Utils.isEmpty(accNo)){
                FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                UrlRecord url = FinanceTools.FrmSourceRecordsUrl(TBType.AL.name(), tbNo, tbDate, tbDate);
                sheet.addUrl(url);
            }else {
                ur = sheet.addUrl();
                ur.setName("查看会计凭证");
                ur.setSite("TFrmAccBook.modify");
                // The voucher page is keyed by the voucher number plus "-1". For example, ToAccNo_
                // "AC01" opens "AC01-1" in a window named TFrmAccBook.modify.
                ur.putParam("tbNo", String.format("%s-1", accNo));
                ur.setTarget("TFrmAccBook.modify");
            }
        }
    }

    @Override
    public void initExportFile(UISheetExportUrl sheet, DataRow head, String tbNo, ExportFile exportFile) {
    }

    @Override
    public void initPrintReport(UISheetUrl sheet, DataRow head, String tbNo, ExportFile exportFile) {
        // The print link hands the export service and key from exportFile to TFrmTranAL.sendPrint,
        // together with fixed export and report class names and the status as a string.
        String status = head.getString("Status_");
        UrlRecord ur = sheet.addUrl();
        ur.setName("打印商品拆装单");
        ur.setSite("TFrmTranAL.sendPrint");
        ur.putParam("service", exportFile.getService());
        ur.putParam("key", exportFile.getKey());
        ur.putParam("tbNo", tbNo);
        ur.putParam("status", status);
        ur.putParam("class", "TExportTranAL");
        ur.putParam("printClassName", "TRptTranAL");
    }

    @Override
    public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        // 更新单据缓存
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");

        ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
        if (status == 0)
            shop.write(TBType.AL, tbNo, dataOut.size());
        else
            shop.delete(TBType.AL, tbNo);

        // 记录出库与入库仓库编号
        buff.setValue("WHCode0_", head.getString("WHCode0_"));
        buff.setValue("WHCode1_", head.getString("WHCode1_"));
    }
}
