/*
 * Builds a stagnant-stock report page. A search form collects brand, class path, free text, a day
 * range and a record cap. The SearchStockUpdate stock service is called only when the request
 * carries submit or pageno. The result is shown as stacked blocks on phones or as a grid
 * elsewhere, with three price columns shown only for one corp number, and an export link is added
 * carrying the call's service id and export key. A per-user memory buffer backs the form and holds
 * a one-shot message shown at the end of the page.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Listed in the TStock module under management reports and gated by the stock.tran.ha permission;
 * prototype scope makes Spring create a new instance on each lookup rather than sharing one.
 */
@Webform(module = "TStock", name = "呆滞天数分析", group = MenuGroupEnum.管理报表)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-10")
public class TSchStockUpdate extends CustomForm {

    /**
     * Renders the search form on every request but queries only on a submit or paging request, so
     * a first visit shows an empty form with no service call.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("呆滞天数分析");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine("呆滞天数分析");

        // The buffer is keyed by user code and this form's name, and try-with-resources closes it
        // on every exit, including the early return after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchStockUpdate")) {
            // Starting values for the form row: brand "*" and a cap of 500 records, which is later
            // sent to the service as MaxRecord_.
            DataRow dataRow = new DataRow();
            dataRow.setValue("brand", "*");
            dataRow.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(TSchStockUpdate.class.getSimpleName());
            // Phones get the optional filter blocks hidden by default and the phone template;
            // other clients get selectable display and the desktop template, so the
            // display(display) calls below follow the client type.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            // The free-text field and the record cap share one block, tied to the "searchText" and
            // "maxRecord" keys read back below.
            search.addBlock(style.getSearchTextButton().field("searchText").autofocus(true).maxRecord("maxRecord"));

            //商品品牌:项目Brand_
            search.addBlock(style.getString("商品品牌", "brand").dialog(DialogConfig.showBrandDialog())).display(display);
            //商品类别:项目Class1_、Class2_、Class3_
            search.addBlock(style.getString("商品类别", "partClass").dialog("showProductClassDialog").readonly(true)).display(display);
            //起始天数：项目KeepDays_From
            search.addBlock(style.getNumber("起始天数", "DayFrom")).display(display);
            //截止天数：项目KeepDays_To
            search.addBlock(style.getNumber("截止天数", "DayTo")).display(display);
            search.loadConfig(this);
            search.strict(false);

            // Fills dataRow from the request; every value read below comes from this row, so a new
            // filter block must be added before this call.
            search.readAll(getRequest(),"submit");

            String brand = dataRow.getString("brand");
            String searchText = dataRow.getString("searchText");
            String keepDays_FromInitial = dataRow.getString("DayFrom");
            String keepDays_ToInitial = dataRow.getString("DayTo");
            String partClass = dataRow.getString("partClass");
            int maxRecord = dataRow.getInt("maxRecord");

            // A class path "A->B->C" splits into three parts sent as Class1_, Class2_ and Class3_;
            // by Java split rules an empty string still yields one empty element, so Class1_ is
            // then sent as "".
            String[] partClasses = partClass.split("->");
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");

            // Either a non-empty submit (the search button) or a non-empty pageno triggers the
            // query, such as the pageno=1 that exportExecl passes.
            if ((submit != null && !"".equals(submit)) || (pageNo != null && !"".equals(pageNo))) {
                DataRow headIn = new DataRow();
                headIn.setValue("Brand_", brand);
                headIn.setValue("MaxRecord_", maxRecord);
                //模糊搜索:项目SearchText_
                if (!"".equals(searchText)) {
                    headIn.setValue("SearchText_", searchText);
                }
                //起始天数：项目KeepDays_From
                if (!"".equals(keepDays_FromInitial)) {
                    headIn.setValue("KeepDays_From", keepDays_FromInitial);
                }
                //截止天数：项目KeepDays_To
                if (!"".equals(keepDays_ToInitial)) {
                    headIn.setValue("KeepDays_To", keepDays_ToInitial);
                }
                //商品类别1:项目Class1_
                if (partClasses.length > 0) {
                    headIn.setValue("Class1_", partClasses[0]);
                }
                //商品类别2:项目Class2_
                if (partClasses.length > 1) {
                    headIn.setValue("Class2_", partClasses[1]);
                }
                //商品类别3:项目Class3_
                if (partClasses.length > 2) {
                    headIn.setValue("Class3_", partClasses[2]);
                }

                // On failure the page shows the service message and returns without any result
                // view or export link.
                ServiceSign svr = StockServices.TAppPartStock.SearchStockUpdate.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                // Phone layout binds one chunk to the result: item number with description and
                // spec, then brand, class and unit, then book stock, last change date and stagnant
                // days.
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    block1.slot0(chunkStyle.getIt());
                    block1.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "Code_"));

                    VuiBlock3201 block11 = new VuiBlock3201(chunk);
                    block11.slot0(chunkStyle.getString2("商品品牌", "Brand_"));
                    block11.slot1(chunkStyle.getString2("商品类别", "PartClass"));
                    block11.slot2(chunkStyle.getString2("单位 ", "Unit_"));

                    VuiBlock3201 block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getString2("账面库存", "Stock_"));
                    block2.slot1(chunkStyle.getString2("最后变更日期", "LastUpdate_"));
                    block2.slot2(chunkStyle.getNumber("呆滞天数", "KeepDays_"));

                    // The price row is added only when the corp number equals "171003"; the
                    // desktop grid applies the same test by zero-width columns instead.
                    if ("171003".equals(getCorpNo())) {
                        VuiBlock3201 block3 = new VuiBlock3201(chunk);
                        block3.slot0(chunkStyle.getNumber("进货价", "InUP_"));
                        block3.slot1(chunkStyle.getNumber("批发价", "OutUP2_"));
                        block3.slot2(chunkStyle.getNumber("零售价", "ListUP_"));

                    }


                } else {
                    DataGrid grid = new DataGrid(jspPage.getContent());
                    grid.setDataSet(dataOut);
                    grid.setId("grid");
                    new ItField(grid);
                    new StringField(grid, "商品品牌", "Brand_", 6);
                    new StringField(grid, "商品类别", "PartClass", 6);
                    new DescSpecField(grid, "品名规格", "Code_").setShortName("");
                    new StringField(grid, "单位 ", "Unit_", 3);
                    new StringField(grid, "账面库存", "Stock_", 4);
                    new DateField(grid, "最后变更日期", "LastUpdate_");
                    new DoubleField(grid, "呆滞天数", "KeepDays_", 4);
                    AbstractField col8 = new DoubleField(grid, "进货价", "InUP_", 4);
                    AbstractField col9 = new DoubleField(grid, "批发价", "OutUP2_", 4);
                    AbstractField col10 = new DoubleField(grid, "零售价", "ListUP_", 4);

                    // Price columns are always created, then set to width 0 for any other corp so
                    // they take no space in the grid.
                    if (!"171003".equals(getCorpNo())) {
                        col8.setWidth(0);
                        col9.setWidth(0);
                        col10.setWidth(0);
                    }
                    jspPage.add("grid", grid);
                }


                // The export link is added only after a successful query and passes this call's
                // service id and export key as parameters to exportExecl.
                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                UrlRecord url = section.addUrl();
                url.setSite("TSchStockUpdate.exportExecl");
                url.setName("导出到文件");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            // A message left in the buffer is shown once and then cleared, so it does not reappear
            // on the next load.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of this form; the first argument includes pageno=1, one of the two
     * parameters execute checks before it calls the search service.
     */
    public IPage exportExecl() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TSchStockUpdate?pageno=1","TSchStockUpdate","TSchStockUpdate");
    }

    /**
     * Dispatches named function calls through the base form's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
