package site.obvoro.stock.ah;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ah")
@LastModified(name = "示例作者",date = "2024-04-12")
@Component
@Scope("prototype")
public class TFrmTranAH extends CustomForm implements ShoppingForm {

    /**
     * Returns a JSON body of msg, num and menu rather than a page. Selected retail order lines are
     * merged into the transfer document whose number is held under tbNo in the TFrmTranAH.modify
     * buffer.
     */
    public void appendBEToAH() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (TranAHRecord obj = new TranAHRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    this.getUserCode(), "TFrmTranAH.modify")) {
                String tbNo_BE = jspPage.getValue(buff, "tbNo_BE");
                String[] products = this.getRequest().getParameterValues("products");
                // With nothing selected, only a message is returned and the document is not opened
                // or saved.
                if (products == null) {
                    map.put("msg", "请选择要加入单据明细的订单");
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                StringBuilder msg = new StringBuilder();
                DataSet dsAH = obj.open(buff.getString("tbNo"));
                String srcWHCode = dsAH.head().getString("SrcWHCode_");
                String tarWHCode = dsAH.head().getString("TarWHCode_");
                DataRow headIn = new DataRow();
                headIn.setValue("WHCode_", srcWHCode);
                // The date range is sent only when dateFrom is filled in, and dateTo is passed
                // along exactly as stored.
                if (!"".equals(jspPage.getValue(buff, "dateFrom"))) {
                    headIn.setValue("TBDate_From", jspPage.getValue(buff, "dateFrom"));
                    headIn.setValue("TBDate_To", jspPage.getValue(buff, "dateTo"));
                }
                if (!"".equals(tbNo_BE)) {
                    headIn.setValue("TBNo_", tbNo_BE);
                }
                // The retail lines are searched again with the same filters as the selection page,
                // so only lines that search still returns can be added.
                ServiceSign svr = TradeServices.TAppTranBE.SearchBEInfo.callLocal(this, headIn);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                DataSet dsOD = svr.dataOut();
                for (String item : products) {
                    // 零售单号|序号
                    String tbNo = item.split("\\|")[0];
                    String it = item.split("\\|")[1];
                    // A line that is not found is noted in msg and skipped, and the remaining
                    // entries are still processed.
                    if (!dsOD.locate("TBNo_;It_", tbNo, it)) {
                        msg.append(String.format("零售单%s单序%s不存在。<br/>", tbNo, it));
                        continue;
                    }
                    // Lines are merged by part code, so the same part from several retail lines
                    // adds up on one row. For example, an existing 5 plus a new 3 gives Num_ 8,
                    // and the other fields of the existing row stay as they are.
                    if (dsAH.locate("PartCode_", dsOD.getString("PartCode_"))) {
                        dsAH.setValue("Num_", dsAH.getDouble("Num_") + dsOD.getDouble("Num_"));
                    } else {
                        dsAH.append();
                        dsAH.copyRecord(dsOD.current(), "PartCode_,Desc_,Spec_,Unit_,Num_,Remark_".split(","));
                        // A new row takes its position in the dataset as its line number, and it
                        // starts with zero stock, not final, and the header's source and target
                        // warehouses.
                        dsAH.setValue("It_", dsAH.recNo());
                        dsAH.setValue("Stock_", 0);
                        dsAH.setValue("Final_", false);
                        dsAH.setValue("SrcCWCode_", srcWHCode);
                        dsAH.setValue("TarCWCode_", tarWHCode);
                    }
                }
                // If saving fails, the save error replaces any not-found notes, and num reports
                // the row count as it stands in memory.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    map.put("num", dsAH.size());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // Not-found notes take the place of the success text even when other lines were
                // added.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                } else {
                    map.put("msg", "添加成功!");
                }
                ShoppingImpl impl = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
                // Records the new line count for this document type, keyed by the retail number
                // filter, which may be empty.
                impl.write(TBType.AH, tbNo_BE, dsAH.size());
                map.put("num", dsAH.size());

                IMenuBar iMenuBar = (IMenuBar) Application.getBean(this, IMenuBar.class);
                // The menu bar is rebuilt so the client can refresh the counts that ShoppingImpl
                // shows.
                map.put("menu", iMenuBar.buildMenusBar(this));
                
                this.getResponse().getWriter().print(new Gson().toJson(map));
            }
        }
    }

    @Override
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath("TFrmTranAH", "库别调拨单");
        page.setOwnerPage("TFrmTranAH");
        page.setAction("TFrmTranAH.setExecuteCustomGrid");
        page.call();
        return page;
    }

	@Override
	public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        String type = this.getRequest().getParameter("type");

        // The PDF is written straight to the response, which is why null is returned. On failure
        // the service message itself is rendered as a PDF.
        LocalService svr = new LocalService(this, "TAppTranAH.GetReportData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranAHReport export = new TranAHReport(this.getResponse(), type);
            export.setShowDefaultCW(CorpConfig.showPartDefaultCW(this));
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
		return null;
	}

    @Override
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAH.modify?tbNo=%s", tbNo);
            // Only status "0" is checked before printing, and any other status goes straight to
            // the print page.
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.modify")) {
                    // 启用单据确认时不允许打印未生效单据，否则按单据选项判断是否允许草稿打印
                    if (EnableReportSecurity.isOn(this)) {
                        // The reason is stored in the modify page's buffer, so it shows on that
                        // page after the redirect.
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }else{
                        LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                        svr.dataIn().head().setValue("TB_", TBType.AH.name());
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            // FrmSendPrint reads these buffer values, and lastUrl brings the user back to this
            // document.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AH.name());
            buff.setValue("tableName", "TranB3H");
            buff.setValue("lastUrl", url);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // The chosen print class name is used as a JSON key with an empty value.
            params.put(this.getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Throws instead of returning 0, so a failed lookup cannot be mistaken for empty stock.
     */
    private double getWHStock(String partCode, String cwCode) throws WorkingException {
        ServiceSign svr = StockServices.TAppPartStock.GetStockNum.callLocal(this,
                DataRow.of("PartCode_", partCode, "CWCode_", cwCode));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        } else {
            return svr.dataOut().head().getDouble("Stock_");
        }
    }

    /**
     * String.valueOf turns null into the text "null". The ampersand is escaped first so the
     * entities added later are not escaped twice. For example, "<" becomes "&lt;" and not
     * "&amp;lt;".
     */
    private static String htmlAttr(String value) {
        String text = String.valueOf(value);
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    //商品防伪码扫描
    public IPage securityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品防伪码扫描");
        UIFooter footer = jspPage.getFooter();
        if (!this.getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("扫描：通过扫描增加防伪码");
            help.addLine("退回：通过扫描减少防伪码");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.securityCode")) {
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");
            String status = jspPage.getValue(buff, "status");
            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                // Gson writes num as a quoted and escaped JSON string before it goes into the
                // script.
                html.println("page_init(%s);", new Gson().toJson(num));
                html.println("clearNearHidden();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("TFrmTranAH.securityGoods");
            form.setCssClass("search security-code-search");
            form.setId("form1");

            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");


            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);
            new UITextBox(form).setType("hidden").setName("cwCode").setValue(cwCode);

            // The outer box code field appears only for this one corporation number.
            if ("212025".equals(this.getCorpNo())) {
                new StringField(form, "外箱箱码", "OutBoxCode_").setOnclick("this.select()");
            }


            StringField col1 = new StringField(form, "防伪码", "SecurityCode_");
            col1.setOnclick("this.select()");
            form.current().setValue(col1.getField(), jspPage.getValue(buff, "SecurityCode_"));

            StringField col2 = new StringField(form, "扫描", "num1");
            col2.setHtmType("radio").setValue("1");
            StringField col3 = new StringField(form, "退回", "num2");
            col3.setHtmType("radio").setValue("-1");
            // status must hold an integer, or parseInt throws. Status 1 locks the scan field and
            // clears it on the client.
            if (Integer.parseInt(status) == 1) {
                col1.setReadonly(true);
                jspPage.addScriptCode(html -> {
                    html.println("$('[name=num]').attr('disabled','disabled');");
                    html.println("$('[name=SecurityCode_]').val('');");
                });
            }
            //获取当前已有防伪码明细
            LocalService svr = new LocalService(this, "SvrPartSecurity.download");
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("It_", it);
            svr.dataIn().head().setValue("Sort_", true);
            // The warn flag set here is not cleared, because the method returns before the flag
            // handling below, so the warning voice plays on the next render.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                buff.setValue("warn", true);
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            ButtonField btn1 = new ButtonField(form.getButtons(), "确定", "submit", "search");
            btn1.setHidden(true);
            // The count, the grid and the export button appear only when codes have already been
            // scanned.
            if (!dataOut.eof()) {
                AbstractField fdCol = new StringField(form, "已扫笔数", "total");
                fdCol.setReadonly(true);
                form.current().setValue(fdCol.getField(), dataOut.size());
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                // Up to 1000 scanned codes fit on one page.
                grid.getPages().setPageSize(1000);
                ItField col0 = new ItField(grid);
                DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
                col4.setShortName("");
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);
                StringField col6 = new StringField(grid, "防伪码", "SecurityCode_", 6);
                StringField col7 = new StringField(grid, "调拨单号", "TBNo_", 6);
                StringField col8 = new StringField(grid, "单序", "It_", 3);
                OperaField opera = null;
                // Delete links are offered only when status is not 1.
                if (Integer.parseInt(status) != 1) {
                    opera = new OperaField(grid);
                    opera.setValue("删除").setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranAH.deleteSecurityAH");
                        url.putParam("securityCode", record.getString("SecurityCode_"));
                    });
                }

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(col0, col4, opera);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }

                if (!this.getClient().isPhone()) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAH.exportSecurityCode").putParam("service", svr.service()).putParam("exportKey", svr.getExportKey())
                            .putParam("tbNo", tbNo).putParam("it", it);
                    footer.addButton("导出到Excel", String.format("javascript:exportExcel('%s')", url.getUrl()));
                }
            }
            // Import and select are offered only for status "0", and any other value besides 1
            // gets neither the lock nor these buttons.
            if ("0".equals(status)) {
                if (!this.getClient().isPhone()) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAH.importSecurityCode").putParam("tbNo", tbNo).putParam("it", it);
                    footer.addButton("从Excel导入", url.getUrl());
                }
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranAH.selectSecurityCode").putParam("tbNo", tbNo).putParam("it", it).putParam("partCode", partCode).putParam("cwCode", cwCode);
                footer.addButton("选择", url.getUrl());
            }
            // The msg, warn and success flags are used once: each is read and then reset, so it
            // acts on a single render.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }

            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    public IPage selectSecurityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH.securityCode", "防伪码扫描");
        header.setPageTitle("选择防伪码");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择当前扫描商品在库防伪码导入");
        UIFooter footer = jspPage.getFooter();
        // Check-all targets the id given to every row checkbox below.
        footer.setCheckAllTargetId("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.selectSecurityCode")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranAH.selectSecurityCode");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });

            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");

            new StringField(search, "防伪码", "SecurityCode_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // The submitted search values are read before they are copied into the service
            // request.
            search.readAll();

            LocalService svr = new LocalService(this, "SvrPartSecurity.search");
            DataRow headIn = svr.dataIn().head();
            headIn.copyValues(search.current());
            // Only status-1 codes for the current line's part and warehouse are listed.
            headIn.setValue("Status_", 1);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("CWCode_", cwCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("TFrmTranAH.addSecurityCode");
            footer.addButton("添加", String.format("javascript:submitForm('%s')", acForm.getId()));
            if (this.getClient().isPhone()) {
                footer.addButton("返回", "TFrmTranAH.securityCode");
            }
            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            StringField fdSelect = new StringField(grid, "选择", "checkbox", 2);
            // Each checkbox carries the security code, the document number and the line number
            // joined by backticks, with each value escaped for the attribute.
            fdSelect.createText((record, html) -> html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                    htmlAttr(record.getString("SecurityCode_")), htmlAttr(tbNo), htmlAttr(it))).setAlign("center");

            ItField col0 = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "单位", "Unit_", 3);
            StringField col3 = new StringField(grid, "防伪码", "SecurityCode_", 5);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, col0, col1);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }
}
