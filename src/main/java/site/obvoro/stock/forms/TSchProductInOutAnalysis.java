/*
 * Builds the stock in/out summary report pages. execute lays out the search form and prints its
 * defaults as the script variable _defaultRow next to a React component, and calls no service
 * itself. searchEndStock turns its own search form into a request header, calls the local
 * period-end stock service, and renders a grid, totals and an export link. exportEndStock and
 * export hand off to ExportExcelQueue. execute and detail open the same per-user buffer key, so
 * detail can read partCode, dates, CWCode and tb from that buffer.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.AuiConfig;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIVersionReact;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope makes the Spring container create a new instance of this form on each lookup,
 * instead of sharing one singleton across requests.
 */
@Webform(module = "TStock", name = "进出库汇总", group = MenuGroupEnum.管理报表)
@Permission("stock.report.inout")
@Component
@Scope("prototype")
public class TSchProductInOutAnalysis extends CustomForm {

    @Override
    public IPage execute() {
        // Only the page shell and search form are built here; no data is fetched in this method.
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("进出库汇总");

        UIToolbar toolbar = jspPage.getToolBar(this);
        // helpSection
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("进出库汇总可用于查询商品的库存变动信息");

        // article section 2
        UISheetUrl section = new UISheetUrl(toolbar);
        section.setCssClass("operatSection");
        section.setCaption("相关操作");
        var url = section.addUrl();
        url.setName("期末库存查询");
        // The link target is addressed as class.method, so it opens searchEndStock on this same
        // form.
        url.setSite("TSchProductInOutAnalysis.searchEndStock");

        // The link has no navigation target of its own and is identified only by the id download.
        section.addUrl().setName("导出到XLS").setSite("javascript: void(0);").setId("download");

        // The buffer is keyed by user code and form name, so each user keeps separate saved
        // values. detail opens the same key. try-with-resources closes the buffer once the page is
        // built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TSchProductInOutAnalysis")) {

            jspPage.addScriptFile("js/stock/report/TSchProductInOutAnalysis.js");
            // These calls are printed as inline page script, and overallRefresh is set as a flag
            // on the client Application object; the functions themselves are not defined in this
            // class.
            jspPage.addScriptCode(html -> {
                html.print("page_main();");
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("Application.overallRefresh=true;");
            });

            // The form posts back to this same form and keeps its values in buff, starting from
            // the defaults collected in dataIn.
            var search = new VuiForm(jspPage.getContent());
            //创建默认参数
            var dataIn = new DataRow();

            // 设置data参数；templateId配置文件名生成规范xx.xxx.formId：物理文件路径+”_”+过程名+”_”+视图名
            search.action("TSchProductInOutAnalysis").buffer(buff)
                    .dataRow(dataIn).strict(false);
            // Phones keep optional blocks hidden and use the plain template id. Other clients
            // switch to selectable display and the _pc template. Example: on a desktop the
            // template id becomes TSchProductInOutAnalysis_execute_search_pc.
            int display = ViewDisplay.默认隐藏.ordinal();
            // ssr文件xx：物理文件
            String scr = this.getClass().getSimpleName() + "_execute_search";
            search.templateId(scr);

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                String allhide = this.getClass().getSimpleName() + "_execute_search_pc";
                search.templateId(allhide);
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(formStyle
                    .getString("商品品牌", "brand")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder("请点击选择获取品牌")).display(display);


            // The date range passes display 0 directly rather than the device-dependent value, and
            // its pattern accepts only yyyy-MM-dd. The defaults set just below run the range from
            // the first day of the current month to today.
            search.addBlock(formStyle.getDateRange("日期范围", "dateFrom", "dateTo")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")).display(0);

            //设置默认日期
            dataIn.setValue("dateFrom", new FastDate().toMonthBof())
                    .setValue("dateTo", new FastDate());

            search.addBlock(formStyle.getString("品名搜索", "Desc_"));

            search.addBlock(formStyle.getString("规格搜索", "Spec_"));

            // Being read-only, the class can only be filled through the product-class dialog.
            search.addBlock(formStyle.getString("商品类别", "partClass")
                    .dialog(DialogConfig.showProductClassDialog(), "", "true")
                    .placeholder("请点击选择获取大类")
                    .readonly(true));

            search.addBlock(formStyle
                    .getString("仓库类别", "CWCode")
                    .dialog(DialogConfig.showPartStockDialog())
                    .placeholder("请点击选择获取仓别")).display(display);

            // LinkedHashMap keeps insertion order, so the sort choices appear exactly as listed,
            // with ClassDescSpec first; that key is also set as the default Sort below. Each key
            // is the value submitted in the Sort field.
            LinkedHashMap<String, String> sortMap = new LinkedHashMap<>();
            sortMap.put("ClassDescSpec", "按类别及品名规格");
            sortMap.put("InitStock", "按期初库存倒序");
            sortMap.put("EndStock", "按期末库存倒序");
            sortMap.put("InNum", "按入库数量倒序");
            sortMap.put("OutNum", "按出库数量倒序");
            sortMap.put("BANum", "按领料数量倒序");
            sortMap.put("BGNum", "按退回数量倒序");
            sortMap.put("BackNum", "按退货数量倒序");
            sortMap.put("ALNum", "按拆装数量倒序");
            sortMap.put("BRNum", "按报损数量倒序");
            sortMap.put("AENum", "按盈亏数量倒序");
            sortMap.put("AHNum", "按调拨数量倒序");
            //选择排序
            search.addBlock(formStyle.getString("排序选择", "Sort")
                    .toMap(sortMap)).display(display);
            //默认排序
            dataIn.setValue("Sort", "ClassDescSpec");

            // OnlyTran defaults to true on dataIn, so the first search is limited to goods with
            // changes in the period.
            search.addBlock(formStyle.getBoolean("仅显示期间内有变更的数据", "OnlyTran")
            ).display(display);
            dataIn.setValue("OnlyTran", true);

            search.addBlock(formStyle.getBoolean("是否分仓显示", "isCWCode")).display(display);

            // 输出默认查询参数
            jspPage.addScriptFunction(html -> html.println("var _defaultRow = %s;", dataIn.json()));

            // The dataIn defaults are printed above as _defaultRow. The React component receives
            // only the corporation number.
            UIVersionReact script = new UIVersionReact(jspPage.getContent(), "page");
            script.addReact(AuiConfig.TSchProductInOutAnalysis, DataRow.of("corpNo", getCorpNo()));

            // The search button wraps the searchText field and declares submit1 as its submit
            // field. readAll below must use the same name, or the submission is not recognised.
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "searchText"))
            ).option("_submitField", "submit1");
            search.loadConfig(this);

            search.readAll(getRequest(), "submit1");
        }
        return jspPage;
    }

    /**
     * 期末库存查询
     */
    public IPage searchEndStock() {
        // Works as a self-contained search page: the form values are translated into a headIn row
        // with the service's field names, the service result fills the grid and the totals
        // toolbar, and an export link is attached that carries the service id and export key.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProductInOutAnalysis", "进出库汇总");
        header.setPageTitle("期末库存查询");

        // This page uses its own buffer key, separate from execute. The msg entry read at the end
        // comes from this buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TSchProductInOutAnalysis.searchEndStock")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            var search = new VuiForm(jspPage.getContent());

            //创建默认参数
            var dataIn = new DataRow();

            search.action("TSchProductInOutAnalysis.searchEndStock").buffer(buff).dataRow(dataIn)
                    .strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            String scr = this.getClass().getSimpleName() + "_searchEndStock_search";
            search.templateId(scr);

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                String allhide = this.getClass().getSimpleName() + "_searchEndStock_search_pc";
                search.templateId(allhide);
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();

            // The year-month picker is wrapped in the search button, with maxRecord as its second
            // field. The defaults below set the current year-month and a limit of 500.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getDatetime("查询年月", "YM_")
                    .setKind(DatetimeKindEnum.YearMonth)
                    .placeholder("yyyyMM")
                    .pattern("\\d{4}\\d{2}"), "maxRecord")
            );
            dataIn.setValue("YM_", new FastDate().getYearMonth())
                    .setValue("maxRecord", 500);

            search.addBlock(formStyle
                    .getString("商品品牌", "brand")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder("请点击选择获取品牌")).display(display);

            search.addBlock(formStyle.getString("品名查询", "desc")
                    .autofocus(true));

            search.addBlock(formStyle.getString("规格查询", "spec"));

            search.addBlock(formStyle.getString("商品类别", "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder("请点击选择类别")
                    .readonly(true));

            search.addBlock(formStyle.getString("仓别", "CWCode")
                    .dialog(DialogConfig.showPartStockDialog())
                    .placeholder("请点击选择获取仓别")).display(display);

            search.addBlock(formStyle.getBoolean("期末库存不等于零", "Stock_")).display(display);
            // The default is the string "true". Further down, only the emptiness of Stock_
            // matters.
            dataIn.setValue("Stock_", "true");

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Read after readAll, so these are the values from the request or the buffer.
            String stock = search.dataRow().getString("Stock_");
            String brand = search.dataRow().getString("brand");
            String desc = search.dataRow().getString("desc");
            String spec = search.dataRow().getString("spec");
            String cwCode = search.dataRow().getString("CWCode");
            // The class path is split on "->" into up to three levels. Example: "A->B->C" sets
            // Class1_ A, Class2_ B and Class3_ C, and any fourth level is ignored. An empty string
            // splits into one empty element, so Class1_ is then set to "".
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = new DataRow();
            headIn.setValue("YM_", search.dataRow().getString("YM_"));
            // An empty maxRecord falls back to 500; any other value goes through getInt.
            headIn.setValue("MaxRecord_", Utils.isEmpty(search.dataRow().getString("maxRecord")) ? 500
                    : search.dataRow().getInt("maxRecord"));
            // Empty filters are left out of headIn instead of being sent as blank values.
            if (!"".equals(brand))
                headIn.setValue("Brand_", brand);
            if (!"".equals(desc))
                headIn.setValue("Desc_", desc);
            if (!"".equals(spec))
                headIn.setValue("Spec_", spec);
            if (!"".equals(cwCode))
                headIn.setValue("CWCode_", cwCode);
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);
            // Only emptiness is tested: any non-empty Stock_ text sends Stock_ 0 to the service.
            if (!"".equals(stock))
                headIn.setValue("Stock_", 0);

            // On failure the service message is shown and the page returns without a grid, totals
            // or export link.
            ServiceSign svr = StockServices.TAppStockInOut.searchEndStock.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // ShowInUP_ from the result head decides whether the cost price column, end amount
            // column and amount total are created.
            boolean showInUP = dataOut.head().getBoolean("ShowInUP_");

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col2 = new StringField(grid, "仓别", "CWCode_", 4);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col7 = new StringField(grid, "单位", "Unit_", 4);
            DoubleField col3 = null;
            if (showInUP)
                col3 = new DoubleField(grid, "成本单价", "CostUP_", 4);
            DoubleField col4 = new DoubleField(grid, "期初库存", "InitStock_", 4);
            DoubleField col5 = new DoubleField(grid, "期末库存", "Stock_", 4);
            DoubleField col6 = null;
            if (showInUP)
                col6 = new DoubleField(grid, "期末金额", "EndAmount_", 4);

            // 移动端替换简要格式
            if (this.getClient().isPhone()) {
                grid.addLine()
                        .addItem(it, col1);
                grid.addLine()
                        .addItem(col2, col3)
                        .setTable(true);
                grid.addLine()
                        .addItem(col4, col5)
                        .setTable(true);
                grid.addLine()
                        .addItem(col6, col7)
                        .setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            //期初库存合计
            double TInitStock = dataOut.head().getDouble("TotalInitStock_");
            new StrongItem(section1).setName("期初库存").setValue(TInitStock);
            //期末库存合计
            double TStock = dataOut.head().getDouble("TotalStock_");
            new StrongItem(section1).setName("期末库存").setValue(TStock);
            //期末金额合计
            double TEndAmount = dataOut.head().getDouble("TotalAmount_");
            // The amount total appears only when ShowInUP_ is set, and is rounded with
            // Utils.roundTo before display.
            if (showInUP)
                new StrongItem(section1).setName("期末金额").setValue(Utils.roundTo(TEndAmount, -4));

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The service id and export key from this call are passed as request parameters to
            // exportEndStock.
            section2.addUrl()
                    .setSite("TSchProductInOutAnalysis.exportEndStock")
                    .setName("导出到XLS")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // A buffered message is shown once and then cleared, so it does not appear again on
            // the next load.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 期末库存查询导出
     */
    public IPage exportEndStock() throws WorkingException {
        // Queues the end-stock export through ExportExcelQueue, naming searchEndStock as the
        // source and exportEndStock as the template id.
        return new ExportExcelQueue(this).export(
                "TSchProductInOutAnalysis.searchEndStock",
                "TSchProductInOutAnalysis.exportEndStock");
    }

    /**
     * 导出
     */
    public IPage export() throws WorkingException {
        // Every corporation uses the default template except one corporation number, which gets
        // its own.
        String templateId = "TSchProductInOutAnalysis.export";
        if ("194005".equals(this.getCorpNo())) {
            templateId = "TSchProductInOutAnalysis.export_194005";
        }
        // The source is the main form, whose buffer holds the summary search values.
        return new ExportExcelQueue(this).export(
                "TSchProductInOutAnalysis", templateId);
    }

    public IPage detail() {
        // Lists the document lines behind one summary row, using values taken from the shared
        // buffer that execute's page works with.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The back link adds pageno=1 to the address of the summary form.
        header.addLeftMenu("TSchProductInOutAnalysis?pageno=1", "进出库汇总");
        header.setPageTitle("明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        // helpSection
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("进出库汇总明细");

        // Same buffer key as execute, so the detail reads the partCode, dates, CWCode and tb
        // stored there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm
                , getUserCode(), "TSchProductInOutAnalysis")) {
            String partCode = jspPage.getValue(buff, "partCode");
            String dateFrom = jspPage.getValue(buff, "dateFrom");
            String dateTo = jspPage.getValue(buff, "dateTo");
            String cwCode = jspPage.getValue(buff, "CWCode");
            String tb = jspPage.getValue(buff, "tb");

            // The detail service is addressed by name through LocalService, while searchEndStock
            // uses the StockServices constant.
            LocalService svr = new LocalService(this, "TAppStockInOut.detail");
            DataRow handIn = svr.dataIn().head();
            handIn.setValue("PartCode_", partCode);
            handIn.setValue("DateFrom_", dateFrom);
            handIn.setValue("DateTo_", dateTo);
            handIn.setValue("TB_", tb);
            handIn.setValue("CWCode_", cwCode);

            //查询失败
            if (!svr.exec()) {
                // On failure only the message is shown, with no grid.
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // The document-number link is built from TBNo_ together with It_.
            TBLinkField col1 = new TBLinkField(grid, "单号", "TBNo_", "It_");
            DateField col2 = new DateField(grid, "日期", "TBDate_");
            StringField col3 = new StringField(grid, "往来对象", "ShortName_", 4);
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            DoubleField col5 = new DoubleField(grid, "数量", "Num_", 3);
            DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 3);
            DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_", 3);
            StringField col8 = new StringField(grid, "管理编号", "ManageNo_", 4);
            StringField col9 = null;
            // For document type AK the salesperson column is not created.
            if (!"AK".equals(tb))
                col9 = new StringField(grid, "业务", "SalesCode_", 4);

            //手机端重组信息格式
            if (this.getClient().isPhone()) {
                // On phones the line number, document link and description share the first line,
                // and the remaining columns are paired in table lines.
                grid.addLine()
                        .addItem(it, col1, col4);

                grid.addLine()
                        .addItem(col2, col3)
                        .setTable(true);
                grid.addLine()
                        .addItem(col5, col6)
                        .setTable(true);
                grid.addLine()
                        .addItem(col7, col8)
                        .setTable(true);

                grid.addLine()
                        .addItem(col9)
                        .setTable(true);
            }

        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id is routed to callDefault.
        return super.callDefault(funcId);
    }

}
