/*
 * Serves the stock supply-and-demand report and its related actions. execute builds a search form
 * and runs the search only when the request carries submit or pageno. It maps the criteria onto a
 * header row, calls the stock balance search service, and renders the rows as phone chunks or a
 * desktop grid with one checkbox per part. createDA turns the checked parts into orders.
 * calAvaiStock and syncCsmMRP start background work. Each of these three action methods leaves a
 * message in a per-user MemoryBuffer, keyed by user code and "TSchStockBalance", then redirects to
 * execute, which shows the message once and clears it. materialAnalysis is a separate class-based
 * search with its own buffer key, export and grid layout. Two plugin interfaces let extensions add
 * search fields, criteria and links, and replace order creation.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.pdm.ui.PartClassField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.MRPAutoLocker;

/**
 * The permission code guards the whole form. Prototype scope makes the Spring container create a
 * new instance for each lookup, so per-request state in one instance is not reused by the next.
 */
@Webform(module = "TStock", name = "库存供需分析", group = MenuGroupEnum.管理报表)
@Permission("stock.report.balance")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-12")
public class TSchStockBalance extends CustomForm {

    /**
     * 主页
     */
    public IPage execute() throws ParseException {
        // The page is created first and returned on every path, including the early returns that
        // only set a message, so the search form is always rendered.
        UICustomPage jspPage = new UICustomPage(this);

        // 页头
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("库存供需分析");

        UIFooter footer = jspPage.getFooter();
        // The check-all box targets inputs named chkPartCode. The desktop grid and the phone chunk
        // both use that name, and createDA reads the same parameter.
        footer.setCheckAllTargetId("chkPartCode");

        footer.addButton("生成订单", "javascript:createDA();");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "PartInfoMRP");

        // 查询表单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TSchStockBalance"})) {
            // 载入所需的js
            jspPage.addScriptFile("js/stock/report/TSchStockBalance-1.js");
            // The inline code calls script functions by name, so a script the page loads, such as
            // the file added above, must define them.
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
                html.print("trPosition();");
                html.print("clearNearHidden();");
            });
            // These are the form defaults. A brand of "*" is treated below as no brand filter, and
            // at most 500 records are requested unless the user changes it.
            DataRow dataRow = new DataRow();
            dataRow.setValue("brand", "*");

            dataRow.setValue("maxRecord", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(TSchStockBalance.class.getSimpleName());
            SsrFormStyleDefault style = search.defaultStyle();

            // The text search box carries the record limit field, so both are submitted together.
            search.addBlock(style.getSearchTextButton().field("searchText").maxRecord("maxRecord").autofocus(true));

            // 预留供插件使用
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            // The plugin list is fetched once and used at three points: adding search blocks,
            // adding criteria to headIn, and adding toolbar links. With no plugins, each forEach
            // does nothing.
            List<TSchStockBalance_executeImpl> plugins = PluginsFactory.getPluginsList(this,
                    TSchStockBalance_executeImpl.class);
            plugins.forEach(item -> item.execute_addSearch(search, style));

            search.addBlock(style.getString("商品品牌", "brand").dialog(DialogConfig.showBrandDialog()))
                    .display(display);
            // The category is picked from a dialog and cannot be typed. Its value is a path joined
            // by "->", which is split below into up to three class levels.
            search.addBlock(style.getString("商品类别", "partClass").dialog("showProductClassDialog")
                    .readonly(true)).display(display);
            // Both dates must match the four-two-two digit pattern with dashes, the same text that
            // is later parsed with Datetime.
            search.addBlock(style.getDateRange("日期", "dateFrom", "dateTo")
                    .patten("\\d{4}-\\d{2}-\\d{2}"))
                    .display(display);
            // The pattern only limits what the client accepts. The isNumeric check further down
            // validates the value again on the server.
            search.addBlock(
                            style.getString("采购大于", "daNum").placeholder("请输入数字").patten("[0-9,.]*"))
                    .display(display);
            search.addBlock(style.getCodeName("主供应商", "SupCode_", DialogConfig.showSupDialog())
                    .readonly(true))
                    .display(display);
            search.addBlock(style.getBoolean("安全库存不等于0", "warnNum_Zero")).display(display);

            // Reading the request must come after every addBlock call, including those from
            // plugins, so that all fields are filled into dataRow.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");

            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");

            // The first visit carries neither parameter and shows only the form. A search button
            // press sends submit. Paging links and the export queue, through
            // "TSchStockBalance?pageno=1", send pageno, which also re-runs the search.
            if ((submit != null && !"".equals(submit)) || (pageNo != null && !"".equals(pageNo))) {
                String dateFrom = dataRow.getString("dateFrom");
                String dateTo = dataRow.getString("dateTo");
                String searchText = dataRow.getString("searchText");
                String brand = dataRow.getString("brand");
                // Splitting "A->B" gives ["A","B"], so Class1_=A and Class2_=B. An empty category
                // still gives a one-element array [""], so Class1_ is set to an empty string.
                String[] partClass = dataRow.getString("partClass").split("->");
                int maxRecord = dataRow.getInt("maxRecord");
                String warnNum_Zero = dataRow.getString("warnNum_Zero");
                String daNum = dataRow.getString("daNum");

                // An empty value skips the check. A non-numeric value stops the search with a
                // message, and no grid or toolbar links are added.
                if (!Utils.isEmpty(daNum) && !Utils.isNumeric(daNum)) {
                    jspPage.setMessage("查询条件【采购大于】不是数字，请输入数字！");
                    return jspPage;
                }

                String Sale_BeginDate = "";
                String Sale_EndDate = "";

                // Each date is converted only when filled, so an empty field passes an empty
                // string to the service.
                if (!"".equals(dateFrom)) {
                    Sale_BeginDate = new Datetime(dateFrom).toString();
                }
                if (!"".equals(dateTo)) {
                    // The end date is moved forward one day. The value sent is the day after the
                    // date the user picked.
                    Sale_EndDate = new Datetime(dateTo).inc(Datetime.DateType.Day, 1).toString();
                }

                // headIn is the request row for the search service. Its key names, with trailing
                // underscores, are the ones the service reads.
                DataRow headIn = new DataRow();
                headIn.setValue("Sale_BeginDate", Sale_BeginDate);
                headIn.setValue("Sale_EndDate", Sale_EndDate);
                headIn.setValue("MaxRecord_", maxRecord);
                headIn.setValue("daNum", daNum);
                headIn.setValue("MainSupCode_", dataRow.getString("SupCode_"));

                // Plugin criteria are added before the fixed filters below. A plugin key with the
                // same name as Brand_, Class1_ to Class3_, WarnNum_Zero or SearchText_ is
                // overwritten when that filter is set.
                plugins.forEach(item -> item.execute_addSearchDataRow(headIn, dataRow));

                // Both an empty brand and the default "*" leave Brand_ out, so all brands are
                // searched.
                if (!"".equals(brand) && !"*".equals(brand)) {
                    headIn.setValue("Brand_", brand);
                }
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }
                // Any non-empty checkbox value adds WarnNum_Zero=false. An unchecked box leaves
                // the key absent.
                if (!"".equals(warnNum_Zero)) {
                    headIn.setValue("WarnNum_Zero", false);
                }
                if (!"".equals(searchText)) {
                    headIn.setValue("SearchText_", searchText);
                }

                // If the service fails, its message is shown and the method returns early. No
                // result area or export link is built.
                ServiceSign svr = StockServices.TAppStockBalance.Search.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                // An empty result only sets a message. The empty grid and the toolbar links are
                // still built below.
                if (dataOut.eof()) {
                    jspPage.setMessage("没有找到符合条件的数据，请重新查找！");
                }

                // The results sit inside form2, so the chkPartCode checkboxes belong to that form
                // rather than the search form.
                UIForm form21 = new UIForm(jspPage.getContent());
                form21.setId("form2");
                form21.addHidden("costCorpNo", "");

                // This branch asks the client object whether it is a phone, while the search setup
                // above uses isPhone().
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(form21);
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    VuiBlock310101 block1 = new VuiBlock310101(chunk);
                    // The checkbox value joins the part code and the suggested purchase quantity
                    // with a backtick. For example, Code_ A001 with DANum_ 12.0 gives "A001`12.0",
                    // which createDA splits back into PartCode_ and ReqNum_.
                    block1.slot0(chunkStyle.getCheckboxIt("chkPartCode",
                            () -> String.format("%s`%s", dataOut.getString("Code_"), dataOut.getDouble("DANum_"))));
                    block1.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "Code_"));

                    VuiBlock3201 block11 = new VuiBlock3201(chunk);
                    block11.slot0(chunkStyle.getNumber("安全上限", "MaxStock_"));
                    block11.slot1(chunkStyle.getNumber("安全下限", "WarnNum_"));
                    block11.slot2(chunkStyle.getNumber("当前库存", "Stock_"));

                    VuiBlock3201 block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getNumber("待领料量", "PlanNum_"));
                    block2.slot1(chunkStyle.getNumber("待进货量", "PurNum_"));
                    block2.slot2(chunkStyle.getNumber("待生产量", "MakeNum_"));

                    VuiBlock3201 block3 = new VuiBlock3201(chunk);
                    block3.slot0(chunkStyle.getNumber("待出货量", "OrdNum_"));
                    block3.slot1(chunkStyle.getNumber("预售量", "ForecastNum_"));
                    block3.slot2(chunkStyle.getNumber("期间销售", "BENum_"));

                    VuiBlock3201 block4 = new VuiBlock3201(chunk);
                    // The balance figure is wrapped in a link that opens the part's MRP page in a
                    // new tab. The page is given the row's Code_ as the code parameter.
                    block4.slot0(chunkStyle2.getCustomString("平衡量", "BalanceNum_", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("PartInfoMRP");
                        url.putParam("code", dataOut.getString("Code_"));
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                                dataOut.getDouble("BalanceNum_", -2));
                    }));
                    block4.slot1(chunkStyle.getNumber("建议退货", "BGNum_"));
                    // The suggested purchase figure links to the same MRP page as the balance,
                    // keyed by the same part code.
                    block4.slot2(chunkStyle2.getCustomString("建议采购", "DANum_", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("PartInfoMRP");
                        url.putParam("code", dataOut.getString("Code_"));
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                                dataOut.getDouble("DANum_", -2));
                    }));

                    // The two strings share one row in a 1:2 width ratio.
                    VuiBlock2201 block5 = new VuiBlock2201(chunk);
                    block5.slot0(chunkStyle.getString2("品牌", "Brand_"));
                    block5.slot1(chunkStyle.getString2("单位", "Unit_"));
                    block5.ratio(1, 2);

                    VuiBlock1101 block6 = new VuiBlock1101(chunk);
                    // The class levels are joined with "-" and empty levels are skipped. Class1_
                    // A, Class2_ empty and Class3_ C give "A-C".
                    block6.slot0(chunkStyle2.getCustomRowString("商品类别", "Class1_", () -> {
                        String v1 = dataOut.getString("Class1_");
                        String v2 = dataOut.getString("Class2_");
                        String v3 = dataOut.getString("Class3_");
                        if (!"".equals(v2)) {
                            v1 = v1 + "-" + v2;
                        }
                        if (!"".equals(v3)) {
                            v1 = v1 + "-" + v3;
                        }
                        return v1;
                    }));
                } else {
                    // The desktop grid shows the same figures as the phone layout in a fixed
                    // column order. Brand, class and unit go into the expandable "more" area.
                    DataGrid grid = jspPage.createGrid(form21, dataOut);
                    AbstractField select = new StringField(grid, "选择", "checkbox", 2)
                            .setAlign("center").setShortName("");
                    // The checkbox value has the same "code`quantity" format as the phone layout,
                    // so createDA handles both the same way.
                    select.createText((record, html) -> html.print(
                            "<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\"/>",
                            record.getString("Code_"), record.getDouble("DANum_")));
                    new ItField(grid);
                    new DescSpecField(grid, "品名规格", "Code_");
                    new DoubleField(grid, "当前库存", "Stock_");
                    new DoubleField(grid, "安全下限", "WarnNum_");
                    new DoubleField(grid, "安全上限", "MaxStock_");
                    new DoubleField(grid, "待出货量", "OrdNum_");
                    new DoubleField(grid, "待领料量", "PlanNum_");
                    new DoubleField(grid, "待进货量", "PurNum_");
                    new DoubleField(grid, "待生产量", "MakeNum_");
                    new DoubleField(grid, "预售量", "ForecastNum_");
                    new DoubleField(grid, "期间销售", "BENum_");
                    DoubleField col9 = new DoubleField(grid, "平衡量", "BalanceNum_");
                    // Both the balance and the suggested purchase columns link to the part's MRP
                    // page in a new tab.
                    col9.createUrl((record, url) -> {
                        url.setSite("PartInfoMRP");
                        url.putParam("code", record.getString("Code_"));
                        url.setTarget("_blank");
                    });
                    new DoubleField(grid, "建议退货", "BGNum_");
                    DoubleField col11 = new DoubleField(grid, "建议采购", "DANum_");
                    col11.createUrl((record, url) -> {
                        url.setSite("PartInfoMRP");
                        url.putParam("code", record.getString("Code_"));
                        url.setTarget("_blank");
                    });

                    // These three columns are kept in variables and passed to loadFromMongo as a
                    // separate list.
                    StringField col18 = new StringField(grid, "主供应商", "SupName_", 5);
                    StringField col14 = new StringField(grid, "商品料号", "Code_", 6);
                    DoubleField col19 = new DoubleField(grid, "库存结余", "RemainStock");

                    ExpendField expender = new ExpendField(grid, "更多", "expend", 3);
                    expender.setShortName("");
                    new StringField(grid.getExpender(), "品牌", "Brand_");
                    new PartClassField(grid.getExpender(), "商品类别", "Class1_");
                    new StringField(grid.getExpender(), "单位", "Unit_", 2);

                    // loadFromMongo applies the saved column layout stored under
                    // "TSchStockBalance", the same name setCustomGrid uses as its owner page. It
                    // is also told whether the grid has any rows.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col18);
                    items.add(col14);
                    items.add(col19);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TSchStockBalance", items, grid.dataSet().size() > 0);
                }

                // 添加右侧链接
                UISheetUrl section1 = new UISheetUrl(toolbar);
                section1.addUrl().setSite("TSchStockBalance.setCustomGrid").setName("表格自定义");
                // The recalculation link is shown only to users who pass the "make.plan.manage"
                // "finish" check.
                if (SecurityPolice.check(this, "make.plan.manage", "finish")) {
                    section1.addUrl().setName("MRP量及可用库存回算").setSite("TSchStockBalance.calAvaiStock");
                }

                // Plugin links are added after the built-in ones, and only after a search has
                // succeeded.
                plugins.forEach(item -> item.execute_addSheetUrl(section1));

                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                // The export link carries the search service id and its export key, so the export
                // can find the query that produced this page.
                UrlRecord url = section2.addUrl();
                url.setName("导出XLS");
                url.setSite("TSchStockBalance.export");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            // A message left by createDA, calAvaiStock or syncCsmMRP before redirecting here is
            // shown once. It is then cleared so a later visit does not show it again.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * The export job is queued with a URL that includes pageno=1, which makes execute run its
     * search branch.
     */
    public IPage export() throws WorkingException {
        // 调用导出excel文件的服务
        return new ExportExcelQueue(this).export("TSchStockBalance?pageno=1", "TSchStockBalance", "TSchStockBalance.export");
    }

    /**
     * MRP量及可用库存回算
     */
    public IPage calAvaiStock() throws WorkingException {
        // This uses the same buffer key as execute, so the confirmation message appears after the
        // redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TSchStockBalance"})) {
            // The recalculation runs as a queued async service with a subject line. exec only
            // submits it; the result is not awaited here.
            AsyncService app = new AsyncService(this);

            app.setSign(StockServices.TAppTaskPartStock.calMrpNum);
            app.setSubject("MRP量及可用库存回算");
            app.exec();

            buff.setValue("msg", "MRP量及可用库存回算 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            return new RedirectPage(this, "TSchStockBalance");
        }
    }

    /**
     * 自定义标题 弹出自定义列表
     */
    public IPage setCustomGrid() {
        // This opens the column customization page for the main grid. The owner page must match
        // the key that execute passes to loadFromMongo for the saved layout to apply.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath("TSchStockBalance", "库存供需分析");

        page.setOwnerPage("TSchStockBalance");
        page.setAction("TSchStockBalance.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * 生成采购单
     */
    public IPage createDA() throws WorkingException {
        // Each selected value has the "code`quantity" format written by execute's checkboxes.
        String[] items = getRequest().getParameterValues("chkPartCode");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TSchStockBalance"})) {
            // If nothing is selected, the method returns a message through the buffer and
            // redirects before any lock is taken.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要生成采购单的商品！");
                return new RedirectPage(this, "TSchStockBalance");
            }

            // The lock is named after MRPAutoLocker and keyed by corp number plus "DA", so only
            // one order creation runs at a time per corp. If the lock cannot be obtained with the
            // value 3000, the locker's message is shown.
            try (Locker locker = new Locker(MRPAutoLocker.class.getSimpleName(), getCorpNo() + "DA")) {
                if (!locker.requestLock("创建采购单", 3000)) {
                    buff.setValue("msg", locker.message());
                    return new RedirectPage(this, "TSchStockBalance");
                }

                DataSet dataIn = new DataSet();
                // Each checked part becomes one dataIn row. args[0] is the part code and args[1]
                // is the quantity text, stored unchanged as ReqNum_.
                for (String item : items) {
                    String[] args = item.split("`");

                    dataIn.append();
                    dataIn.setValue("PartCode_", args[0]);
                    dataIn.setValue("ReqNum_", args[1]);
                }

                ServiceSign svr = null;

                List<TSchStockBalance_createIWImpl> plugins = PluginsFactory.getPluginsList(this,
                        TSchStockBalance_createIWImpl.class);

                // With no plugins, the default purchase service is called. With plugins, each one
                // is called in turn with the same dataIn, and svr keeps only the last plugin's
                // result.
                if (plugins.isEmpty()) {
                    svr = StockServices.TAppStockCWT.createPur.callLocal(this, dataIn);
                } else {
                    for (TSchStockBalance_createIWImpl plugin : plugins) {
                        svr = plugin.createIW_addServices(this, dataIn);
                    }
                }

                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    // One link is built per returned TBNo_, chosen by prefix: DA opens the
                    // purchase order editor, IW opens FrmTranIW, and anything else opens
                    // TFrmTranMK. A number starting with "DA" gives "TFrmTranDA.modify?tbNo="
                    // followed by that number.
                    StringBuffer msg = new StringBuffer("生成订单成功，订单单号为：");
                    DataSet dataOut = svr.dataOut();
                    for (DataRow rs : dataOut) {
                        String tbNo = rs.getString("TBNo_");
                        if (tbNo.startsWith(TBType.DA.name())) {
                            msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\">%s</a> ", tbNo, tbNo));
                        } else if (tbNo.startsWith(TBType.IW.name())) {
                            msg.append(String.format("<a href=\"FrmTranIW.modify?tbNo=%s\">%s</a> ", tbNo, tbNo));
                        } else {
                            msg.append(String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\">%s</a> ", tbNo, tbNo));
                        }
                    }
                    buff.setValue("msg", msg.toString());
                }
            }
        }

        // By this point the lock and the buffer have both been closed by try-with-resources.
        // execute shows the stored message after the redirect.
        return new RedirectPage(this, "TSchStockBalance");
    }

    /**
     * 素材库存分析
     */
    public IPage materialAnalysis() {
        // This page reads and writes its own buffer key, "TSchStockBalance.materialAnalysis", so
        // messages stored under the main key by the other methods do not appear here.
        UICustomPage jspPage = new UICustomPage(this);
        // 页头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchStockBalance", "库存供需分析");
        header.setPageTitle("素材库存分析");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("按类别查找素材与对应产品进行库存分析");

        // 查询表单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TSchStockBalance.materialAnalysis"})) {

            // 查询表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchStockBalance.materialAnalysis");
            StringField fdPartClass = new StringField(search, "商品类别", "partClass");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            StringField fdSearchText = new StringField(search, "素材搜索", "SearchText_");
            fdSearchText.setAutofocus(true);
            new StringField(search, "产品搜索", "SearchText2_");
            StringField fdDaNum = new StringField(search, "采购大于", "DANum_");
            fdDaNum.setPlaceholder("请输入数字");
            fdDaNum.setPattern("[0-9,.]*");
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            // The default of 500 is set before readAll, so a value in the request replaces it.
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                // A category is required. An empty field splits into [""], which triggers the
                // message and stops the search.
                String[] partClass = fdPartClass.getString().split("->");
                if (Utils.isEmpty(partClass[0])) {
                    jspPage.setMessage("请选择类别进行查询！");
                    return jspPage;
                }

                DataRow headIn = new DataRow();
                // Every search field is copied into headIn under its own field code, such as
                // SearchText_, SearchText2_, DANum_ and MaxRecord_. The category levels are then
                // added as Class1_ to Class3_.
                headIn.copyValues(search.current());
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }

                ServiceSign svr = StockServices.TAppStockBalance.searchMaterial.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "Code_"));

                    VuiBlock3201 block1 = new VuiBlock3201(chunk);
                    block1.slot0(chunkStyle.getNumber("素材库存", "Stock_"));
                    block1.slot1(chunkStyle.getNumber("安全下限", "WarnNum_"));
                    block1.slot2(chunkStyle.getNumber("安全上限", "MaxStock_"));

                    VuiBlock3201 block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getNumber("待出货量", "OrdNum_"));
                    block2.slot1(chunkStyle.getNumber("待领料量", "PlanNum_"));
                    block2.slot2(chunkStyle.getNumber("待进货量", "PurNum_"));

                    VuiBlock3201 block5 = new VuiBlock3201(chunk);
                    block5.slot0(chunkStyle.getNumber("待生产量", "MakeNum_"));
                    block5.slot1(chunkStyle.getNumber("吹拉库存", "SStock"));
                    block5.slot2(chunkStyle.getNumber("吹拉待领", "SPlanNum"));

                    VuiBlock3201 block6 = new VuiBlock3201(chunk);
                    block6.slot0(chunkStyle.getNumber("吹拉待产", "SMakeNum"));
                    block6.slot1(chunkStyle.getNumber("库存结余", "RemainStock"));
                    block6.slot2(chunkStyle.getNumber("建议采购", "ReqNum"));

                    VuiBlock2201 block7 = new VuiBlock2201(chunk);
                    block7.slot0(chunkStyle.getNumber("吹拉待出", "SOrdNum"));
                    block7.slot1(chunkStyle.getNumber("吹拉待进", "SPurNum"));
                    block7.ratio(1, 2);

                    VuiBlock1101 block4 = new VuiBlock1101(chunk);
                    // The name column links to PartInfo for the row's PartCode_, and the spec
                    // follows as plain text after the link.
                    block4.slot0(chunkStyle2.getCustomRowString("吹拉名称", "DescSpec", () -> {
                        String desc = dataOut.getString("SDesc");
                        String spec = dataOut.getString("SSpec");
                        return String.format("<a href=\"PartInfo?code=%s\" target=\"_blank\">%s</a> %s",
                                dataOut.getString("PartCode_"), desc, spec);
                    }));
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    new ItField(grid);
                    new DescSpecField(grid, "素材名称", "Code_");
                    new DoubleField(grid, "素材库存", "Stock_");
                    new DoubleField(grid, "安全下限", "WarnNum_");
                    new DoubleField(grid, "安全上限", "MaxStock_");
                    new DoubleField(grid, "待出货量", "OrdNum_");
                    new DoubleField(grid, "待领料量", "PlanNum_");
                    new DoubleField(grid, "待进货量", "PurNum_");
                    new DoubleField(grid, "待生产量", "MakeNum_");
                    StringField col9 = new StringField(grid, "吹拉名称", "DescSpec", 12);
                    col9.createText((record, html) -> {
                        String desc = record.getString("SDesc");
                        String spec = record.getString("SSpec");
                        html.print("<a href=\"PartInfo?code=%s\" target=\"_blank\">%s</a> %s",
                                record.getString("PartCode_"), desc, spec);
                    });
                    new DoubleField(grid, "吹拉库存", "SStock");
                    new DoubleField(grid, "吹拉待出", "SOrdNum");
                    new DoubleField(grid, "吹拉待领", "SPlanNum");
                    new DoubleField(grid, "吹拉待进", "SPurNum");
                    new DoubleField(grid, "吹拉待产", "SMakeNum");
                    new DoubleField(grid, "库存结余", "RemainStock");
                    new DoubleField(grid, "建议采购", "ReqNum");

                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // No separate column list is passed here. The layout is stored under this
                    // page's own key, which setMaterialCustomGrid uses as its owner page.
                    gcm.loadFromMongo("TSchStockBalance.materialAnalysis", null,
                            grid.dataSet().size() > 0);
                }

                // 添加右侧链接
                UISheetUrl section1 = new UISheetUrl(toolbar);
                section1.addUrl().setSite("TSchStockBalance.setMaterialCustomGrid").setName("表格自定义");
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                // As in execute, the export link carries the search service id and export key from
                // this query.
                UrlRecord url = section2.addUrl();
                url.setName("导出XLS");
                url.setSite("TSchStockBalance.exportMaterial");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * pageno=1 in the queued URL makes materialAnalysis run its search branch, as long as a
     * category is part of the request.
     */
    public IPage exportMaterial() throws WorkingException {
        // 调用导出excel文件的服务
        return new ExportExcelQueue(this).export("TSchStockBalance.materialAnalysis?pageno=1",
                "TSchStockBalance.materialAnalysis", "TSchStockBalance.exportMaterial");
    }

    /**
     * 自定义标题 弹出自定义列表
     */
    public IPage setMaterialCustomGrid() {
        // The menu path runs through the main report to the material page. The owner page matches
        // the layout key used in materialAnalysis.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath("TSchStockBalance", "库存供需分析");
        page.addMenuPath("TSchStockBalance.materialAnalysis", "素材库存分析");
        page.setOwnerPage("TSchStockBalance.materialAnalysis");
        page.setAction("TSchStockBalance.setMaterialCustomGrid");
        page.call();
        return page;
    }

    public IPage syncCsmMRP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TSchStockBalance"})) {
            // The service is called locally and its result is not checked. The user only gets a
            // note that the work is in progress.
            CsmServices.TAppPartStock.syncCsmMRP.callLocal(this);
            buff.setValue("msg", "系统正在处理您的请求，处理完成会发系统消息给您");
            return new RedirectPage(this, "TSchStockBalance");
        }
    }

    /**
     * Dispatch goes to the default handler, which maps the requested function code to the public
     * methods of this form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * A createDA plugin receives the rows of part code and ReqNum_ and returns the service result.
     * When several plugins exist, only the last result decides the message.
     */
    public interface TSchStockBalance_createIWImpl extends PluginsImpl {

        ServiceSign createIW_addServices(IHandle handle, DataSet dataIn) throws WorkingException;
    }

    /**
     * Hook order within execute: execute_addSearch runs while the form is built.
     * execute_addSearchDataRow runs after the base criteria are set but before the brand, class
     * and text filters. execute_addSheetUrl runs only when a search has succeeded.
     */
    public interface TSchStockBalance_executeImpl extends PluginsImpl {

        void execute_addSearch(VuiForm search, SsrFormStyleDefault style);

        void execute_addSearchDataRow(DataRow headIn, DataRow dataRow);

        void execute_addSheetUrl(UISheetUrl section);
    }
}
