/*
 * Serves a web form for keeping each part's lower and upper stock limits (SafeStock_ /
 * UpSafeStock_) per warehouse, and the day-count cycles (SafeCycle_ / UpSafeCycle_) used to
 * compute those limits automatically. Page methods build a search form, call a StockServices or
 * PdmServices service, and render the returned DataSet as a grid on PC or as card blocks on
 * phones. The page scripts post edited rows back as a JSON "data" parameter to the void save
 * methods, which rebuild a head-plus-rows DataSet, call one service, and print a ResultMessage to
 * the response. Excel import comes two ways: importExcel writes limits row by row, and
 * importExcel2 builds an ImportExcelPage with importExecute handling one row at a time. A per-user
 * MemoryBuffer keyed by the class simple name carries a one-shot "msg" from importExcel to the
 * page it redirects to, and execute shows and then clears it.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableAutoCountStock;
import site.obvoro.common.admin.options.corp.SafetyStockSynPartStock;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.CWCode_Recoder;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Access needs the base.product.manage permission, and prototype scope makes Spring build a new
 * instance on each lookup of this bean.
 */
@Webform(module = "TStock", name = "安全库存维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-12")
public class TFrmSafeStock extends CustomForm implements IimportExcel {

    /**
     * Builds the main list for one warehouse: it sets up the search form with defaults, reads the
     * request into it, turns the filled fields into the Download service input, and renders the
     * result with toolbar links for import, export and, when enabled, auto calculation.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("安全库存维护 ");
        UIFooter footer = jspPage.getFooter();

        // The message only warns when per-warehouse limits are off; the page still renders, while
        // saveInfo and saveEveryCWStock refuse to save in that case.
        if (!SafetyStockSynPartStock.isOn(this)) {
            jspPage.setMessage("您没有启动分仓别设置安全库存，请于商品基本资料中，设置总的安全库存即可");
        }

        ServiceSign svr;

        // The buffer key is the user code plus "TFrmSafeStock", the same key importExcel writes
        // its success message under; try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmSafeStock.class.getSimpleName())) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/warehouse/TFrmSafeStock.js");
            jspPage.addScriptCode(out -> out.println("page_main();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(getClass().getSimpleName());
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault searchStyle = search.defaultStyle();
            search.addBlock(searchStyle.getSearchTextButton()
                    .field("SearchText_")
                    .maxRecord("MaxRecord_")
                    .autofocus(true));

            // Filter fields are hidden by default on phones and selectable on PC, and each layout
            // uses its own template id for the search form.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(searchStyle.getString("商品品牌", "brand").dialog(DialogConfig.showBrandDialog())
                    .placeholder("请点击获取品牌")).display(display);
            // The brand default "*" means no brand filter, because the input building below skips
            // BrandText_ when brand is "*" or empty.
            search.dataRow().setValue("brand", "*");
            search.addBlock(searchStyle.getString("商品大类", "partClass")
                    .placeholder("请点击选择大类").readonly(true)
                    .dialog("showProductClassDialog")).display(display);

            // Warehouse codes and names become the drop-down options, and LinkedHashMap keeps them
            // in the order getAllCW returns them.
            List<CWCode_Recoder> CWCode_list = TFrmStockCW.getAllCW(this, search.dataRow().getString("CWCode"));
            LinkedHashMap<String, String> cWCodeMap = new LinkedHashMap<>();
            for (CWCode_Recoder list : CWCode_list) {
                cWCodeMap.put(list.getCode(), list.getName());
            }
            search.addBlock(searchStyle.getString("仓别查询", "CWCode").toMap(cWCodeMap)).display(display);
            // The first warehouse becomes the default selection, so at least one warehouse must
            // exist; List.get(0) throws IndexOutOfBoundsException on an empty list.
            search.dataRow().setValue("CWCode", CWCode_list.get(0).getCode());
            // The empty key is the default order and is never sent; codes "1" to "4" are sent as
            // Index_ to choose the sort on the lower or upper limit.
            LinkedHashMap<String, String> indexMap = new LinkedHashMap<>();
            indexMap.put("", "默认排序");
            indexMap.put("1", "安全库存下限升序排序");
            indexMap.put("2", "安全库存下限降序排序");
            indexMap.put("3", "安全库存上限升序排序");
            indexMap.put("4", "安全库存上限降序排序");
            search.addBlock(searchStyle.getString("安全库存", "Index").toMap(indexMap)).display(display);
            // Defaults are assigned before loadConfig and readAll, which run afterwards and fill
            // the same dataRow from saved config and the request.
            search.dataRow().setValue("MaxRecord_", 500);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");
            String searchText = search.dataRow().getString("SearchText_");
            String brand = search.dataRow().getString("brand");
            // The class path is split on "->": "A->B->C" fills Class1_ to Class3_, and "A->B"
            // fills only Class1_ and Class2_. An empty string splits into one empty element, so
            // Class1_ is always set, possibly to "".
            String[] partClass = search.dataRow().getString("partClass").split("->");
            String cwCode = search.dataRow().getString("CWCode");
            // A non-numeric record limit falls back to 500; for example "abc" gives 500 and "200"
            // gives 200.
            int maxRecord = Utils.isNumeric(search.dataRow().getString("MaxRecord_")) ? search.dataRow().getInt("MaxRecord_") : 500;
            String index = search.dataRow().getString("Index");
            // Save and reset are footer buttons only on PC; the save passes the search form id to
            // the page script together with the saveInfo endpoint.
            if (!getClient().isPhone()) {
                footer.addButton("保存",
                        String.format("javascript:updateData('TFrmSafeStock.saveInfo','%s')", search.getId()));
                footer.addButton("重置", "javascript:reset()");
            }
            // MaxRecord_ is always sent; each other filter is added only when it has a value, so
            // an unused filter is absent from the service input rather than empty.
            DataRow headIn = new DataRow();
            if (!"".equals(index)) {
                headIn.setValue("Index_", index);
            }
            headIn.setValue("MaxRecord_", maxRecord);
            if (!"".equals(searchText)) {
                headIn.setValue("SearchText_", searchText);
            }
            if (!"".equals(brand) && !"*".equals(brand)) {
                headIn.setValue("BrandText_", brand);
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
            if (!"".equals(cwCode)) {
                headIn.setValue("CWCode_", cwCode);
            }
            // The service signature is kept after rendering because the export link below needs
            // its id and export key.
            svr = StockServices.TAppStockCWT.Download.callLocal(this, headIn);

            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phones get a VuiChunk card of four block lines per record; PC gets a DataGrid whose
            // two limit columns can be edited in place.
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                line1.slot0(style.getIt());
                line1.slot1(style2.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));
                // The lambda reads PartCode_ from dataOut's current record when it is called, not
                // when it is defined. setTag "0" tells setSafeStock to link back to this page.
                line1.slot2(style.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmSafeStock.setSafeStock");
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    url.putParam("setTag", "0");
                    return url.getUrl();
                }).text("设置"));
                VuiBlock2201 line2 = new VuiBlock2201(chunk);
                line2.slot0(style.getRowString2("商品编号", "PartCode_"));
                line2.slot1(style.getRowString2("商品单位", "Unit_"));
                line2.ratio(2, 1);
                VuiBlock3201 line3 = new VuiBlock3201(chunk);
                line3.slot0(style.getNumber("当前库存", "Stock_"));
                line3.slot1(style.getNumber("安全下限", "SafeStock_"));
                line3.slot2(style.getNumber("安全上限", "UpSafeStock_"));
                VuiBlock2201 line4 = new VuiBlock2201(chunk);
                line4.slot0(style.getRowString2("更新时间", "UpdateDate_"));
                line4.slot1(style.getRowString2("更新人员", "UpdateName"));
                line4.ratio(2, 1);
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");
                AbstractField it = new ItField(grid);
                AbstractField col1 = new StringField(grid, "商品编号", "PartCode_", 4);

                DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                col2.setShortName("");
                DoubleField fdStock = new DoubleField(grid, "当前库存", "Stock_", 4);
                DoubleField fdSafeStock = new DoubleField(grid, "安全下限", "SafeStock_", 4);
                // Only the two limit columns are editable. Their field names SafeStock_ and
                // UpSafeStock_ are the keys saveInfo reads from each posted row.
                fdSafeStock.setReadonly(false);
                DoubleField fdUpSafeStock = new DoubleField(grid, "安全上限", "UpSafeStock_", 4);
                fdUpSafeStock.setReadonly(false);
                OperaField opera = new OperaField(grid);
                opera.setWidth(5);
                opera.setField("opera");
                opera.setShortName("");
                opera.setValue("设置");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmSafeStock.setSafeStock");
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.putParam("setTag", "0");
                });

                // Unit, updater and update time go into the grid's expander, under the "更多"
                // column, instead of the main row.
                ExpendField expender = new ExpendField(grid, "更多", "expend", 3);
                expender.setShortName("");
                StringField fdUnit = new StringField(grid.getExpender(), "商品单位", "Unit_", 4);
                StringField fdName = new StringField(grid.getExpender(), "更新人员", "UpdateName", 4);
                StringField fdDate = new StringField(grid.getExpender(), "更新时间", "UpdateDate_", 4);

                jspPage.add("grid", grid);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("安全库存维护 ");

            if (EnableAutoCountStock.isOn(this)) { // 自动计算开关打开时，展示自动计算安全库存入口
                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.addUrl().setName("安全库存上下限自动计算").setSite("TFrmSafeStock.autoCountStock");
            }

            // The import link carries the current warehouse code, so importExcel writes every
            // imported row into that warehouse.
            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.setCaption("导入Excel");
            UrlRecord url1 = section1.addUrl();
            url1.setName("导入数据文件");
            url1.setSite("TFrmSafeStock.importExcel");
            url1.putParam("cwCode", cwCode);

            // The export link passes the Download call's service id and export key, which export
            // hands on to ExportExcelQueue to produce the sheet.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url2 = section2.addUrl();
            url2.setName("导出XLS");
            url2.setSite("TFrmSafeStock.export");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            // 提示框
            String msg = buff.getString("msg");
            // The message is shown once: it is cleared right after being copied to the page, so a
            // reload does not show it again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the export under the "TFrmSafeStock" menu code with this method's own function path.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmSafeStock", "TFrmSafeStock.export");
    }

    /**
     * Renders the upload form first. If the posted head does not have importFile equal to "true",
     * it returns just the form. Otherwise it reads the file and updates limits row by row, then
     * redirects to the main page.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSafeStock", "安全库存维护");
        header.setPageTitle("导入数据文件");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine("从excel导入商品安全库存上下限");
        ServiceSign svr;

        // The warehouse code comes from the main page's import link and is carried again as a
        // hidden field, so the posted upload still names the target warehouse.
        String cwCode = getRequest().getParameter("cwCode");
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("cwCode", cwCode);
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        // The button carries data "true" and id importFile; the import below continues only when
        // the posted head's importFile value is "true".
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        // Clicking the import button writes a progress text into spanMsg while the upload is
        // processed.
        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin','1em');");
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print("    $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        try {
            // ImportExcel parses the multipart request against the batchImportExcel template; its
            // head row holds the posted fields and its rows describe the uploaded files.
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmSafeStock.batchImportExcel");
            imp.init();
            DataRow record = imp.dataSet().head();
            if (!"true".equals(record.getString("importFile"))) {
                return jspPage;
            }
            DataSet dataSrc = imp.dataSet();
            // No rows means no file was chosen, so the form is shown again with a prompt.
            if (dataSrc.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            }
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmSafeStock.class.getSimpleName())) {
                // Each spreadsheet row is sent as its own UpdateSafeStock call. The first failure
                // throws WorkingException, which the generic catch shows on the form, and this
                // method does not undo rows already written.
                DataSet dataSet = imp.readFileData(dataSrc.current());
                dataSet.first();
                while (dataSet.fetch()) {
                    DataRow headIn = new DataRow();
                    headIn.setValue("PartCode_", dataSet.getString("PartCode_"));
                    headIn.setValue("CWCode_", cwCode);
                    headIn.setValue("UpSafeStock_", dataSet.getDouble("UpSafeStock_"));
                    headIn.setValue("SafeStock_", dataSet.getDouble("SafeStock_"));
                    svr = StockServices.TAppStockCWT.UpdateSafeStock.callLocal(this, headIn);
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                }
                // The success message is stored under the shared buffer key before redirecting,
                // and execute shows it and then clears it.
                buff.setValue("msg", "批次导入数据完成！");
                return new RedirectPage(this, "TFrmSafeStock");
            }
        } catch (ColumnValidateException err) {
            // The column is shown one-based, so getCol() 2 appears as column 3; the row number is
            // shown as the exception reports it.
            new UIText(form).setText(String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    // 保存当前仓别下各商品的安全库存上下限
    public void saveInfo() throws IOException {
        // The ResultMessage is printed straight to the response writer. With result never set to
        // true, the client sees a failure that carries the message.
        ResultMessage rm = new ResultMessage();
        if (!SafetyStockSynPartStock.isOn(this)) {
            rm.setMessage("您没有启动分仓别设置安全库存，请于商品基本资料中，设置总的安全库存即可");
            getResponse().getWriter().print(rm);
            return;
        }
        DataSet stock = new DataSet();
        // The posted head uses the key "CWCode" without an underscore, and it is copied to the
        // service's CWCode_. Each body row copies the part code and both limits.
        stock.setJson(getRequest().getParameter("data"));
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("CWCode_", stock.head().getString("CWCode"));
        while (stock.fetch()) {
            dataIn.append();
            dataIn.setValue("PartCode_", stock.getValue("PartCode_"));
            dataIn.setValue("SafeStock_", stock.getValue("SafeStock_"));
            dataIn.setValue("UpSafeStock_", stock.getValue("UpSafeStock_"));
        }
        // All edited rows of one warehouse go in a single UpdateNum_SafeCWT call, so one response
        // covers the whole batch.
        ServiceSign svr = StockServices.TAppStockCWT.UpdateNum_SafeCWT.callLocal(this, dataIn);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr.message());
        }
        getResponse().getWriter().print(rm);
    }

    /**
     * Saves one part's limits across warehouses. The part code comes from the query string that
     * setSafeStock builds into its save link, and each posted row is one warehouse.
     */
    public void saveEveryCWStock() throws IOException {
        ResultMessage rm = new ResultMessage();
        String partCode = getRequest().getParameter("partCode");
        if (!SafetyStockSynPartStock.isOn(this)) {
            rm.setMessage("您没有启动分仓别设置安全库存，请于商品基本资料中，设置总的安全库存即可");
            getResponse().getWriter().print(rm);
            return;
        }
        DataSet stock = new DataSet();
        stock.setJson(getRequest().getParameter("data"));
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("PartCode_", partCode);
        while (stock.fetch()) {
            dataIn.append();
            dataIn.setValue("CWCode_", stock.getValue("CWCode_"));
            dataIn.setValue("SafeStock_", stock.getValue("SafeStock_"));
            // The posted upper limit uses the key UPSafeStock_, matching the editable column in
            // setSafeStock, and is renamed to UpSafeStock_ for the service.
            dataIn.setValue("UpSafeStock_", stock.getValue("UPSafeStock_"));
            // Every row is marked Selected, so each posted warehouse row is included in the
            // SetSafeStock input.
            dataIn.setValue("Selected", true);
        }
        ServiceSign svr = StockServices.TAppPartStock.SetSafeStock.callLocal(this, dataIn);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr.message());
        }
        getResponse().getWriter().print(rm);
    }

    /**
     * Shows one part's stock and both limits per warehouse. Its buffer key ends in
     * ".setSafeStock", so partCode and setTag are read through a buffer separate from the main
     * page's.
     */
    public IPage setSafeStock() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("设置库别上下限");
        UIFooter footer = jspPage.getFooter();

        if (!SafetyStockSynPartStock.isOn(this)) {
            jspPage.setMessage("您没有启动分仓别设置安全库存，请于商品基本资料中，设置总的安全库存即可");
        }

        ServiceSign svr;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmSafeStock.class.getSimpleName() + ".setSafeStock")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/warehouse/TFrmSafeStock.js");
            jspPage.addScriptCode(out -> out.println("page_main();"));

            String partCode = jspPage.getValue(buff, "partCode");
            String setTag = jspPage.getValue(buff, "setTag"); // 0：从安全库存维护进入，其他：从安全库存报警进入
            if (!getClient().isPhone()) {
                footer.addButton("保存",
                        String.format("javascript:updateData('TFrmSafeStock.saveEveryCWStock?partCode=%s')", jsLinkParam(partCode)));
                footer.addButton("重置", "javascript:reset()");
            }

            if ("0".equals(setTag)) {
                header.addLeftMenu("TFrmSafeStock?pageno=1", "安全库存维护");
            } else {
                header.addLeftMenu("TSchSafeStock?pageno=1", "安全库存报警");
            }
            jspPage.add("partCode", partCode);
            // The part is looked up first; a failed call or an empty result stops the page with a
            // message before the per-warehouse query runs.
            svr = PdmServices.TAppPartInfo.download_PartInfo.callLocal(this, DataRow.of("Code_", partCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet ds1 = svr.dataOut();
            if (ds1.eof()) {
                jspPage.setMessage("此商品料号不存在，请您确认！");
                return jspPage;
            }
            svr = StockServices.TAppPartStock.SearchSafeStockSet.callLocal(this, DataRow.of("PartCode_", partCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "仓别", "CWCode_", 4);
            AbstractField col2 = new DoubleField(grid, "仓储量", "Stock_", 4);
            AbstractField col3 = new DoubleField(grid, "安全下限", "SafeStock_", 4).setReadonly(false);
            AbstractField col4 = new DoubleField(grid, "安全上限", "UPSafeStock_", 4).setReadonly(false);
            // On phones the grid is laid out as two lines: number, warehouse and stock, then the
            // two limits as a table. PC keeps the default column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
            }

            jspPage.add("grid", grid);
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(header.getPageTitle() + "【" + partCode + "】");
        }
        return jspPage;
    }

    /**
     * Lists parts with average daily sales and editable lower and upper cycle values. It uses the
     * UIFormHorizontal search, whose whole current row is sent as the service input.
     */
    public IPage autoCountStock() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSafeStock", "安全库存维护");
        header.setPageTitle("自动计算安全库存");
        UIFooter footer = jspPage.getFooter();

        ServiceSign svr;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSafeStock.autoCountStock")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/warehouse/TFrmSafeStock.js");
            jspPage.addScriptCode(out -> out.println("page_main();"));
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmSafeStock.autoCountStock");
            StringField fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击获取品牌");
            // Defaults for brand and record count are set before readAll, which runs afterwards
            // and reads the request into the same row.
            search.current().setValue(fdBrand.getField(), "*");
            StringField fdPartClass = new StringField(search, "商品大类", "partClass");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            OptionField fdCWCode = new OptionField(search, "仓别查询", "CWCode_");
            OptionField fdIndex = new OptionField(search, "库存周期", "Index_");
            fdIndex.put("", "默认排序");
            fdIndex.put("1", "库存周期下限升序排序");
            fdIndex.put("2", "库存周期下限降序排序");
            fdIndex.put("3", "库存周期上限升序排序");
            fdIndex.put("4", "库存周期上限降序排序");
            StringField fdSearchText = new StringField(search, "商品搜索", "SearchText_");
            fdSearchText.setAutofocus(true);
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // Warehouse options are filled after readAll, and the value just read for CWCode_ is
            // passed to getAllCW.
            List<CWCode_Recoder> CWCode_list = TFrmStockCW.getAllCW(this, fdCWCode.getString());
            for (CWCode_Recoder list : CWCode_list) {
                fdCWCode.put(list.getCode(), list.getName());
            }
            if (!getClient().isPhone()) {
                footer.addButton("保存",
                        String.format("javascript:updateData('TFrmSafeStock.saveAutoCountStock','%s')", search.getId()));
                footer.addButton("重置", "javascript:reset1()");
            }
            // The class path is split as in execute, but the parts are written into
            // search.current(), so they reach the service with every other search field, including
            // Brand_ as "*".
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0) {
                search.current().setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                search.current().setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                search.current().setValue("Class3_", partClass[2]);
            }
            svr = StockServices.TAppStockCWT.autoCountStockDownload.callLocal(this, search.current());

            if (svr.isFail()) {
                // Here the failure text is taken from the output DataSet's message, not from
                // svr.message() as in execute.
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "商品编号", "PartCode_", 4);

            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");
            AbstractField col3 = new StringField(grid, "商品单位", "Unit_", 4);
            AbstractField col4 = new DoubleField(grid, "日均销量", "DayAvgSaleNum_", 4);
            AbstractField col5 = new DoubleField(grid, "下限周期", "SafeCycle_", 4).setReadonly(false);
            AbstractField col6 = new DoubleField(grid, "上限周期", "UpSafeCycle_", 4).setReadonly(false);
            OperaField opera = new OperaField(grid);
            opera.setWidth(5);
            opera.setField("opera");
            opera.setShortName("");
            opera.setValue("设置");
            // Each row links to setAutoCountStock with only the part code; there is no setTag,
            // because that page always links back here.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmSafeStock.setAutoCountStock");
                url.putParam("partCode", record.getString("PartCode_"));
            });

            ExpendField expender = new ExpendField(grid, "更多", "expend", 3);
            expender.setShortName("");
            AbstractField col7 = new StringField(grid.getExpender(), "建档人员", "AppName", 4);
            AbstractField col8 = new StringField(grid.getExpender(), "建档时间", "AppDate_", 4);
            AbstractField col9 = new StringField(grid.getExpender(), "更新人员", "UpdateName", 4);
            AbstractField col10 = new StringField(grid.getExpender(), "更新时间", "UpdateDate_", 4);

            // The phone layout stacks the columns in pairs as tables, with the description and the
            // 设置 link on the first line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("维护上下限周期，用于晚上自动计算日均销量后自动计算安全库存上下限");

            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.setCaption("导入Excel");
            // This import link carries no warehouse code; importExcel2's column list includes
            // CWCode_, so each spreadsheet row names its own warehouse.
            section1.addUrl().setName("导入数据文件").setSite("TFrmSafeStock.importExcel2");

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url2 = section2.addUrl();
            url2.setName("导出XLS");
            url2.setSite("TFrmSafeStock.exportAutoCountStock");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 保存各商品的安全库存上下限周期
    public void saveAutoCountStock() throws IOException {
        // Unlike saveInfo, an empty posted set is rejected before any service call, and no toggle
        // is checked.
        ResultMessage rm = new ResultMessage();
        DataSet dataSet = new DataSet();
        dataSet.setJson(getRequest().getParameter("data"));
        if (dataSet.eof()) {
            rm.setMessage("没有需要保存的数据");
            getResponse().getWriter().print(rm);
            return;
        }
        DataSet ds = new DataSet();
        // The head's warehouse code is read as CWCode_ with an underscore, and every row's cycle
        // values are stored against that one warehouse.
        ds.head().setValue("CWCode_", dataSet.head().getString("CWCode_"));
        while (dataSet.fetch()) {
            ds.append();
            ds.setValue("PartCode_", dataSet.getValue("PartCode_"));
            ds.setValue("SafeCycle_", dataSet.getValue("SafeCycle_"));
            ds.setValue("UpSafeCycle_", dataSet.getValue("UpSafeCycle_"));
        }
        ServiceSign svr = StockServices.TAppStockCWT.UpdateAutoCountStock.callLocal(this, ds);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(rm);
    }

    /**
     * Shows one part's cycle values per warehouse in its own buffer scope. The save link embeds
     * the encoded part code for saveSetAutoCountStock.
     */
    public IPage setAutoCountStock() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSafeStock.autoCountStock", "自动计算安全库存");
        header.setPageTitle("设置库别上下限周期");
        UIFooter footer = jspPage.getFooter();
        ServiceSign svr;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmSafeStock.class.getSimpleName() + ".setAutoCountStock")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/warehouse/TFrmSafeStock.js");
            jspPage.addScriptCode(out -> out.println("page_main();"));

            String partCode = jspPage.getValue(buff, "partCode");
            if (!getClient().isPhone()) {
                footer.addButton("保存",
                        String.format("javascript:updateData('TFrmSafeStock.saveSetAutoCountStock?partCode=%s')", jsLinkParam(partCode)));
                footer.addButton("重置", "javascript:reset1()");
            }
            // A failed lookup stops the page and shows the output DataSet's message.
            svr = StockServices.TAppStockCWT.SearchAutoCountStock.callLocal(this, DataRow.of("PartCode_", partCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "仓别", "CWCode_", 4);
            AbstractField col2 = new DoubleField(grid, "下限周期", "SafeCycle_", 4).setReadonly(false);
            AbstractField col3 = new DoubleField(grid, "上限周期", "UpSafeCycle_", 4).setReadonly(false);
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(header.getPageTitle() + "【" + partCode + "】");
        }
        return jspPage;
    }

    /**
     * Mirrors saveAutoCountStock with the axes swapped: the part code is fixed in the head, and
     * each posted row is one warehouse's cycle pair.
     */
    public void saveSetAutoCountStock() throws IOException {
        ResultMessage rm = new ResultMessage();
        String partCode = getRequest().getParameter("partCode");
        DataSet dataSet = new DataSet();
        dataSet.setJson(getRequest().getParameter("data"));
        if (dataSet.eof()) {
            rm.setMessage("没有需要保存的数据");
            getResponse().getWriter().print(rm);
            return;
        }
        DataSet ds = new DataSet();
        ds.head().setValue("PartCode_", partCode);
        while (dataSet.fetch()) {
            ds.append();
            ds.setValue("CWCode_", dataSet.getValue("CWCode_"));
            ds.setValue("SafeCycle_", dataSet.getValue("SafeCycle_"));
            ds.setValue("UpSafeCycle_", dataSet.getValue("UpSafeCycle_"));
        }
        ServiceSign svr = StockServices.TAppStockCWT.UpdateSetAutoCountStock.callLocal(this, ds);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(rm);
    }

    /**
     * Queues the cycle list export under the same menu code, with this method's own function path.
     */
    public IPage exportAutoCountStock() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmSafeStock", "TFrmSafeStock.exportAutoCountStock");
    }

    // The browser percent-decodes a javascript: link once before running it, so the value is
    // encoded twice to stay a plain query value inside the script string.
    private static String jsLinkParam(String value) {
        return Utils.encode(Utils.encode(value, StandardCharsets.UTF_8.name()), StandardCharsets.UTF_8.name());
    }

    /**
     * Every function code is passed unchanged to callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Declares the expected spreadsheet columns as field code and header pairs, in the order
     * shown, and the importExcel2 function code for ImportExcelPage.
     */
    public IPage importExcel2() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel2");
        page.addColumn("PartCode_", "料号");
        page.addColumn("Desc_", "品名");
        page.addColumn("Spec_", "规格");
        page.addColumn("CWCode_", "仓别");
        page.addColumn("SafeCycle_", "下限周期");
        page.addColumn("UpSafeCycle_", "上限周期");
        return page.show();
    }

    /**
     * No preparation is done before an import run.
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {
    }

    /**
     * Handles one imported row: the row goes unchanged to appendAutoSafestock. Failure returns
     * false with 0 and the service message; success returns true with the UID_ from the first
     * output record.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {

        ServiceSign svr = StockServices.TAppStockCWT.appendAutoSafestock.callLocal(handle, current);
        if (svr.isFail()) {
            return new ImportResult(false, 0, svr.dataOut().message());
        }

        DataSet dataOut = svr.dataOut();

        return new ImportResult(true, dataOut.getInt("UID_"), "导入成功！");
    }

    /**
     * No work is done after an import run; the result passed in is left unchanged.
     */
    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result) throws Exception {
    }
}
