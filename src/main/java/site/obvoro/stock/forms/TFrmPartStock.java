/*
 * Serves the product stock pages. The main entry builds a search form and sends its values to the
 * stock download service. It draws the returned rows as a card list on phones or as a
 * user-configurable grid on other clients, with category links, an export link and a stock total.
 * The other entry points open from links built on that page or its toolbar: item detail, stock
 * change log, occupied stock, lot expiry and lot movement queries. Each reads request parameters
 * or a per-user memory buffer, calls one local service and draws the result. The lot-number
 * actions read checkbox values shaped by the plugin hooks declared here, then write a message into
 * the lot-number page's buffer before redirecting back to it.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceExport;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.corp.EnableForecastTeamMode;
import site.obvoro.common.admin.options.corp.SafetyStockSynPartStock;
import site.obvoro.common.admin.options.user.ShowBottomUP;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.admin.options.user.ShowWholesaleUP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ProdayDetailEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.stock.CWCode_Recoder;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UIComboBox;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * 库存管理
 */
@Webform(module = "TStock", name = "商品库存管理", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-04-25")
public class TFrmPartStock extends CustomForm {

    /**
     * Default for objType when the user buffer holds no earlier category choice. The parent link
     * in execute strips the last four characters of objType only when it is longer than four, so a
     * code of exactly this length gets no parent link.
     */
    public static final String ObjPartType = "1003";

    /**
     * Builds the main stock list. The order of steps matters. The search form must read the
     * request before headIn is copied from it. The service must succeed before any result UI is
     * built; on failure the page returns with the message and whatever toolbar sections were added
     * before the call. Category rows are removed from dataOut before the grid or card list binds
     * to it, so they appear only as links above the list.
     */
    @Override
    public IPage execute() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题栏
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品库存管理");

        // The same toolbar object later receives the export section and the stock total section,
        // so those appear next to the help and menu sections added here.
        UIToolbar toolbar = jspPage.getToolBar(this);
        {// 使用帮助
            // Static usage help; the second line tells users to try separating keywords with a
            // space when a search finds nothing.
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("用于查询商品库存信息");
            section.addLine(
                    "在商品搜索栏位输入关键词进行查询时，若查不出商品信息，可尝试在关键词之间输入一个空格再进行查询，若仍然查询不出商品，请您确认您所需查询的商品中是否存在这些关键词！");
        }

        // 数据栏菜单
        {
            // Each menu entry only names a target form or a form.method route; no parameters are
            // attached here.
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setName("库存盘点单").setSite("TFrmTranAE");
            section.addUrl().setName("库存报损单").setSite("TFrmTranBR");
            section.addUrl().setName("商品拆装单").setSite("TFrmTranAL");
            section.addUrl().setName("商品调拨单").setSite("TFrmTranAH");
            section.addUrl().setName("上下游库存").setSite("TSchCusStockNum");
            // Opens setCustomGrid, which stores column choices under the owner page TFrmPartStock;
            // execute loads those choices through GridColumnsManager with the same key.
            section.addUrl().setName("表格自定义").setSite("TFrmPartStock.setCustomGrid");
            // The two lot-number entries appear only when CusMenus reports the FrmPartLotNo menu
            // as enabled for this form.
            if (CusMenus.isOrderMenu(this, "FrmPartLotNo")) {
                section.addUrl().setName("商品批号查询").setSite("FrmPartLotNo");
                section.addUrl().setName("商品批号明细查询").setSite("TFrmPartStock.lotNodetailed");
            }
            // The stock statistics report link is shown only when the current corp number equals
            // this literal; cusStockTotal itself performs no such check.
            if ("214021".equals(this.getCorpNo())) {
                section.addUrl().setName("库存统计报表").setSite("TFrmPartStock.cusStockTotal");
            }
        }

        // The buffer is keyed by user code plus this form name, so objType and msg persist between
        // requests of the same user. Try-with-resources closes it when the method leaves the
        // block, including through the early return after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmPartStock"})) {
            // Stores the requested grid page number, falling back to 1 when pageno is absent or
            // not an integer.
            buff.setValue("partInfoPage", Utils.strToIntDef(this.getRequest().getParameter("pageno"), 1));

            // Client script runs the row check and position helpers, then gives the span inside
            // each grid link (the model or sub-item badge built in the descSpec column) a red
            // outlined style.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.print("trPosition();");
                // 商品描述前特殊标识样式
                html.println("$('.dbgrid a span').css({");
                html.println("    'border' : '1px solid red',");
                html.println("    'color' : 'red',");
                html.println("    'padding' : '0px 0.125em',");
                html.println("    'margin-right' : '0.25em'");
                html.println("});");
            });

            // 上次选择的商品分类
            String objType = buff.getString("objType");

            // 搜索区栏
            DataRow dataRow = new DataRow();
            // "*" as the starting brand value and 500 as the load limit are only defaults;
            // loadConfig and readAll run later and can replace them.
            dataRow.setValue("Brand_", "*");
            // Restores the category chosen on an earlier visit; an empty buffer value falls back
            // to ObjPartType.
            dataRow.setValue("objType", Utils.isEmpty(objType) ? TFrmPartStock.ObjPartType : objType);
            dataRow.setValue("MaxRecord_", 500);
            // The VuiForm reads and writes through the same buffer, so search values entered once
            // are offered again on the next visit.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            // Non-strict mode lets the form row carry keys such as objType that have no block of
            // their own.
            search.strict(false);
            search.action("TFrmPartStock");

            // Phones get the default-hidden display mode and the mobile template id. Other clients
            // switch to the selectable display mode and the PC template id. The chosen mode is
            // then applied to every block after the barcode search.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // All search blocks below are created from this one default style so they share the
            // form's layout.
            SsrFormStyleDefault style = search.defaultStyle();
            // 条码搜索
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            // 品名搜索
            search.addBlock(style.getString("品名搜索", "Desc_")).display(display);
            // 规格搜索
            search.addBlock(style.getString("规格搜索", "Spec_")).display(display);
            // 商品品牌
            search.addBlock(
                    style.getString("商品品牌", "Brand_").dialog(new String[]{DialogConfig.showBrandDialog()}))
                    .display(display);
            // 商品类别
            search.addBlock(style.getString("商品类别", "PartClass_")
                            .dialog(new String[]{"showProductClassDialog", "", "true"}).readonly(true))
                    .display(display);

            // Both warehouse selectors take their options from getAllCW with a different label for
            // the leading empty-code entry, and each call makes its own service request.
            FormStringField cwCode = style.getString("分仓查询", "CWCode_");
            List<CWCode_Recoder> CWCode_list = getAllCW("请选择分仓查询");
            // Each entry becomes an option whose key and label come from the record; the first
            // option has an empty key.
            for (CWCode_Recoder list : CWCode_list) {
                cwCode.toMap(list.getCode(), list.getName());
            }
            // The branch warehouse filter is sent to the service under CWCode_, the same key the
            // grid later uses for the default warehouse column.
            search.addBlock(cwCode).display(display);

            FormStringField fdWHCode = style.getString("默认仓别", "WHCode_");
            // Second independent call; if the warehouse service fails here, getAllCW throws
            // WorkingException out of execute.
            List<CWCode_Recoder> WHCode_list = getAllCW("请选择默认仓别");
            for (CWCode_Recoder list : WHCode_list) {
                fdWHCode.toMap(list.getCode(), list.getName());
            }
            search.addBlock(fdWHCode).display(display);
            // For one corp number the branch warehouse filter starts at a fixed value. It is set
            // before loadConfig and readAll run, so those later steps still see it as the starting
            // value.
            if ("173015".equals(this.getCorpNo())) {// 该公司的分仓查询默认为'仓库'
                search.dataRow().setValue("CWCode_", "仓库");
            }

            // Empty key means no filter; the other keys 0, 1 and 2 are the only assortment codes
            // offered.
            search.addBlock(style.getString("型号类别", "Assortment").toMap("", "请选择型号类别").toMap("0", "普通")
                    .toMap("1", "型号").toMap("2", "子项")).display(display);
            // 上市时间
            search.addBlock(style
                            .getString("上市年月", "PushMonth_").dialog(new String[]{DialogConfig.showYMDialog()}).patten("\\d{4}\\d{2}"))
                    .display(display);
            // 售价范围
            search.addBlock(style.getString("售价范围", "ListUP_").placeholder("起始售价 - 截止售价"))
                    .display(display);
            // 账面库存
            search.addBlock(style.getString("账面库存", "AvaiStock_").placeholder("起始库存 ~ 截止库存"))
                    .display(display);
            // Any non-empty submitted value of this checkbox later makes headIn send Stock_ as 0
            // to the service.
            search.addBlock(style.getBoolean("库存不等于零", "Stock_")).display(display);
            // 商品分类
            String objType_re = this.getRequest().getParameter("objType");
            // 增加查询条件，objType从别的菜单跳转，是重新赋值的
            if (objType_re != null && !"".equals(objType_re.trim())) {
                // An objType passed in the URL (for example from another menu) overrides both the
                // restored value and the form row, and is saved for later visits.
                search.dataRow().setValue("objType", objType_re);
                buff.setValue("objType", objType_re);
            }

            // 商品来源
            Map<String, String> partSourceMap = new LinkedHashMap<>();
            // The empty key means all sources; every enum constant is then keyed by its ordinal as
            // text, so the first constant gets "0", the second "1" and so on, in declaration
            // order.
            partSourceMap.put("", "全部来源");
            for (PartinfoEntity.PartSourceEnum item : PartinfoEntity.PartSourceEnum.values())
                partSourceMap.put(item.ordinal() + "", item.name());
            search.addBlock(style.getString("商品来源", "PartSource_").toMap(partSourceMap)).display(display);

            // loadConfig runs before readAll, so values from the request have the last word over
            // stored configuration.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");
            // Stock_ and objType are read only after readAll so they reflect the submitted form.
            String stock = search.dataRow().getString("Stock_");
            objType = search.dataRow().getString("objType");
            UrlMenu urlParent = null;
            // Example: objType "10031001" gives a parent link with objType "1003"; "1003" itself,
            // or an empty value, gets no link.
            if (!"".equals(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName("返回上级");
                urlParent.setUrl(String.format("TFrmPartStock?objType=%s&submit1=updateBuff",
                        objType.substring(0, objType.length() - 4)));
            }
            // headIn is a copy, so the split-out keys set below go only to the service and do not
            // appear in the search form row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // The service receives the category under ObjType_, while the form keeps it under
            // objType.
            headIn.setValue("ObjType_", objType);

            // Category links send submit1=updateBuff, which stores the resolved objType so the
            // next plain visit opens the same category.
            String submit = getRequest().getParameter("submit1");
            if ("updateBuff".equals(submit))
                buff.setValue("objType", objType);

            // Example: "Tools->Hand->Wrench" sets Class1_, Class2_ and Class3_. An empty
            // PartClass_ still yields one empty element, so Class1_ is sent as an empty string.
            String[] partClass = headIn.getString("PartClass_").split("->");
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);

            // Price range is written as "from - to". Example: "10 - 20" gives ListUP_From "10" and
            // ListUP_To "20". A single value such as "10" has no dash and sets neither key.
            String[] list = headIn.getString("ListUP_").trim().split("-");
            if (list.length > 1) {
                headIn.setValue("ListUP_From", list[0].trim());
                headIn.setValue("ListUP_To", list[1].trim());
            }

            // Book stock range uses "~" instead. Example: "5 ~ 50" gives Stock_From "5" and
            // Stock_To "50".
            String[] stocks = headIn.getString("AvaiStock_").trim().split("~");
            if (stocks.length > 1) {
                headIn.setValue("Stock_From", stocks[0].trim());
                headIn.setValue("Stock_To", stocks[1].trim());
            }
            // The checkbox's own value is replaced by 0 for the service; when it is unchecked,
            // Stock_ keeps whatever the form row copied.
            if (!"".equals(stock))
                headIn.setValue("Stock_", 0);
            // Asks the service to switch the purchase price field when the corp configuration
            // enables it; the same flag is sent from showDetail.
            if (CorpConfig.changeInUPToCDPrice(this))
                headIn.setValue("ChangeInUP", true);

            // The returned ServiceSign also supplies the id and export key used by the export link
            // further down.
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 在上方增加分类显示
            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            // The category group gets a fixed element id so page styles and scripts can find it.
            levels.setId("category");
            DataSet dataOut = svr.dataOut();
            // Rows flagged IsType_ are categories rather than products. Each becomes a link back
            // to this page with its Code_ as objType and submit1=updateBuff, and is then deleted
            // so the grid, card list and stock total see only product rows.
            while (dataOut.fetch()) {
                if (dataOut.getBoolean("IsType_")) {
                    UrlMenu url = new UrlMenu(levels);
                    url.setName(dataOut.getString("Desc_") + dataOut.getString("Spec_"));
                    url.setUrl(String.format("TFrmPartStock?objType=%s&submit1=updateBuff",
                            dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");
                    dataOut.delete();
                }
            }
            // The parent link is appended after the child category links.
            if (urlParent != null)
                levels.addComponent(urlParent);
            // Rewinds the cursor after the fetch loop so the list renderers and SumRecord start
            // from the first remaining row.
            dataOut.first();

            // Hidden fields travel with form2 submissions; PCode carries the same literal as
            // ObjPartType.
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.addHidden("PCode", "1003");
            form.addHidden("categoryTag", "part");

            // 是否开启可用库存
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            // Phone layout: card blocks bound to dataOut instead of a grid. The URL lambdas read
            // dataOut at render time, so each card links with its own row's values.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                // First block line holds the row number, the description/spec with its popularity
                // bar, and an operation link to showDetail carrying partCode and classify.
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle2.getDescSpecField(dataOut, "Code_").popularBar().hideTitle());
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("TFrmPartStock.showDetail");
                    urlRecord.putParam("partCode", dataOut.getString("Code_"));
                    urlRecord.putParam("classify", dataOut.getString("Classify_"));
                    return urlRecord.getUrl();
                }));
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                // Book stock links to the warehouse adjustment page with adjustTag 2, the same
                // target the desktop grid and the detail menu use.
                block11.slot0(chunkStyle.getNumber("账面库存", "Stock_").url(() -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("TFrmTranHA.adjustProductCW");
                    urlRecord.putParam("partCode", dataOut.getString("Code_"));
                    urlRecord.putParam("adjustTag", "2");
                    return urlRecord.getUrl();
                }));
                // With available stock enabled, the second line shows book, occupied and available
                // stock, and pending outbound and inbound quantities move to a third block.
                // Without it, those two quantities take slots 1 and 2 of the second line.
                if (avaiStockOption) {
                    block11.slot1(chunkStyle.getNumber("占用的库存", "OccupyStock").url(() -> {
                        UrlRecord urlRecord = new UrlRecord();
                        urlRecord.setSite("TFrmPartStock.getAvaiStock");
                        urlRecord.putParam("partCode", dataOut.getString("Code_"));
                        return urlRecord.getUrl();
                    }));

                    block11.slot2(chunkStyle.getNumber("可用库存", "AvaiStock_").url(() -> {
                        UrlRecord urlRecord = new UrlRecord();
                        urlRecord.setSite("TFrmPartStock.getAvaiStock");
                        urlRecord.putParam("partCode", dataOut.getString("Code_"));
                        return urlRecord.getUrl();
                    }));
                    VuiBlock2201 block2 = new VuiBlock2201(chunk);
                    block2.slot0(chunkStyle.getNumber("待出货量", "OrdNum_"));
                    block2.slot1(chunkStyle.getNumber("待进货量", "PurNum_"));
                    block2.ratio(1, 2);
                } else {
                    block11.slot1(chunkStyle.getNumber("待出货量", "OrdNum_"));
                    block11.slot2(chunkStyle.getNumber("待进货量", "PurNum_"));
                }
            } else {
                // Desktop layout: a grid whose optional columns are later handed to
                // GridColumnsManager.
                DataGrid grid = jspPage.createGrid(form, dataOut);
                new ItField(grid);
                StringField col1 = new StringField(grid, "品牌", "Brand_", 4);
                AbstractField col12 = new StringField(grid, "商品类别", "Class1_", 6);
                // Joins the three class levels with "-" and skips empty lower levels. Example:
                // "A", "B", "" prints "A-B".
                col12.createText((record, html) -> {
                    String classText = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_")))
                        classText = classText + "-" + record.getString("Class2_");

                    if (!"".equals(record.getString("Class3_")))
                        classText = classText + "-" + record.getString("Class3_");

                    html.print(classText);
                });
                col12.setRole("partClass");
                StringField col2 = new StringField(grid, "商品编号", "Code_", 6);
                // Renders a coloured age marker, an optional model/sub-item badge, a link to the
                // item page and the specification in grey; the empty short name keeps a label off
                // this cell.
                StringField col3 = new StringField(grid, "品名规格", "descSpec", 12);
                col3.setShortName("");
                col3.createText((record, html) -> {
                    String desc = record.getString("Desc_");
                    String partCode = record.getString("Code_");
                    String spec = record.getString("Spec_");
                    if (!"".equals(spec))
                        spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);

                    // Age in days since AppDate_ picks the marker class. Examples: 20 or exactly
                    // 30 days stay oneMonth because the second test needs more than 30; 45 gives
                    // threeMonth; 90 gives overThreeMonth; 365 or more gives overOneYear.
                    Datetime appdate = dataOut.getDatetime("AppDate_");
                    FastDate now = new FastDate();
                    // 时间差 天数
                    int days = now.subtract(Datetime.DateType.Day, appdate);
                    String colorCss = "oneMonth";
                    String title = String.format("建档日期小于一个月(%s)", appdate.toString());
                    if (days > 30 && days < 90) {
                        colorCss = "threeMonth";
                        title = String.format("建档日期一至三个月(%s)", appdate.toString());
                    }
                    if (days >= 90 && days < 365) {
                        colorCss = "overThreeMonth";
                        title = String.format("建档日期三个月至1年(%s)", appdate.toString());
                    }
                    if (days >= 365) {
                        colorCss = "overOneYear";
                        title = String.format("建档日期大于1年(%s)", appdate.toString());
                    }

                    // Only Classify_ 1 or 2 gets a badge text; any other positive value creates an
                    // empty span, and zero or less adds nothing.
                    UISpan classify = null;
                    if (record.getInt("Classify_") > 0) {
                        classify = new UISpan();
                        classify.setRole("salesStatus");
                        if (record.getInt("Classify_") == 1) {
                            classify.setText("型号");
                        } else if (record.getInt("Classify_") == 2) {
                            classify.setText("子项");
                        }
                    }
                    // The item page opens in a new window; the description is the link text.
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("PartInfo");
                    urlRecord.setName(desc);
                    urlRecord.putParam("code", partCode);
                    urlRecord.setTarget("_blank");
                    // The marker element carries the age class and a title showing the exact
                    // creation date.
                    html.print(String.format("<em class=\"%s\" title='%s'>&nbsp;</em>", colorCss, title));
                    html.print(String.format("<a href=\"%s\" target=\"%s\">%s%s</a> %s", urlRecord.getUrl(),
                            urlRecord.getTarget(), classify != null ? classify.toString() : "", urlRecord.getName(),
                            spec));
                });


                // Prints "EnDesc_，EnSpec_" when the English spec exists, otherwise the English
                // description alone.
                StringField col16 = new StringField(grid, "英文名称", "EnDescSpec", 8);
                col16.createText((record, html) -> {
                    if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                        html.print(record.getString("EnDesc_") + "，" + record.getString("EnSpec_"));
                    } else {
                        html.print(record.getString("EnDesc_"));
                    }
                });
                new StringField(grid, "单位", "Unit_", 2).setAlign("center");

                // Each price column is added only when the user's option for that price differs
                // from the hide value. All four renderers print Classify_ 1 rows as the raw stored
                // string, and print other rows as a number shown in red when it equals zero.
                int hide = TUserUPControl.upHide.ordinal();
                // Retail price column.
                boolean showOutUP = ShowOutUP.val(this) != hide;
                if (showOutUP) {
                    DoubleField col5 = new DoubleField(grid, "零售价", "ListUP_", 3);
                    col5.createText((record, html) -> {
                        if (record.getInt("Classify_") == 1) {
                            html.println(record.getString("ListUP_"));
                        } else {
                            double listUP = record.getDouble("ListUP_", -4);
                            if (listUP == 0) {
                                html.println("<font color='red'>%s</font>", listUP);
                            } else {
                                html.println("%s", listUP);
                            }
                        }
                    });
                }
                // Wholesale price column, same rendering rules as retail.
                boolean showWholesaleUP = ShowWholesaleUP.val(this) != hide;
                if (showWholesaleUP) {
                    DoubleField col5 = new DoubleField(grid, "批发价", "OutUP2_", 3);
                    col5.createText((record, html) -> {
                        if (record.getInt("Classify_") == 1) {
                            html.println(record.getString("OutUP2_"));
                        } else {
                            double outUP2 = record.getDouble("OutUP2_", -4);
                            if (outUP2 == 0) {
                                html.println("<font color='red'>%s</font>", outUP2);
                            } else {
                                html.print("%s", outUP2);
                            }
                        }
                    });
                }
                // Factory price column.
                boolean showBottomUP = ShowBottomUP.val(this) != hide;
                if (showBottomUP) {
                    DoubleField col5 = new DoubleField(grid, "出厂价", "OutUP_", 3);
                    col5.createText((record, html) -> {
                        if (record.getInt("Classify_") == 1) {
                            html.println(record.getString("OutUP_"));
                        } else {
                            double outUP = record.getDouble("OutUP_", -4);
                            if (outUP == 0) {
                                html.println("<font color='red'>%s</font>", outUP);
                            } else {
                                html.print("%s", outUP);
                            }
                        }
                    });
                }
                // Purchase price column.
                boolean showInUP = ShowInUP.val(this) != hide;
                if (showInUP) {
                    DoubleField col5 = new DoubleField(grid, "进货价", "InUP_", 3);
                    col5.createText((record, html) -> {
                        if (record.getInt("Classify_") == 1) {
                            html.println(record.getString("InUP_"));
                        } else {
                            double inUP = record.getDouble("InUP_", -4);
                            if (inUP == 0) {
                                html.println("<font color='red'>%s</font>", inUP);
                            } else {
                                html.print("%s", inUP);
                            }
                        }
                    });
                }

                // 增加默认仓别
                StringField col9 = new StringField(grid, "默认仓别", "CWCode_", 4);

                // 增加默认储位
                StringField col14 = new StringField(grid, "储位", "DefaultCW_", 4);

                // Book stock links each row to the warehouse adjustment page for that product with
                // adjustTag 2.
                DoubleField col10 = new DoubleField(grid, "账面库存", "Stock_", 3);
                col10.createUrl((record, urlRecord) -> {
                    urlRecord.setSite("TFrmTranHA.adjustProductCW");
                    urlRecord.putParam("partCode", record.getString("Code_"));
                    urlRecord.putParam("adjustTag", "2");
                });

                DoubleField col11 = null;
                DoubleField col15 = null;
                // Occupied and available stock exist only when the corp enables available stock;
                // both link to getAvaiStock with the row's product code.
                if (avaiStockOption) {
                    // 占用的库存
                    col15 = new DoubleField(grid, "占用的库存", "OccupyStock", 3);
                    col15.createUrl((record, urlRecord) -> {
                        urlRecord.setSite("TFrmPartStock.getAvaiStock");
                        urlRecord.putParam("partCode", record.getString("Code_"));
                    });
                    // 可用库存
                    col11 = new DoubleField(grid, "可用库存", "AvaiStock_", 3);
                    col11.createUrl((record, urlRecord) -> {
                        urlRecord.setSite("TFrmPartStock.getAvaiStock");
                        urlRecord.putParam("partCode", record.getString("Code_"));
                    });
                }

                // 虚拟存量
                DoubleField virtual = new DoubleField(grid, "虚拟存量", "VirtualStock_", 3);

                // Pending outbound and inbound quantities are always added and are not in the
                // configurable list below.
                new DoubleField(grid, "待出货量", "OrdNum_", 3);
                new DoubleField(grid, "待进货量", "PurNum_", 3);

                // The operation cell links to showDetail with partCode and classify, which
                // showDetail requires to be non-empty.
                AbstractField opera = new OperaField(grid).setShortName("");
                opera.createUrl((record, urlRecord) -> {
                    urlRecord.setSite("TFrmPartStock.showDetail");
                    urlRecord.putParam("partCode", record.getString("Code_"));
                    urlRecord.putParam("classify", record.getString("Classify_"));
                });

                // Only these seven columns are passed to GridColumnsManager, under the same owner
                // key that setCustomGrid uses, so saved user column choices apply to them.
                List<AbstractField> items = new ArrayList<>();
                items.add(col1);
                items.add(col12);
                items.add(col2);
                items.add(col9);
                items.add(col14);
                items.add(virtual);
                items.add(col16);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmPartStock", items, true);
            }

            {
                // The export link passes the service id and export key that export() hands to
                // ExportExcelQueue. Plugins may attach further export entries for the execute
                // action.
                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                UrlRecord exportUrl = section.addUrl();
                exportUrl.setName("导出到文件");
                exportUrl.setSite("TFrmPartStock.export");
                exportUrl.putParam("service", svr.id());
                exportUrl.putParam("exportKey", svr.getExportKey());
                Plugins.attachExport(this, section, svr, "execute");
            }

            {// 数据合计
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption("数据合计");
                // Sums Stock_ over the product rows left after category rows were deleted.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Stock_");
                sum.run();
                new StrongItem(section).setName("库存合计").setValue(sum.getDouble("Stock_"));
            }

            // A message in the service result head is shown on the page, after any earlier message
            // has been set.
            if (dataOut.head().exists("message"))
                jspPage.setMessage(dataOut.head().getString("message"));

            // A pending message in this form's buffer is shown once, then cleared so it does not
            // reappear on the next visit.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 导出excel
     *
     * @return
     * @throws WorkingException
     */
    public IPage export() throws WorkingException {
        // Queues an Excel export keyed by this class name with the export action that the main
        // list's export link targets.
        return new ExportExcelQueue(this).export(TFrmPartStock.class.getSimpleName(), "TFrmPartStock.export");
    }

    /**
     * Export action behind the link built in lotNodetailed, which passes the service id and an
     * export key built from the service input.
     */
    public IPage executeLotNodetailed() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmPartStock.class.getSimpleName(),
                "TFrmPartStock.executeLotNodetailed");
    }

    /**
     * Queues an export under this form's key with the exportShopeInventory action.
     */
    public IPage exportShopeInventory() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmPartStock.class.getSimpleName(),
                "TFrmPartStock.exportShopeInventory");
    }

    /**
     * Read-only detail page for one product, opened from the list's operation link. Declared with
     * DataValidateException, so a failure of getAllCW-style helpers is not possible here; it makes
     * no warehouse list call.
     */
    public IPage showDetail() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartStock", "商品库存管理");
        header.setPageTitle("商品详细信息");

        // Uses its own buffer key, separate from the main list's, for partCode and classify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmPartStock.showDetail"})) {
            jspPage.addScriptCode(html -> html.print("fixOperation();"));

            String partCode = jspPage.getValue(buff, "partCode");
            String classify = jspPage.getValue(buff, "classify");

            // Missing partCode or classify ends the page with a message before any service call.
            if (Utils.isEmpty(partCode)) {
                jspPage.setMessage("您要的商品编号未找到，请确认是否存在！");
                return jspPage;
            }
            if (Utils.isEmpty(classify)) {
                jspPage.setMessage("商品类型未找到，请确认是否存在！");
                return jspPage;
            }
            // Safety stock bounds get special handling only when the daily safety stock
            // synchronisation option is off.
            boolean enableDetailSafeStock = false;
            if (!SafetyStockSynPartStock.isOn(this)) { // 未开启每日同步安全库存
                enableDetailSafeStock = true;
            }

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            DataRow headIn = new DataRow();
            headIn.setValue("Code_", partCode);
            if (CorpConfig.changeInUPToCDPrice(this))
                headIn.setValue("ChangeInUP", true);
            // Classify_ 1 rows ask the service for its modify operation; every other classify
            // value sends only the code.
            if ("1".equals(classify)) {
                headIn.setValue("operate", "modify");
            }

            // Same download service as the main list, here filtered by a single product code.
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // Only the current row of the result is used; all fields below read from it.
            DataRow record = svr.dataOut().current();
            search.setRecord(record);
            new StringField(search, "商品品牌", "Brand_").setReadonly(true);
            new StringField(search, "商品大类", "Class1_").setReadonly(true);
            new StringField(search, "商品中类", "Class2_").setReadonly(true);
            new StringField(search, "商品系列", "Class3_").setReadonly(true);
            new StringField(search, "商品品名", "Desc_").setReadonly(true);
            new StringField(search, "商品规格", "Spec_").setReadonly(true);
            new StringField(search, "商品单位", "Unit_").setReadonly(true);

            new StringField(search, "进货价", "InUP_").setReadonly(true);
            new StringField(search, "出厂价", "OutUP_").setReadonly(true);
            new StringField(search, "批发价", "OutUP2_").setReadonly(true);
            new StringField(search, "零售价", "ListUP_").setReadonly(true);
            // The mark text tells users where to change initial stock, since this field is
            // read-only here.
            StringField fdInitStock = new StringField(search, "期初库存", "InitStock_");
            fdInitStock.setReadonly(true);
            fdInitStock.setMark(new UIText().setText("商品资料建立时的期初库存，可在【库存盘点单】</br>下的【快速调整库存】程式进行库存修改"));
            StringField fdWarnNum = new StringField(search, "安全库存下限", "WarnNum_");
            fdWarnNum.setReadonly(true);
            // When synchronisation is off, the safety stock fields have their element id cleared.
            if (enableDetailSafeStock)
                fdWarnNum.setId("");
            StringField fdMaxStock = new StringField(search, "安全库存上限", "MaxStock_");
            fdMaxStock.setReadonly(true);
            if (enableDetailSafeStock)
                fdMaxStock.setId("");
            new StringField(search, "呆滞库存", "DullStock_").setReadonly(true);
            new StringField(search, "库存分享值", "ShareRate_").setReadonly(true);
            // Used_ is shown as a two-state radio, read-only.
            RadioField fdShareRate = new RadioField(search, "编码状态", "Used_", 2);
            fdShareRate.add("使用中", "使用中", "已禁用");
            fdShareRate.setReadonly(true);
            new StringField(search, "商品条码", "Barcode_").setReadonly(true);
            StringField fdOldBarcode = new StringField(search, "旧条码", "OldBarcode_");
            fdOldBarcode.setReadonly(true);
            fdOldBarcode.setMark(new UIText().setText("商品本身的条码， 系统自动生成的条码与所填写的</br>商品条码同样有效；"));
            new StringField(search, "内部条码", "IDCode_").setReadonly(true);
            new StringField(search, "外箱条码", "BoxCode_").setReadonly(true);
            new StringField(search, "商品类型", "PartType_").setReadonly(true);
            new StringField(search, "简介网址", "ReadmeUrl_").setReadonly(true);
            new StringField(search, "包装单位", "BoxUnit_").setReadonly(true);
            new StringField(search, "单位包装量", "BoxNum_").setReadonly(true);
            new StringField(search, "默认储位", "DefaultCW_").setReadonly(true);
            new StringField(search, "默认仓别", "CWCode_").setReadonly(true);
            // 是否允许打折
            OptionField fdCWCode = new OptionField(search, "是否允许打折", "AllowDiscount_");
            // The option list holds only the entry matching the stored value: "0" shows not
            // allowed, and any other value, including empty, shows allowed.
            fdCWCode.setReadonly(true);
            if ("0".equals(record.getString("AllowDiscount_")))
                fdCWCode.put("0", "不允许打折");
            else
                fdCWCode.put("1", "允许打折");

            new StringField(search, "备注信息", "Remark_").setReadonly(true);
            new StringField(search, "拼音速查", "PYCode_").setReadonly(true);

            // Toolbar links use the code from the service row rather than the request parameter.
            String code = record.getString("Code_");
            UIToolbar toolbar = jspPage.getToolBar(this);
            {// 使用帮助
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(String.format("<div style='margin-left: 8px'>商品编号：%s</div>", code));
            }
            {// 菜单
                UISheetUrl section = new UISheetUrl(toolbar);
                // Both lookups embed the product code in the route query string.
                section.addUrl().setName("查询商品存放位置")
                        .setSite(String.format("TFrmTranHA.adjustProductCW?partCode=%s&adjustTag=2", code));
                section.addUrl().setName("查询库存变更记录")
                        .setSite(String.format("TSchScmStockInOut?searchText=%s", code));
                // The stock change log receives partCode as a parameter, which stockNumLog
                // requires.
                section.addUrl().setName("库存修改日志").setSite("TFrmPartStock.stockNumLog").putParam("partCode",
                        code);
                // The forecast quantity log link needs both the row's ForecastCountMRP_ flag and
                // the corp's forecast team mode.
                boolean forecastTeam = EnableForecastTeamMode.isOn(this);
                if (record.getBoolean("ForecastCountMRP_") && forecastTeam) {
                    section.addUrl().setName("可用量变更日志").setSite("FrmSaleForecast.forecastNumLog").putParam("partCode",
                            code);
                }
            }
        }
        return jspPage;
    }

    /**
     * 库存修改日志
     *
     * @return
     * @throws DataValidateException
     */
    public IPage stockNumLog() throws DataValidateException {
        // Stock change log for one product, with a date, document number and warehouse filter; it
        // is opened from the detail page menu.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartStock", "商品库存管理");
        header.setPageTitle("库存修改日志");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {// 使用帮助
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("库存修改日志");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmPartStock.stockNumLog"})) {
            String partCode = jspPage.getValue(buff, "partCode");
            // Stops with a DataValidateException when partCode is empty.
            DataValidateException.stopRun("商品编号为空，请重新进入此页面！", "".equals(partCode));
            // 增加一个功能菜单，商品详细信息
            header.addLeftMenu("TFrmPartStock.showDetail?partCode=" + partCode, "商品详细信息");

            // The search form uses this page's own buffer and posts back to the same route.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmPartStock.stockNumLog");
            // 开始时间
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            // Default range is the first day of the current month through today; readAll can
            // replace both.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            // 结束时间
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            search.current().setValue(fdDateTo.getField(), new FastDate());

            // 单号搜索
            StringField fdTBNo = new StringField(search, "异动单号", "TBNo_");
            // "*" is the default for the document number filter.
            search.current().setValue(fdTBNo.getField(), "*");

            // 商品编号
            StringField fdPartCode = new StringField(search, "商品编号", "PartCode_");
            fdPartCode.setReadonly(true);
            // The product code is written into both the form row and its buffer so it stays fixed
            // across later searches on this page.
            search.current().setValue(fdPartCode.getField(), partCode);
            search.getBuffer().setValue(fdPartCode.getField(), partCode);
            // 仓别查询
            StringField fdCWCode = new StringField(search, "仓别查询", "CWCode_");
            // Warehouse is picked through a dialog only; the field cannot be typed into.
            fdCWCode.setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            fdCWCode.setPlaceholder("请点击选择仓别");
            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // 读取表单资料
            search.readAll();

            // 查询库存修改日志
            ServiceSign svr = StockServices.TAppPartStock.getStockNumLog.callLocal(this, search.current());
            // Failure here takes the message from the dataOut of the call, unlike the other pages,
            // which use svr.message().
            if (!svr.isOk()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // Columns show before and after stock, inbound and outbound amounts per document.
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "单据日期", "TBDate_");
            col1.setWidth(3);
            col1.setShortName("");
            TBLinkField col2 = new TBLinkField(grid, "单据编号", "TBNo_");
            col2.setAlign("center");
            // 增加一列仓库
            StringField col3 = new StringField(grid, "仓别", "CWCode_", 4);
            col3.setAlign("center");
            // 增加一列状态
            RadioField col4 = new RadioField(grid, "状态", "Status_", 3);
            // Status_ is shown with two labels, draft and confirmed.
            col4.add("草稿", "确认");
            col4.setAlign("center");

            DoubleField col5 = new DoubleField(grid, "当前库存", "CurStock_", 4);
            DoubleField col6 = new DoubleField(grid, "入库数量", "InNum_", 4);
            DoubleField col7 = new DoubleField(grid, "出库数量", "OutNum_", 4);
            DoubleField col8 = new DoubleField(grid, "最新库存", "NewStock_", 4);
            StringField col9 = new StringField(grid, "更新人员", "AppUser_", 6);
            col9.setShortName("");
            // Joins the updating user and the update time with a full-width comma.
            col9.createText((record, html) -> {
                html.print(record.getString("AppUser_") + "，" + record.getString("AppDate_"));
            });
            // 为手机版重新布局
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col9);
                grid.addLine().addItem(col2, col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col8).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            // 合计功能
            SumRecord sum = new SumRecord(dataOut);
            // Totals of inbound and outbound quantities over all returned rows go into a toolbar
            // section.
            sum.addField("InNum_", "OutNum_");
            sum.run();
            UISheetLine section = new UISheetLine(toolbar);
            new StrongItem(section).setName("入库数量").setValue(sum.getDouble("InNum_"));
            new StrongItem(section).setName("出库数量").setValue(sum.getDouble("OutNum_"));
        }
        return jspPage;

    }

    /**
     * Builds warehouse options for the OptionField searches in commodityValidity and
     * lotNodetailed. The first entry has an empty code and the label "所有仓别". Each service row
     * follows, using CWCode_ as both code and name. A row whose CWCode_ is empty is marked
     * selected.
     */
    private List<CWCode_Recoder> getAllCW() throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<>();
        CWCode_Recoder item = new CWCode_Recoder("", "所有仓别");
        items.add(item);
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        // A failed warehouse list call aborts the calling page with WorkingException.
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            if ("".equals(ds.getString("CWCode_")))
                item.setSelected("".equals(item.getCode()));
            items.add(item);
        }
        return items;
    }

    /**
     * Same as the parameterless overload except that the label of the leading empty-code entry is
     * the caller's title; execute uses it for its two warehouse selectors.
     */
    private List<CWCode_Recoder> getAllCW(String title) throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<>();
        CWCode_Recoder item = new CWCode_Recoder("", title);
        items.add(item);
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            if ("".equals(ds.getString("CWCode_")))
                item.setSelected("".equals(item.getCode()));
            items.add(item);
        }
        return items;
    }

    /**
     * 可用库存明细
     *
     * @return
     * @throws DataValidateException
     */
    public IPage getAvaiStock() throws DataValidateException {
        // Lists the sales documents that occupy available stock for one product, opened from the
        // occupied or available stock links of the main list.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartStock", "商品库存管理");
        header.setPageTitle("可用库存明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {// 使用帮助
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("查看可用库存销售单占用明细");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmPartStock.getAvaiStock"})) {
            String partCode = jspPage.getValue(buff, "partCode");
            // The two checks reject a null and an empty partCode with the same message.
            DataValidateException.stopRun("商品编号不允许为空！", null, partCode);
            DataValidateException.stopRun("商品编号不允许为空！", "", partCode);

            // 获得可用库存占用明细
            ServiceSign svr = StockServices.TAppPartStock.getAvaiStock.callLocal(this,
                    DataRow.of("PartCode_", partCode));
            // On failure only the message is shown and no grid is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBLinkField col01 = new TBLinkField(grid, "单号 ", "TBNo_");
            col01.setAlign("center");
            StringField col02 = new StringField(grid, "单序 ", "It_", 2);
            col02.setAlign("center");
            DateField col03 = new DateField(grid, "日期 ", "TBDate_");
            StringField col04 = new StringField(grid, "仓别 ", "CWCode_", 2);
            col04.setAlign("center");
            DoubleField col05 = new DoubleField(grid, "数量 ", "Num_");
            DoubleField col06 = new DoubleField(grid, "可用库存 ", "AvaiStock_");

            // Phones get a three-line layout: row number with document and line number, then date
            // with warehouse, then quantity with available stock.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col01, col02);
                grid.addLine().addItem(col03, col04).setTable(true);
                grid.addLine().addItem(col05, col06).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Hands over to the shared grid customisation page. The owner page must match the key used in
     * execute's loadFromMongo call so the saved layout applies to the main list.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath("TFrmPartStock", "商品库存管理");
        page.setOwnerPage("TFrmPartStock");
        page.setAction("TFrmPartStock.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Plugin hooks for the lot-number search page. They add a grade filter, a print menu entry, a
     * selection checkbox column and a footer grade selector; only the column hook has no default.
     */
    public interface TFrmPartStock_searchLotNoImpl extends PluginsImpl {

        // 增加等级查询条件
        default void searchLotNo_attachSearch(IForm form, VuiForm search) {
            // Grade codes 1 to 4 here match the grade options used in commodityValidity and
            // lotNodetailed; the empty key means all grades.
            search.addBlock(new SsrFormStyleDefault().getString("等级", "Reject_")
                    .toMap("", "所有等级").toMap("1", "合格").toMap("2", "让步接收").toMap("3", "不合格").toMap("4", "废品"));
        }

        // 添加菜单（移动端与电脑端均展示）
        default void searchLotNo_attachMenu(UISheetUrl section, boolean isPhone) {
            // The print entry runs a page-side script function instead of loading a route.
            UrlRecord url = section.addUrl();
            url.setName("打印标签");
            url.setSite("javascript:inputNum()");
        }

        // 展示在最前面
        default AbstractField searchLotNo_GridSelect(DataGrid grid) {
            // Each checkbox value joins LotNo_, PartCode_ and Reject_ with backticks, for example
            // "L01`P100`1". sendPrint and updateReject split on the backtick and use the first two
            // parts.
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((row, html) -> {
                // 保存的值LotNo_、PartCode_、Reject_
                html.print("<input type='checkbox' name='checkBoxName' value='%s`%s`%s'/>", row.getString("LotNo_"),
                        row.getString("PartCode_"), row.getString("Reject_"));
            });
            return select;
        }

        // 该方法写在查询到结果后面（移动端与电脑端均展示）
        void searchLotNo_attachColumn(DataGrid grid);

        /**
         * The footer's select-all targets checkboxes named checkBoxName, the name used by the
         * selection column and read by sendPrint and updateReject.
         */
        default void searchLotNo_attachFooter(UIFooter footer) {
            // 设置checkBox全选需要锚标签
            footer.setCheckAllTargetId("checkBoxName");
            // 增加批号等级下拉框
            UIComboBox box = new UIComboBox(footer);
            // The empty first entry is a prompt; codes 1 to 4 match the grade codes of the search
            // filter.
            box.add("", "修改为:");
            box.add("1", "&nbsp;&nbsp;合格");
            box.add("2", "&nbsp;&nbsp;让步接收");
            box.add("3", "&nbsp;&nbsp;不合格");
            box.add("4", "&nbsp;&nbsp;废品");
            // The fixed id and change script tie the combo box to page scripts.
            box.setId("comboBox2");
            box.setChangeScript(true);
        }

    }

    /**
     * lotNoDetail calls this hook once with false for every client, and on phones calls it a
     * second time with true after the phone lines are added.
     */
    public interface TFrmPartStock_lotNoDetailImpl extends PluginsImpl {
        void lotNoDetail_attachGrid(DataGrid grid, boolean isPhone);
    }


    /**
     * 导出商品批号查询------数据合计表
     *
     * @return
     * @throws WorkingException
     */
    public IPage exportLotNoTotal() throws WorkingException {
        // Queues an export under the FrmPartLotNo form key rather than this class name.
        return new ExportExcelQueue(this).export("FrmPartLotNo",
                "TFrmPartStock.exportLotNoTotal");
    }

    /**
     * 导出商品有效期查询
     *
     * @return
     * @throws WorkingException
     */
    public IPage exportCommodityValidity() throws WorkingException {
        // Export action linked from the commodityValidity results.
        return new ExportExcelQueue(this).export("TFrmPartStock.commodityValidity",
                "TFrmPartStock.exportCommodityValidity");
    }

    /**
     * 商品有效期查询
     *
     * @return
     * @throws WorkingException
     */
    public IPage commodityValidity() throws WorkingException {
        // Lists lot numbers with their expiry dates, filtered by first inbound date, product,
        // warehouse, remaining days and stock range. No query runs until the form is submitted or
        // a page is requested.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartStock", "商品库存管理");
        header.addLeftMenu("FrmPartLotNo", "商品批号查询");
        header.setPageTitle("商品有效期查询");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {// 使用帮助
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("默认查询一个月内快过期的商品");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmPartStock.commodityValidity"})) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            // 起始时间
            DateField fdDateFrom = new DateField(search, "入库起始", "FirstInDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Default inbound range is the first day of the current month through today.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            // 结束时间
            DateField fdDateTo = new DateField(search, "入库截止", "FirstInDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new FastDate());
            // 商品搜索
            StringField fdSearchText = new StringField(search, "商品搜索", "SearchText_");
            fdSearchText.setAutofocus(true);
            new StringField(search, "品名搜索", "Desc_");
            new StringField(search, "规格搜索", "Spec_");
            new StringField(search, "批号搜索", "LotNo_");

            StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            // 增加分仓查询条件
            OptionField fdCWCode = new OptionField(search, "分仓查询", "CWCode_");
            // Uses the parameterless getAllCW, so the first option reads all warehouses.
            List<CWCode_Recoder> CWCode_list = getAllCW();
            for (CWCode_Recoder list : CWCode_list) {
                fdCWCode.put(list.getCode(), list.getName());
            }


            // Keys are day counts for expiry within that many days; "0" selects lots already
            // expired and the empty key shows all lots.
            OptionField WarrantyDay = new OptionField(search, "有效期查询", "WarrantyDay");
            WarrantyDay.put("", "全部批号");
            WarrantyDay.put("30", "30天内过期");
            WarrantyDay.put("15", "15天内过期");
            WarrantyDay.put("7", "7天内过期");
            WarrantyDay.put("3", "3天内过期");
            WarrantyDay.put("0", "已过期");
            // 库存区间
            StringField fdStock = new StringField(search, "库存区间", "Stock_");
            fdStock.setPlaceholder("起始库存 - 截止库存");
            // 等级查询
            if ("224023".equals(this.getCorpNo())) {
                // The grade filter exists only for one corp number, which also gets extra grid
                // columns below.
                OptionField fdReject = new OptionField(search, "等级", "Reject_");
                fdReject.put("", "所有等级");
                fdReject.put("1", "合格");
                fdReject.put("2", "让步接收");
                fdReject.put("3", "不合格");
                fdReject.put("4", "废品");
            }

            // Default load limit of 500 rows.
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            // 默认500笔
            search.current().setValue(fdMaxRecord.getField(), 500);

            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // Unlike execute, headIn is the form row itself, so the keys derived below are also
            // written into the search row.
            DataRow headIn = search.current();

            // Same "->" split as execute. Example: "A->B" sets Class1_ "A" and Class2_ "B".
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);

            // Stock range here uses "-". Example: "5 - 20" gives Stock_From "5" and Stock_To "20";
            // a single value sets neither.
            String[] list = fdStock.getString().trim().split("-");
            if (list.length > 1) {
                headIn.setValue("Stock_From", list[0].trim());
                headIn.setValue("Stock_To", list[1].trim());
            }

            // A first visit with neither a submit nor a pageno parameter shows only the search
            // form.
            String submit = this.getRequest().getParameter("submit");
            String pageNo = this.getRequest().getParameter("pageno");
            if (Utils.isEmpty(submit) && Utils.isEmpty(pageNo)) {
                return jspPage;
            }

            // On failure the else branch below shows the message and no grid.
            ServiceSign svr = StockServices.SvrLotNo.commodityValidity.callLocal(this, headIn);
            if (!svr.isFail()) {
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                DescSpecField col01 = new DescSpecField(grid, "品名规格", "PartCode_");
                col01.setShortName("");
                StringField col02 = new StringField(grid, "单位", "Unit_", 3);
                StringField col03 = new StringField(grid, "批号", "LotNo_", 5);
                DoubleField col04 = new DoubleField(grid, "入库数量", "InNum_");
                // Both quantity cells link to lotNoDetail with the row's product code and lot
                // number.
                col04.createUrl((ds, url) -> {
                    url.setSite("TFrmPartStock.lotNoDetail");
                    url.putParam("partCode", ds.getString("PartCode_"));
                    url.putParam("lotNo", ds.getString("LotNo_"));
                });
                DoubleField col05 = new DoubleField(grid, "出库数量", "OutNum_");
                col05.createUrl((ds, url) -> {
                    url.setSite("TFrmPartStock.lotNoDetail");
                    url.putParam("partCode", ds.getString("PartCode_"));
                    url.putParam("lotNo", ds.getString("LotNo_"));
                });
                DoubleField col06 = new DoubleField(grid, "结余数量", "SurplusNum_");
                StringField col07 = new StringField(grid, "生产日期", "ProductionDate_", 5);
                StringField col08 = new StringField(grid, "过期时间", "ExpirationTime_", 5);

                // Colours by days left until expiry. Examples: 2 days gives a yellow highlight; -1
                // (expired yesterday) gives red; exactly 0 or more than 3 days prints the plain
                // date.
                col08.createText((record, html) -> {
                    Datetime receiveDate = record.getFastDate("ExpirationTime_");
                    Datetime today = new Datetime();
                    if (receiveDate.subtract(Datetime.DateType.Day, today) <= 3 && receiveDate.subtract(Datetime.DateType.Day, today) > 0) {
                        html.println("<span style=\"background-color:yellow;font-weight: bold;padding-right:0em\">%s</span>", receiveDate.getDate());
                    } else if (receiveDate.subtract(Datetime.DateType.Day, today) < 0) {
                        html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", receiveDate.getDate());
                    } else {
                        html.println(receiveDate.getDate());
                    }
                });

                StringField col09 = new StringField(grid, "保质期(天)", "WarrantyDay_", 3);

                DoubleField col10 = null;
                StringField col11 = null;
                // 异常原因
                OperaField opera2 = null;
                AbstractGridLine causeLine = null;
                // The extra columns, the grade text, and a second grid line holding the abnormal
                // cause exist only for this corp number.
                if ("224023".equals(this.getCorpNo())) {
                    col10 = new DoubleField(grid, "单轴长度", "length", 3);
                    col11 = new StringField(grid, "等级", "Reject_", 3);
                    col11.setAlign("center");
                    // Grades 1 to 4 print their labels; any other value prints a blank.
                    col11.createText((record, html) -> {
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
                                break;
                        }
                    });

                    opera2 = new OperaField(grid);
                    opera2.setField("opera2").setValue("展开");
                    opera2.setName("异常原因").setShortName("");
                    opera2.createUrl((record, url) -> {
                        // Toggles the element id tr{recNo}_1, which is the second line of the same
                        // grid row.
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    });
                    causeLine = grid.getLine(1);
                    new StringField(causeLine, "", "blank");
                    new StringField(causeLine, "异常原因", "Cause_"); // 第二行
                }

                // Counts rows and sums SurplusNum_ in one pass; lotNo here is a row counter, not a
                // lot number.
                double lotNo = 0;
                double surplusNum = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    lotNo++;
                    surplusNum += dataOut.getDouble("SurplusNum_");
                }
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption("数据合计");
                new StrongItem(new UIComponent(section)).setName("批号笔数").setValue(lotNo);
                new StrongItem(new UIComponent(section)).setName("结余数量汇总").setValue(surplusNum);

                {
                    // The export link passes the service id and export key to
                    // exportCommodityValidity.
                    UISheetExportUrl exp = new UISheetExportUrl(toolbar);
                    UrlRecord urlRecord = exp.addUrl();
                    urlRecord.setName("导出到XLS").setSite("TFrmPartStock.exportCommodityValidity");
                    urlRecord.putParam("service", svr.id());
                    urlRecord.putParam("exportKey", svr.getExportKey());
                }

                // Phones get paired lines, plus one more for the corp-specific columns. Other
                // clients of that corp instead get a per-line visibility rule and a wide cause
                // cell.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col01);
                    grid.addLine().addItem(col02, col03).setTable(true);
                    grid.addLine().addItem(col04, col05).setTable(true);
                    grid.addLine().addItem(col06, col07).setTable(true);
                    grid.addLine().addItem(col08, col09).setTable(true);
                    if ("224023".equals(this.getCorpNo())) {
                        grid.addLine().addItem(col10, col11).setTable(true);
                    }
                } else {
                    if ("224023".equals(this.getCorpNo())) {
                        // 异常原因为空时隐藏第二行
                        grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Cause_"))));
                        // The cause cell spans all master line fields except the first. Example: a
                        // 12-field master line makes it span 11, with the blank cell filling the
                        // first position.
                        causeLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }
            } else {
                jspPage.setMessage(svr.message());
            }
        }
        return jspPage;
    }

    /**
     * 批号明细
     *
     * @return
     */
    public IPage lotNoDetail() {
        // Shows inbound and outbound movements of one lot of one product with their totals, opened
        // from the quantity links of commodityValidity.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartStock", "商品库存管理");
        header.addLeftMenu("FrmPartLotNo", "商品批号查询");
        header.setPageTitle("批号明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        // 使用帮助
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询商品批号进出明细");
        // Parameters come straight from the request; no buffer is used here.
        String partCode = this.getRequest().getParameter("partCode");
        String lotNo = this.getRequest().getParameter("lotNo");

        // Both values are HTML-escaped before going into the help section, since they come from
        // the request.
        section.addLine("批号：%s", escapeHtml(lotNo));
        section.addLine("商品编号：%s", escapeHtml(partCode));

        // Collects every registered lot detail hook so plugins can add grid columns.
        List<TFrmPartStock_lotNoDetailImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmPartStock_lotNoDetailImpl.class);

        DataSet dataOut;
        ServiceSign svr;
        // Any exception from the call or from getDataOutElseThrow ends the page with the exception
        // message and no grid.
        try {
            svr = StockServices.SvrLotNo.searchLotNoDetail.callLocal(this,
                    DataRow.of("PartCode_", partCode, "LotNo_", lotNo));
            dataOut = svr.getDataOutElseThrow();
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            return jspPage;
        }

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        DescSpecField col01 = new DescSpecField(grid, "品名规格", "PartCode_");
        col01.setShortName("");
        DateField col02 = new DateField(grid, "单据日期", "TBDate_");
        TBLinkField col03 = new TBLinkField(grid, "异动单号", "TBNo_");
        RadioField col04 = new RadioField(grid, "类型", "Type_", 3);
        col04.add("入库", "出库");
        StringField col08 = new StringField(grid, "仓别", "CWCode_", 4);
        DoubleField col05 = new DoubleField(grid, "数量", "Num_");
        DoubleField col06 = new DoubleField(grid, "已用数量", "UsedNum_");
        DoubleField col07 = new DoubleField(grid, "剩余数量", "RemainNum");
        TBLinkField col09 = new TBLinkField(grid, "源头单号", "SrcNo_");
        // Called on every client before the phone layout exists.
        pluginsList.forEach(plugin -> plugin.lotNoDetail_attachGrid(grid, false));

        // Phones get five paired lines, then a second hook call with true so plugins can place
        // their columns in them.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col01);
            grid.addLine().addItem(col02, col03).setTable(true);
            grid.addLine().addItem(col04, col08).setTable(true);
            grid.addLine().addItem(col05, col06).setTable(true);
            grid.addLine().addItem(col07, col09).setTable(true);
            pluginsList.forEach(plugin -> plugin.lotNoDetail_attachGrid(grid, true));
        }

        // Type_ 0 counts as inbound; every other value counts as outbound. Example: rows (0, 10),
        // (1, 3), (2, 1) give 10 in and 4 out.
        double inNum = 0, outNum = 0;
        dataOut.first();
        while (dataOut.fetch()) {
            if (dataOut.getInt("Type_") == 0) {
                inNum += dataOut.getDouble("Num_");
            } else {
                outNum += dataOut.getDouble("Num_");
            }
        }
        UISheetLine section4 = new UISheetLine(toolbar);
        section4.setCaption("数据合计");
        new StrongItem(section4).setName("入库合计").setValue(inNum);
        new StrongItem(section4).setName("出库合计").setValue(outNum);
        return jspPage;
    }

    /**
     * 商品批号明细查询
     *
     * @return
     * @throws WorkingException
     */
    public IPage lotNodetailed() throws WorkingException {
        // Searches lot movement lines by date, class, document, lot, document type, warehouse,
        // counterparty and management number, with an export link.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmPartLotNo", "商品批号查询");
        header.setPageTitle("批号明细");

        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmPartStock.lotNodetailed"})) {

            UIFormHorizontal search = page.createSearch(buffer);
            // 开始时间
            DateField startDate = new DateField(search, "起始时间", "startDate_");
            startDate.setPlaceholder("yyyy-MM-dd");
            startDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Both dates start at today, so the default range covers a single day.
            search.current().setValue(startDate.getField(), new FastDate());

            // 结束时间
            DateField endDate = new DateField(search, "截止时间", "endDate_");
            endDate.setPlaceholder("yyyy-MM-dd");
            endDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(endDate.getField(), new FastDate());

            // 商品类别
            StringField partClass = new StringField(search, "商品类别", "PartClass_");
            partClass.setPlaceholder("请点击选择大类");
            partClass.setReadonly(true);
            partClass.setDialog("showProductClassDialog");

            // 商品详情
            new StringField(search, "异动单号", "TBNo_");
            new StringField(search, "品名", "Desc_");
            new StringField(search, "规格", "Spec_");
            new StringField(search, "批号", "LotNo_");
            if ("224023".equals(this.getCorpNo())) {
                //增加批号等级
                OptionField level = new OptionField(search, "等级", "Reject_");
                level.put("", "所有等级");
                level.put("1", "合格");
                level.put("2", "让步接收");
                level.put("3", "不合格");
                level.put("4", "废品");
            }

            //增加单据类别
            OptionField type = new OptionField(search, "单据类别", "TB_");
            // Document type codes the service filters on; the empty key means all types.
            type.put("", "所有类别");
            type.put("AB", "进货单");
            type.put("BG", "进货退回单");
            type.put("BC", "销售单");
            type.put("AG", "销售退回单");
            type.put("BA", "领料单");
            type.put("AM", "领料退回单");
            type.put("AD", "完工入库单");
            type.put("AE", "盘点单");
            type.put("AH", "调拨单");
            type.put("AL", "拆装单");
            type.put("AO", "其他入库单");
            type.put("BO", "其他出库单");

            // 分仓查询
            OptionField fdCWCode = new OptionField(search, "分仓查询", "CWCode_");
            // Uses the parameterless getAllCW, so the first option reads all warehouses.
            List<CWCode_Recoder> CWCode_list = getAllCW();
            for (CWCode_Recoder list : CWCode_list) {
                fdCWCode.put(list.getCode(), list.getName());
            }


            // 往来对象
            new StringField(search, "对象名称", "ShortName_");

            // 管理编号
            new StringField(search, "管理编号", "ManageNo_").setPlaceholder("请输入订单管理编号");

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // readAll returns a ButtonField; the service runs only when it is non-null or a pageno
            // parameter is present.
            ButtonField readAll = search.readAll();
            DataRow dataRow = search.current();

            // Each class level becomes partClass1_, partClass2_ and so on. Example: "A->B" sets
            // partClass1_ "A" and partClass2_ "B"; an empty value sets partClass1_ to "".
            String[] partStrings = dataRow.getString("PartClass_").split("->");
            for (int i = 0; i < partStrings.length; i++) {
                dataRow.setValue(String.format("partClass%s_", i + 1), partStrings[i]);
            }

            DataSet dataSet;
            // Without a submit or page request, svr stays the uncalled service sign, and the grid
            // and export link are built from it as it is.
            ServiceSign svr = StockServices.SvrLotNo.lotNodetailed;
            if (readAll != null || !Utils.isEmpty(this.getRequest().getParameter("pageno"))) {
                // Asks the service to include the warehouse code, shown in the CWCode_ column.
                dataRow.setValue("ShowCwCode", true);
                svr = svr.callLocal(this, dataRow);
                // A failure only sets the page message; the grid is still built from whatever
                // dataOut holds.
                svr.isFail(msg -> page.setMessage(msg));
            }

            dataSet = svr.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataSet);
            ItField col1 = new ItField(grid);
            StringField col2 = new StringField(grid, "往来对象", "ShortName_", 4);
            AbstractField col3 = new TBLinkField(grid, "异动单号", "TBNo_").setShortName("");
            DateField col7 = new DateField(grid, "异动日期", "TBDate_", 4);
            DescSpecField col5 = new DescSpecField(grid, "品名规格", "PartCode_");
            col5.setShortName("");
            StringField col6 = new StringField(grid, "批号", "LotNo_", 4);
            StringField col8 = new StringField(grid, "数量", "Num_", 2);
            StringField col9 = new StringField(grid, "单位", "Unit_", 2);
            //仓别
            StringField col14 = new StringField(grid, "仓别", "CWCode_", 2);

            // Grade, joint count and abnormal cause columns are added only for one corp number.
            if ("224023".equals(this.getCorpNo())) {
                //增加等级
                RadioField col10 = new RadioField(grid, "等级", "Reject_", 2);
                // The first label is empty, so grade 0 prints nothing and 1 to 4 print their grade
                // names.
                col10.add("", "合格", "让步接收", "不合格", "废品");

                // 接头数和异常原因
                new StringField(grid, "接头数", "JTS_", 2);
                new StringField(grid, "异常原因", "Cause_", 4);
            }

            //增加类型
            RadioField col13 = new RadioField(grid, "类型", "Type_", 2);
            col13.add("入库", "出库");


            UIToolbar toolbar = page.getToolBar(this);
            UISheetExportUrl exportUrl = new UISheetExportUrl(toolbar);
            UrlRecord url = exportUrl.addUrl();
            url.setName("导出到文件");
            url.setSite("TFrmPartStock.executeLotNodetailed");
            // The export key is built from the service input, so the export repeats this search's
            // conditions.
            url.putParam("service", svr.id());
            url.putParam("exportKey", ServiceExport.build(this, svr.dataIn()));

            // Phones get five paired table lines; the corp-specific columns are not placed in
            // them.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col7).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col14, col13).setTable(true);
            }
        }
        return page;
    }

    /**
     * 发起打印操作
     *
     * @return
     */
    public IPage sendPrint() {
        // Prepares a print request for the checked lots and hands over to FrmSendPrint. Two
        // buffers are open: the print form's, which receives the command data, and the lot-number
        // page's, which receives error messages shown after a redirect back.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmSendPrint"});
             MemoryBuffer lotBuff = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{this.getUserCode(), "FrmPartLotNo"})) {
            // The opera parameter carries the quantity entered on the lot page and is stored as
            // InNum.
            String printClassName = this.getRequest().getParameter("printClassName");
            String num = this.getRequest().getParameter("opera");
            buff.setValue("InNum", num);
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", printClassName);
            buff.setValue("lastUrl", "FrmPartLotNo");
            //获取checbox选中的批号和商品编号
            String[] checkBoxs = getRequest().getParameterValues("checkBoxName");
            // With nothing checked, a message is left for the lot page and no print data beyond
            // the fields already set is prepared.
            if (null == checkBoxs || 0 == checkBoxs.length) {
                lotBuff.setValue("msg", "请先勾选需要打印的明细");
                return new RedirectPage(this, "FrmPartLotNo");
            }

            //批量获取uid
            StringBuilder uids = new StringBuilder();
            for (String checkBox : checkBoxs) {
                // Each value must contain at least two backtick-separated parts, in the order lot
                // number then product code, as built by searchLotNo_GridSelect.
                String[] arr = checkBox.split("`");
                String lotNo = arr[0];
                String partCode = arr[1];
                // Looks up the box detail records for this product and lot; only the UID_ of the
                // current, first row is used.
                DataSet dataSet = EntityMany.open(this, ProdayDetailEntity.class, (Consumer<SqlWhere>) where -> {
                    where.eq("PartCode_", partCode);
                    where.eq("LotNo_", lotNo);
                }).dataSet();
                // A lot with no box detail records stops the whole request with a message naming
                // that lot.
                if (dataSet.eof()) {
                    lotBuff.setValue("msg", String.format("未找到批号 %s 的分箱维护信息", lotNo));
                    return new RedirectPage(this, "FrmPartLotNo");
                }
                uids.append(dataSet.getString("UID_")).append(",");
            }
            // Drops the trailing comma. Example: UIDs "U1" and "U2" build "U1,U2," and store
            // "U1,U2". At least one UID exists here, because the empty checkbox case already
            // returned.
            buff.setValue("UIDS", uids.toString().substring(0, uids.toString().length() - 1));

            // Service id, export key and class name from the request are bundled as a JSON string
            // for the print form.
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // Adds a key named after the print class with an empty value.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * 修改等级
     *
     * @return
     */
    public IPage updateReject() {
        // Changes the grade of the checked lots through the manufacture service, then redirects to
        // the lot page with a success or failure message in its buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmPartLotNo"})) {
            //获取checbox选中的批号和商品编号
            String[] items = getRequest().getParameterValues("checkBoxName");
            // opera holds the new grade code and cause the abnormal reason; both apply to every
            // checked lot.
            String reject = getRequest().getParameter("opera");
            String cause = getRequest().getParameter("cause");
            if (null == items || 0 == items.length) {
                buff.setValue("msg", "请先勾选需要修改等级的明细");
                return new RedirectPage(this, "FrmPartLotNo");
            }
            //组装条件
            DataSet dataSet = new DataSet();
            // The head carries the shared grade, cause and a choose flag; each body row names one
            // lot by lot number and product code.
            dataSet.head().setValue("Reject_", reject);
            dataSet.head().setValue("Cause_", cause);
            dataSet.head().setValue("choose", true);
            for (String item : items) {
                dataSet.append();
                // Same backtick layout as sendPrint: the first part is the lot number, the second
                // the product code.
                dataSet.setValue("LotNo_", item.split("`")[0]);
                dataSet.setValue("PartCode_", item.split("`")[1]);
            }
            // Failure messages are read from the dataOut of the call.
            ServiceSign svr = ManufactureServices.TAppODToTB.updateReject.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "修改成功");
            }
            return new RedirectPage(this, "FrmPartLotNo");
        }
    }

    /**
     * Groups current stock by customer, with a customer filter and a load limit. The menu link to
     * it is shown only for one corp number.
     */
    public IPage cusStockTotal() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartStock", "商品库存管理");
        header.setPageTitle("库存统计报表");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {// 使用帮助
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("按客户分组进行统计库存");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmPartStock.cusStockTotal"})) {

            UIFormHorizontal search = jspPage.createSearch(buff);
            // Posts back to the same route so results appear under the form.
            search.setAction("TFrmPartStock.cusStockTotal");
            // 客户查询
            CodeNameField cusCode = new CodeNameField(search, "客户搜索", "CusCode_");
            cusCode.setDialog(DialogConfig.showCusDialog());
            cusCode.setReadonly(true);


            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            // 默认500笔
            search.current().setValue(fdMaxRecord.getField(), 500);

            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // Runs on every visit, including the first one, using the default 500-row limit.
            ServiceSign svr = StockServices.SvrLotNo.cusStockTotal.callLocal(this, search.current());
            if (svr.isFail()) {
                // Returns the page with only the failure message.
                return jspPage.setMessage(svr.dataOut().message());
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col3 = new StringField(grid, "客户简称", "CusName_", 5);
            StringField col4 = new StringField(grid, "业务人员", "SalesName_", 5);
            DoubleField col6 = new DoubleField(grid, "当前库存", "Stock_");
            // Phones get two lines: row number with customer, then salesperson with stock.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col4, col6).setTable(true);
            }

            {// 数据合计
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption("数据合计");
                // Total of Stock_ over all returned customer rows.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Stock_").run();
                new StrongItem(section).setName("数量合计").setValue(sum.getDouble("Stock_"));
            }
        }
        return jspPage;
    }

    /**
     * Replaces the five HTML-special characters with entities and copies every other character
     * unchanged; null comes back as null. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Routes a function id to the method of the same name through the base class's default
     * dispatch, so every public page method here can be reached by its route name.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
