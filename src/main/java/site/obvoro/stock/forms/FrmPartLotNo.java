/*
 * Builds the lot-number search page, which lists, per part and lot, the first inbound and last
 * outbound dates and documents, and the inbound, outbound and remaining quantities. execute
 * assembles a search form whose values live in a per-user buffer and whose warehouse list comes
 * from getAllCW. Plugins found by PluginsFactory can add search fields, menu links, grid columns
 * and footer content. The lot-number total service runs only when the form is submitted or a page
 * number is requested. Its result then feeds the grid, the export link and the quantity totals in
 * the toolbar.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExport;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.CWCode_Recoder;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@LastModified(name = "李明", date = "2024-03-13")
@Webform(module = "TStock", name = "商品批号查询", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmPartLotNo extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品批号查询");
        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        // SectionHelp
        UISheetHelp sectionHelp = new UISheetHelp(toolbar);
        sectionHelp.addLine("查询商品批号汇总及明细");

        // The buffer is keyed by user code and form name and is closed when the block ends,
        // including on the early return after a failed service call; it backs the search form and
        // carries the one-time msg shown at the end.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartLotNo")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            // searchForm
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // dataIn is the row the form binds to, so defaults written into it before readAll,
            // such as MaxRecord_, become the initial field values.
            search.action("FrmPartLotNo").buffer(buff).dataRow(dataIn).strict(false);

            // 默认隐藏，PC端改为选择显示
            int display = ViewDisplay.默认隐藏.ordinal();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            //pc
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");

            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // Default row limit of 500, fed to the custom search button block together with the
            // search text field.
            dataIn.setValue("MaxRecord_", 500);
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_").autofocus(true), "MaxRecord_"));
            search.addBlock(formStyle.getString("品名搜索", "Desc_"));
            search.addBlock(formStyle.getString("规格搜索", "Spec_"));
            search.addBlock(formStyle.getString("批号搜索", "LotNo_"));
            search.addBlock(formStyle.getString("商品类别", "PartClass_").dialog("showProductClassDialog").readonly(true).placeholder("请点击选择大类")).display(display);
            search.addBlock(formStyle.getBoolean("剩余数量不等于零", "Stock_")).display(display);

            // 仓别
            LinkedHashMap<String, String> CWCodeMap = new LinkedHashMap<>();
            List<CWCode_Recoder> CWCode_list = getAllCW();
            for (CWCode_Recoder list : CWCode_list) {
                CWCodeMap.put(list.getCode(), list.getName());
            }
            // A LinkedHashMap keeps getAllCW's order, so the blank "all warehouses" entry stays
            // first; a repeated code would overwrite the earlier name but keep its position.
            search.addBlock(formStyle.getString("分仓查询", "cw_code_").toMap(CWCodeMap)).display(display);

            // 添加外挂搜索条件;
            List<TFrmPartStock.TFrmPartStock_searchLotNoImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmPartStock.TFrmPartStock_searchLotNoImpl.class);
            // Plugins attach their search fields before loadConfig and readAll, so their fields
            // are configured and read from the request like the built-in ones.
            pluginsList.forEach(plugin -> plugin.searchLotNo_attachSearch(this, search));
            search.loadConfig(this);
            // readAll reports whether the request carries the "submit" marker; together with
            // pageno it decides below whether the service is called at all.
            boolean readAll = search.readAll(this.getRequest(), "submit");

            // 属性
            UISheetUrl sectionUrl = new UISheetUrl(toolbar);
            // 有效期查询
            UrlRecord urlValidity = sectionUrl.addUrl();
            urlValidity.setName("商品有效期查询");
            urlValidity.setSite("TFrmPartStock.commodityValidity");
            pluginsList.forEach(plugin -> plugin.searchLotNo_attachMenu(sectionUrl, this.isPhone()));

            DataRow headIn = search.dataRow();
            // The class picker yields a path joined by "->". For example, "A->B" sets Class1_=A
            // and Class2_=B and leaves Class3_ unset. An empty value splits to a single empty
            // element, so Class1_ is set to "".
            String[] partClass = headIn.getString("PartClass_").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // The form field cw_code_ is copied to CWCode_, the name under which the warehouse
            // filter goes to the service.
            headIn.setValue("CWCode_", headIn.getString("cw_code_"));

            // svr starts as the bare service sign and is replaced by the call result only on
            // submit or paging; on a first visit no query runs, and the grid and totals are built
            // from the uncalled sign's dataOut.
            ServiceSign svr = StockServices.SvrLotNo.searchLotNoTotal;
            if (readAll || !Utils.isEmpty(getRequest().getParameter("pageno"))) {
                svr = svr.callLocal(this, headIn);
                // On failure the page is returned with only the service message; the grid, export
                // and totals are skipped.
                if (svr.isFail())
                    return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();

            // 用于导出打印表单用
            UIForm exportForm = new UIForm(jspPage.getContent());
            // The id "form2" is what the generated submitNum button passes to the script, and the
            // hidden cause/class/printClassName fields travel with that form when it is submitted.
            exportForm.setId("form2");
            exportForm.addHidden("cause", "");
            exportForm.addHidden("class", "TExportTranOP");
            exportForm.addHidden("printClassName", "TRptTranOPDetail");

            /*
            异常原因及数量输入区域，默认隐藏
             */
            jspPage.appendContent((html) -> {
                //异常原因输入框
                html.println("<div id='causeRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("异常原因：<input id='causeRemark' name='causeRemark'");
                html.println("placeholder='在此输入异常原因' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='causeMsg'></p>");
                html.println("<button onclick='causeRemark(\"TFrmPartStock.updateReject\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
                //异常数量
                html.println("<div id='inputNum' style='display: none;'>");
                html.println("<br/>");
                html.println("<div>");
                html.println("数量：<input type='number' id='num' name='num'");
                html.println("placeholder='请输入数量' />");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                // The export form id is formatted into the onclick call, so renaming the form only
                // needs the setId change above.
                html.println(String.format("<button onclick=\"submitNum('%s','TFrmPartStock.sendPrint')\">确认</button>", exportForm.getId()));
                html.println("</div>");
                html.println("</div>");

            });

            // grid
            DataGrid grid = jspPage.createGrid(exportForm, dataOut);
            // grid加载外挂功能
            pluginsList.forEach(plugin -> plugin.searchLotNo_GridSelect(grid));
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "批号", "LotNo_", 5);
            DateField col3 = new DateField(grid, "首次入库", "FirstInDate_");
            TBLinkField col4 = new TBLinkField(grid, "入库单号", "FirstInNo_");
            DateField col5 = new DateField(grid, "最后出库", "LastOutDate_");
            TBLinkField col6 = new TBLinkField(grid, "出库单号", "LastOutNo_");
            DoubleField col7 = new DoubleField(grid, "入库数量", "InNum_");
            DoubleField col8 = new DoubleField(grid, "出库数量", "OutNum_");
            DoubleField col9 = new DoubleField(grid, "剩余数量", "SurplusNum_");
            // Each remaining-quantity cell links to the lot detail page for that row's part code
            // and lot number.
            col9.createUrl((ds, url) -> {
                url.setSite("TFrmPartStock.lotNoDetail");
                url.putParam("partCode", ds.getString("PartCode_"));
                url.putParam("lotNo", ds.getString("LotNo_"));
            });
            // The phone layout stacks the columns into lines of paired cells; plugin columns are
            // attached only in the desktop branch, so phones never show them.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            } else {
                // grid加载外挂栏位;
                pluginsList.forEach(plugin -> plugin.searchLotNo_attachColumn(grid));
            }
            UIFooter footer = jspPage.getFooter();
            // 加载外挂内容Url;
            pluginsList.forEach(plugin -> plugin.searchLotNo_attachFooter(footer));

            // 属性导出
            UISheetExportUrl sectionExport = new UISheetExportUrl(toolbar);
            // 导出表格
            UrlRecord urlExport = sectionExport.addUrl();
            urlExport.setName("导出到文件");
            urlExport.setSite("TFrmPartStock.exportLotNoTotal");
            // The export link reuses the same service id and an export key built from the
            // service's input row, so the exported file follows the current search filters.
            urlExport.putParam("service", svr.id());
            urlExport.putParam("exportKey", ServiceExport.build(this, svr.dataIn()));
            //合计
            UISheetLine sectionTotal = new UISheetLine(toolbar);
            sectionTotal.setCaption("数据合计");
            // The three quantity fields are summed over every row of dataOut; with no query run,
            // the totals come from whatever that dataset holds.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField(new String[]{"SurplusNum_", "InNum_", "OutNum_"});
            sum.run();
            new StrongItem(sectionTotal).setName("入库合计").setValue(sum.getDouble("InNum_"));
            new StrongItem(sectionTotal).setName("出库合计").setValue(sum.getDouble("OutNum_"));
            new StrongItem(sectionTotal).setName("剩余合计").setValue(sum.getDouble("SurplusNum_"));
            // The message is shown once and then blanked in the buffer, so a later request does
            // not show it again.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    //获取系统所有仓别
    private List<CWCode_Recoder> getAllCW() throws WorkingException {
        // Builds the warehouse choices: a first entry with an empty code labelled "all
        // warehouses", then one entry per row returned by the warehouse-list service.
        List<CWCode_Recoder> Items = new ArrayList<>();
        CWCode_Recoder item = new CWCode_Recoder("", "所有仓别");
        Items.add(item);
        // A failed service call aborts page building with a WorkingException carrying the service
        // message rather than showing a partial list.
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            // The warehouse code serves as both code and display name of each entry.
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            // Only a row whose code is empty is marked; since item.getCode() is then also empty,
            // setSelected always receives true in this branch.
            if ("".equals(ds.getString("CWCode_"))) {
                item.setSelected("".equals(item.getCode()));
            }
            Items.add(item);
        }
        return Items;
    }

    /**
     * Any function code routed to this form is handled by the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
