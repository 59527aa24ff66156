/*
 * Serves the stock in/out query page: it builds a search form with defaults, merges in request
 * values, and, for phone clients that submitted or paged, queries stock movements and shows them
 * in a grid with in/out quantity and amount totals. On desktop it skips the Java-side query.
 * Instead it emits a React mount with the session token, corp number and unit-price visibility,
 * plus a hidden document-type picker and a `_defaultRow` script variable. A per-user memory buffer
 * carries a one-shot message into the page. The export link is tied to the last phone search
 * through its service id and export key.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.AuiConfig;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UIVersionReact;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered as a management-report form in the TStock module and gated by the stock.report.inout
 * permission. Prototype scope gives each lookup a fresh instance, so per-request state such as the
 * injected rate helper is not shared between requests.
 */
@Webform(module = "TStock", name = "进出库查询", group = MenuGroupEnum.管理报表)
@Permission("stock.report.inout")
@Component
@Scope("prototype")
public class TSchScmStockInOut extends CustomForm {
    /**
     * Injected helper that fills the currency choice map and returns the default currency; it is
     * used only when the corp has the FrmCurrencyRate menu.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the whole page in one pass. Form defaults are set first, saved config and request
     * values are layered over them, and then the phone-only query and grid run. The toolbar
     * totals, links and buffered message are added afterwards. An early return happens only when
     * the search service fails.
     */
    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("进出库查询");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("若商品搜索查询条件没有输入进行查询，则时间范围查询只允许查询一年内的数据");

        // The buffer is keyed by user code and this form's name, so each user gets a separate
        // store; try-with-resources closes it on every exit, including the early return after a
        // failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchScmStockInOut")) {
            jspPage.addScriptFile("js/stock/report/TSchScmStockInOut-2.js");
            // These calls are written as inline page script after the script file is registered,
            // so they run on load with that file's functions in scope.
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
                html.println("getTbTypeHTML();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // strict(false) and the shared buffer are set before any block is added, so every
            // search field below binds to the same dataIn row.
            search.action("TSchScmStockInOut").buffer(buff).dataRow(dataIn).strict(false);
            // Phone layouts keep the optional filters hidden by default, while PC layouts make
            // them selectable and use a separate template id with a _pc suffix, so the two layouts
            // store their configuration separately.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 日期范围筛选
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                            .patten("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(0);
            // 默认筛选一天
            dataIn.setValue("TBDate_From", new FastDate().getDate()).setValue("TBDate_To", new FastDate().getDate());
            // 品名搜索
            search.addBlock(formStyle.getString("品名搜索", "Desc_"));
            // 规格搜索
            search.addBlock(formStyle.getString("规格搜索", "Spec_"));
            // 品牌
            search.addBlock(formStyle.getString("商品品牌", "Brand_")
                    .dialog(new String[]{DialogConfig.showBrandDialog()}).placeholder("点击获取品牌")).display(display)
                    .display(display);
            // 商品类别
            search.addBlock(formStyle.getString("商品类别", "partClass")
                    .dialog(new String[]{DialogConfig.showProductClassDialog(), "", "true"}).placeholder("请点击选择大类")
                    .readonly(true)).display(display);
            // 过账
            search.addBlock(formStyle.getString("单据过账", "Final_").toMap("true", "已过账").toMap("false", "未过账"))
                    .display(display);
            // Defaults the posted filter to "true", so only posted documents are searched until
            // the user changes it.
            dataIn.setValue("Final_", "true");
            // 往来
            search.addBlock(formStyle.getString("往来对象", "SearchText2_")).display(display);
            // 单据类型
            search.addBlock(formStyle.getString("单据类别", "tbType")
                    .dialog(new String[]{"selectTbTypeDialog.show"}).placeholder("点击选择获取单据类别")).display(display);
            // The default list holds the same 16 document codes as the checkboxes that showTb
            // renders, so every type is selected initially.
            dataIn.setValue("tbType", "AB,AD,AO,BG,BC,BE,BA,AM,BO,BI,AG,AI,AH,BR,AE,AL");
            // The type picker markup is emitted only for non-phone clients; phones rely on the
            // tbType text field alone.
            if (!getClient().isPhone()) {
                showTb(jspPage);
            }
            // 业务判别
            boolean showAllCus = ShowAllCus.isOn(this);
            // When the show-all-customers option is on, the user may pick any salesperson through
            // a dialog. Otherwise the field is hidden and pinned to the current user.
            if (showAllCus) {
                search.addBlock(formStyle
                                .getCodeName("业务人员", "SalesCode_", new String[]{DialogConfig.showsalesmanDialog()})
                                .placeholder("点击选择获取业务人员")).display(display);
            } else {
                search.addBlock(formStyle.getHiddenField("业务人员", "SalesCode_"));
                // The default is set here, but it is overwritten again after readAll, because the
                // request could otherwise carry a different salesperson code through the hidden
                // field.
                dataIn.setValue("SalesCode_", getUserCode());
            }
            // 仓别
            search.addBlock(formStyle.getString("仓别查询", "CWCode_")
                    .dialog(new String[]{DialogConfig.showPartStockDialog()}).placeholder("点击选择获取仓别"))
                    .display(display);

            // The currency filter exists only when the corp has the FrmCurrencyRate menu.
            // loadToMap fills currencyMap with the choices and returns the default, which becomes
            // the initial Currency_.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                LinkedHashMap<String, String> currencyMap = new LinkedHashMap<>();
                dataIn.setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                search.addBlock(formStyle.getString("币别", "Currency_").toMap(currencyMap)).display(display);
            }

            if (!getClient().isPhone()) {
                jspPage.addScriptFunction((html) -> {
                    // Exposes the form's row as a JSON literal named _defaultRow, so desktop page
                    // scripts can read the default filter values.
                    html.println("var _defaultRow = %s;", dataIn.json());
                });

                // The React component receives the session token and corp number. showInUP is true
                // for every unit-price control setting except upHide.
                ReportOptions report = new ReportOptions(this);
                TUserUPControl showInUP = report.getShowInUP();
                UIVersionReact script = new UIVersionReact(jspPage.getContent(), "page");
                script.addReact(AuiConfig.TSchScmStockInOut,
                        DataRow.of("token", this.getSession().getToken(), "corpNo", this.getCorpNo(), "showInUP",
                                showInUP != TUserUPControl.upHide));

                // On PC the search box is combined with a record-limit field, and the button
                // submits under the field name submit1.
                search.addBlock(new SsrFormStyleExtends()
                        .getCustomSearchButton(formStyle.getString("查询条件", "SearchText_").autofocus(true), "MaxRecord_"))
                        .option("_submitField", "submit1");
            } else {
                // Phones get a plain search button with a record limit that defaults to 500.
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
                dataIn.setValue("MaxRecord_", 500);

            }
            // Order matters here. Saved config is loaded over the coded defaults, then readAll
            // applies request values on top, using "submit" as the submit field name.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");
            // This re-applies the restriction after readAll, so a user without show-all rights
            // always searches only their own sales code, whatever the request sent.
            if (!showAllCus) {
                search.dataRow().setValue("SalesCode_", getUserCode());
            }

            String salesCode = search.dataRow().getString("SalesCode_");
            String searchText = search.dataRow().getString("SearchText_");
            String fdDescText = search.dataRow().getString("Desc_");
            String fdSpecText = search.dataRow().getString("Spec_");
            String searchText2 = search.dataRow().getString("SearchText2_");
            String cwCode = search.dataRow().getString("CWCode_");
            String brand = search.dataRow().getString("Brand_");
            String tbType = search.dataRow().getString("tbType");
            // The class path is stored as "A->B->C", and splitting gives up to three levels;
            // "A->B" yields ["A","B"], which sets Class1_ and Class2_ only.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            // The raw submit and pageno parameters decide whether this request should run the
            // query.
            String submit = this.getRequest().getParameter("submit");
            String pageNo = this.getRequest().getParameter("pageno");
            // The totals start at zero and stay zero whenever the query block below does not run,
            // for example on desktop or on the first phone visit.
            double inNumTotal = 0;
            double inAmountTotal = 0;
            double outNumTotal = 0;
            double outAmountTotal = 0;
            // svr stays null unless the phone query runs, and the export link below only gets
            // service parameters when it is set.
            ServiceSign svr = null;
            // The query runs only for phone clients, and only when the request was a submit or a
            // page change; desktop data comes from the React component instead.
            if ((!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) && this.getClient().isPhone()) {
                DataRow headIn = new DataRow();
                headIn.setValue("Final_", search.dataRow().getString("Final_"));
                // The date strings from the form are parsed into FastDate values before they go
                // into the service header.
                Datetime dateFrom = new FastDate(search.dataRow().getString("TBDate_From"));
                Datetime dateTo = new FastDate(search.dataRow().getString("TBDate_To"));
                headIn.setValue("TBDate_From", dateFrom);
                headIn.setValue("TBDate_To", dateTo);
                if (this.getClient().isPhone()) {
                    // An empty record limit falls back to 500; otherwise the submitted number is
                    // passed through as an int.
                    headIn.setValue("MaxRecord_", Utils.isEmpty(search.dataRow().getString("MaxRecord_")) ? 500 : search.dataRow().getInt("MaxRecord_"));
                }
                // 单别
                String[] tbTypes = tbType.split(",");
                // Each selected code becomes a boolean flag, so "AB,BG" sets chkAB=true and
                // chkBG=true.
                for (String tb : tbTypes) {
                    headIn.setValue("chk" + tb, true);
                }
                // 业务员
                if (!"".equals(salesCode)) {
                    headIn.setValue("SalesCode_", salesCode);
                }
                // 仓别
                if (!"".equals(cwCode)) {
                    headIn.setValue("CWCode_", cwCode);
                }
                // 商品品牌
                if (!"".equals(brand)) {
                    headIn.setValue("Brand_", brand);
                }
                // 商品类别
                if (partClass.length > 0)
                    headIn.setValue("Class1_", partClass[0]);
                if (partClass.length > 1)
                    headIn.setValue("Class2_", partClass[1]);
                if (partClass.length > 2)
                    headIn.setValue("Class3_", partClass[2]);
                // 搜索条件
                if (!"".equals(searchText)) {
                    headIn.setValue("SearchText_", searchText);
                }
                // 品名
                if (!"".equals(fdDescText)) {
                    headIn.setValue("Desc_", fdDescText);
                }
                // 规格
                if (!"".equals(fdSpecText)) {
                    headIn.setValue("Spec_", fdSpecText);
                }
                // 往来对象
                if (!"".equals(searchText2)) {
                    headIn.setValue("SearchText2_", searchText2);
                }
                // 币别选择
                if (search.dataRow().hasValue("Currency_")) {
                    headIn.setValue("Currency_", search.dataRow().getString("Currency_"));
                }

                // Runs the stock in/out search in-process with the assembled header; the returned
                // sign also supplies the id and export key used by the export link.
                svr = StockServices.TAppStockInOut.Search.callLocal(this, headIn);
                // On failure the service message is shown and the page returns immediately, so the
                // totals section and the links below are not added.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // Grid columns bind to dataOut field names; the label before each `<br>` is the
                // column heading, and the short names are used where the layout shows compact
                // labels.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                // The document number column links through the It_ value of its row.
                TBLinkField col2 = new TBLinkField(grid, "异动单号", "TBNo_", "It_");
                DateField col3 = new DateField(grid, "异动日期", "TBDate_");
                StringField col4 = new StringField(grid, "对象简称", "ShortName_", 6);
                new StringField(grid, "仓别", "CWCode_", 4);
                DoubleField col7 = new DoubleField(grid, "入库<br>数量", "Num_", 3);
                col7.setShortName("入库数量");
                DoubleField col8 = new DoubleField(grid, "入库<br>金额", "OriAmount_", 3);
                col8.setShortName("入库金额");
                DoubleField col9 = new DoubleField(grid, "出库<br>数量", "OutNum_", 3);
                col9.setShortName("出库数量");
                DoubleField col10 = new DoubleField(grid, "出库<br>金额", "OutAmount_", 3);
                col10.setShortName("出库金额");
                DoubleField col17 = new DoubleField(grid, "单价", "OriUP_", 3);
                col17.setShortName("单价");
                DoubleField col11 = new DoubleField(grid, "赠品<br>金额", "SpareAmount_", 3);
                col11.setShortName("赠品金额");
                UserField col12 = new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "单身备注", "RemarkB", 12);
                ExpendField expender = new ExpendField(grid, "更多", "expend", 3);
                expender.setShortName("");
                // The remark cell spans every master-line column except the first blank one; with
                // 13 master fields it spans 12.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // These fields sit in the expandable section, which is toggled by the expender
                // column.
                StringField col14 = new StringField(grid.getExpender(), "对象代码", "SupCode_");
                StringField col15 = new StringField(grid.getExpender(), "更新日期", "UpdateDate_");
                StringField col16 = new StringField(grid.getExpender(), "商品类型", "PartType_");
                StringField col18 = new StringField(grid.getExpender(), "单位", "Unit_");
                StringField col19 = new StringField(grid.getExpender(), "赠品数量", "SpareNum_");
                // Phones get a stacked card layout. The first line holds the row number, the item
                // and the expand control, and the later lines pair fields into small tables.
                if (this.getClient().isPhone()) {
                    StringField col20 = new StringField(grid.getExpender(), "单身备注", "RemarkB");
                    // An empty result adds a no-data notice; the grid itself is still built.
                    if (dataOut.eof()) {
                        new UINoData(jspPage.getContent());
                    }
                    grid.addLine().addItem(new AbstractField[]{it, col1, expender});
                    grid.addLine().addItem(new AbstractField[]{col2, col11}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col3, col4}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col7, col8}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col9, col10}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col12, col17}).setTable(true);
                    // Lines tied to the expender stay collapsed until the user expands the record.
                    grid.addLine().addItem(new AbstractField[]{col14}).setTable(true).setExpender(expender);
                    grid.addLine().addItem(new AbstractField[]{col15}).setTable(true).setExpender(expender);
                    grid.addLine().addItem(new AbstractField[]{col16, col18}).setTable(true).setExpender(expender);
                    grid.addLine().addItem(new AbstractField[]{col19}).setTable(true).setExpender(expender);
                    grid.addLine().addItem(new AbstractField[]{col20}).setExpender(expender);
                } else {
                    // For non-phone output, the remark line is shown only for records whose
                    // RemarkB is non-empty.
                    grid.setBeforeOutput((line) -> {
                        line.setVisible(!"".equals(line.dataSet().getString("RemarkB")));
                    });
                }

                // The cursor is reset before the fetch loop, so the sums start from the first
                // record even though the grid was built over the same dataset.
                dataOut.first();
                while (dataOut.fetch()) {
                    // Accumulates the four totals from the result rows. Missing values read as 0
                    // through getDouble, so they add nothing.
                    outAmountTotal += dataOut.getDouble("OutAmount_");
                    inAmountTotal += dataOut.getDouble("OriAmount_");
                    outNumTotal += dataOut.getDouble("OutNum_");
                    inNumTotal += dataOut.getDouble("Num_");
                }
            }

            // The totals panel always appears. Its ids (inNumTotal and the others) let page
            // scripts find these values.
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("入库合计").setValue(inNumTotal).setId("inNumTotal");
            new StrongItem(section2).setName("入库总额").setValue(inAmountTotal).setId("inAmountTotal");
            new StrongItem(section2).setName("出库合计").setValue(outNumTotal).setId("outNumTotal");
            new StrongItem(section2).setName("出库总额").setValue(outAmountTotal).setId("outAmountTotal");

            if (!this.getClient().isPhone()) {
                // On desktop, the record count placeholder starts at 0.0 because the Java side ran
                // no query.
                new StrongItem(section2).setName("总记录数").setValue(0.0).setId("dataSize");
            }

            UISheetUrl section1 = new UISheetUrl(toolbar);
            // Adds a toolbar link to the companion stock-weight query page.
            section1.addUrl().setName("进出库商品重量查询").setSite("TFrmSearchWeight");

            UISheetUrl section3 = new UISheetUrl(toolbar);
            UrlRecord url1 = section3.addUrl();
            // Export goes through TSchScmStockInOut.export. The service id and export key are
            // attached only after a phone search, so the export can refer to that search.
            url1.setName("导出到文件").setSite("TSchScmStockInOut.export");
            url1.setId("exportFile");
            if (svr != null) {
                url1.putParam("service", svr.id());
                url1.putParam("exportKey", svr.getExportKey());
            }


            // The buffered message is shown once and then cleared, so it does not reappear on the
            // next load.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands export to the queued Excel exporter under this form's key and export route, instead of
     * building the file inside this request.
     */
    public IPage export() throws WorkingException {
        // 通过队列完成导出功能
        return new ExportExcelQueue(this).export("TSchScmStockInOut", "TSchScmStockInOut.export");
    }

    //显示单类
    private void showTb(UICustomPage jspPage) {
        // Emits a hidden div of checkboxes whose ids match the tbType codes. Each group checkbox
        // shares a name with its member codes, and the "all" box sits above them.
        jspPage.appendContent((html) -> {
            html.println("<div id=\"divTbType\" style=\"display: none;\">");
            html.println("<table style=\"text-align: left;\" id=\"tableTbType\">");
            html.println("    <tr>");
            html.println("        <td colspan=\"5\">");
            html.println("            <input type=\"checkbox\" id=\"all\">");
            html.println("            <label for=\"all\">所有单别：</label>");
            html.println("        </td>");
            html.println("    </tr>");
            html.println("    <tr>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"inKtock\" name=\"inKtock\">");
            html.println("            <label for=\"inKtock\">入库单：</label>");
            html.println("        </td>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"AB\" name=\"inKtock\">");
            html.println("            <label for=\"AB\">AB入库单</label>");
            html.println("        </td>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"AD\" name=\"inKtock\">");
            html.println("            <label for=\"AD\">AD完工入库单</label>");
            html.println("        </td>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"AO\" name=\"inKtock\">");
            html.println("            <label for=\"AO\">AO其它入库单</label>");
            html.println("        </td>");
            html.println("        <td></td>");
            html.println("    </tr>");
            html.println("    <tr>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"back\" name=\"back\">");
            html.println("            <label for=\"back\">退回单：</label>");
            html.println("        </td>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"BG\" name=\"back\">");
            html.println("            <label for=\"BG\">BG进货退回单</label>");
            html.println("        </td>");
            html.println("        <td></td>");
            html.println("        <td></td>");
            html.println("        <td></td>");
            html.println("    </tr>");
            html.println("    <tr>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"shipment\" name=\"shipment\">");
            html.println("            <label for=\"shipment\">出货单：</label>");
            html.println("        </td>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"BC\" name=\"shipment\">");
            html.println("            <label for=\"BC\">BC销售单</label>");
            html.println("        </td>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"BE\" name=\"shipment\">");
            html.println("            <label for=\"BE\">BE零售单</label>");
            html.println("        </td>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"BA\" name=\"shipment\">");
            html.println("            <label for=\"BA\">BA生产领料单</label>");
            html.println("        </td>");
            html.println("        <td></td>");
            html.println("    </tr>");
            html.println("    <tr>");
            html.println("        <td></td>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"AM\" name=\"shipment\">");
            html.println("            <label for=\"AM\">AM生产领料退回单</label>");
            html.println("        </td>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"BO\" name=\"shipment\">");
            html.println("            <label for=\"BO\">BO其它出库单</label>");
            html.println("        </td>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"BI\" name=\"shipment\">");
            html.println("            <label for=\"BI\">BI杂项领料单</label>");
            html.println("        </td>");
            html.println("        <td></td>");
            html.println("        <td></td>");
            html.println("    </tr>");
            html.println("    <tr>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"refund\" name=\"refund\">");
            html.println("            <label for=\"refund\">退货单：</label>");
            html.println("        </td>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"AG\" name=\"refund\">");
            html.println("            <label for=\"AG\">AG批发退货单</label>");
            html.println("        </td>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"AI\" name=\"refund\">");
            html.println("            <label for=\"AI\">AI零售退货</label>");
            html.println("        </td>");
            html.println("        <td></td>");
            html.println("        <td></td>");
            html.println("    </tr>");
            html.println("    <tr>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"adjust\" name=\"adjust\">");
            html.println("            <label for=\"adjust\">调整单：</label>");
            html.println("        </td>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"AH\" name=\"adjust\">");
            html.println("            <label for=\"AH\">AH调拨单</label>");
            html.println("        </td>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"BR\" name=\"adjust\">");
            html.println("            <label for=\"BR\">BR报损单</label>");
            html.println("        </td>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"AE\" name=\"adjust\">");
            html.println("            <label for=\"AE\">AE盘点单</label>");
            html.println("        </td>");
            html.println("        <td>");
            html.println("            <input type=\"checkbox\" id=\"AL\" name=\"adjust\">");
            html.println("            <label for=\"AL\">AL拆装单</label>");
            html.println("        </td>");
            html.println("    </tr>");
            html.println("</table>");
            html.println("</div>");
        });
    }

    /**
     * Routes a function id to the base class default dispatcher and returns its result unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
