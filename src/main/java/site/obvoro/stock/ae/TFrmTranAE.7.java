package site.obvoro.stock.ae;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TStock", name = "库存盘点单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-01-23")
public class TFrmTranAE extends CustomForm implements ShoppingForm {

    private static String jsStringLiteral(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if ((c < 128 && Character.isLetterOrDigit(c)) || c == '-' || c == '_' || c == '.')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * Lists lot stock for the warehouse of the bill being edited. The rows the user ticks are
     * posted to importLotNo_AE for the bill number in tbNo.
     */
    public IPage importLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.addLeftMenu("TFrmTranAE.modify", "修改盘点单");
        header.setPageTitle("增加批号商品");
        // This buffer key is shared with importLotNo_AE and excelAppendLotNo, which leave their
        // result messages here. The modify page's buffer below supplies the warehouse.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.importLotNo")) {

            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
                String cwCode = buffM.getString("cwCode");
                String tbNo = getRequest().getParameter("tbNo");

                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                footer.addButton("导入",
                        String.format("javascript:submitForm('form2','%s','TFrmTranAE.importLotNo_AE');",
                                jsStringLiteral(tbNo)));

                jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
                jspPage.addScriptCode(html -> html.print("trCheck();"));

                // 查询框
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action("TFrmTranAE.importLotNo").buffer(buff).dataRow(dataIn).strict(false);
                // On phones the extra filters are hidden by default. On other clients they can be
                // shown on request, and the layout is saved under a separate template id.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_importLotNo_search");
                if (!this.isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_importLotNo_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString("商品搜索", "SearchText_").autofocus(true)));
                search.addBlock(formStyle.getString("品名搜索", "Desc_"));
                search.addBlock(formStyle.getString("规格搜索", "Spec_"));
                search.addBlock(formStyle.getString("批号搜索", "LotNo_")).display(display);
                search.addBlock(formStyle.getString("品牌搜索", "Brand_")).display(display);
                search.addBlock(formStyle.getString("商品类别", "PartClass_")//
                        .dialog(DialogConfig.showProductClassDialog())//
                        .placeholder("请点击选择大类").readonly(true))
                        .display(display);
                search.addBlock(formStyle.getBoolean("批号库存不等于零", "Stock")).display(display);

                // hide data
                search.addBlock(formStyle.getHiddenField("cwCode", "cwCode"));
                search.addBlock(formStyle.getHiddenField("tbNo", "tbNo"));
                dataIn.setValue("cwCode", cwCode).setValue("tbNo", tbNo);

                // The grade filter and grade column exist only for this one corp. Grade codes 1 to
                // 4 use the same labels in both places.
                if ("224023".equals(this.getCorpNo())) {
                    search.addBlock(formStyle.getString("等级", "Reject_").toMap("", "所有等级").toMap("1", "合格")
                            .toMap("2", "让步接收").toMap("3", "不合格").toMap("4", "废品"));
                }
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // Set after readAll, so the warehouse stored by the modify page replaces any
                // CWCode_ sent with the request.
                search.dataRow().setValue("CWCode_", cwCode);

                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 生成传值用的form
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.addHidden("CWCode_", cwCode);

                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField selectField = new CustomField(grid, "选择", 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                selectField.createText((record, html) -> {
                    // Each checkbox value is PartCode`LotNo`cwCode. importLotNo_AE splits it on
                    // the backtick and reads parts 0 to 2 by position, so none of the three values
                    // may contain a backtick.
                    html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                            record.getString("PartCode_"), record.getString("LotNo_"), cwCode);
                });

                ItField it = new ItField(grid);
                StringField col = new StringField(grid, "品牌", "Brand_", 5);
                StringField col0 = new StringField(grid, "商品编号", "PartCode_", 5);
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, "单位", "Unit_", 3);
                StringField col4 = new StringField(grid, "批号", "LotNo_", 5);
                DoubleField col3 = new DoubleField(grid, "批号库存", "Stock", 4);

                if ("224023".equals(this.getCorpNo())) {
                    StringField col5 = null;
                    OperaField opera = null;
                    AbstractGridLine line1 = null;

                    col5 = new StringField(grid, "等级", "Reject_", 3);
                    col5.setAlign("center");
                    col5.createText((record, html) -> {
                        int reject = record.getInt("Reject_");
                        switch (reject) {
                            case 1:
                                html.print("合格");
                                break;
                            case 2:
                                html.print("让步接收");
                                break;
                            case 3:
                                html.print("不合格");
                                break;
                            case 4:
                                html.print("废品");
                                break;
                            default:
                                html.print(" ");
                        }
                    });

                    // 操作
                    opera = new OperaField(grid);
                    opera.setField("opera2").setValue("展开");
                    opera.setName("异常原因").setShortName("");
                    // Toggles the detail row with id tr<recNo>_1 that belongs to this record.
                    opera.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                    line1 = grid.getLine(1);
                    new StringField(line1, "", "blank"); // 前面占一个
                    new StringField(line1, "异常原因", "Cause_");
                    if (!this.getClient().isPhone()) {
                        // On non-phone clients the second row is shown only when the record has a
                        // Cause_ text.
                        grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Cause_"))));
                        // The spanning cell covers every master column but the first, which the
                        // blank field occupies.
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, col1);
                    grid.addLine().addItem(col, col0).setTable(true);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("增加批号商品");
                // The message left by importLotNo_AE's redirect is shown once and then cleared
                // from the buffer.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Adds each ticked part and lot to the bill, saves it once, and always redirects back to the
     * lot list with a message in the shared buffer.
     */
    public IPage importLotNo_AE() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.importLotNo");
             TranAERecord obj = new TranAERecord(this)) {
            StringBuffer msg = new StringBuffer();
            String[] items = getRequest().getParameterValues("tbNos");
            // The bill number is read from the "opera" parameter, not from "tbNo".
            String tbNo = getRequest().getParameter("opera");
            DataSet dataAE = obj.open(tbNo);
            DataRow headAE = dataAE.head();
            DataRow dataIn = new DataRow();
            // With nothing ticked, the user is sent back with the bill's own warehouse taken from
            // WHCode_.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选导入的商品明细");
                return new RedirectPage(this, "TFrmTranAE.importLotNo").put("tbNo", tbNo).put("cwCode",
                        headAE.getString("WHCode_"));
            }
            for (String item : items) {
                String[] arr = item.split("`");
                String partCode = arr[0];
                String lotNo = arr[1];
                String cwCode = arr[2];
                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("LotNo", lotNo);
                dataIn.setValue("CWCode_", cwCode);

                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmTranAE.importLotNo").put("tbNo", tbNo).put("cwCode", cwCode);
                }
                DataSet dataSet = svr.dataOut();
                // Lines are keyed by PartCode_ plus LotNo_, so ticking a lot that is already on
                // the bill appends nothing. The existing line keeps its counted NewStock_, and
                // only Num_ and OriAmount_ are recomputed.
                if (!dataAE.locate("PartCode_;LotNo_", partCode, lotNo)) {
                    dataAE.append();
                    // The two name arrays pair up by position. Code_ fills PartCode_ and Stock
                    // fills CurStock_, so both arrays must keep the same length and order.
                    dataAE.copyRecord(dataSet.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "UPControl_", "Stock", "Remark_",
                                    "CostUP_", "LotNo_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_", "CurStock_", "Remark_",
                                    "CostUP_", "LotNo_"});
                    // The line number follows the record's position right after the append.
                    dataAE.setValue("It_", dataAE.recNo());
                    dataAE.setValue("SpareNum_", 0);
                    dataAE.setValue("NewStock_", 0);
                    dataAE.setValue("CWCode_", cwCode);
                    dataAE.setValue("Remark_", "");
                    dataAE.setValue("Final_", false);
                }
                // Runs for both new and located lines. A new line has NewStock_ 0, so Num_ is
                // minus the book stock. With CurStock_ 12, Num_ is -12, and with OriUP_ 3.5,
                // OriAmount_ is -42.
                dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
            }
            // Nothing reaches the cart count unless the save succeeds. The count written is the
            // bill's total line count.
            if (!obj.modify()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranAE.importLotNo").put("tbNo", tbNo).put("cwCode",
                        headAE.getString("WHCode_"));
            }

            if (msg.length() > 0) {
                buff.setValue("msg", msg.toString());
            } else {
                buff.setValue("msg", String.format("已添加商品至单据 %s", tbNo));
            }
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.AE, tbNo, dataAE.size());
            return new RedirectPage(this, "TFrmTranAE.importLotNo").put("tbNo", tbNo).put("cwCode",
                    headAE.getString("WHCode_"));
        }
    }

    public IPage copyBody() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            // An empty bill number returns to the modify page with a message, without calling the
            // service.
            if ("".equals(tbNo)) {
                buff.setValue("msg", "盘点单单号不允许为空！");
                return new RedirectPage(this, "TFrmTranAE.modify");
            }
            // 构建前端传值，调用 TAppTranAE.copyBody 服务
            LocalService service = new LocalService(this, "TAppTranAE.copyBody");
            DataRow headIn = service.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("It_", it);
            if (!service.exec()) {
                buff.setValue("msg", service.message());
            } else {
                // 复制成功
                buff.setValue("msg", "复制成功！");
            }
        }
        // The result message is written to the buffer before the redirect, and the modify page
        // shows it.
        return new RedirectPage(this, "TFrmTranAE.modify");
    }

    /**
     * Merges part and lot rows from a spreadsheet into bill tbNo for warehouse cwCode, then saves
     * once.
     */
    public void excelAppendLotNo(DataSet data, String tbNo, String cwCode) throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.importLotNo");
             TranAERecord obj = new TranAERecord(this)) {
            DataSet dataAE = obj.open(tbNo);
            DataRow dataIn = new DataRow();

            for (data.first(); data.fetch(); ) {
                String partCode = data.getString("PartCode_");
                String lotNo = data.getString("LotNo_");
                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("LotNo", lotNo);
                dataIn.setValue("CWCode_", cwCode);

                // A row without a part code or lot number is skipped without any message.
                if (Utils.isEmpty(partCode) || Utils.isEmpty(lotNo)) {
                    // 商品编号或LotNo为空时 跳过
                    continue;
                }
                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                // A failed lookup only stores its message. The row is still handled, depending on
                // whether the returned data set is empty.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                }
                DataSet dataSet = svr.dataOut();
                // No lot stock record was found. The line is built from the spreadsheet row and
                // the part master, with CurStock_ 0, so Num_ equals the counted NewStock_. For
                // example, 5 counted gives Num_ 5.
                if (dataSet.eof()) {
                    if (!dataAE.locate("PartCode_;LotNo_", partCode, lotNo)) {
                        PartinfoEntity entity = EntityOne.open(this, PartinfoEntity.class, partCode).get();
                        dataAE.append();
                        dataAE.copyRecord(data.current(),
                                new String[]{"PartCode_", "UPControl_", "NewStock_", "Remark_", "LotNo_"},
                                new String[]{"PartCode_", "UPControl_", "NewStock_", "Remark_", "LotNo_"});
                        dataAE.setValue("It_", dataAE.recNo());
                        dataAE.setValue("Desc_", entity.getDesc_());
                        dataAE.setValue("Spec_", entity.getSpec_());
                        dataAE.setValue("Unit_", entity.getUnit_());
                        dataAE.setValue("CurStock_", 0);
                        dataAE.setValue("OriUP_", entity.getInUP_());
                        dataAE.setValue("CostUP_", entity.getCostUP_());
                        dataAE.setValue("CWCode_", cwCode);
                        dataAE.setValue("Final_", false);
                        dataAE.setValue("SpareNum_", 0);
                    }
                    dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                    dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
                    continue;
                }

                // A lot record exists, so book stock and prices come from it. The spreadsheet's
                // NewStock_ is written only when the line is new; a line already on the bill keeps
                // its own NewStock_.
                if (!dataAE.locate("PartCode_;LotNo_", partCode, lotNo)) {
                    dataAE.append();
                    dataAE.copyRecord(dataSet.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "UPControl_", "Stock", "Remark_",
                                    "CostUP_", "LotNo_", "InUP_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_", "CurStock_", "Remark_",
                                    "CostUP_", "LotNo_", "OriUP_"});
                    dataAE.setValue("It_", dataAE.recNo());
                    dataAE.setValue("SpareNum_", 0);
                    dataAE.setValue("NewStock_", data.getDouble("NewStock_"));
                    dataAE.setValue("CWCode_", cwCode);
                    dataAE.setValue("Remark_", "");
                    dataAE.setValue("Final_", false);
                }
                dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
            }

            // Unlike the web import, a save failure is thrown, and the success message and cart
            // count are written only after the bill is saved.
            if (!obj.modify()) {
                throw new WorkingException(obj.getMessage());
            }

            buff.setValue("msg", String.format("已添加商品至单据 %s", tbNo));
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.AE, tbNo, dataAE.size());
        }
    }
}
