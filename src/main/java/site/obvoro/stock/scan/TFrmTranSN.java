/*
 * Runs the stock-preparation sheet (备货单) pages: listing and searching sheets, building a sheet
 * from chosen sales orders, editing its shipping header, finishing, voiding and merging, importing
 * courier numbers from Excel, and printing barcodes and courier labels. Each public method is one
 * action that builds a page or redirects. Data comes from local stock services, and the page code
 * never touches tables directly. State passes between actions through per-user MemoryBuffers named
 * after the target action, such as "TFrmTranSN", "TFrmTranSN.modify", "TFrmTranSN.appendTranSN"
 * and "FrmSendPrint". A redirecting action writes a "msg" there, and the target page shows it once
 * and then clears it. Plugins that implement the nested interface add footer buttons and sheet
 * links to the list page.
 */
package site.obvoro.stock.scan;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * The annotations put the page in the TStock menu and require the sell.stock.out.scanner
 * permission. Prototype scope makes the container hand out a new instance on each lookup, so no
 * page state carries over between requests.
 */
@Webform(module = "TStock", name = "备货单", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.scanner")
@Component
@Scope("prototype")
public class TFrmTranSN extends CustomForm {

    /**
     * Builds the sheet list. Plugin footer buttons come first, then the add button if the user may
     * append, then the search form with defaults. The form is read, FrmTranSN_search runs, the
     * grid and export link are drawn, and any pending flash message is shown. A failed search
     * returns the page with only the message.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("备货单");

        // 添加插件按钮
        UIFooter footer = jspPage.getFooter();
        // The same plugin list is reused further down for the right-side links, so both hooks
        // always come from the same set of implementations.
        List<TFrmTranSN_executeImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmTranSN_executeImpl.class);
        for (TFrmTranSN_executeImpl item : pluginsList)
            item.execute_addFooter(footer);

        UIToolbar toolbar = jspPage.getToolBar(this);
        // Uses the same permission code as the class annotation. Only users for whom isAppend is
        // true get the button that opens appendTranSN.
        PassportRecord ps = new PassportRecord(this, "sell.stock.out.scanner");
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("备货单管理");
        if (ps.isAppend()) {
            footer.addButton("增加单据", "TFrmTranSN.appendTranSN");
        }

        // 获取缓存信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSN")) {
            // The buffer opened above holds the saved search values through search.buffer(buff)
            // and the "msg" written by updateStatus and exportInvoiceYM. These two script calls
            // run when the page loads.
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.print("trCheck();");
            });

            // 帐套194008展示打印发票YM按钮
            if ("194008".equals(getCorpNo())) {
                // This block runs only when getCorpNo() equals "194008". It loads the modify
                // script and adds a hidden panel with three print buttons, each posting through
                // submitSN to exportInvoiceYM.
                jspPage.addScriptFile("js/stock/sn/TFrmTranSN_modify.js");
                // The first button sends choose=false. The other two send choose=true with type
                // NINGBO or SHANGHAI, and exportInvoiceYM uses these to pick the report and its
                // variant.
                jspPage.appendContent(html -> {
                    html.println("<div id='createSN' style='display: none;'>");
                    html.println("<div style='margin: 0.5em;'>");
                    html.println("<p style='color:red;' id='checkBAMsg'></p>");
                    html.println("<button onclick='submitSN(\"TFrmTranSN.exportInvoiceYM?choose=false\")'>打印发票YM(CI)</button>");
                    html.println("</div>");

                    html.println("<div style='margin: 0.5em;'>");
                    html.println("<p style='color:red;' id='checkBAMsg'></p>");
                    html.println("<button onclick='submitSN(\"TFrmTranSN.exportInvoiceYM?choose=true&type=NINGBO\")'>打印发票YM(NINGBO)</button>");
                    html.println("</div>");

                    html.println("<div style='margin: 0.5em;'>");
                    html.println("<p style='color:red;' id='checkBAMsg'></p>");
                    html.println("<button onclick='submitSN(\"TFrmTranSN.exportInvoiceYM?choose=true&type=SHANGHAI\")'>打印发票YM(SHANGHAI)</button>");
                    html.println("</div>");
                    html.println("</div>");
                });
            }
            // 定义搜索栏条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // dataIn only carries the defaults. After readAll, the values actually used are read
            // back through search.dataRow(), which merges request and buffered input.
            DataRow dataIn = new DataRow();
            // The form posts back to this same action and stores its values in buff, so returning
            // to the list restores the last search.
            search.action("TFrmTranSN").buffer(buff).dataRow(dataIn).strict(false);

            // On phones the optional blocks start hidden. On other clients they are
            // user-selectable, and each client type gets its own template id, so saved layouts do
            // not mix.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // The defaults are TBNo_ "SN*", both packing dates set to today, ScanStatus_ "-2"
            // (mapped below to all statuses), Status_ "" (all statuses) and a 500-record cap.
            dataIn.setValue("TBNo_", "SN*").setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate())
                    .setValue("ScanStatus_", "-2").setValue("Status_", "").setValue("MaxRecord_", 500);

            // The sheet-number box and the MaxRecord_ limit are rendered together as the custom
            // search button block.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("备货单号", "TBNo_").autofocus(true), "MaxRecord_"
            ));
            // The pattern accepts only four-two-two digit dates, e.g. 2024-03-05 passes and
            // 2024-3-5 does not.
            search.addBlock(formStyle.getDateRange("装箱日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getCodeName("制单人员", "AppUser_", new String[]{DialogConfig.showUserDialog()})).display(display);
            search.addBlock(formStyle.getDateRange("备货日期", "TScanDate_From", "TScanDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(display);
            search.addBlock(formStyle.getCodeName("搜索客户", "CusCode_", new String[]{DialogConfig.showCusDialog()}).placeholder("请点击获取客户")).display(display);
            // The codes 0 to 4 must stay in step with the label order given to the RadioField col4
            // below, which renders ScanStatus_ by its position.
            search.addBlock(formStyle.getString("备货状态", "ScanStatus_").toMap("-2", "全部状态").toMap("0", "不需备货").toMap("1", "等待备货").toMap("2", "备货当中").toMap("3", "备货完成").toMap("4", "备货结案")).display(display);
            search.addBlock(formStyle.getString("单据状态", "Status_").toMap("", "全部状态").toMap("1", "生效状态").toMap("-1", "作废状态")).display(display);
            search.addBlock(formStyle.getString("销售单号", "BCNo_")).display(display);
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
            search.addBlock(formStyle.getString("商品搜索", "PartCode_"));
            // The packing-remark search box is only offered when getCorpNo() equals "131001".
            if ("131001".equals(getCorpNo())) {
                search.addBlock(formStyle.getString("装箱备注", "Remark_"));
            }
            search.addBlock(formStyle.getString("发货仓别", "WHCode_").dialog(new String[]{DialogConfig.showPartStockDialog()}).placeholder("请点击获取发货仓别")).display(display);

            // 加载配置并读取搜索条件
            search.loadConfig(this);
            // The return value is ignored here, so the search service runs on every visit.
            // appendTranSN instead queries only when asked.
            search.readAll(getRequest(), "submit");

            //获取备货单数据
            DataRow headIn = new DataRow();
            // Copies every search value into a new row, so the service receives exactly the fields
            // the form exposed.
            headIn.copyValues(search.dataRow());
            // On failure the page returns with only the service message and no grid.
            ServiceSign svr = StockServices.TAppTranSN.FrmTranSN_search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The grid sits inside form2. That way the "items" checkboxes shown for account 194008
            // are posted to exportInvoiceYM by the submitSN buttons.
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmTranSN.exportInvoiceYM");
            //显示备货单数据
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            {   // 帐套194008展示勾选框，用于合并打印发票YM
                if ("194008".equals(getCorpNo())) {
                    // Each row's checkbox carries its TBNo_ as the value, so exportInvoiceYM
                    // receives one "items" value per ticked sheet.
                    AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                    fdSelect.createText((dataSet, html) -> {
                        html.print("<input type=\"checkbox\" name=\"items\" value=\"%s\"/>", dataSet.getString("TBNo_"));
                    });
                }

                ItField it = new ItField(grid);
                // 单号
                TBNoField col1 = new TBNoField(grid, "备货单号", "TBNo_", "Status_");
                col1.setShortName("");
                // Only rows with Status_ 1 (active) get a link to modify. Voided rows, with
                // Status_ -1, stay plain text.
                col1.createUrl((dataSet, url) -> {
                    if (dataSet.getInt("Status_") == 1) {
                        url.setSite("TFrmTranSN.modify");
                        url.putParam("sbNo", dataSet.getString("TBNo_"));
                    }
                });
                // 日期
                DateField col2 = new DateField(grid, "备货日期", "TBDate_");
                // 客户
                CusField col3 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
                // 备货状态
                RadioField col4 = new RadioField(grid, "备货状态", "ScanStatus_", 4);
                // Labels are matched to ScanStatus_ by position: 0 不需备货, 1 等待备货, 2 备货当中, 3 备货完成, 4
                // 备货结案.
                col4.setAlign("center");
                col4.add("不需备货", "等待备货", "备货当中", "备货完成", "备货结案");
                // 物流公司
                StringField col6 = new StringField(grid, "物流公司", "Logistics_", 6);
                // 运费
                DoubleField col8 = new DoubleField(grid, "运货费用", "Amount_", 4);
                // 物流单号
                AbstractGridLine line1 = grid.getLine(1);
                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line1, "", "blank");
                new StringField(line2, "", "").createText((dataSet, html) -> {
                });
                StringField col7 = new StringField(line1, "物流单号", "FastMail_", 6);
                // The courier number spans as many columns as the master line has fields, so it
                // covers the full row width.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // 管理编号
                StringField col5 = new StringField(line2, "管理编号", "ManageNo_", 6);
                // The management number spans 3 columns, and the remark set below also spans 3.
                line2.getCell(1).setColSpan(3);
                // 备注
                StringField col9 = new StringField(line2, "备注", "Remark_", 12);
                line2.getCell(2).setColSpan(3);

                // The phone layout regroups the same fields into stacked lines. Fields given
                // setExpender stay hidden until the expander is opened. UINoData is added only
                // when the search returned no rows.
                if (getClient().isPhone()) {
                    if (dataOut.eof())
                        new UINoData(jspPage.getContent());
                    ExpendField expender = new ExpendField(grid);
                    grid.addLine().addItem(it, col1, expender);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                    grid.addLine().addItem(col5).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col6).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col7).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col8).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col9).setTable(true).setExpender(expender);
                }
            }

            // 右侧明细功能
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link carries this search's service id and export key, which exportList
            // receives along with the request.
            UrlRecord url1 = section2.addUrl();
            url1.setName("导出到XLS").setSite("TFrmTranSN.exportList");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());

            // 插件补充
            UISheetUrl section3 = new UISheetUrl(toolbar);
            // The second plugin hook adds links to the right-side panel.
            for (TFrmTranSN_executeImpl item : pluginsList)
                item.execute_addSheetUrl(section3);

            // This is the flash message left by a redirecting action. It is cleared right after
            // display so it does not appear again on the next visit.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 合并打印所勾选备货单的发票
    public IPage exportInvoiceYM() {
        // Reads the ticked sheet numbers. With none ticked, the message is stored in the list's
        // buffer and the browser goes back to the list, which shows it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSN")) {
            String[] items = getRequest().getParameterValues("items");
            String choose = getRequest().getParameter("choose");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请勾选需要合并打印的备货单");
                return new RedirectPage(this, "TFrmTranSN");
            }
            // Joins the numbers with a trailing comma each, e.g. ticks SN01 and SN02 give
            // "SN01,SN02,".
            String sbNo = "";
            for (String item : items) {
                sbNo += item + ",";
            }

            // Only the exact string "false" chooses exportInvoiceYM. Any other value, including a
            // missing one, goes to exportInvoiceTwoYM with the type parameter forwarded.
            if ("false".equals(choose))
                return new RedirectPage(this, "Frm194008Report.exportInvoiceYM").put("sbNo", sbNo).put("choose", choose);
            else
                return new RedirectPage(this, "Frm194008Report.exportInvoiceTwoYM").put("sbNo", sbNo).put("choose", choose).put("type", getRequest().getParameter("type"));
        }
    }

    /**
     * Page for picking sales orders to build a sheet. The footer quick box and the row checkboxes
     * share the name tbNo. The confirm button submits form2 to createTranSN.
     */
    public IPage appendTranSN() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSN", "备货单");
        header.setPageTitle("登记备货单");

        UIFooter footer = jspPage.getFooter();
        // The footer check-all toggles the checkboxes named tbNo.
        footer.setCheckAllTargetId("tbNo");
        // 添加快速作业框
        AbstractField fdTBNo = new StringField(footer, "快速作业", "tbNo").setPlaceholder("请输入销售单号");
        fdTBNo.setOnclick("$(this).select()");
        fdTBNo.setAutofocus(true);
        footer.addButton("确认", "javascript:submitForm('form2')");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("选择要添加的销售单 ");

        // This buffer also receives the error messages of createTranSN, which redirects back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSN.appendTranSN")) {
            jspPage.addScriptFile("js/stock/sn/TFrmTranSN_modify.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
                html.println("$('#tbNo').select();");
                html.println("$('#tbNo').keypress(scanTBNo);");
            });

            // 定义查询销售记录的搜索栏
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("TFrmTranSN.appendTranSN").buffer(buff).dataRow(dataIn).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_appendTranSN_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_appendTranSN_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // Dates default to the first and last day of the current month, and Status_ "-2" means
            // all statuses, per the map below.
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate().toMonthEof().getDate())
                    .setValue("Status_", "-2").setValue("MaxRecord_", 500);

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("销售单号", "TBNo_"), "MaxRecord_"));
            //搜索栏内容
            search.addBlock(formStyle.getDateRange("装箱起始", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getCodeName("收货客户", "RecCode_", new String[]{DialogConfig.showCusDialog()}).placeholder("请点击获取客户")).display(display);
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
            search.addBlock(formStyle.getString("发货仓别", "WHCode_").dialog(new String[]{DialogConfig.showPartStockDialog()}).placeholder("请点击获取发货仓别")).display(display);
            // Status 0 means not yet in a sheet and 1 means already prepared.
            search.addBlock(formStyle.getString("备货状态", "Status_").toMap("-2", "所有状态").toMap("0", "未备货").toMap("1", "已备货")).display(display);

            search.loadConfig(this);
            // button is true only when the request carries the submit field.
            boolean button = search.readAll(getRequest(), "submit");

            DataSet dataOut = new DataSet();
            String tbNo = getRequest().getParameter("tbNo");
            String pageNo = getRequest().getParameter("pageno");
            // The query runs only on submit, when a quick tbNo was sent, or when paging with
            // pageno. A plain first visit renders an empty grid without calling the service.
            if (button || (tbNo != null && !"".equals(tbNo)) || (pageNo != null && !"".equals(pageNo))) {
                LocalService svr = new LocalService(this, "TAppTranSN.Search_TranSN1");
                DataRow headIn = svr.dataIn().head();
                // A quick tbNo replaces all search criteria with that single number.
                if (tbNo != null && !"".equals(tbNo)) {// 快速作业msg显示后的结果集
                    headIn.setValue("TBNo_", tbNo);
                } else {// 查询条件的结果集
                    headIn.copyValues(search.dataRow());
                }
                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            acform.setAction("TFrmTranSN.createTranSN");

            // The grid sits inside form2, which posts to createTranSN.
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            // 选择
            CustomField select = new CustomField(grid, "选择", 2);
            select.setAlign("center");
            select.setShortName("");
            select.createText((dataSet, html) -> {
                // When the search row has a TBNo_ value, each row is rendered pre-ticked, so a
                // single searched order can be confirmed at once.
                if (!"".equals(search.dataRow().getString("TBNo_"))) {
                    html.print("<input type=\"checkbox\" name=\"tbNo\" value=\"%s\"/ checked='checked'>", dataSet.getString("TBNo_"));
                } else {
                    html.print("<input type=\"checkbox\" name=\"tbNo\" value=\"%s\"/>", dataSet.getString("TBNo_"));
                }
            });
            ItField it = new ItField(grid);
            // 单号
            TBNoField col1 = new TBNoField(grid, "销售单号", "TBNo_", "Status_");
            col1.setShortName("");
            // Each sales-order number links to its sales-order edit page.
            col1.createUrl((dataSet, url) -> {
                url.setSite("TFrmTranBC.modify");
                url.putParam("tbNo", dataSet.getString("TBNo_"));
            });
            // 日期
            DateField col2 = new DateField(grid, "销售日期", "TBDate_");
            // 备货批号
            StringField col3 = new StringField(grid, "备货批号", "SBNo_", 6);
            // SBNo_ shows the sheet an order already belongs to. createTranSN refuses to mix
            // orders with and without one.
            col3.createText((dataSet, html) -> {
                html.println("<font color='#FFCC00'>%s</font>", dataSet.getString("SBNo_"));
            });
            // 客户
            CusField col4 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            // 收货客户
            CusField col5 = new CusField(grid, "收货客户", "RecCode_", "RecName_");
            // 业务
            UserField col6 = new UserField(grid, "业务人员", "SalesCode_", "SalesName");
            // 发货仓别
            StringField col7 = new StringField(grid, "发货仓别", "WHCode_", 4);
            // 管理编号
            StringField col8 = new StringField(grid, "管理编号", "ManageNo_", 6);
            // 物流信息
            AbstractGridLine line1 = grid.getLine(1);
            // The two empty cells push the logistics company to cell 2 and the courier number to
            // cell 3 of the extra line.
            new StringField(line1, "", "").createText((dataSet, html) -> {
            });
            new StringField(line1, "", "").createText((dataSet, html) -> {
            });
            StringField col9 = new StringField(line1, "物流公司", "Logistics_", 2);
            // Logistics fields are read-only here. They are edited on the sheet's modify page
            // instead.
            col9.setReadonly(true);
            // The logistics cell spans the master field count minus 7 columns.
            line1.getCell(2).setColSpan(grid.getMasterLine().getFields().size() - 7);
            // 物流单号
            StringField col10 = new StringField(line1, "物流单号", "FastMail_", 2);
            col10.setReadonly(true);
            line1.getCell(3).setColSpan(grid.getMasterLine().getFields().size());

            if (getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);
                grid.addLine().addItem(select, it, col1, expender);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true).setExpender(expender);
                grid.addLine().addItem(col6).setTable(true).setExpender(expender);
                grid.addLine().addItem(col7).setTable(true).setExpender(expender);
                grid.addLine().addItem(col8).setTable(true).setExpender(expender);
                grid.addLine().addItem(col9).setTable(true).setExpender(expender);
                grid.addLine().addItem(col10).setTable(true).setExpender(expender);
            } else {
                // On non-phone clients the extra line is drawn only when the logistics company or
                // the courier number is present, so orders without either get no blank row.
                grid.setBeforeOutput(line -> {
                    String address = line.dataSet().getString("Logistics_");
                    String remark = line.dataSet().getString("FastMail_");
                    line.setVisible(!"".equals(address) || !"".equals(remark));
                });
            }

            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                // 菜单提示
                jspPage.setMessage(msg);
                // 清空提示
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Validates the chosen orders and builds one sheet from them. Each number is re-queried
     * through Search_TranSN1, and the first returned row is used. The loop checks that all orders
     * share the same sheet number and collects distinct receiving customers. It also joins order
     * numbers, management numbers, logistics companies and courier numbers. It then either opens
     * the existing sheet or runs ADDScanBCDAndUpdateBCSBNo.
     */
    public IPage createTranSN() {
        // Every failure stores its message in the appendTranSN buffer and redirects there, so the
        // selection page shows it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSN.appendTranSN")) {
            //使用复数接收多个单号
            String[] tbNos = getRequest().getParameterValues("tbNo");
            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", "请选择待扫描销售单号!");
                return new RedirectPage(this, "TFrmTranSN.appendTranSN");
            }
            String recCode = "";// 收货客户
            // Stays null until the first order. It then holds that order's SBNo_, and every later
            // order must match it, e.g. first "" then "SN001" is rejected.
            String snNo = null;// 备货批次
            String bcNo = "";// 销售单号
            String manageNo = "";// 管理编号
            String logistics = "";// 物流公司
            String fastMail = "";// 物流单号
            // Holds each distinct RecCode_. The check runs after the loop, so every order is
            // queried before mixed customers are reported.
            List<String> customers = new ArrayList<>();
            // A single service instance collects one body row per order in the loop. Its head is
            // filled only if a new sheet is created.
            LocalService addSvr = new LocalService(this, "TAppTranSN.ADDScanBCDAndUpdateBCSBNo");
            for (String tbNo : tbNos) {
                LocalService searchSvr = new LocalService(this, "TAppTranSN.Search_TranSN1");
                DataRow headIn = searchSvr.dataIn().head();
                headIn.setValue("TBNo_", tbNo);
                if (!searchSvr.exec()) {
                    buff.setValue("msg", searchSvr.message());
                    return new RedirectPage(this, "TFrmTranSN.appendTranSN");
                }
                DataSet dataOut = searchSvr.dataOut();
                // 校验备货批次是否一致
                if (snNo == null) {
                    snNo = dataOut.getString("SBNo_");
                }
                // Comparison is exact, so an order with no sheet ("") and one already in a sheet
                // can never be combined.
                if (!snNo.equals(dataOut.getString("SBNo_"))) {
                    buff.setValue("msg", "有装箱单号的和没有装箱单号的不能一起选择！");
                    return new RedirectPage(this, "TFrmTranSN.appendTranSN");
                }
                if (!customers.contains(dataOut.getString("RecCode_"))) {
                    customers.add(dataOut.getString("RecCode_"));
                }

                if ("".equals(recCode)) {
                    recCode = dataOut.getString("RecCode_");
                }
                // The order list is tested with commas wrapped around both sides, so only whole
                // entries count as duplicates. For example, with bcNo "BC12", "BC1" is still
                // appended, giving "BC12,BC1".
                if ("".equals(bcNo)) {
                    bcNo = dataOut.getString("TBNo_");
                } else if (!("," + bcNo + ",").contains("," + dataOut.getString("TBNo_") + ",")) {
                    bcNo += "," + dataOut.getString("TBNo_");
                }
                // Management numbers, logistics companies and courier numbers are joined with
                // commas, skipping a value the joined text already contains. An empty first value
                // is replaced by the next one, e.g. "" then "SF" gives "SF".
                if ("".equals(manageNo)) {
                    manageNo = dataOut.getString("ManageNo_");
                } else if (!manageNo.contains(dataOut.getString("ManageNo_"))) {
                    manageNo += ("," + dataOut.getString("ManageNo_"));
                }
                if ("".equals(logistics)) {
                    logistics = dataOut.getString("Logistics_");
                } else if (!logistics.contains(dataOut.getString("Logistics_"))) {
                    logistics += ("," + dataOut.getString("Logistics_"));
                }
                if ("".equals(fastMail)) {
                    fastMail = dataOut.getString("FastMail_");
                } else if (!fastMail.contains(dataOut.getString("FastMail_"))) {
                    fastMail += ("," + dataOut.getString("FastMail_"));
                }

                // 登记待新增的销售单
                addSvr.dataIn().append();
                addSvr.dataIn().setValue("TBNo_", dataOut.getString("TBNo_"));
            }

            // 校验收货客户是否一致
            if (customers.size() > 1) {
                buff.setValue("msg", "不同收货客户的销售单，不能合并备货！");
                return new RedirectPage(this, "TFrmTranSN.appendTranSN");
            }

            // A non-empty shared sheet number means all chosen orders already belong to that
            // sheet, so it is opened instead of creating another.
            if (!"".equals(snNo)) {
                return new RedirectPage(this, String.format("TFrmTranSN.modify?sbNo=%s", snNo));
            } else if (!"".equals(bcNo)) {
                // 执行新增单据服务
                addSvr.dataIn().head().setValue("CusCode_", recCode);
                addSvr.dataIn().head().setValue("BCNo_", bcNo);
                addSvr.dataIn().head().setValue("ManageNo_", manageNo);
                addSvr.dataIn().head().setValue("Logistics_", logistics);
                addSvr.dataIn().head().setValue("FastMail_", fastMail);
                if (!addSvr.exec()) {
                    buff.setValue("msg", addSvr.message());
                    return new RedirectPage(this, "TFrmTranSN.appendTranSN");
                }
            }
            // Reads the new sheet number from the creation service's output head and opens that
            // sheet.
            snNo = addSvr.dataOut().head().getString("SBNo_");
            return new RedirectPage(this, String.format("TFrmTranSN.modify?sbNo=%s", snNo));
        }
    }

    //登记销售记录选择一个销售单
    public IPage bcCreateTranSN() {
        // Entry from the sales-order edit page for one tbNo. Errors go to that page's buffer and
        // redirect back there. On success the search result is stored as JSON under "searchTranSN"
        // in the appendTranSN buffer, and createTranSN runs with the same tbNo.
        DataSet dataOut = new DataSet();
        String tbNo = getRequest().getParameter("tbNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // An empty or missing number never reaches the service.
            if (tbNo == null || "".equals(tbNo)) {
                buff.setValue("msg", "销售单号不允许为空！");
                return new RedirectPage(this, "TFrmTranBC.modify");
            }

            LocalService svr = new LocalService(this, "TAppTranSN.Search_TranSN1");
            if (!svr.exec("TBNo_", tbNo)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            dataOut.appendDataSet(svr.dataOut(), true);
        }
        //将搜索得到的值添加到缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSN.appendTranSN")) {
            // createTranSN reads tbNo through getParameterValues, so this single query parameter
            // counts as a one-order selection.
            buff.setValue("searchTranSN", dataOut.json());
            return new RedirectPage(this, String.format("TFrmTranSN.createTranSN?tbNo=%s", tbNo));
        }
    }

    //作废备货单
    public IPage updateStatus() {
        // Voids the sheet whose number is held for the modify page. A failure returns to modify
        // with the message. Success stores the confirmation in the list's buffer and returns to
        // the list, so two buffers are opened together.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSN.modify");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSN")) {
            // 获取缓存中的备货单号
            String sbNo = jspPage.getValue(buffModify, "sbNo");
            // An empty number means neither the request nor the modify buffer has a sheet, and the
            // page shows an error without redirecting.
            if ("".equals(sbNo)) {
                jspPage.setMessage("缓存错误，找不到要修改的备货单号");
                return jspPage;
            }

            LocalService svr = new LocalService(this, "TAppTranSN.change_Status");
            svr.dataIn().head().setValue("TBNo_", sbNo);

            if (!svr.exec()) {
                buffModify.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranSN.modify");
            } else {
                // The message goes to the list buffer because the redirect below lands on the list
                // page.
                buffSearch.setValue("msg", String.format("单据【%s】作废成功！", sbNo));
            }
            return new RedirectPage(this, "TFrmTranSN");
        }
    }


    //备货结案(参数1, 备货结案； 0, 备货反结案； 2, 强制结案)
    public IPage updateFinish() {
        // Type 1 finishes the sheet, 0 reverses a finish, and 2 forces a finish. Type and sheet
        // number are read through the modify buffer. When the service returns no rows, the
        // redirect back to modify carries the success message. Otherwise each returned row is
        // shown as a sheet number with its ErrInfo_ result and a link to its unscanned lines.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSN", "备货单");
        header.addLeftMenu("TFrmTranSN.modify", "修改备货单");
        header.setPageTitle("执行结果");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("备货单执行备货结案结果，可点击详情链接查看详情！");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSN.modify")) {
            jspPage.addScriptFile("js/stock/sn/TFrmTranSN_updateFinish.js");

            // The type comes from the right-side links on modify, which pass "1", "2" or "0".
            String type = jspPage.getValue(buff, "type");
            if ("".equals(type)) {
                buff.setValue("msg", "执行类型不能为空！");
                return new RedirectPage(this, "TFrmTranSN.modify");
            }
            // 获取缓存中的备货单号
            String sbNo = jspPage.getValue(buff, "sbNo");
            if ("".equals(sbNo)) {
                buff.setValue("msg", "缓存错误，找不到要修改的备货单号");
                return new RedirectPage(this, "TFrmTranSN.modify");
            }

            String service = "";
            String msg = "";
            // Maps the type to the batch service and its success text, e.g. "2" selects
            // TAppTranBC.batchfinish2 with 强制结案成功！.
            if ("0".equals(type)) {
                service = "TAppTranBC.batchfinish0";
                msg = "反结案成功！";
            } else if ("1".equals(type)) {
                service = "TAppTranBC.batchfinish";
                msg = "备货结案成功！";
            } else if ("2".equals(type)) {
                service = "TAppTranBC.batchfinish2";
                msg = "强制结案成功！";
            }
            LocalService svr = new LocalService(this, service);
            // The sheet number goes in a body row as SBNo_, not in the head.
            svr.dataIn().append().setValue("SBNo_", sbNo);

            // 执行结案
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            } else {
                DataSet dataOut = svr.dataOut();
                // No output rows is the success case, and the page redirects instead of showing a
                // result grid.
                if (dataOut.eof()) {
                    buff.setValue("msg", msg);
                    return new RedirectPage(this, "TFrmTranSN.modify");
                }

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                // 单号
                StringField col1 = new StringField(grid, "备货单号", "SBNo_", 6);
                col1.setShortName("");
                // 执行结果
                StringField col2 = new StringField(grid, "执行结果", "ErrInfo_", 15);
                // 查看明细
                OperaField opera = new OperaField(grid);
                opera.setValue("内容").setShortName("");
                opera.createUrl((dataSet, url) -> {
                    // Phones navigate to check directly. Other clients call showDetail from the
                    // updateFinish script with the row number and the same URL.
                    String url1 = String.format("TFrmTranSN.check?sbNo=%s", dataSet.getString("SBNo_"));
                    if (getClient().isPhone()) {
                        url.setSite(url1);
                    } else {
                        url.setSite(String.format("javascript:showDetail('%s','%s')", dataSet.dataSet().recNo(), url1));
                    }
                });

                // The phone layout puts the sequence number, sheet number and detail link on one
                // line and the result on the next.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col2);
                }
            }
            return jspPage;
        }
    }

    //查看未扫描的明细
    public IPage check() {
        // Lists the not-yet-packed lines of the sheet given by the sbNo request parameter, showing
        // total quantity, packed quantity, remaining quantity and storage location from
        // TAppTranBC.noscan_detail.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSN", "备货单");
        header.addLeftMenu("TFrmTranSN.modify", "修改备货单");
        header.setPageTitle("查看扫描明细");

        String sbNo = getRequest().getParameter("sbNo");

        LocalService svr = new LocalService(this, "TAppTranBC.noscan_detail");
        svr.dataIn().head().setValue("SBNo_", sbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        // 销售单号
        StringField col1 = new StringField(grid, "主销售单 ", "TBNo_", 4);
        col1.setAlign("center");
        // 品名规格
        DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
        // The name and spec column is given a width of 10 so the long text has room.
        col2.setShortName("").setWidth(10);
        // 数量
        DoubleField col3 = new DoubleField(grid, "总出货量 ", "Num_");
        // 已装箱数
        DoubleField col4 = new DoubleField(grid, "已装箱数 ", "OutNum_");
        // 未装箱数
        DoubleField col5 = new DoubleField(grid, "未装箱数 ", "NoNum_");
        // 存储位置
        StringField col6 = new StringField(grid, "存储位置 ", "CWCode_", 4);
        col6.setAlign("center");
        // 商品编号
        StringField col7 = new StringField(grid, "商品编号 ", "PartCode_", 4);
        col7.setAlign("center");

        // On phones the name and spec head each entry, with the other values paired into tables
        // below.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col1).setTable(true);
            grid.addLine().addItem(col7).setTable(true);
            grid.addLine().addItem(col3, col6).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }
        return jspPage;
    }

    /**
     * Main edit page for one sheet. It reads the sheet number and builds the header form. A
     * submitted form voids the sheet before the sheet is loaded through Search_TranSN2, whose head
     * fills the header and whose rows become the body grid. It then adds the scanning buttons, the
     * right-side actions, the hidden merge form and any flash message.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSN", "备货单");
        header.setPageTitle("备货单内容");
        UIFooter footer = jspPage.getFooter();

        // The merge button calls merge('add'), which works with the hidden append form built
        // further down.
        footer.addButton("并入BC单", "javascript:merge('add')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSN.modify")) {
            jspPage.addScriptFile("js/stock/sn/TFrmTranSN_modify.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                // initTran receives the user's auto-save interval from TranAutoSave.getSecond.
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("trPosition();");
                html.println("initTran();");
            });

            // 获取缓存中的备货单号
            String sbNo = jspPage.getValue(buff, "sbNo");
            if ("".equals(sbNo)) {
                jspPage.setMessage("缓存错误，找不到要修改的备货单号");
                return jspPage;
            }

            // 表头栏
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // 头部信息
            initHeadField(search);

            // Type "button" keeps this from submitting the form. Saving goes through the saveTran
            // script to saveData instead.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmTranSN.saveData',this)");

            // readAll returns the pressed submit button or null. A non-null result is handled as a
            // void request through change_Status.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // Voiding runs before the sheet is loaded, so the header shown afterwards already
                // reflects the new status.
                LocalService statusSvr = new LocalService(this, "TAppTranSN.change_Status");
                statusSvr.dataIn().head().setValue("SBNo_", sbNo);

                if (!statusSvr.exec()) {
                    jspPage.setMessage(String.format("单据作废失败，原因：%s", statusSvr.message()));
                } else {
                    jspPage.setMessage("单据作废成功");
                }
            }

            // 获取该单号的信息
            ServiceSign searchSvr = StockServices.TAppTranSN.Search_TranSN2.callLocal(this, DataRow.of("SBNo_", sbNo));
            if (searchSvr.isFail()) {
                jspPage.setMessage(searchSvr.message());
                return jspPage;
            }
            DataSet dataOut = searchSvr.dataOut();
            // The service head fills the header fields set up in initHeadField.
            search.setRecord(dataOut.head());
            // 不分箱扫描按钮
            UrlRecord url1 = new UrlRecord();
            // Scanning without boxes goes to TFrmPacking.scanning and tells it to use
            // TFrmPacking.scanBCEnroll. Both scanning links pass the current ScanStatus_.
            url1.setSite("TFrmPacking.scanning");
            url1.putParam("sbNo", sbNo);
            url1.putParam("scanStatus", dataOut.head().getString("ScanStatus_"));
            url1.putParam("url", "TFrmPacking.scanBCEnroll");
            footer.addButton("不分箱扫描", url1.getUrl());
            // 分箱扫描按钮
            UrlRecord url2 = new UrlRecord();
            // Scanning by box opens TFrmPacking with the same sheet and status.
            url2.setSite("TFrmPacking");
            url2.putParam("sbNo", sbNo);
            url2.putParam("scanStatus", dataOut.head().getString("ScanStatus_"));
            footer.addButton("分箱扫描", url2.getUrl());

            // 明细信息
            initBodyField(jspPage, dataOut);
            initRightSide(jspPage, dataOut);
            // The hidden append panel holds mergeForm with the sheet number and a required
            // mergeBCNo field. Its sbNo and mergeBCNo names match what mergeAdd and mergeDel read.
            jspPage.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("  <form method='post' id='mergeForm'>");
                html.println("      <input type='hidden' name='sbNo' value='%s'/>", sbNo);
                html.println("      <div style='margin: 0.5em;'>");
                html.println("          销售单号：<input type='text' id='mergeBCNo' name='mergeBCNo' required='required'>");
                html.println("      </div>");
                html.println("      <div style='margin: 0.5em;'><button>确认</button></div>");
                html.println("  </form>");
                html.println("</div>");
            });

            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                // 菜单提示
                jspPage.setMessage(msg);
                // 清空提示
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // Excel导入
    public IPage importExcel() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        // Shows an upload form and processes it in the same request. ImportExcel reads the
        // multipart request. A head flag exportTemplate of "true" streams the template and returns
        // null, since the response is already written. A head flag importFile of "true" passes
        // each uploaded file's rows to excelAppend.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSN", "备货单");
        header.setPageTitle("Excel导入");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");

        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        // The help line tells users that several sales-order numbers in one cell must be separated
        // by a full-width comma, or the import fails.
        section.addLine("注：若销售单号栏位填写多个销售单，销售单中间需以中文的逗号隔开，否则导入失败");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // The button is created without an owner and attached to the form afterwards. Its data
        // "true" is what the head flag checks compare against.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        // Clicking import only changes the spanMsg text to a progress note. The upload itself is
        // the form post.
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        (new UIText(box2)).setText("<span id='spanMsg' style='color:red;'></span>");

        // 读取上传档案，并导入excel
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranSN.importExcel");
            imp.init();
            // The template request ends here, so no page is rendered for it.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            //上传
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                // An empty data set means no file was chosen.
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    while (dataSet.fetch()) {
                        // Each row of imp.dataSet() describes one uploaded file, and readFileData
                        // parses its sheet into rows.
                        DataSet data = imp.readFileData(dataSet.current());
                        excelAppend(data, form);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // The column is shown 1-based, e.g. getCol() 0 is reported as 第1列.
            new UIText(form).setText(String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            // Any other failure, including the DataValidateException from excelAppend, is shown as
            // its plain message inside the form.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Copies the parsed rows into a new data set and sends them to batchImportFastMail. A failure
     * throws, which stops the import loop in importExcel. Each successful file adds one 导入成功！
     * line.
     */
    private void excelAppend(DataSet data, UIForm form) throws DataValidateException {
        data.first();
        DataSet dataIn = new DataSet();
        while (data.fetch()) {
            dataIn.append().copyRecord(data.current());
        }

        ServiceSign svr = StockServices.TAppTranSN.batchImportFastMail.callLocal(this, dataIn);
        if (svr.isFail())
            throw new DataValidateException(svr.message());

        new UIText(form).setText("<p>导入成功！</p>");
    }

    /**
     * Builds the sheet header. The sheet number, date and receiving customer are read-only. The
     * logistics company and courier number are required, matching the checks in saveData. Fee,
     * piece count, management number and remark are editable.
     */
    private void initHeadField(UIFormHorizontal search) {
        new StringField(search, "备货单号", "SBNo_").setReadonly(true);
        // The date is rendered without a time part through getFastDate.
        new StringField(search, "单据日期", "TBDate_").createText((dataSet, html) -> {
            html.print(dataSet.getFastDate("TBDate_").getDate());
        }).setReadonly(true);
        new CodeNameField(search, "收货客户", "RecCode_").setNameField("RecName_").setReadonly(true);
        new StringField(search, "物流公司", "Logistics_").setDialog("showLogisticsDialog").setRequired(true).setPlaceholder("物流公司不允许为空");
        new StringField(search, "运单号码", "FastMail_").setRequired(true).setPlaceholder("运单号码不允许为空");
        new DoubleField(search, "运单费用", "FastMailAmount");
        new DoubleField(search, "件数", "TNum_");
        new StringField(search, "管理编号", "TManageNo");
        new StringField(search, "备注", "TRemark");
    }

    /**
     * Builds the sheet's line grid from the Search_TranSN2 rows. Each row links its sales order in
     * a new tab, and a remark line sits under each row.
     */
    private void initBodyField(UICustomPage jspPage, DataSet dataOut) {
        // 明细
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        // A page size of 10000 keeps sheets of up to that many lines on a single page.
        grid.getPages().setPageSize(10000);
        // 序号
        ItField it = new ItField(grid);
        // 销售单号
        TBLinkField col1 = new TBLinkField(grid, "销售单号", "TBNo_");
        // 单序
        StringField col2 = new StringField(grid, "单序", "It_", 2);
        col2.setAlign("center");
        // 订单编号
        StringField col3 = new StringField(grid, "订单单号", "OrdNo_", 6);
        col1.createUrl((dataSet, url) -> {
            url.setSite("TFrmTranBC.modify");
            url.putParam("tbNo", dataSet.getString("TBNo_"));
            url.setTarget("_blank");
        });
        // 订序
        StringField col4 = new StringField(grid, "订序", "OrdIt_", 2);
        col4.setAlign("center");
        // 品名型号
        DescSpecField col5 = new DescSpecField(grid, "品名规格", "PartCode_");
        col5.setShortName("");
        // 单位
        StringField col6 = new StringField(grid, "单位", "Unit_", 3);
        // 数量
        DoubleField col7 = new DoubleField(grid, "数量", "Num_", 4);
        // 赠数
        DoubleField col8 = new DoubleField(grid, "赠数", "SpareNum_", 4);
        // 单价
        DoubleField col9 = new DoubleField(grid, "单价", "OriUP_", 4);
        // 金额
        DoubleField col10 = new DoubleField(grid, "金额", "OriAmount_", 4);
        // 备注
        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "").createText((dataSet, html) -> {
        });
        StringField col11 = new StringField(line1, "备注", "Remark_");
        // The remark cell spans all master columns but one, after the empty first cell.
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

        if (getClient().isPhone()) {
            ExpendField expender = new ExpendField(grid);
            grid.addLine().addItem(it, col5, expender);
            grid.addLine().addItem(col7, col8).setTable(true);
            grid.addLine().addItem(col9, col10).setTable(true);
            grid.addLine().addItem(col1, col2).setTable(true).setExpender(expender);
            grid.addLine().addItem(col3, col4).setTable(true).setExpender(expender);
            grid.addLine().addItem(col6).setTable(true).setExpender(expender);
            grid.addLine().addItem(col11).setTable(true).setExpender(expender);
        } else {
            // On non-phone clients a row's remark line is drawn only when its Remark_ is not
            // empty.
            grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
        }
    }

    /**
     * Fills the right-side panel with the distinct sales-order numbers, the quantity and amount
     * totals, and status actions based on ScanStatus_ and the user's rights. It also adds the
     * always-present scan links and the print links.
     */
    private void initRightSide(UICustomPage jspPage, DataSet dataOut) {
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("修改备货单");

        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption("销售单号");
        // 去重并排序销售单号
        Set<String> bcNoSet = new TreeSet<>();
        while (dataOut.fetch()) {
            String tbNo = dataOut.getString("TBNo_");
            bcNoSet.add(tbNo);
        }
        for (String tbNo : bcNoSet) {
            section2.addLine(tbNo);
        }

        // Totals Num_ and OriAmount_ over the sheet's lines.
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("Num_", "OriAmount_");
        sum.run();
        UISheetLine section3 = new UISheetLine(toolbar);
        section3.setCaption("数据合计");
        new StrongItem(section3).setName("数量").setValue(sum.getDouble("Num_"));
        new StrongItem(section3).setName("金额").setValue(sum.getDouble("OriAmount_"));

        DataRow head = dataOut.head();
        int scanStatus = head.getInt("ScanStatus_");
        PassportRecord pass = new PassportRecord(this, "sell.stock.out.scanner");
        UISheetUrl section4 = new UISheetUrl(toolbar);
        // When the sheet is not finished (status 4) and the user may finish, the panel offers
        // finish, force finish and void. Otherwise a user with cancel rights gets reverse finish.
        // So a finished sheet shows only 反结案, and only to such users.
        if (scanStatus != 4 && pass.isFinish()) {
            UrlRecord url1 = section4.addUrl();
            url1.setName("备货结案");
            url1.setSite("TFrmTranSN.updateFinish");
            url1.putParam("type", "1");
            UrlRecord url2 = section4.addUrl();
            url2.setName("强制结案");
            url2.setSite("TFrmTranSN.updateFinish");
            url2.putParam("type", "2");
            UrlRecord url3 = section4.addUrl();
            url3.setName("作废");
            url3.setSite("TFrmTranSN.updateStatus");
        } else if (pass.isCancel()) {
            UrlRecord url4 = section4.addUrl();
            url4.setName("反结案");
            url4.setSite("TFrmTranSN.updateFinish");
            url4.putParam("type", "0");
        }
        // These three links are shown for every status: clear all scan records (with a confirm
        // prompt), undo a merged order through merge('del'), and the product summary page.
        UrlRecord url1 = section4.addUrl();
        url1.setName("清除所有扫描记录");
        url1.setSite("TFrmPacking.cleanRecord");
        url1.putParam("sbNo", head.getString("SBNo_"));
        url1.setHintMsg("是否清除所有扫描记录？");
        UrlRecord url2 = section4.addUrl();
        url2.setName("撤销销售单并入");
        url2.setSite("javascript:merge('del')");
        UrlRecord url3 = section4.addUrl();
        url3.setName("商品汇总及扫描");
        url3.setSite("TFrmStockProgress");
        url3.putParam("sbNo", head.getString("SBNo_"));

        // 打印条码
        UISheetUrl section6 = new UISheetUrl(toolbar);
        section6.setCaption("打印报表");
        // Internal barcode printing is offered only off phones.
        if (!getClient().isPhone()) {
            UrlRecord url5 = section6.addUrl();
            url5.setName("打印内部条码");
            url5.setSite("TFrmTranSN.printPartBarCode");
            url5.putParam("sbNo", head.getString("SBNo_"));
        }
        // 打印物流(快递)单
        UrlRecord url4 = section6.addUrl();
        // The courier label link passes its print class and export class as parameters.
        // sendPrintLogistics copies them into the print job.
        url4.setName("打印物流(快递)单");
        url4.setSite("TFrmTranSN.sendPrintLogistics");
        url4.putParam("type", "Courier");
        url4.putParam("logistics", head.getString("Logistics_"));
        url4.putParam("recCode", head.getString("RecCode_"));
        url4.putParam("printClassName", "TRptCourier");
        url4.putParam("class", "TExportTranBC");
    }

    // 修改信息
    public String saveData() throws IOException {
        // Handles the auto-save and save request made by saveTran. It reads the JSON in the "data"
        // parameter, writes a ResultMessage straight to the response and returns null, so no page
        // is rendered. The sheet number, logistics company, courier number and fee are checked in
        // that order, and the first failure is the one reported.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String sbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSN.modify")) {
            // The sheet number comes only from the modify buffer, not from the posted data.
            sbNo = buff.getString("sbNo");
            if ("".equals(sbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        //备货信息是否填写
        DataRow record = dataSet.head();
        String logistics = record.getString("Logistics_");
        if (logistics == null || "".equals(logistics)) {
            rm.setMessage("物流公司不允许为空");
            getResponse().getWriter().print(rm);
            return null;
        }

        String fastMail = record.getString("FastMail_");
        if (fastMail == null || "".equals(fastMail)) {
            rm.setMessage("货运（快递）单号不能为空");
            getResponse().getWriter().print(rm);
            return null;
        }

        // A blank or non-numeric fee defaults to -1 and is rejected, as is a negative fee. For
        // example, "" and "-3" fail while "0" and "12.5" pass.
        double amount = Utils.strToDoubleDef(record.getString("FastMailAmount"), -1);
        if (amount < 0) {
            rm.setMessage("货运（快递）费用不能为空或小于零");
            getResponse().getWriter().print(rm);
            return null;
        }

        // The sheet number is set first and the posted header values are copied in after it. The
        // combined row is sent to FinishScanBC.
        DataRow headIn = new DataRow();
        headIn.setValue("SBNo_", sbNo);
        headIn.copyValues(record);
        ServiceSign finishSvr = StockServices.TAppTranScanBC.FinishScanBC.callLocal(this, headIn);
        if (finishSvr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(finishSvr.message());
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Adds another sales order to the sheet named in the request. It rejects an empty number, a
     * number equal to the sheet number, a finished sheet (ScanStatus_ 4) and an order already on
     * the sheet. It then runs TAppTranScanBC.mergeadd. Every outcome redirects to modify with its
     * message in the modify buffer.
     */
    public IPage mergeAdd() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSN.modify")) {
            String sbNo = getRequest().getParameter("sbNo");
            String mergeBCNo = getRequest().getParameter("mergeBCNo");
            String url = String.format("TFrmTranSN.modify?sbNo=%s", sbNo);

            if (mergeBCNo == null || "".equals(mergeBCNo)) {
                buff.setValue("msg", "请输入需要并入扫描的销售单号！");
                return new RedirectPage(this, url);
            }
            if (mergeBCNo.equals(sbNo)) {
                buff.setValue("msg", "操作错误，您输入的销售单号与当前主销售单号一致，操作无效！");
                return new RedirectPage(this, url);
            }

            // 校验当前备货单是否扫描结案
            LocalService searchSvr = new LocalService(this, "TAppTranSN.Search_TranSN2");
            searchSvr.dataIn().head().setValue("SBNo_", sbNo);
            if (!searchSvr.exec()) {
                buff.setValue("msg", searchSvr.message());
                return new RedirectPage(this, url);
            }

            // The Search_TranSN2 head carries the sheet's status, customer and number, which are
            // reused as the merge parameters.
            DataRow record = searchSvr.dataOut().head();
            if (record.getInt("ScanStatus_") == 4) {
                buff.setValue("msg", "该备货已结案不允许在并入其他销售单！");
                return new RedirectPage(this, url);
            }

            // 校验当前单号是否已存在该单
            if (searchSvr.dataOut().locate("TBNo_", mergeBCNo)) {
                buff.setValue("msg", "此销售单已并入当前主销售单！");
                return new RedirectPage(this, url);
            }

            // 具体执行并入操作
            LocalService mergeSvr = new LocalService(this, "TAppTranScanBC.mergeadd");
            DataRow mergeHeadIn = mergeSvr.dataIn().head();
            // The merge service takes its parameter names without the trailing underscore:
            // SourceBCNo, CusCode and ScanStatus.
            mergeHeadIn.setValue("SourceBCNo", mergeBCNo);
            mergeHeadIn.setValue("SBNo_", record.getString("SBNo_"));
            mergeHeadIn.setValue("CusCode", record.getString("CusCode_"));
            mergeHeadIn.setValue("ScanStatus", record.getString("ScanStatus_"));
            if (!mergeSvr.exec()) {
                buff.setValue("msg", mergeSvr.message());
            } else {
                buff.setValue("msg", String.format("销售单【%s】并入成功！", mergeBCNo));
            }
            return new RedirectPage(this, url);
        }
    }

    /**
     * Removes a merged sales order from the sheet. The order number must be given, the sheet must
     * not be finished, and the head's TBNo_ (the main order) cannot be removed. The service
     * receives the sheet number under SNNo.
     */
    public IPage mergeDel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSN.modify")) {
            String sbNo = getRequest().getParameter("sbNo");
            String mergeBCNo = getRequest().getParameter("mergeBCNo");
            String url = String.format("TFrmTranSN.modify?sbNo=%s", sbNo);

            // 校验输入的参数
            if (mergeBCNo == null || "".equals(mergeBCNo)) {
                buff.setValue("msg", "请输入需要撤销的销售单号！");
                return new RedirectPage(this, url);
            }

            // 校验当前备货单是否扫描结案
            LocalService searchSvr = new LocalService(this, "TAppTranSN.Search_TranSN2");
            searchSvr.dataIn().head().setValue("SBNo_", sbNo);
            if (!searchSvr.exec()) {
                buff.setValue("msg", searchSvr.message());
                return new RedirectPage(this, url);
            }

            DataRow head = searchSvr.dataOut().head();
            if (head.getInt("ScanStatus_") == 4) {
                buff.setValue("msg", "该备货已结案不允许撤销！");
                return new RedirectPage(this, url);
            }
            // The Search_TranSN2 head's TBNo_ is the main sales order, which this action refuses
            // to remove.
            if (head.getString("TBNo_").equals(mergeBCNo)) {
                buff.setValue("msg", "操作错误，不能针对主销售单做撤销并入操作！");
                return new RedirectPage(this, url);
            }

            // 执行撤销并入操作
            LocalService mergeSvr = new LocalService(this, "TAppTranScanBC.mergedel");
            DataRow mergeHeadIn = mergeSvr.dataIn().head();
            mergeHeadIn.setValue("SNNo", head.getString("SBNo_"));
            mergeHeadIn.setValue("SourceBCNo", mergeBCNo);
            if (!mergeSvr.exec()) {
                buff.setValue("msg", mergeSvr.message());
            } else {
                buff.setValue("msg", String.format("销售单【%s】撤销成功！", mergeBCNo));
            }
            return new RedirectPage(this, url);
        }
    }

    /**
     * Builds the barcode print page for the sheet held in the print buffer. Each PrintSNCode row
     * gets a display name and the default counts of inner and outer box labels. Totals of both are
     * shown beside two radio choices that carry spare-ratio and minimum inputs. The script reacts
     * to those inputs, fills the hidden fields of form2 and posts to sendPrint.
     */
    public IPage printPartBarCode() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmTranSN_printPartBarCode.css");
        jspPage.addScriptFile("js/stock/sn/TFrmTranSN_printPartBarCode.js");
        jspPage.addScriptCode((html -> {
            html.println("trCheck();");
            html.println("trPosition();");
            // The inputs are wired through oninput to changeNum for inner labels and changeBoxNum
            // for outer ones.
            html.println("$('#boxRadio').attr('oninput', 'changeNum()')");
            html.println("$('#boxMin').attr('oninput', 'changeNum()')");
            html.println("$('#outRadio').attr('oninput', 'changeBoxNum()')");
            html.println("$('#outMin').attr('oninput', 'changeBoxNum()')");
            html.println("$('#selectAll').attr('onclick', \"selectItems('checkBoxName')\")");
        }));

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSN", "备货单");
        header.addLeftMenu("TFrmTranSN.modify", "备货单内容");
        header.setPageTitle("打印条码");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine("打印条码");

        // 获取传回来的修改页面上的参数
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSN.print")) {
            //选择备损比例
            UIDiv head = new UIDiv(jspPage.getContent());
            // The inside div holds the inner-label choice, its spare inputs and, later, its total
            // and the hidden form.
            UIDiv inside = new UIDiv(head);
            UIInput boxInput = new UIInput(inside);
            boxInput.setInputType("radio");
            boxInput.setChecked(true);
            boxInput.setId("idCode");
            boxInput.setValue("idCode");
            boxInput.setName("barcode");
            new UILabel(inside).setText("内盒条码清单").setFor("idCode");
            new UISpan(inside).setText("备损比例:");
            UIInput boxRadio = new UIInput(inside);
            boxRadio.setId("boxRadio");
            boxRadio.setValue("0");
            new UISpan(inside).setText("最小备损：");
            UIInput boxMin = new UIInput(inside);
            boxMin.setId("boxMin");
            boxMin.setValue("0");
            new UISpan(inside).setText("合计数量：");

            // The external div holds the same controls for outer box labels.
            UIDiv external = new UIDiv(head);
            UIInput exInput = new UIInput(external);
            exInput.setInputType("radio");
            exInput.setId("boxCode");
            exInput.setValue("boxCode");
            exInput.setName("barcode");
            new UILabel(external).setText("外箱条码清单").setFor("boxCode");
            new UISpan(external).setText("备损比例:");
            UIInput outRadio = new UIInput(external);
            outRadio.setId("outRadio");
            outRadio.setValue("0");
            new UISpan(external).setText("最小备损：");
            UIInput outMin = new UIInput(external);
            outMin.setId("outMin");
            outMin.setValue("0");
            new UISpan(external).setText("合计数量：");

            //获取前面传递过来的值
            String sbNo = jspPage.getValue(buff, "sbNo");

            //获取进行打印的明细信息
            ServiceSign svr = StockServices.TAppTranSN.PrintSNCode.callLocal(this, DataRow.of("SBNo_", sbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            double totalNum = 0;
            double totalBoxCodeNum = 0;
            while (dataOut.fetch()) {
                String spec = dataOut.getString("Spec_");
                String desc = dataOut.getString("Desc_");
                // The name shows the description alone when the spec is empty, otherwise the
                // description, a full-width comma and the spec.
                dataOut.setValue("descSpec", Utils.isEmpty(spec) ? desc : desc + "，" + spec);
                // Inner labels default to the quantity rounded up, e.g. Num_ 7.2 gives 8.
                dataOut.setValue("IdCodeNum_", Math.ceil(dataOut.getDouble("Num_")));
                // Outer labels are the quantity divided by the pack size and rounded up, e.g. 25 /
                // 12 gives 3. A pack size of 0 gives 0 rather than dividing by zero.
                double boxCodeNum = dataOut.getDouble("BoxNum_") == 0 ? 0 : Math.ceil(dataOut.getDouble("Num_") / dataOut.getDouble("BoxNum_"));
                dataOut.setValue("BoxCodeNum_", boxCodeNum);
                // The inner total adds the raw quantities, not the rounded label counts, e.g. 2.5
                // and 1.5 total 4. The outer total adds the rounded counts.
                totalNum += dataOut.getDouble("Num_");
                totalBoxCodeNum += boxCodeNum;
            }

            //合计数量添加
            UISpan totalSpan = new UISpan(inside);
            totalSpan.setId("totalNum");
            // Totals are shown with at most two decimals, e.g. 4.125 shows as 4.13.
            totalSpan.setText(Utils.formatFloat("#.##", totalNum));
            //合计数量添加
            UISpan totalBoxSpan = new UISpan(external);
            totalBoxSpan.setId("totalBoxCodeNum");
            totalBoxSpan.setText(Utils.formatFloat("#.##", totalBoxCodeNum));

            // form2 posts to sendPrint. Its hidden inputs type, codeAndNum, code, service and
            // exportKey are the fields sendPrint reads.
            UIForm form = new UIForm(inside);
            form.setId("form2");
            form.setAction("TFrmTranSN.sendPrint");
            form.setMethod("post");

            //传递条码服务
            UIInput type = new UIInput(form);
            type.setId("type");
            type.setName("type");
            type.setHidden(true);

            UIInput codeAndNum = new UIInput(form);
            codeAndNum.setId("codeAndNum");
            codeAndNum.setName("codeAndNum");
            codeAndNum.setHidden(true);

            UIInput code = new UIInput(form);
            code.setId("code");
            code.setName("code");
            code.setHidden(true);

            UIInput service = new UIInput(form);
            service.setId("service");
            service.setName("service");
            service.setHidden(true);

            UIInput exportKey = new UIInput(form);
            exportKey.setId("exportKey");
            exportKey.setName("exportKey");
            exportKey.setHidden(true);

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            //全选框
            StringField select = new StringField(grid, "选择", "checkbox", 1);
            select.setAlign("center");
            select.setShortName("");
            select.setWidth(2);
            select.createText((dataSet, html) -> {
                // Each checkbox carries the row's PartCode_, and all of them share the name
                // checkBoxName that the footer check-all and selectAll use.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", dataSet.getString("PartCode_"));
            });

            //序号
            new ItField(grid);
            // 箱号
            StringField col1 = new StringField(grid, "箱号", "BoxNo_", 3);
            // 品名规格
            DescSpecField col = new DescSpecField(grid, "品名规格", "PartCode_");
            col.setShortName("");
            // 单位
            StringField col2 = new StringField(grid, "单位 ", "Unit_", 3);
            col2.setAlign("left");
            // 数量
            new DoubleField(grid, "数量", "Num_", 2);
            // 条码
            StringField col3 = new StringField(grid, "内部条码", "IDCode_", 6);
            col3.setAlign("center");
            // 条码数量
            DoubleField col4 = new DoubleField(grid, "条码数量", "IdCodeNum_", 4);
            col4.setAlign("center");
            // The label counts and the list price are left editable so users can change what is
            // printed.
            col4.setReadonly(false);
            // 外箱条码
            StringField col7 = new StringField(grid, "外箱条码", "BoxCode_", 6);
            col7.setAlign("center");
            // 外箱条码数量
            DoubleField col8 = new DoubleField(grid, "外箱数量", "BoxCodeNum_", 4);
            col8.setAlign("center");
            col8.setReadonly(false);
            // 包装量
            DoubleField col5 = new DoubleField(grid, "包装量", "BoxNum_", 3);
            // 商品料号
            StringField col6 = new StringField(grid, "商品料号", "PartCode_", 5);
            col6.setAlign("left");
            // 统一售价
            DoubleField col9 = new DoubleField(grid, "统一售价", "ListUP_", 4);
            col9.setAlign("center");
            col9.setReadonly(false);

            UIDiv div = new UIDiv(jspPage.getContent());
            div.setText("注：内部条码备损比率不可超过30%！商品外箱条码备损比率不可超过10%！");

            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            // printF receives this query's service id and export key, which the hidden service and
            // exportKey fields then carry to sendPrint.
            footer.addButton().setCaption("打印").setUrl(String.format("javascript:printF('%s', '%s')", svr.id(), svr.getExportKey()));
            footer.addButton().setCaption("重置").setUrl("javascript:location.href=location.href");
        }
        return jspPage;
    }

    //传递条码进行打印
    public IPage sendPrint() {
        // Turns the posted barcode choice into a print job stored in the FrmSendPrint buffer, then
        // redirects to FrmSendPrint. lastUrl tells it to return to the barcode page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tb", "");

            String type = getRequest().getParameter("type");
            // Only "idCode" selects the inner-box report with type idCode1. Any other value,
            // including none, selects the outer-box report with idCode3.
            if ("idCode".equals(type)) {
                buff.setValue("printClassName", "TRptInBoxBarcode");
                type = "idCode1";
            } else {
                buff.setValue("printClassName", "TRptOutBoxBarcode");
                type = "idCode3";
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("exportKey"));
            // The key is the report class just chosen, e.g. {"TRptInBoxBarcode":"idCode1"}.
            params.put(buff.getString("printClassName"), type);
            params.put("code", getRequest().getParameter("code"));
            params.put("type", type);
            params.put("className", "TPrintTranABBarcode");
            buff.setValue("params", params.toString());
            buff.setValue("lastUrl", "TFrmTranSN.printPartBarCode");
            buff.setValue("codeAndNum", getRequest().getParameter("codeAndNum"));
            buff.setValue("codes", "");

            buff.setValue("type", type);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    //打印物流(快递)单
    public IPage sendPrintLogistics() {
        // Stores a courier-label print job from the modify page's link in the FrmSendPrint buffer.
        // The request's printClassName becomes a key whose value is the type, e.g.
        // {"TRptCourier":"Courier"}, next to the logistics company, the receiving customer and the
        // export class.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tb", "");

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("type", getRequest().getParameter("type"));
            params.put("status", 1);
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("logistics", getRequest().getParameter("logistics"));
            params.put("recCode", getRequest().getParameter("recCode"));
            params.put("className", getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
            buff.setValue("lastUrl", "TFrmTranSN.modify");
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    //导出
    public IPage exportList() throws WorkingException {
        // Queues the export with the ExportExcel_ head flag set to "true". The class's simple name
        // and this action's route are passed along with it.
        return new ExportExcelQueue(this).headIn("ExportExcel_", "true").export(TFrmTranSN.class.getSimpleName(), "TFrmTranSN.exportList");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Resolves funcCode through the base class's default dispatch, which reaches the public
        // actions above.
        return super.callDefault(funcCode);
    }

    /**
     * Plugin hooks called only from execute. execute_addFooter runs before the page content is
     * built, and execute_addSheetUrl runs after the export link.
     */
    public interface TFrmTranSN_executeImpl extends PluginsImpl {
        //用于添加下方的按键
        void execute_addFooter(UIFooter footer);

        //用于添加右侧的按键
        void execute_addSheetUrl(UISheetUrl sheetUrl);
    }
}
