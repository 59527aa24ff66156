/*
 * Web controller for warehouse-to-warehouse stock transfer documents (numbers starting "AH"). Each
 * public method is a page action reached by the name "TFrmTranAH.<method>": page actions build a
 * search form, call a stock, trade or admin service, and render the result as a grid. Mutating
 * actions load the document, change its rows, save it and redirect back with a message. State
 * moves between actions through per-user MemoryBuffer entries keyed by user code plus an action
 * name. The "TFrmTranAH.modify" entry is central: it holds the open document number and its source
 * and target warehouses, and the import, append, security-code and print actions all read them. A
 * new document is created by a chain of actions: appendStep1, selectStockCW, appendStep2,
 * selectStockCW again, then appendHead, which opens modify on the new number.
 */
package site.obvoro.stock.ah;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.StockCWListEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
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
import site.obvoro.mis.other.HistoryLevel;

/**
 * Registers the form under the TStock module and requires the "stock.tran.ah" permission. Spring
 * prototype scope gives each request its own instance, so no instance state is carried between
 * actions. Everything that must survive a redirect goes through MemoryBuffer instead.
 */
@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ah")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-12")
public class TFrmTranAH extends CustomForm implements ShoppingForm {
    /**
     * Used only to log failures of the warehouse checks in the modify toolbar, which are swallowed
     * so the page still renders.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmTranAH.class);

    /**
     * List page. A search row is seeded with defaults, the VuiForm blocks are added, and the
     * request is read into the row. The row goes to the TAppTranAH Search service, and the rows it
     * returns are drawn as phone chunks or a desktop grid, with toolbar links and export links
     * added afterwards.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        // One page object collects header, footer, scripts, content and toolbar. It is returned on
        // both the success path and the search-failure path.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("库别调拨单");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加单据", "TFrmTranAH.appendStep1");

        // The passport is checked later so the export links appear only for users who hold the
        // output right on "stock.tran.ah".
        PassportRecord ps = new PassportRecord(this, "stock.tran.ah");

        // This buffer, keyed by user and "TFrmTranAH", is attached to the search form and also
        // carries the one-shot "msg" that other actions leave for the list page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH")) {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");

            // These client functions come from the page's shared scripts and run after render.
            // They tidy hidden fields, enable row checking and restore the scroll position.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 查询条件
            DataRow searchData = new DataRow();
            // Defaults written into the same row the form later fills from the request. The row is
            // then passed whole to the Search service. The number filter "AH*", the current-month
            // date range and the 500-row cap apply whenever the request leaves a field alone.
            searchData.setValue("TBNo_", "AH*");
            searchData.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            searchData.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            // Status_ starts as the text "-2" and is sent to Search unchanged unless the status
            // block supplies another choice.
            searchData.setValue("Status_", "-2");
            searchData.setValue("MaxRecord_", 500);
            // The form binds to the buffer and to searchData. strict(false) relaxes the form's
            // field checking, and the action posts back to this same list page by class name.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(searchData);
            search.strict(false);
            search.action(this.getClass().getSimpleName());

            // The default style is the factory used for every search block below, so all blocks
            // share one look.
            var style = search.defaultStyle();
            // 资料搜索 + 搜索按钮
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));

            // Advanced blocks start hidden on phones. Desktop switches them to select-to-show, so
            // the same blocks are built once with a display mode chosen per device.
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phone and desktop use different template ids, so the saved block configuration that
            // loadConfig reads is kept separately for each device.
            if (isPhone()) {
                // 模版id
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                // 模版id
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 单号
            search.addBlock(style.getString("调拨单号", "TBNo_")).display(display);
            // 日期范围
            search.addBlock(style.getDateRange("日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(display);
            // 制单人员
            boolean showAllCus = ShowAllCus.isOn(this);
            // The creator filter appears only when the ShowAllCus user option is on. Without it
            // the block is not added, and AppUser_ is never filled from the form.
            if (showAllCus) {
                search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())).display(display);
            }
            // 状态
            SsrBlock statusMap = search.addBlock(StatusField.get("Status_"));
            // Asks the TB-options service whether workflow is enabled for the AH document type.
            // getHeadOutElseThrow makes a failed lookup throw out of execute instead of quietly
            // defaulting.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.AH.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // With workflow on, status "2" is added to the status choices under the sign-off
            // label. The modify page treats status 2 as the state that shows workflow buttons and
            // the sign-off record link.
            if (workFlowEnabled) {
                statusMap.toMap("2", "签核状态");
            }
            // 调出/入仓
            search.addBlock(style.getString("调出仓别", "SrcWHCode_").dialog(DialogConfig.showPartStockDialog())).display(display);
            search.addBlock(style.getString("调入仓别", "TarWHCode_").dialog(DialogConfig.showPartStockDialog())).display(display);
            // 调拨状态
            FormStringField statusString = style.getString("调拨状态", "WayStatus_");
            // Transit-state choices: empty means all, 0 normal, 1 in transit, 2 arrived. The
            // modify header uses the same three codes for its read-only WayStatus_ field.
            statusString.toMap("", "所有");
            statusString.toMap("0", "普通");
            statusString.toMap("1", "在途");
            statusString.toMap("2", "到货");
            search.addBlock(statusString).display(display);

            // The saved block configuration is loaded before the request is read, so readAll works
            // over the final set of blocks.
            search.loadConfig(this);
            // The second argument names the submit button. After this call searchData holds the
            // merged defaults and request values that are sent to Search.
            search.readAll(this.getRequest(), "submit");

            // The service result is kept as svr, not only its data, because its id and export key
            // feed the export links further down.
            var svr = StockServices.TAppTranAH.Search.callLocal(this, searchData);
            // On failure only the message and the search form are shown. No grid, toolbar or
            // buffered message is added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // Every row renderer below reads this one dataset through its cursor. The row lambdas
            // therefore see whichever record is current while rendering.
            DataSet dataOut = svr.dataOut();
            // The phone branch builds three two-slot blocks per record instead of a grid.
            // Grid-only features such as column customisation and the secondary lines are skipped
            // on phones.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();

                // 主区块
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The number slot's link is computed per record by a supplier that reads TBNo_
                // from the dataset's current row. For document AH001 the link opens
                // TFrmTranAH.modify with tbNo=AH001.
                block1.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAH.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                // 子区块
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("调拨日期", "TBDate_"));
                block2.slot1(chunkStyle.getRowNumber("印数", "PrintTimes_"));

                // 子区块
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString2("调出仓", "SrcWHCode_"));
                block3.slot1(chunkStyle.getRowString2("调入仓", "TarWHCode_"));
            } else {
                // Desktop grid: fixed columns first, then optional columns that GridColumnsManager
                // may show, hide or reorder per user.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // Shows TBNo_ together with Status_, so the column can mark the document state
                // next to its number. The link is built per record to open modify for that number.
                TBNoField col1 = new TBNoField(grid, "调拨单号", "TBNo_", "Status_");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmTranAH.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, "调拨日期", "TBDate_");
                new StringField(grid, "调出仓", "SrcWHCode_", 4);
                new StringField(grid, "调入仓", "TarWHCode_", 4);
                new DoubleField(grid, "印数", "PrintTimes_", 3);
                // For corp numbers 212011 and 212016 the ManageNo_ column carries a different
                // caption. The data field is the same for every corp; the modify page applies the
                // same rule.
                if ("212011".equals(this.getCorpNo()) || "212016".equals(this.getCorpNo())) {
                    new StringField(grid, "FBA编号", "ManageNo_", 6);
                } else {
                    new StringField(grid, "管理编号", "ManageNo_", 6);
                }
                // These columns are kept in variables because they are the optional set handed to
                // GridColumnsManager below.
                DateTimeField col7 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
                StringField col8 = new StringField(grid, "物流单号", "Logistics_", 5);
                StringField col9 = new StringField(grid, "追踪单号", "TrackNo_", 5);
                StringField col10 = new StringField(grid, "目的地仓", "DestinationCWCode_", 4);
                CusField col11 = new CusField(grid, "客户", "CusCode_", "CusName_");
                DoubleField col12 = new DoubleField(grid, "总重量", "TWeight_", 3);
                DoubleField col13 = new DoubleField(grid, "总箱数", "TBoxNumber_", 3);

                var line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_");

                var line2 = grid.getLine(2);
                new StringField(line2, "", "blank");
                new StringField(line2, "签核进度", "CheckRecord", 2).setReadonly(true);

                // Only these seven columns are user-configurable. The columns before them always
                // render in the order they were created.
                List<AbstractField> items = new ArrayList<>();
                items.add(col7);
                items.add(col8);
                items.add(col9);
                items.add(col10);
                items.add(col11);
                items.add(col12);
                items.add(col13);

                // The layout is stored under the class simple name "TFrmTranAH".
                // setExecuteCustomGrid edits that same key through its owner page. The last
                // argument tells the manager whether any rows exist.
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo(TFrmTranAH.class.getSimpleName(), items, grid.dataSet().size() > 0);
                // Runs for each secondary line before output. A line whose field list mentions
                // Remark_ is the remark line and any other is the sign-off line, and each is
                // hidden when its value is empty. For example, a record with remark "urgent" and
                // no CheckRecord shows only the remark row.
                grid.setBeforeOutput((line) -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });
                // The second cell spans every master column except one, leaving room for the blank
                // first cell. With 14 master fields, cell 1 spans 13 columns. This must run after
                // all master columns exist, or the span comes out too short.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // The toolbar gets help text, quick links to related document lists and the arrival
            // query, and, when allowed, export links.
            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("库存调拨单");

            // Quick links to the sales, retail and stocktaking forms and to the arrival query page
            // of this form.
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName("销售单");
            url1.setSite("TFrmTranBC");
            UrlRecord url2 = section2.addUrl();
            url2.setName("零售单");
            url2.setSite("TFrmTranBE");
            UrlRecord url3 = section2.addUrl();
            url3.setName("盘点单");
            url3.setSite("TFrmTranAE");
            UrlRecord url7 = section2.addUrl();
            url7.setName("调拨到货查询");
            url7.setSite("TFrmTranAH.arrival");

            // The column-customisation link is offered only off-phone, because the phone layout
            // never uses GridColumnsManager.
            if (!this.getClient().isPhone()) {
                UrlRecord url4 = section2.addUrl();
                url4.setName("表格自定义");
                url4.setSite("TFrmTranAH.setExecuteCustomGrid");
            }
            // Plugins may add further links to the same section for the "execute" page.
            Plugins.attachMenu(this, section2, "execute");

            // Export links need at least one row and the output right. Both pass the search
            // service id and export key, so the export action can repeat exactly this search.
            if (dataOut.size() > 0 && ps.isOutput()) {
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url5 = section3.addUrl();
                url5.setName("导出所有的调拨单明细").setSite("TFrmTranAH.exportDetail");
                // The detail export and the list export share the same service id and key. They
                // differ only in the export action they open.
                url5.putParam("service", svr.id());
                url5.putParam("exportKey", svr.getExportKey());

                UrlRecord url6 = section3.addUrl();
                url6.setName("导出所有的调拨单清单").setSite("TFrmTranAH.exportList");
                url6.putParam("service", svr.id());
                url6.putParam("exportKey", svr.getExportKey());
            }

            // A message left by another action is shown once and then cleared, so a refresh does
            // not show it again.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of one document. "TFrmTranAH.modify" is the page to return to and
     * "TFrmTranAH.export" is the export id; the service and key come from the request built by
     * initExportFile.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAH.modify", "TFrmTranAH.export");
    }

    /**
     * Detail export of the list's search result. The download service is swapped to getDetailData,
     * so the file holds line details rather than the rows the list shows.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .setDownloadService(StockServices.TAppTranAH.getDetailData)
                .export("TFrmTranAH", "TFrmTranAH.exportDetail");
    }

    /**
     * Plugin hook for the modify page's print section. initPrintReport calls each implementation
     * once, after the built-in print link, passing the section, the export descriptor, the
     * document number and the status text, so a plugin can add its own link.
     */
    public interface TFrmTranAH_modifyImpl extends PluginsImpl {
        /**
         *  生成调拨单的url，添加一个申请出库单连接
         *
         * @param sheetUrl  菜单栏
         * @param export  导出组件
         * @param service   服务名
         * @param key   key
         */
        void modify_attachUrl(UISheetUrl attachUrl, ExportFile export, String encodedTbNo, String status);
    }

    /**
     * Edit page for one document, built by CustomModifyDocument. The anonymous subclass supplies
     * hooks for scripts, head fields, body columns, footer, totals, toolbar links, exports, prints
     * and buffer updates. The service names must be set before execute(), which downloads the
     * document and calls those hooks.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", "库别调拨单");
        header.setPageTitle("修改库别调拨单");

        // Read once, then used by the body columns: the package-count column Num1_ is editable
        // only when this option is on and the document is at status 0.
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        // When the FrmPartSecurity menu is ordered, every body row gets a scan column for security
        // codes. deleteBody and contentDeleteBody use the same test before releasing codes.
        boolean isPartSecurityMenu = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        // Plugins are collected before the builder exists, so initPrintReport can loop over them.
        List<TFrmTranAH_modifyImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmTranAH_modifyImpl.class);
        // Hooks are listed in the order they are defined, not the order execute() calls them. Each
        // hook gets the components it fills.
        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            // Adds the security-code scan script and the modify script, then starts them with the
            // document status. The status is read from the head form's current record.
            @Override
            public void initScript(UIFormHorizontal search) {
                jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
                jspPage.addScriptFile("js/stock/ah/TFrmTranAH_modify.js");
                // The status is read once here. The script calls below embed it as a literal, so
                // it must be numeric text.
                int status = search.current().getInt("Status_");
                // page_main and initStatusImg both receive the status. initTran receives the
                // auto-save interval that the TranAutoSave option returns for this user.
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    // The interval is quoted in the generated JavaScript, so it reaches initTran
                    // as a string.
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                    html.println("initStatusImg(%s);", status);
                });
                // A hidden block for the workflow sign-off remark. Its confirm button calls
                // submitCheck with "TFrmTranAH.check", and the check action reads the remark and
                // decision from the request.
                jspPage.appendContent(html -> {
                    // 签核备注
                    html.println("<div id='checkRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                    html.println("placeholder='在此输入签核备注' />");
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    html.println("<button onclick='submitCheck(\"TFrmTranAH.check\")'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });
            }

            // Head fields. The warehouses are read-only because they are fixed when the document
            // is created in the append steps.
            @Override
            public void initHeadFields(UIFormHorizontal search) {
                // Status_ is hidden but still rendered, so the page scripts can read the document
                // state.
                new StringField(search, "单据状态", "Status_").setHidden(true);
                new StringField(search, "调拨单号", "TBNo_").setReadonly(true);
                new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}")
                        .setRequired(true);
                // Same corp rule as the list page: 212011 and 212016 relabel ManageNo_. The field
                // stays editable for everyone.
                if ("212011".equals(getCorpNo()) || "212016".equals(getCorpNo())) {
                    new StringField(search, "FBA编号", "ManageNo_");
                } else {
                    new StringField(search, "管理编号", "ManageNo_");
                }
                StringField colRemark = new StringField(search, "备注", "Remark_");
                // For corp 131001 the remark is chosen from a dialog and cannot be typed directly.
                if ("131001".equals(getCorpNo()))
                    colRemark.setDialog("showAHRemarkDialog").setReadonly(true);
                // Only corp 224023 gets the send/receive category field, with RDName_ shown beside
                // the code.
                if ("224023".equals(getCorpNo())) {
                    CodeNameField rdCodeField = new CodeNameField(search, "收发类别", "RDCode_");
                    rdCodeField.setNameField("RDName_");
                    rdCodeField.setDialog("showReceiveDispatchDialog");
                }
                // Source, target and end warehouses all use the part-stock dialog but are
                // read-only here, so the dialog cannot change them from this page.
                new StringField(search, "调出仓别", "SrcWHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                new StringField(search, "调入仓别", "TarWHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                new StringField(search, "终点仓", "EndWHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                // Shows the same transit-state codes as the list filter: 0 normal, 1 in transit, 2
                // arrived. It is read-only because transit state is managed elsewhere.
                new OptionField(search, "调拨状态", "WayStatus_")
                        .put("0", "普通").put("1", "在途").put("2", "到货").setReadonly(true);
                // The logistics caption for corps 212011 and 212016 is a link to selectLogistics,
                // where the logistics fields are edited.
                if ("212011".equals(getCorpNo()) || "212016".equals(getCorpNo()))
                    new StringField(search, "<a href=\"TFrmTranAH.selectLogistics\">物流公司</a>", "Logistics_").setReadonly(true);
                new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);
            }

            // Body columns. status 0 is the only state in which quantities, remarks, per-row
            // source warehouses and deletion are editable. The returned field becomes the row's
            // view link in the builder.
            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                // 序号
                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                // 商品编号
                StringField col0 = new StringField(grid, "商品编号", "PartCode_", 6);
                // 品名规格，不使用简称
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                // 计量单位
                new StringField(grid, "单位", "Unit_", 3);
                StringField col7 = null;
                DoubleField col8 = null;
                // These two corps also get a per-row manage number and in-transit days. Both stay
                // null for other corps, and the phone layout passes the null col7 into a line
                // unchanged.
                if ("212011".equals(getCorpNo()) || "212016".equals(getCorpNo())) {
                    // FBA编号
                    col7 = new StringField(grid, "FBA编号", "ManageNo_", 6);
                    col7.setReadonly(status != 0);
                    // 在途天数
                    col8 = new DoubleField(grid, "在途天数", "WayDays_", 4);
                    col8.setReadonly(status != 0);
                }
                // 调出仓库
                StringField col2 = new StringField(grid, "调出仓别", "SrcCWCode_", 4);
                // Corps 912004 and 131001 may pick a source warehouse per line. The editor also
                // submits PartCode_, so selectCWCode has the part when it looks up warehouses.
                if ("912004".equals(getCorpNo()) || "131001".equals(getCorpNo())) {
                    col2.setReadonly(status != 0);
                    col2.setOnclick("selectCWCode(this)");
                    // Adding PartCode_ to the editor's data fields is what carries the part code
                    // to the client-side warehouse chooser.
                    col2.getEditor().getDataField().add("PartCode_");
                }
                // 生产批号
                StringField col9 = new StringField(grid, "批号", "LotNo_", 6);
                // 调出库存
                DoubleField col3 = new DoubleField(grid, "调出仓库存", "Stock_", 5);
                // 调入仓别
                StringField col4 = new StringField(grid, "调入仓别", "TarCWCode_", 4);
                // 调入件数
                DoubleField col5 = new DoubleField(grid, "调入件数", "Num1_", 4);
                // Editing the package count triggers onGridEdit, which is expected to keep Num_
                // and Num1_ consistent through Rate1_ on the client.
                col5.getEditor().setOnUpdate("onGridEdit()");
                // Editable only when both conditions hold. For example, status 0 with package
                // input off still shows Num1_ read-only.
                col5.setReadonly(status != 0 || !showNum1);
                // 包装量
                DoubleField col11 = new DoubleField(grid, "包装量", "Rate1_", 0);
                DoubleField col6 = new DoubleField(grid, "调入数量", "Num_", 4);
                col6.getEditor().setOnUpdate("onGridEdit()");
                col6.setReadonly(status != 0);
                // 显示出修改按钮
                OperaField opera = new OperaField(grid);
                opera.setName("查看");
                // The delete column supplied by the builder is added only at status 0, so
                // confirmed documents show no delete action.
                if (status == 0)
                    grid.addComponent(fdDelete);
                // The remark toggle column. Its link is a JavaScript call, not a page URL.
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue("备注");
                opera2.setName("备注");
                opera2.setShortName("");
                // Toggles the secondary line whose id is built from the record number. Row 3
                // toggles "tr3_1", which is the remark line created next.
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')",
                            record.dataSet().recNo()));
                });
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField col12 = new StringField(line1, "备注", "Remark_", 2);
                col12.setReadonly(status != 0);
                // 让它占满整行
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                OperaField fdScan = null;
                // The scan column appears only with the security menu. Its JavaScript link passes
                // document number, line, status, an empty slot, part code and source warehouse to
                // the securityCode page.
                if (isPartSecurityMenu) {
                    fdScan = new OperaField(grid);
                    fdScan.setField("opera3");
                    fdScan.setValue("扫描");
                    fdScan.setShortName("");
                    // The status is formatted into the link, so the scan page receives it and can
                    // lock scanning when the status is 1.
                    fdScan.createUrl((record, url) -> url
                            .setSite("javascript:scanSecurityCode('TFrmTranAH.securityCode','%s','%s','%s','','%s','%s')",
                                    record.getString("TBNo_"), record.getString("It_"), status, record.getString("PartCode_"), record.getString("SrcCWCode_")));
                }
                OperaField operaCopy = null;
                // The copy column exists only for corps 212011 and 212016. Its link is filled only
                // at status 0, and for other states the URL keeps no target.
                if ("212011".equals(getCorpNo()) || "212016".equals(getCorpNo())) {
                    operaCopy = new OperaField(grid);
                    operaCopy.setField("opera4")
                            .setValue("复制")
                            .setShortName("");
                    // The link targets copyItem with this row's document number and line number.
                    // copyItem duplicates the line through the copyItem service.
                    operaCopy.createUrl((record, url) -> {
                        if (status == 0) {
                            url.setSite("TFrmTranAH.copyItem")
                                    .putParam("tbNo", record.getString("TBNo_"))
                                    .putParam("it", record.getString("It_"));
                        }
                    });
                }
                // Phone layout: a title row with actions, then two-column table rows. The edit and
                // scan actions are shown only at status 0.
                if (TFrmTranAH.this.getClient().isPhone()) {
                    if (status == 0)
                        grid.addLine().addItem(it, col1, opera, fdDelete, fdScan);
                    else
                        grid.addLine().addItem(it, col1);
                    // Each addLine groups fields into one visual row. setTable(true) renders the
                    // pair as a small label/value table.
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col11).setTable(true);
                    // On phones Num1_ is a plain input that reports changes through
                    // onGridEdit_phone. The grid editor is replaced so typing works on small
                    // screens.
                    col5.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                        html.println(input, col5.getField(), record.getString(col5.getField()));
                    });
                    // The Num_ input also carries a JSON object in data-num_ with It_, Rate1_ and
                    // Remark_. The phone script can then post the whole line without reading other
                    // cells, for example {"It_":"3","Rate1_":"12","Remark_":""}.
                    col6.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)'/>";
                        // The map is rebuilt per record, and Gson serialises it freshly each time,
                        // so every input holds only its own line's values.
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", record.getString("It_"));
                        map.put("Rate1_", record.getString("Rate1_"));
                        map.put("Remark_", record.getString("Remark_"));
                        html.println(input, col6.getField(), record.getString(col6.getField()), new Gson().toJson(map));
                    });
                    grid.addLine().addItem(col9, col7).setTable(true);
                } else {
                    // Desktop: only part code and lot number are configurable columns. Their
                    // layout is stored under "TFrmTranAH.modify", the key setCustomerGrid edits.
                    List<AbstractField> items = new ArrayList<>();
                    // 放置物料编号
                    items.add(col0);
                    // 放置批号
                    items.add(col9);

                    // this is the anonymous builder here, which is the handle the column manager
                    // receives.
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // The manager gets the data-present flag so it can treat an empty grid
                    // differently when applying the saved layout.
                    gcm.loadFromMongo("TFrmTranAH.modify", items, grid.dataSet().size() > 0);

                    // 备注为空时隐藏备注行
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }
                // The view column is returned so the builder can attach the row's view link to it.
                return opera;
            }

            // Footer buttons depend on state: adding products needs status 0 and the append right,
            // and workflow buttons need status 2.
            @Override
            public void initBottom(UIFooter footer, int status) {
                // Only a status-0 document can receive new lines, so the add and scan buttons are
                // offered nowhere else.
                if (status == 0) {
                    PassportRecord ps = new PassportRecord(this, "stock.tran.ah");
                    // Append right on "stock.tran.ah". selectProduct opens the product picker, and
                    // phones also get a barcode-scan shortcut.
                    if (ps.isAppend()) {
                        footer.addButton("增加", "TFrmTranAH.selectProduct");
                        if (TFrmTranAH.this.getClient().isPhone()) {
                            footer.addButton("扫描", "TWebScanBarcode?show=true");
                        }
                    }
                }
                // flowIt comes from the request, so the workflow buttons act on the step named in
                // the link that opened this page. check sends it back as It_.
                String tbNo = dataOut().head().getString("TBNo_");
                String flowIt = getRequest().getParameter("flowIt");
                // Status 2 is the state the list page labels as sign-off. The workflow buttons
                // post to TFrmTranAH.check.
                if (status == 2)
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, null, "TFrmTranAH.check");
            }

            // A single help line for the toolbar.
            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("维护库别调拨单");
            }

            // Shows the total incoming quantity. The strong item gets id "totalNum", so scripts
            // can update it after edits.
            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // Sum of Num_ over the fetched rows. For example, lines with 3, 5 and 2 give 10.
                double totalNum = 0;
                // The cursor is reset first because earlier hooks may have moved it while
                // rendering.
                dataOut.first();
                while (dataOut.fetch()) {
                    totalNum += dataOut.getDouble("Num_");
                }
                // setId lets the client recalculation write the new total into the same element.
                new StrongItem(section).setName("调入数量").setValue(totalNum).setId("totalNum");
            }

            // Toolbar links depend on state. Import and maintenance links appear at status 0,
            // warehouse-request links at statuses 1, 3 or 4, and the sign-off record at status 2.
            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                // Status and number are read from the head. The number is needed for the
                // lot-number link and the flow-record link.
                int status = dataOut.head().getInt("Status_");
                String tbNo = dataOut().head().getString("TBNo_");
                // 功能附加网址
                if (status == 0) {
                    // All these import and maintenance actions write lines, so they are offered
                    // only while the document is still at status 0.
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    UrlRecord url1 = section2.addUrl();
                    url1.setName("订货单导入");
                    url1.setSite("TFrmTranAH.selectODToAH");
                    UrlRecord url2 = section2.addUrl();
                    url2.setName("零售单导入");
                    url2.setSite("TFrmTranAH.selectBEToAH");
                    UrlRecord url7 = section2.addUrl();
                    url7.setName("销售单导入");
                    url7.setSite("TFrmTranAH.selectBCToAH");
                    UrlRecord url3 = section2.addUrl();
                    url3.setName("重取账面库存");
                    url3.setSite("TFrmTranAH.updateStock");
                    UrlRecord url4 = section2.addUrl();
                    url4.setName("导入调出仓别数据");
                    url4.setSite("TFrmTranAH.appendSrc");
                    // Opens the safe-stock page in a new tab with document type AH and a return
                    // target. That page can send lines back through appendBody, where a part code
                    // may carry a ",quantity" suffix.
                    UrlRecord url = section2.addUrl();
                    url.setName("安全库存预警导入");
                    url.setSite("TSchSafeStock");
                    url.putParam("tb", TBType.AH.name());
                    url.putParam("resultUrl", "TFrmTranAH.modify");
                    url.putParam("resultName", "修改库别调拨单");
                    url.setTarget("_blank");
                    // The Excel import and the grid customisation for modify. importExcel merges
                    // sheet rows into this document.
                    UrlRecord url5 = section2.addUrl();
                    url5.setName("从Excel导入");
                    url5.setSite("TFrmTranAH.importExcel");
                    UrlRecord url6 = section2.addUrl();
                    url6.setName("表格自定义");
                    url6.setSite("TFrmTranAH.setCustomerGrid");
                    // Passes the number explicitly, although importLotNo also reads the source
                    // warehouse from the modify buffer that updateBuffer fills.
                    section2.addUrl().setName("增加批号商品")
                            .setSite("TFrmTranAH.importLotNo")
                            .putParam("tbNo", tbNo);
                }
                // The section for cloud-warehouse request views and the flow record. It is created
                // for every status, though it may stay empty.
                UISheetUrl section3 = new UISheetUrl(toolbar);
                String srcWHCode = dataOut.head().getString("SrcWHCode_");
                String tarWHCode = dataOut.head().getString("TarWHCode_");
                // Any exception from the warehouse checks is logged and swallowed, so the rest of
                // the toolbar still renders.
                try {
                    // The outbound request view needs status 1 or 3 and a source warehouse that
                    // passes checkCwCodeRepair. searchOW then reads SrcWHCode_ from the modify
                    // buffer.
                    if ((status == 1 || status == 3) && ObvoroCommon.checkCwCodeRepair(this, srcWHCode))
                        section3.addUrl().setName("查看出库申请单").setSite("TFrmTranAH.searchOW");
                    // The inbound request view uses status 1 or 4 and the target warehouse.
                    // searchIW reads TarWHCode_ from the buffer.
                    if ((status == 1 || status == 4) && ObvoroCommon.checkCwCodeRepair(this, tarWHCode))
                        section3.addUrl().setName("查看入库申请单").setSite("TFrmTranAH.searchIW");
                } catch (Exception e) {
                    // Only the log records the failure. The user simply sees fewer links.
                    log.error(e.getMessage(), e);
                }
                // The flow record opens through a JavaScript call with the document number, and
                // showFlowRecord renders it.
                if (status == 2)
                    section3.addUrl().setName("查看签核记录")
                            .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }

            // The Excel export link carries the builder's download service and export key, so the
            // export action can fetch this document.
            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                // These go to the export action, which passes them on through ExportExcelQueue.
                UrlRecord url = section.addUrl();
                url.setName("导出到Excel");
                url.setSite("TFrmTranAH.export");
                url.putParam("service", getServiceDownload());
                url.putParam("exportKey", getServiceDownloadExportKey());
            }

            // Builds the print link that sendPrint reads: number, status, export service and key,
            // the report class and the custom print class. Plugins can add links afterwards.
            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                // The status is sent as text because sendPrint compares it with "0" to decide
                // whether the print is an unconfirmed-document print.
                String status = head.getString("Status_");
                UrlRecord url = section.addUrl();
                url.setName("打印调拨单");
                url.setSite("TFrmTranAH.sendPrint");
                url.putParam("tbNo", tbNo);
                url.putParam("service", export.getService());
                url.putParam("key", export.getKey());
                url.putParam("tbNo", tbNo);
                url.putParam("status", status);
                // class names the export used for printing, and printClassName names the custom
                // report. sendPrint copies both into its print parameters.
                url.putParam("class", "TExportTranAH");
                // 自定义打印
                url.putParam("printClassName", "TRptTranAH");
                // Each plugin receives the section after the built-in link has been added, so
                // plugin links follow it.
                pluginsList.forEach(plugin -> plugin.modify_attachUrl(section, export, tbNo, status));
            }

            // After the document loads, its warehouses and line count are stored for later
            // actions, and the cart entry is kept in step with the status.
            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                // The source warehouse is written under two keys because readers differ.
                // importLotNo, selectProduct and selectODToAH read "srcWHCode", while searchOW
                // reads "SrcWHCode_". searchIW reads "TarWHCode_".
                buff.setValue("srcWHCode", head.getString("SrcWHCode_"));
                buff.setValue("SrcWHCode_", head.getString("SrcWHCode_"));
                buff.setValue("TarWHCode_", head.getString("TarWHCode_"));
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                // The shopping bean tracks which documents can receive cart items.
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                // At status 0 the number and its line count are registered; in any other state the
                // entry is removed, so the cart can no longer add lines to a confirmed document.
                if (status == 0)
                    shop.write(TBType.AH, tbNo, dataOut.size());
                else
                    shop.delete(TBType.AH, tbNo);
            }
        };
        // Form identity and the service names the builder calls. Download, modify, status update
        // and workflow status must all be set before execute().
        build.setFormId("TFrmTranAH");
        build.setFormName("库别调拨单");
        build.setServiceDownload("TAppTranAH.download");
        build.setServiceModify("TAppTranAH.modify");
        build.setServiceUpdateStatus("TAppTranAH.update_status");
        build.setServiceWorkFlowStatus("TAppTranAH.updateFlowH_B");
        // execute() downloads the document, runs the hooks and fills jspPage, which is then
        // returned.
        build.execute();
        return jspPage;
    }

    /**
     * Plugin hook for the lot-number picker. Each implementation can add a column after the
     * built-in stock column.
     */
    public interface TFrmTranAH_importLotNoImpl extends PluginsImpl {

        /**
         * 添加一个栏位
         * @param grid  添加栏位的组件
         */
        void importLotNo_attachColumn(DataGrid grid);
    }

    /**
     * Lot picker for the open document. It lists in-stock lots in the source warehouse that the
     * modify buffer holds. Each row's checkbox value "PartCode`LotNo`warehouse" is what
     * importLotNo_AH splits apart.
     */
    public IPage importLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmTranAH.modify", "修改调拨单");
            header.setPageTitle("增加批号商品");
        }
        // Plugins are read once per request and applied to the grid after the stock column.
        List<TFrmTranAH_importLotNoImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmTranAH_importLotNoImpl.class);
        // 取出查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAH.importLotNo"})) {
            // A second buffer, the modify one, is opened only to read the source warehouse that
            // updateBuffer stored there.
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "TFrmTranAH.modify"})) {
                // 读取缓存中的调出仓别
                String cwCode = buffM.getString("srcWHCode");
                // tbNo must come from the request. The link in initLinkOpera supplies it, and the
                // import button and hidden field carry it on from there.
                String tbNo = getRequest().getParameter("tbNo");
                // 下轴按钮
                UIFooter footer = jspPage.getFooter();
                {
                    // The check-all button toggles every checkbox with id "tbNos". The import
                    // button submits form2 to importLotNo_AH with the document number as the opera
                    // parameter, the same route submitForm's second argument takes to
                    // finishArrival.
                    footer.setCheckAllTargetId("tbNos");
                    footer.addButton("导入",
                            String.format("javascript:submitForm('form2','%s','TFrmTranAH.importLotNo_AH');",
                                    jsString(tbNo)));
                    jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
                    jspPage.addScriptCode((html) -> html.print("trCheck();"));
                }
                // 数据查询区
                UIFormHorizontal search = jspPage.createSearch(buff);
                {
                    // The search posts back to this page. Its fields cover code, name, spec, lot
                    // and brand, plus a grade filter for one corp.
                    search.setAction("TFrmTranAH.importLotNo");
                    StringField fdSearchText = new StringField(search, "商品搜索", "SearchText_");
                    fdSearchText.setAutofocus(true);
                    new StringField(search, "品名搜索", "Desc_");
                    new StringField(search, "规格搜索", "Spec_");
                    new StringField(search, "批号搜索", "LotNo_");
                    new StringField(search, "品牌搜索", "Brand_");
                    // Only corp 224023 gets the grade filter. Reject_ values 1 to 4 match the
                    // grade column rendered further down.
                    if("224023".equals(this.getCorpNo())){
                        OptionField fdReject = new OptionField(search, "等级", "Reject_");
                        fdReject.put("", "所有等级");
                        fdReject.put("1", "合格");
                        fdReject.put("2", "让步接收");
                        fdReject.put("3", "不合格");
                        fdReject.put("4", "废品");
                    }
                    // The product class is read-only and chosen through a dialog, so only dialog
                    // values reach the search.
                    StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
                    fdPartClass.setPlaceholder("请点击选择大类");
                    fdPartClass.setReadonly(true);
                    fdPartClass.setDialog("showProductClassDialog");
                    // Hidden fields keep cwCode and tbNo in the form, so a new search post still
                    // carries them.
                    new StringField(search, "cwCode", "cwCode").setHidden(true);
                    search.current().setValue("cwCode", cwCode);
                    new StringField(search, "tbNo", "tbNo").setHidden(true);
                    search.current().setValue("tbNo", tbNo);
                    new ButtonField(search.getButtons(), "查询", "submit", "search");
                }
                // readAll fills the search row from the request and buffer. The two lines below
                // run after it, so the user cannot override them.
                search.readAll();
                // The warehouse is forced to the document's source warehouse, and Stock=true is
                // passed to the lot service. The service row is the search row itself.
                search.current().setValue("CWCode_", cwCode);
                search.current().setValue("Stock", true);
                DataSet dataOut = null;
                {
                    // The same importLotNo service is used here for listing and later, by
                    // importLotNo_AH, for fetching one lot.
                    ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, search.current());
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.dataOut().message());
                        return jspPage;
                    }
                    dataOut = svr.dataOut();
                }
                // 以下为数据输出区
                UIForm form2 = new UIForm(jspPage.getContent());
                // form2 is the form that the footer's import button submits. Its hidden CWCode_
                // carries the source warehouse.
                form2.setId("form2");
                // The warehouse travels twice, inside each checkbox value and as a hidden field.
                // importLotNo_AH reads the copy inside the checkbox value.
                form2.addHidden("CWCode_", cwCode);
                // 创建数据表格
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                // Checkbox column. Every checkbox has the same id "tbNos", which is what the
                // footer's check-all targets.
                AbstractField selectField = new CustomField(grid, "选择", 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                // The value joins part code, lot number and warehouse with backticks. For example
                // "P100`L7`W01" becomes part P100, lot L7, warehouse W01 in importLotNo_AH.
                selectField.createText((record, html) -> {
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
                // Shows the stock of each lot, taken from the "Stock" field of the lot service
                // output.
                DoubleField col3 = new DoubleField(grid, "批号库存", "Stock", 4);
                // Plugins add their columns here, before the corp-specific grade columns.
                pluginsList.forEach(item -> item.importLotNo_attachColumn(grid));
                // For corp 224023: a grade column, a toggle for the abnormal-cause line, and that
                // line itself.
                if("224023".equals(this.getCorpNo())){
                    StringField col5 = null;
                    OperaField opera = null;
                    AbstractGridLine detailLine = null;
                    col5 = new StringField(grid, "等级", "Reject_", 3);
                    col5.setAlign("center");
                    // Maps Reject_ 1 to 4 to qualified, concession, unqualified and scrap. Any
                    // other value, including 0 for an empty field, prints a blank.
                    col5.createText((record, html) -> {
                        int reject = (int) record.getInt("Reject_");
                        switch (reject){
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
                    // The toggle targets line "tr<recNo>_1", the abnormal-cause line built next.
                    opera = new OperaField(grid);
                    opera.setField("opera2").setValue("展开");
                    opera.setName("异常原因").setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    });
                    detailLine = grid.getLine(1);
                    new StringField(detailLine, "", "blank");
                    new StringField(detailLine, "异常原因", "Cause_");
                    // On desktop the cause line is hidden when Cause_ is empty. On phones it is
                    // left visible.
                    if (!this.getClient().isPhone())
                        grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Cause_"))));
                    // Spans the cause across all master columns but the blank one. It runs after
                    // every master column is added.
                    detailLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }
                // The phone layout stacks select, row number and name, then brand/code, unit/lot
                // and stock.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, col1);
                    grid.addLine().addItem(col, col0).setTable(true);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("增加批号商品");
                // 自动回显服务信息
                String msg = buff.getString("msg");
                // A message left by importLotNo_AH is shown once and then cleared.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    private static String jsString(String value) {
        // null yields an empty string, so an absent request parameter still produces a valid
        // JavaScript literal.
        if (value == null)
            return "";
        // The builder starts at the input length. Any escaped character grows the output by five
        // more characters.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            // The test is a strict ASCII whitelist, so letters outside ASCII are escaped too. A
            // surrogate pair becomes two escapes, which JavaScript rejoins.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * Adds the lots chosen in importLotNo to the document. The document is opened as a
     * TranAHRecord, and each selected lot is fetched and merged into it. The whole set is saved
     * once with modify(), and the action redirects back to the picker with a message.
     */
    public IPage importLotNo_AH() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAH.importLotNo"})) {
            // TranAHRecord is closed by the try block. Every change below stays in dataAH until
            // modify() saves it.
            try (TranAHRecord dsTranAH = new TranAHRecord(this)) {
                StringBuffer msg = new StringBuffer();
                // The checkbox values submitted from form2, each "PartCode`LotNo`warehouse".
                String[] items = this.getRequest().getParameterValues("tbNos");
                // The document number arrives as the opera parameter, because the footer button
                // passes it as submitForm's second argument.
                String tbNo = this.getRequest().getParameter("opera");
                // Opens the document. Its head supplies the source and target warehouses for new
                // lines.
                DataSet dataAH = dsTranAH.open(tbNo);
                DataRow headAH = dataAH.head();
                // One request row is reused for every item. Each iteration overwrites all four of
                // its fields before the call.
                DataRow dataIn = new DataRow();
                // 载入库别调拨单产品批号
                if (items == null || items.length == 0) {
                    // With nothing ticked, the picker is reopened with a message and nothing is
                    // loaded or saved.
                    buff.setValue("msg", "请先勾选导入的商品明细");
                    return new RedirectPage(this, "TFrmTranAH.importLotNo").put("tbNo", tbNo)
                            .put("cwCode", headAH.getString("SrcWHCode_"));
                }
                // Each item is fetched and merged in turn. A failed fetch returns at once, and
                // earlier merges are dropped because modify() is never reached.
                for (String item : items) {
                    // Each value must contain two backticks. Fewer makes arr[1] or arr[2] throw,
                    // since checkboxes built by importLotNo always have three parts.
                    String[] arr = item.split("`");
                    String partCode = arr[0];
                    String lotNo = arr[1];
                    String cwCode = arr[2];
                    // Asks the lot service for this single part, lot and warehouse. Its current
                    // row supplies the fields copied into a new line.
                    dataIn.setValue("PartCode_", partCode);
                    dataIn.setValue("LotNo", lotNo);
                    dataIn.setValue("CWCode_", cwCode);
                    dataIn.setValue("Stock", "Stock");
                    // On failure the service message goes to the picker's buffer and the action
                    // returns without saving.
                    ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                    // Returns to the picker with the failing warehouse, so the user sees the same
                    // context.
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, "TFrmTranAH.importLotNo").put("tbNo", tbNo)
                                .put("cwCode", cwCode);
                    }
                    // 载入要导入的产品批号清单
                    DataSet dataSet = svr.dataOut();
                    // 将选择的产品批号清单放入库别调拨单DataSet中
                    if (!dataAH.locate("PartCode_;LotNo_", partCode, lotNo)) {
                        // A part and lot not yet on the document becomes a new line. A match was
                        // found by locate on both fields, separated by a semicolon.
                        dataAH.append();
                        // Source fields map in order onto target fields: Code_ becomes PartCode_,
                        // Stock becomes Stock_, and the lot service's TBNo_ becomes PostCode_.
                        dataAH.copyRecord(dataSet.current(),
                                new String[]{"Code_", "Desc_", "Spec_", "Unit_", "Rate1_", "Stock", "TBNo_", "LotNo_"},
                                new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Stock_", "PostCode_",
                                        "LotNo_"});
                        dataAH.setValue("CorpNo_", this.getCorpNo());
                        dataAH.setValue("TBNo_", tbNo);
                        // The line number is the row's position in the dataset, so the fifth row
                        // gets It_ 5.
                        dataAH.setValue("It_", dataAH.recNo());
                        dataAH.setValue("Num_", 1);
                        // New lines inherit the head's source and target warehouses.
                        dataAH.setValue("SrcCWCode_", headAH.getString("SrcWHCode_"));
                        dataAH.setValue("TarCWCode_", headAH.getString("TarWHCode_"));
                        dataAH.setValue("Remark_", "");
                        dataAH.setValue("Final_", false);
                        // A zero rate becomes 1 so the Num1_ division below never divides by zero.
                        if (dataAH.getDouble("Rate1_") == 0)
                            dataAH.setValue("Rate1_", 1);
                    } else {
                        // Choosing an existing part and lot again adds one unit. For example Num_
                        // 3 becomes 4.
                        dataAH.setValue("Num_", dataAH.getDouble("Num_") + 1);
                    }
                    // The package count is recalculated for the current row in both branches. For
                    // example, Num_ 4 with Rate1_ 2 gives Num1_ 2.
                    dataAH.setValue("Num1_", dataAH.getDouble("Num_") / dataAH.getDouble("Rate1_"));
                }
                // A single save covers every merged line. On failure the record's message is shown
                // on the picker.
                if (!dsTranAH.modify()) {
                    buff.setValue("msg", dsTranAH.getMessage());
                    return new RedirectPage(this, "TFrmTranAH.importLotNo").put("tbNo", tbNo)
                            .put("cwCode", headAH.getString("WHCode_"));
                }
                // msg is empty unless something above appends to it, so the usual message names
                // the document.
                if (msg.length() > 0)
                    buff.setValue("msg", msg.toString());
                else
                    buff.setValue("msg", String.format("已添加商品至单据 %s", tbNo));
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class); // 更新购物车中的单据明细数
                // Keeps the cart's line count for this document in step with the saved set.
                shop.write(TBType.AH, tbNo, dataAH.size());
                // Returns to the picker with the same document and source warehouse, so further
                // lots can be added.
                return new RedirectPage(this, "TFrmTranAH.importLotNo").put("tbNo", tbNo)
                        .put("cwCode", headAH.getString("SrcWHCode_"));
            }
        }
    }

    // 复制单身
    public IPage copyItem() {
        // Duplicates one line through the copyItem service. Document and line come from the
        // request, and the result message is left in the modify buffer. The modify page offers
        // this only at status 0 and for two corps.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAH.modify"})) {
            String tbNo = this.getRequest().getParameter("tbNo");
            String it = this.getRequest().getParameter("it");
            // Sends the line and document number as one row. The service decides what the copy
            // holds.
            ServiceSign serviceSign = StockServices.TAppTranAH.copyItem
                    .callLocal(this, DataRow.of("It_", it, "TBNo_", tbNo));
            if (serviceSign.isFail()) {
                buff.setValue("msg", serviceSign.message());
            } else {
                buff.setValue("msg", "复制成功！");
            }
            // The redirect has no parameters, so modify reopens the document whose number its
            // buffer holds.
            return new RedirectPage(this, "TFrmTranAH.modify");
        }
    }

    /**
     * Logistics editing page for the open document. It shows editable head fields for carrier,
     * tracking and destination, and an editable line grid. The save button posts both through
     * saveTran to saveLogistics.
     */
    public IPage selectLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmTranAH", "调拨单");
            header.addLeftMenu("TFrmTranAH.modify", "修改调拨单");
            header.setPageTitle("修改物流信息");
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        {
            section1.addLine("填写物流相关信息");
        }
        // The modify buffer is where the current document number lives.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAH.modify"})) {
            // The number is taken through getValue with the modify buffer, so a tbNo parameter in
            // the request or the stored number is used.
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number means neither the request nor the buffer has a document, so the page
            // stops with an error.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的调拨单单号！");
                return jspPage;
            }

            // Loads the shared edit script and the modify script. initTran enables auto-save with
            // this user's interval.
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/stock/ah/TFrmTranAH_modify.js");
            jspPage.addScriptCode((html) -> {
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // Downloads the whole document. Its head feeds the form and its lines feed the grid.
            ServiceSign svrDownload = StockServices.TAppTranAH.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail()) {
                jspPage.setMessage(svrDownload.message());
                return jspPage;
            }
            DataSet dataOut = svrDownload.dataOut();
            DataRow record = dataOut.head();

            // The head form shows the document head. saveTran sends it with the grid rows to
            // saveLogistics.
            UIFormHorizontal search = jspPage.createSearch();
            search.setCssClass("modify");
            search.setId("search");
            // The page's waiting indicator is tied to the form, so it shows while saveTran is
            // posting.
            jspPage.setSearchWaitingId(search.getId());
            search.setRecord(record);

            // A button-type field, so pressing it runs saveTran without a normal form submit.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            // saveTran receives the action name and the button, and posts the collected data as
            // the "data" parameter.
            bt0.setType("button").setOnclick("saveTran('TFrmTranAH.saveLogistics',this)");

            // 物流信息
            {
                // Carrier, tracking number, destination and box count are editable. The weight and
                // amount totals are read-only.
                new StringField(search, "物流公司", "Logistics_", 4).setReadonly(false);
                new StringField(search, "物流单号", "FastMail_", 4).setReadonly(false);
                // LogisticsWeight_ and TOriAmount_ are shown but never sent as edits.
                new DoubleField(search, "物流总重", "LogisticsWeight_").setReadonly(true);
                new DoubleField(search, "物流金额", "TOriAmount_").setReadonly(true);
                new StringField(search, "追踪单号", "TrackNo_", 4).setReadonly(false);
                new StringField(search, "目的地仓", "DestinationCWCode_", 4).setReadonly(false);
                new DoubleField(search, "总重量", "TWeight_").setReadonly(true);
                new DoubleField(search, "总箱数", "TBoxNumber_").setReadonly(false);
                // Customer code with a dialog, shown with CusName_ beside it.
                CodeNameField fdRecCode = new CodeNameField(search, "客户", "CusCode_");
                fdRecCode.setNameField("CusName_");
                fdRecCode.setPlaceholder("请点击获取客户");
                fdRecCode.setDialog(DialogConfig.showCusDialog());
            }
            // readAll fills the head form from the request over the downloaded record.
            search.readAll();

            // The grid is created directly rather than through createGrid, so the id and page size
            // can be set by hand.
            DataGrid grid = new DataGrid(jspPage.getDocument().getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // The page size is set far above any expected line count, so every line is on one page
            // and saveTran can send them all.
            grid.getPages().setPageSize(10000);
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "单位", "Unit_", 3);
            StringField col3 = new StringField(grid, "管理编号", "ManageNo_", 6);
            DoubleField col4 = new DoubleField(grid, "调入数量", "Num_", 4);
            DoubleField col5 = new DoubleField(grid, "重量", "Weight_", 4);
            // Weight and unit price trigger onGridEdit, so derived values such as the amount can
            // update on the client.
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(false);
            DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(false);
            DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_");
            DoubleField col8 = new DoubleField(grid, "体积", "Volume_");
            col8.setReadonly(false);
            StringField col9 = new StringField(grid, "箱规", "BoxGauge_", 4);
            col9.setReadonly(false);
            DoubleField col10 = new DoubleField(grid, "箱数", "BoxNumber_");
            col10.setReadonly(false);
            StringField col13 = new StringField(grid, "邮编", "PostCode_", 4);
            col13.setReadonly(false);
            StringField col14 = new StringField(grid, "到货仓库", "ArrivalCWCode_", 4);
            col14.setReadonly(false);
            // Phone: one row per field pair. Desktop keeps the default column order.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col13).setTable(true);
                grid.addLine().addItem(col14).setTable(true);
            }

            // 自动回显服务信息
            String msg = buff.getString("msg");
            // A message left for the modify page is shown here once and then cleared.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /****
     * 批量修改保存物流信息
     */
    public void saveLogistics() throws IOException {

        // Saves the logistics head and selected line fields. The posted JSON is merged over a
        // fresh download, and the result goes to modifyLogistics. A ResultMessage is written
        // straight to the response.
        ResultMessage rm = new ResultMessage();
        // data is the JSON that saveTran built, with a head and one row per grid line.
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The JSON is loaded into a DataSet, giving the same head and row structure the services
        // use.
        dataSet.setJson(val);
        // The document number comes from the modify buffer, not from the payload, so the save
        // always targets the document the user has open.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".modify")) {
            // An empty number writes an error result and stops before any service call.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return;
            }

            // The current document is downloaded so that unposted fields keep their stored values.
            LocalService svr1 = new LocalService(this, "TAppTranAH.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return;
            }

            // The downloaded set is what gets saved. Posted values are copied onto it below.
            DataSet dataOut = svr1.dataOut();
            // Every head field in the payload replaces the downloaded head value.
            dataOut.head().copyValues(dataSet.head());
            // Only these eight line fields are copied from each posted row. Other columns in the
            // payload are ignored.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Weight_", "OriUP_", "Volume_", "BoxGauge_", "BoxNumber_", "PostCode_", "ArrivalCWCode_")) {
                defs.add(code);
            }

            // Each posted row is matched to a stored line by It_.
            dataSet.first();
            while (dataSet.fetch()) {
                // An unknown line number aborts the whole save with a message naming it, and
                // nothing is saved.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }
            // The merged document goes to the logistics modify service, not the general modify
            // service.
            ServiceSign svr = StockServices.TAppTranAH.modifyLogistics.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            // The result is written as the response body in both cases.
            getResponse().getWriter().print(rm);
            return;
        }
    }

    /**
     * Column customisation for the modify grid. The owner page "TFrmTranAH.modify" is the key the
     * desktop body grid loads its layout from.
     */
    public IPage setCustomerGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath(TFrmTranAH.class.getSimpleName(), "库别调拨单");
        page.addMenuPath(TFrmTranAH.class.getSimpleName() + ".modify", "修改调拨单");
        // Layouts are saved per owner page, so this key must match loadFromMongo in
        // initBodyFields.
        page.setOwnerPage(TFrmTranAH.class.getSimpleName() + ".modify");
        page.setAction("TFrmTranAH.setCustomerGrid");
        page.call();
        return page;
    }

    /**
     * Auto-save and save for the line grid. Posted lines are merged onto a fresh download and
     * saved through modify. A "reload" result is returned, and the source warehouse is refreshed
     * in the buffer. Returns null because the response is written directly.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        // data is the JSON the grid script posts: a head with TBNo_ and one row per line.
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // The modify buffer is opened so the source warehouse can be refreshed after saving.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".modify")) {
            // Unlike saveLogistics, the number comes from the payload head.
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            // A fresh download means fields the grid did not send keep their stored values.
            LocalService svr1 = new LocalService(this, "TAppTranAH.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();
            // Payload head values replace the downloaded head.
            dataOut.head().copyValues(dataSet.head());
            dataSet.first();
            while (dataSet.fetch()) {
                // An unknown line number aborts the save with a message, and nothing is stored.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Quantity, package count and remark are always overwritten from the payload.
                dataOut.setValue("It_", dataSet.getString("It_"));
                dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                // The rate changes only when the posted value is numeric. Otherwise the stored
                // rate is kept, so an empty cell does not zero it.
                if (Utils.isNumeric(dataSet.getString("Rate1_"))) {
                    dataOut.setValue("Rate1_", dataSet.getDouble("Rate1_"));
                } else {
                    dataOut.setValue("Rate1_", dataOut.getDouble("Rate1_"));
                }
                // Num1_ is taken as posted, not recalculated here; the client is expected to keep
                // it consistent with Num_ and Rate1_.
                dataOut.setValue("Num1_", dataSet.getDouble("Num1_"));
                dataOut.setValue("Remark_", dataSet.getString("Remark_"));

                // These six fields change only if the payload defines that column at all. A grid
                // without a column then cannot blank the stored value.
                if (dataSet.fields().exists("SrcCWCode_")) {
                    dataOut.setValue("SrcCWCode_", dataSet.getString("SrcCWCode_"));
                }
                if (dataSet.fields().exists("TarCWCode_")) {
                    dataOut.setValue("TarCWCode_", dataSet.getString("TarCWCode_"));
                }
                if (dataSet.fields().exists("Stock_")) {
                    dataOut.setValue("Stock_", dataSet.getString("Stock_"));
                }
                if (dataSet.fields().exists("ManageNo_")) {
                    dataOut.setValue("ManageNo_", dataSet.getString("ManageNo_"));
                }
                if (dataSet.fields().exists("WayDays_")) {
                    dataOut.setValue("WayDays_", dataSet.getString("WayDays_"));
                }
                if (dataSet.fields().exists("LotNo_")) {
                    dataOut.setValue("LotNo_", dataSet.getString("LotNo_"));
                }

            }
            // Saves the whole merged document through the general modify service.
            ServiceSign svr = StockServices.TAppTranAH.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
                // "reload" in the result data tells the page script to reload after a successful
                // save.
                rm.setData("reload");
            } else {
                rm.setMessage(svr.message());
            }
            // The response is written before the buffer update, which runs on both success and
            // failure.
            getResponse().getWriter().print(rm);
            // Refreshes the source warehouse that the lot picker and product picker read.
            buff.setValue("srcWHCode", dataOut.head().getString("SrcWHCode_"));
        }
        // null tells the dispatcher that the response has already been written.
        return null;
    }

    /**
     * Deletes one line by It_ through an AJAX call. The document is downloaded, security codes are
     * released if that menu is on, the line is removed and the rest is saved. The result is
     * written as a ResultMessage.
     */
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".modify")) {
            // The document number comes from the request or the modify buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");

            // 进行所需资料的提取
            ServiceSign svr1 = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // A failed download writes a false result and stops.
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            // 进行刪除明细资料操作
            DataSet dataOut = svr1.dataOut();
            // The line number comes as text; locate compares it with the stored It_ values.
            String it = getRequest().getParameter("it");
            // If no line matches, nothing is deleted but the unchanged set is still saved below.
            if (dataOut.locate("It_", it)) {
                // With the security menu on, codes linked to this line are released first.
                // isOkElseThrow throws if that fails, so the line is never deleted while its codes
                // are still held.
                if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                    // 保税流程更新出仓的比率作废
                    PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this,
                            DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AH.name())).isOkElseThrow();
                }
                // Removes the current row, the one locate positioned on.
                dataOut.delete();
            }
            // Saves the document minus the deleted line. A failure writes its message with a false
            // result.
            ServiceSign svr2 = StockServices.TAppTranAH.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            } else {
                rm.setMessage("删除成功！");
            }
        }
        // Reached only after a successful save, because every failure returns earlier.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * 修改调拨单的明细资料
     */
    public IPage modifyBody() { // 修改调拨单的明细资料
        // Single-line edit page. BuildModifyRecord downloads through "TAppTranAH.download" and
        // saves through "TAppTranAH.modify" with "TFrmTranAH" as the form. The anonymous subclass
        // supplies the fields and scripts.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", "库别调拨单 ");
        header.addLeftMenu("TFrmTranAH.modify", "修改库别调拨单");
        header.setPageTitle("修改库别调拨单单身");
        // Read once so the field hook can decide whether the package count is editable.
        final boolean showNum1 = EnablePackageNumInput.isOn(this); //是否启用件数输入
        // build returns the finished page. The hooks below run inside it.
        return new BuildModifyRecord() {
            // Passes the line's rate and the document status to the body-edit script before its
            // main function runs.
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                // headIn is the line record being edited, and it holds both Rate1_ and Status_.
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/stock/ah/TFrmTranAH_modifyBody.js");
                jspPage.addScriptCode(html -> {
                    // Application.Rate1_ gives the script the rate for converting between quantity
                    // and package count.
                    html.println("Application.Rate1_=%s;", headIn.getString("Rate1_"));
                    html.println("page_main(%s);", headIn.getString("Status_"));
                });
            }

            // Fields of the edit form. Only package count (when enabled), quantity and remark are
            // editable.
            @Override
            public void initFields(UIFormVertical form, DataRow record) {
                // A synthetic field that joins name and spec instead of showing a stored value.
                new StringField(form, "品名规格", "descSpec")
                        .createText((rs, html) -> {
                            // Name and spec are joined with a full-width comma only when spec is
                            // non-empty. "Bolt" and "M6" give "Bolt，M6", and an empty spec leaves
                            // "Bolt".
                            String descSpec = rs.getString("Desc_");
                            String sepc = rs.getString("Spec_");
                            if (!"".equals(sepc)) {
                                descSpec += "，" + sepc;
                            }
                            html.println(descSpec);
                        }).setReadonly(true);
                new StringField(form, "单位", "Unit_").setReadonly(true);
                new StringField(form, "调出仓别", "SrcCWCode_", 4).setReadonly(true);
                new DoubleField(form, "调出仓库存", "Stock_", 4).setReadonly(true);

                new StringField(form, "调入仓别", "TarCWCode_", 4).setReadonly(true);
                // Package-count input follows the EnablePackageNumInput option and ignores the
                // document status.
                new StringField(form, "调入件数", "Num1_", 4).setReadonly(!showNum1);
                new StringField(form, "包装量", "Rate1_", 4).setReadonly(true);
                // The quantity input calls Num_oninput on each change and selects its text on
                // click. It gets focus when the page opens.
                new DoubleField(form, "调入数量", "Num_", 4).setOninput("Num_oninput()").setOnclick("this.select()").setAutofocus(true);
                new StringField(form, "备注", "Remark_");
                // The manage number is editable here only for corps 212011 and 212016.
                if ("212011".equals(TFrmTranAH.this.getCorpNo()) || "212016".equals(TFrmTranAH.this.getCorpNo())) {
                    new StringField(form, "管理编号", "ManageNo_");
                }
            }

            // No extra processing: posted values go to the modify service as submitted.
            @Override
            public void beforePost(DataSet dataIn) {
            }

            // A single help line on the toolbar.
            @Override
            public void initRight(UIToolbar toolbar) {
                new UISheetHelp(toolbar).addLine("请依照实际情况填写");
            }
        }.build(jspPage, this, "TFrmTranAH", "TAppTranAH.download", "TAppTranAH.modify");
    }

    /**
     * Redirect-based version of deleteBody. The same download, security release, delete and save
     * steps run, but results go to the modify buffer's "msg" and the action returns to modify.
     */
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".modify")) {
            // The document number comes from the request or the modify buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");

            // 进行所需资料的提取
            ServiceSign svr1 = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // On download failure the message is buffered and the user is returned to modify.
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, TFrmTranAH.class.getSimpleName() + ".modify");
            }
            // 进行刪除明细资料操作
            DataSet dataOut = svr1.dataOut();
            String it = getRequest().getParameter("it");

            // An unmatched line deletes nothing, and the save below still runs.
            if (dataOut.locate("It_", it)) {
                // Releases the line's security codes first and throws if that fails, which stops
                // the deletion.
                if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                    // 保税流程更新出仓的比率作废
                    PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this,
                            DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AH.name())).isOkElseThrow();
                }
                dataOut.delete();
            }
            // Saves the remaining lines. Success or failure is reported only through the buffered
            // message.
            ServiceSign svr2 = StockServices.TAppTranAH.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", String.format("删除成功！"));
            }
        }
        // Every path ends on modify, which shows the buffered message.
        return new RedirectPage(this, TFrmTranAH.class.getSimpleName() + ".modify");
    }

    /**
     * 引导流程
     */
    public IPage appendStep1() {
        // 设置第一步中选择调出仓的选择命令
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".appendHead")) {
            // Clears the appendHead buffer so a source warehouse from an abandoned earlier run
            // cannot reach the new document.
            buff.clear();
        }
        // The shared warehouse chooser is driven by its buffer: title, back link and the action
        // each choice links to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".selectStockCW")) {
            // For step one, each chosen warehouse links to appendStep2 with CWCode set to it.
            buff.setValue("selectTitle", "第一步：选择调出仓别");
            buff.setValue("proirPage", TFrmTranAH.class.getSimpleName());
            buff.setValue("selectTarget", TFrmTranAH.class.getSimpleName() + ".appendStep2");
        }
        // Opens the chooser, which reads the values just stored.
        return new RedirectPage(this, TFrmTranAH.class.getSimpleName() + ".selectStockCW");
    }

    /**
     * Receives the source warehouse chosen in step one, stores it for appendHead, and points the
     * chooser at appendHead for the target warehouse.
     */
    public IPage appendStep2() {

        // 设置第二步中选择调入仓的选择命令
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".selectStockCW");
                MemoryBuffer tranAHbuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".appendHead")) {
            // CWCode comes from the chooser's link. It is kept as srcCWCode in the appendHead
            // buffer.
            tranAHbuff.setValue("srcCWCode", getRequest().getParameter("CWCode"));
            // The chooser's buffer is reconfigured. Its back link now returns to step one and its
            // choices go to appendHead.
            buff.setValue("selectTitle", "第二步：选择调入仓别");
            buff.setValue("proirPage", TFrmTranAH.class.getSimpleName() + ".appendStep1");
            buff.setValue("selectTarget", TFrmTranAH.class.getSimpleName() + ".appendHead");
        }
        // Opens the chooser again for the target warehouse.
        return new RedirectPage(this, TFrmTranAH.class.getSimpleName() + ".selectStockCW");
    }

    /**
     * Creates the document. The source warehouse comes from the appendHead buffer and the target
     * from the CWCode the chooser link carries. On success it opens modify for the new number; on
     * failure it returns to the chooser with the message.
     */
    public IPage appendHead() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // The first buffer holds srcCWCode from step two. The chooser buffer is opened so a
        // failure message can be left there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".appendHead"); //调出仓
                MemoryBuffer buffCW = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".selectStockCW")) {
            // 进行新增调拨单操作
            DataRow headIn = new DataRow();
            // New documents start at status "0", the only state that accepts line changes.
            headIn.setValue("Status_", "0");
            // The source warehouse stored by appendStep2.
            headIn.setValue("SrcWHCode_", jspPage.getValue(buff, "srcCWCode"));
            // The target warehouse is read as CWCode through getValue, so the CWCode parameter on
            // the chooser link supplies it.
            headIn.setValue("TarWHCode_", jspPage.getValue(buff, "CWCode"));
            headIn.setValue("Final_", false);
            // The document date is today.
            headIn.setValue("TBDate_", new FastDate());
            // The append service assigns the number and returns it in the output head.
            ServiceSign svr = StockServices.TAppTranAH.append.callLocal(this, headIn);
            // Failure leaves its message for the chooser, and the user is returned to the target
            // selection.
            if (svr.isFail()) {
                buffCW.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranAH.selectStockCW");
            }
            // The new number is read from the service output head.
            String tbNo = svr.dataOut().head().getString("TBNo_");

            // Opens the edit page for the new document by passing tbNo in the URL.
            return new RedirectPage(this, String.format(TFrmTranAH.class.getSimpleName()
                    + ".modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Warehouse chooser shared by both append steps. Title, back page and target action come from
     * its buffer. Only enabled warehouses are listed, and each row links to the target with its
     * code.
     */
    public IPage selectStockCW() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        // A toolbar link to warehouse maintenance, for when the needed warehouse is missing or
        // disabled.
        UISheetUrl section = new UISheetUrl(toolbar);
        UrlRecord url1 = section.addUrl();
        url1.setName("商品库别维护");
        url1.setSite("TFrmStockCW");
        // The chooser's buffer holds the title and the target action written by appendStep1 or
        // appendStep2.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".selectStockCW")) {
            // The title comes from whichever append step last configured the buffer.
            header.setPageTitle(buff.getString("selectTitle"));
            // 加入搜索栏
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(TFrmTranAH.class.getSimpleName() + ".selectStockCW");
            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll fills the search row. OnlyEnabled is then forced on so disabled warehouses
            // are never offered.
            search.readAll();
            DataRow headIn = search.current();
            // The download service receives the search text together with the enabled-only flag.
            headIn.setValue("OnlyEnabled", true);
            // 调用服务取得内容
            ServiceSign svr = StockServices.TAppStockCW.Download.callLocal(this, headIn);
            // On failure only the message is shown and no grid is drawn.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 加入表格以输出内容
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // The sort order column. It is kept in a variable for the phone layout.
            AbstractField col1 = new StringField(grid, "排序", "It_", 2).setShortName("").setAlign("center");
            // 加入操作列，让使用者可点击以进行选择操作
            String selectTarget = buff.getString("selectTarget");
            // The selection column renders a link rather than a stored value.
            AbstractField opera = new OperaField(grid).setShortName("");
            // Each link goes to the target action with the URL-encoded warehouse code. With target
            // "TFrmTranAH.appendStep2" and code "W01" it reads
            // "TFrmTranAH.appendStep2?CWCode=W01".
            opera.createText((record, html) -> {
                String CWCode = record.getString("CWCode_");
                // The target is read from the buffer once before rendering, so every row uses the
                // same action.
                html.print("<a href=\"%s?CWCode=%s\">选择</a>", selectTarget, Utils.encode(CWCode, StandardCharsets.UTF_8.name()));
            });

            AbstractField col2 = new StringField(grid, "仓别", "CWCode_", 10);
            AbstractField col3 = new BooleanField(grid, "默认仓别", "Default_", 4);
            // Negative-stock control shown as three radio labels for the StockState_ values.
            RadioField col4 = new RadioField(grid, "负数管控", "StockState_", 6);
            col4.add("同总库别", "不允许为负数", "允许为负数");
            AbstractField col5 = new BooleanField(grid, "停用否", "Disable_", 4);
            AbstractField col6 = new BooleanField(grid, "免扫描", "NotScan_", 4);

            // 若为手机访问，使用多行模式展示页面
            if (getClient().isPhone()) {
                // Phone layout: code and selection link first, then the flags in pairs.
                grid.addLine().addItem(col1, col2, opera);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            // 显示错误消息
            String msg = buff.getString("msg");
            // A failure message left by appendHead is shown here once and then cleared.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * 选择商品资料
     *
     * @throws TBNotSupportException
     */
    public IPage selectProduct() throws TBNotSupportException {
        // The product picker for this form. It is configured from "TFrmTranAH.selectProduct" and
        // reports its owner page.
        SelectPage gather = SelectPageFactory.get(this, TFrmTranAH.class.getSimpleName() + ".selectProduct");
        // The source warehouse is read straight from the cache record under the owner page's
        // buffer key, the record updateBuffer fills on modify.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        // The picker is limited to the source warehouse and document type AH. Chosen items come
        // back through appendBody.
        return gather.exec("CWCode_", buff.getString("srcWHCode"), "TB_", TBType.AH.name());
    }

    /**
     * Receives cart items for the open document. The document number comes from the modify buffer.
     * Each item is fetched for the source warehouse and merged into the lines, then the set is
     * saved once. Results and errors are reported through the shopping handle, never thrown.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // The modify buffer holds the number of the document currently open.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmTranAH.class.getSimpleName() + ".modify")) {
            // If the buffer has no number, open() gets an empty number. Whatever it returns or
            // throws lands in the catch below.
            String tbNo = buff.getString("tbNo");
            // The record object holds the document. Its lines change in memory until modify()
            // saves them.
            try (TranAHRecord obj = new TranAHRecord(this)) {
                DataSet dsAH = obj.open(tbNo);
                // Fields copied from the product service row into a new line, in matching order.
                // Code_ becomes PartCode_ and the rest keep their names.
                String[] sourceFields = {"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Stock_", "OriUP_"};
                String[] targetFields = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Stock_", "OriUP_"};
                // The head warehouses: every new line uses the source, and in-transit days come
                // from the target.
                String srcWHCode = dsAH.head().getString("SrcWHCode_");
                String tarWHCode = dsAH.head().getString("TarWHCode_");
                //计算在途天数
                Optional<StockCWListEntity> tarWH = EntityQuery.findOne(this, StockCWListEntity.class, tarWHCode);
                // Days in transit come from the target warehouse entity. A missing entity gives 0.
                int wayDays = tarWH.map(StockCWListEntity::getWayDays_).orElse(0);
                // Items are processed in order. A product lookup failure stops the loop and skips
                // saving.
                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();
                    double num = item.getNum();
                    // A part code of the form "code,qty" overrides the item quantity: "P100,12"
                    // gives part P100 and quantity 12, and a non-numeric suffix gives 0. Without a
                    // comma the split yields one element and nothing changes.
                    String[] safeStock = partCode.split(",");
                    // Only the second piece is read as a quantity; any further comma-separated
                    // pieces are ignored.
                    if (safeStock.length > 1)
                        num = Utils.strToDoubleDef(safeStock[1], 0);
                    if (safeStock.length > 0)
                        partCode = safeStock[0];
                    //获取商品的最小单位与小单位的转换比例,添加商品信息
                    ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                            DataRow.of("PartCode_", partCode,
                                    "CWCode_", srcWHCode,
                                    "TB_", TBType.AH.name()));
                    // A failed lookup reports its message and returns before modify(), so none of
                    // the items reach the document.
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }
                    DataSet dataSource = svr.dataOut();
                    // An existing line for the part gets the quantity added. Corps 131001 and
                    // 912004 always get a new line instead, matching their per-line source
                    // warehouse choice.
                    if (dsAH.locate("PartCode_", partCode)
                            && !"131001".equals(getCorpNo())
                            && !"912004".equals(getCorpNo())) {
                        // For example, an existing Num_ of 5 plus an item quantity of 3 gives 8.
                        dsAH.setValue("Num_", dsAH.getDouble("Num_") + num);
                    } else {
                        // A new line copies product data, then takes the document number, a line
                        // number equal to its position, the quantity, both warehouses and the
                        // transit days.
                        dsAH.append();
                        dsAH.copyRecord(dataSource.current(), sourceFields, targetFields);
                        dsAH.setValue("CorpNo_", getCorpNo());
                        dsAH.setValue("TBNo_", tbNo);
                        // The line number equals the row's position, so the seventh row gets It_
                        // 7.
                        dsAH.setValue("It_", dsAH.recNo());
                        dsAH.setValue("Num_", num);
                        dsAH.setValue("SrcCWCode_", srcWHCode);
                        dsAH.setValue("TarCWCode_", tarWHCode);
                        dsAH.setValue("Remark_", "");
                        dsAH.setValue("Final_", false);
                        // A zero rate becomes 1 so the package-count division cannot divide by
                        // zero.
                        if (dsAH.getDouble("Rate1_") == 0)
                            dsAH.setValue("Rate1_", 1);
                        // Transit days from the target warehouse are set only on new lines. Merged
                        // lines keep their own value.
                        dsAH.setValue("WayDays_", wayDays);
                    }
                    // Recalculated after both branches. Num_ 8 with Rate1_ 4 gives Num1_ 2.
                    dsAH.setValue("Num1_", dsAH.getDouble("Num_") / dsAH.getDouble("Rate1_"));
                }
                // One save for all items. On failure the record's message is reported and the cart
                // count is not updated.
                if (!obj.modify()) {
                    sh.addMessage(obj.getMessage());
                    return;
                }
                // The success message names the document. The handle also gets the new line count.
                sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                sh.setResult(true);
                sh.setNum(dsAH.size());
                // Keeps the shared cart count for this document in step with the saved lines.
                Application.getBean(this, ShoppingImpl.class).write(TBType.AH, tbNo, dsAH.size());
            }
        } catch (Exception e) {
            // Any exception, including one from opening the record, becomes a message on the
            // handle instead of leaving this method.
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Fills an empty document from the source warehouse's stock. Up to 1000 stock rows are listed
     * and each becomes a line with its quantity; the result is saved through modify. Documents
     * that already have lines are refused.
     */
    public IPage appendSrc() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".modify")) {
            // The document number comes from the request or the modify buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");
            //判断单身是否存在内容，若存在不允许导入
            ServiceSign svr1 = StockServices.TAppTranAH.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            // On download failure the message is buffered and the user is returned to modify.
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAH.modify");
            }
            DataSet dataOut1 = svr1.dataOut();
            // eof() is false when the download returned any line, so an existing body blocks the
            // import and nothing is changed.
            if (!dataOut1.eof()) {
                buff.setValue("msg", "单身存在调拨记录，不允许直接导入调出仓别数据！");
                return new RedirectPage(this, "TFrmTranAH.modify");
            }
            //按调出仓别查询库存，导入单身
            ServiceSign svr2 = StockServices.TAppStockCWT.Search2.callLocal(this,
                    DataRow.of("CWCode_",dataOut1.head().getString("SrcWHCode_"),
                            "MaxRecord_",1000));
            // The stock search is capped at 1000 rows, so a larger warehouse is imported only
            // partly.
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranAH.modify");
            }
            DataSet dataSrc = svr2.dataOut();

            // A fresh set is built instead of editing the download, because the document has no
            // lines to keep.
            DataSet dataIn3 = new DataSet();
            DataRow headIn3 = dataIn3.head();
            // The head is copied whole so the save keeps the document's head values.
            headIn3.copyValues(dataOut1.head());
            dataSrc.first();
            // Each stock row becomes one line, in the order the search returned them.
            while (dataSrc.fetch()) {
                dataIn3.append();
                dataIn3.setValue("CorpNo_", getCorpNo());
                dataIn3.setValue("TBNo_", headIn3.getString("TBNo_"));
                // Line numbers follow insertion order, 1, 2, 3 and so on.
                dataIn3.setValue("It_", dataIn3.recNo());
                dataIn3.setValue("SrcCWCode_", headIn3.getString("SrcWHCode_"));
                dataIn3.setValue("Stock_", dataSrc.getDouble("Stock_"));
                dataIn3.setValue("TarCWCode_", headIn3.getString("TarWHCode_"));
                // The incoming quantity is the Num_ value of the stock row.
                dataIn3.setValue("Num_", dataSrc.getDouble("Num_"));
                dataIn3.setValue("PartCode_", dataSrc.getString("PartCode_"));
                dataIn3.setValue("Desc_", dataSrc.getString("Desc_"));
                dataIn3.setValue("Spec_", dataSrc.getString("Spec_"));
                dataIn3.setValue("Unit_", dataSrc.getString("Unit_"));
                dataIn3.setValue("Remark_", "");
                dataIn3.setValue("Final_", false);
                // post() commits the appended row before the next append.
                dataIn3.post();
            }
            // One save for all lines. Only the buffered message reports the outcome.
            ServiceSign svr3 = StockServices.TAppTranAH.modify.callLocal(this, dataIn3);
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
            } else {
                buff.setValue("msg", "成功导入调出仓别数据！");
            }

        }
        // Every path returns to modify, where the buffered message is shown.
        return new RedirectPage(this, "TFrmTranAH.modify");
    }

    /**
     * Picker for order lines to add to the open document. Orders are searched within the
     * document's source warehouse. Checkbox values "TBNo|It" are sent by shop_addTBNo, and
     * appendODToAH reads them as "products".
     */
    public IPage selectODToAH() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranAH.class.getSimpleName(), "库别调拨单");
        header.addLeftMenu(TFrmTranAH.class.getSimpleName() + ".modify", "修改库别调拨单");
        header.setPageTitle("订货单导入");
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请选择订单后再点击【加入单据明细】按钮哦");
        // The modify buffer supplies the source warehouse and also stores this page's search
        // values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmTranAH.class.getSimpleName() + ".modify")) {
            // Row checking is enabled so the checkboxes work with the footer's check-all.
            jspPage.addScriptCode(html -> html.print("clearNearHidden();trCheck();"));
            // The search posts back to this page and is bound to the modify buffer.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(TFrmTranAH.class.getSimpleName() + ".selectODToAH");

            //起始日期与截止日期
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            // The date range defaults to the first of this month through today, unless the request
            // or buffer supplies other dates.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            // The end date is today, not month end.
            search.current().setValue(fdDateTo.getField(), new FastDate());

            //单据编号,客户编号
            new StringField(search, "单据编号", "TBNo_");
            // Customer filter with a dialog.
            var fdCusName = new CodeNameField(search, "客户名称", "CusCode_");
            fdCusName.setDialog(DialogConfig.showCusDialog());
            fdCusName.setPlaceholder("请点击获取客户名称");

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            //带入当前调出仓别，查询对应订单信息
            ServiceSign svr = TradeServices.TAppTranOD.SearchODInfo.callLocal(this,
                    search.current().setValue("WHCode_", buff.getString("srcWHCode")));
            // A failed search shows its message but the grid is still built from the returned
            // output.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            // The output rows are the order lines offered for selection.
            DataSet dataOut = svr.dataOut();

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var select = new CustomField(grid, "选择", 1);
            select.setShortName("");
            // The value is "orderNo|line", for example "OD001|2", which appendODToAH splits on the
            // pipe.
            select.createText((records, html) -> {
                html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s|%s\" />",
                        records.getString("TBNo_"), records.getString("It_")));
            });

            // The order number column renders as a document link.
            TBLinkField col1 = new TBLinkField(grid, "订货单号 ", "TBNo_");
            col1.setAlign("center");
            col1.setShortName("订购单号 ");
            StringField col2 = new StringField(grid, "单序 ", "It_", 1);
            col2.setAlign("center");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setWidth(8);
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 2);
            col4.setShortName("可出货量 ");
            new DoubleField(grid, "内含备品", "SpareNum_", 2);
            StringField col6 = new StringField(grid, "商品编号 ", "PartCode_", 3);
            col6.setAlign("center");
            StringField col7 = new StringField(grid, "单位 ", "Unit_", 1);
            col7.setAlign("center");
            StringField col8 = new StringField(grid, "备注 ", "Remark_", 6);

            // Check-all toggles every chkPartCode box.
            footer.setCheckAllTargetId("chkPartCode");
            // Passes source type OD, target type AH and the checkbox name to the client, which
            // collects the ticked values.
            footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))",
                    TBType.OD.name(), TBType.AH.name()));

            // Phone: a compact first row with an expander that reveals amounts, dates, prices and
            // stock in further rows.
            if (getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);
                ItField it = new ItField(grid);
                DoubleField col9 = new DoubleField(expender, "金额 ", "OriAmount_");
                DoubleField col10 = new DoubleField(expender, "已出货量 ", "OutNum_");
                DoubleField col11 = new DoubleField(expender, "订购数量 ", "OrdNum_");
                DateField col12 = new DateField(expender, "计划交期 ", "OutDate_");
                DateField col13 = new DateField(expender, "订购日期 ", "TBDate_");
                DoubleField col14 = new DoubleField(expender, "可用库存 ", "Stock");
                BooleanField col15 = new BooleanField(expender, "赠品 ", "IsFree_");
                DoubleField col16 = new DoubleField(expender, "标准价 ", "GoodUP_");
                DoubleField col17 = new DoubleField(expender, "折数 ", "Discount_");
                DoubleField col18 = new DoubleField(expender, "销售价 ", "OriUP_");
                DoubleField col19 = new DoubleField(expender, "赠品数量 ", "OrdSpareNum_");
                //普通层
                grid.addLine().addItem(it, select, col3, expender);
                //展开层
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col13, col14).setTable(true);
                grid.addLine().addItem(col15, col16).setTable(true);
                grid.addLine().addItem(col17, col18).setTable(true);
                grid.addLine().addItem(col9, col7).setTable(true);
                // Rows tied to the expander stay hidden until it is opened.
                grid.addLine().addItem(col10, col4).setTable(true).setExpender(expender);
                grid.addLine().addItem(col6, col11).setTable(true).setExpender(expender);
                grid.addLine().addItem(col12, col19).setTable(true).setExpender(expender);
                grid.addLine().addItem(col8).setTable(true).setExpender(expender);
            }
        }
        return jspPage;
    }

    /**
     * Adds the chosen order lines to the open document and answers with JSON holding msg, num and
     * menu. Orders are searched again so each "orderNo|line" can be located. Lines are merged by
     * part code, and the document is saved once.
     */
    public void appendODToAH() throws IOException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        // The JSON reply: msg always, num after a save attempt, menu on success.
        Map<String, Object> map = new HashMap<>();
        // The record and buffer close together. The buffer provides the document number and the
        // search filters.
        try (TranAHRecord obj = new TranAHRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                     getUserCode(), TFrmTranAH.class.getSimpleName() + ".modify")) {
            // An optional order-number filter from the request or the buffer.
            String tbNo_OD = jspPage.getValue(buff, "tbNo_OD");
            // Each value is "orderNo|line" as built by selectODToAH.
            String[] products = getRequest().getParameterValues("products");
            StringBuilder msg = new StringBuilder();
            // With no selection, only a message is returned and nothing is loaded.
            if (products == null) {
                map.put("msg", "请选择要加入单据明细的订单");
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            // Opens the document whose number the modify buffer holds.
            DataSet dsAH = obj.open(buff.getString("tbNo"));
            String srcWHCode = dsAH.head().getString("SrcWHCode_");
            String tarWHCode = dsAH.head().getString("TarWHCode_");
            // The order search uses the same source-warehouse filter as the picker, so selections
            // made there can be found here.
            DataRow headIn = new DataRow();
            headIn.setValue("WHCode_", srcWHCode);
            //判断起始日期与截止日期是否为空
            if (!"".equals(jspPage.getValue(buff, "dateFrom"))) {
                // The date range is applied only when a start date is present. Otherwise the
                // service uses its own range.
                headIn.setValue("TBDate_From", jspPage.getValue(buff, "dateFrom"));
                headIn.setValue("TBDate_To", jspPage.getValue(buff, "dateTo"));
            }
            //判断单据是否为空
            if (!"".equals(tbNo_OD))
                headIn.setValue("TBNo_", tbNo_OD);
            // Repeats the picker's search so each selected line can be located with its current
            // quantities.
            ServiceSign svr = TradeServices.TAppTranOD.SearchODInfo.callLocal(this, headIn);
            if (svr.isFail()) {
                map.put("msg", svr.message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            // Order lines available for lookup.
            DataSet dsOD = svr.dataOut();
            // A missing line is noted and skipped. The others are still merged.
            for (String item : products) {
                String tbNo = item.split("\\|")[0];
                String it = item.split("\\|")[1];
                //判断选择的是否存在
                if (!dsOD.locate("TBNo_;It_", tbNo, it)) {
                    // Missing lines are listed in the reply message, separated by HTML line
                    // breaks.
                    msg.append(String.format("销售订单%s单序%s不存在。<br/>", tbNo, it));
                } else {
                    //判断商品是否重复添加
                    if (dsAH.locate("PartCode_", dsOD.getString("PartCode_"))) {
                        // An existing part has the order quantity added to it. For example 5 plus
                        // 3 gives 8.
                        dsAH.setValue("Num_", dsAH.getDouble("Num_") + dsOD.getDouble("Num_"));
                    } else {
                        // A new line copies part, name, spec, unit, quantity and remark from the
                        // order line.
                        dsAH.append();
                        // With a single field list, copyRecord uses the same names on both sides.
                        dsAH.copyRecord(dsOD.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "Remark_"});
                        // The line number equals the row position.
                        dsAH.setValue("It_", dsAH.recNo());
                        //需要重新获取库存,SrcCWCode_，TarCWCode_
                        dsAH.setValue("Stock_", getWHStock(dsAH.getString("PartCode_"), srcWHCode));
                        // Stock_ comes from getWHStock just above, which throws when the stock
                        // lookup fails, so one failed lookup ends the whole request.
                        dsAH.setValue("Final_", false);
                        dsAH.setValue("SrcCWCode_", srcWHCode);
                        dsAH.setValue("TarCWCode_", tarWHCode);
                    }
                }
            }
            // A failed save replies with the record's message and the current line count.
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                map.put("num", dsAH.size());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            // The reply lists any missing lines, or success when there were none.
            if (!"".equals(msg.toString()))
                map.put("msg", msg.toString());
            else
                map.put("msg", "添加成功!");
            // Updates the cart's line count for this document.
            Application.getBean(this, ShoppingImpl.class).write(TBType.AH, buff.getString("tbNo"), dsAH.size());
            map.put("num", dsAH.size());
            // The rebuilt menu bar goes back in the reply, so the page can refresh the cart badge.
            map.put("menu", ((IMenuBar) Application.getBean(this, IMenuBar.class)).buildMenusBar(this));
            // Written as JSON with Gson.
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    /**
     * Picker for sales-document lines. Like selectODToAH, but the search has no warehouse filter.
     * The footer passes source type BC to the client.
     */
    public IPage selectBCToAH() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TStock", "库存管理");
        header.addLeftMenu("TFrmTranAH", "库别调拨单");
        header.addLeftMenu("TFrmTranAH.modify", "修改库别调拨单");
        header.setPageTitle("销售单导入");

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("请选择销售单后再点击【加入单据明细】按钮哦");

        // The modify buffer stores this page's search values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();trCheck();"));
            UIFormHorizontal search = jspPage.createSearch(buff);
            // The form posts back to this page.
            search.setAction("TFrmTranAH.selectBCToAH");
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            // The range defaults to the first of this month through today.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            search.current().setValue(fdDateTo.getField(), new FastDate());
            new StringField(search, "单据编号", "TBNo_");
            CodeNameField fdCusName = new CodeNameField(search, "客户名称", "CusCode_");
            fdCusName.setDialog(DialogConfig.showCusDialog());
            fdCusName.setPlaceholder("请点击获取客户名称");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // Searches sales lines using only the form values.
            ServiceSign svr = TradeServices.TAppTranBC.searchBCInfo.callLocal(this, search.current());
            // A failed search shows its message, but the grid is still built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            CustomField select = new CustomField(grid, "选择", 1);
            select.setShortName("");
            // The value is "salesNo|line", which appendBCToAH splits.
            select.createText((record, html) -> html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" "
                    + "value=\"%s|%s\" />", record.getString("TBNo_"), record.getString("It_"))));
            TBLinkField col1 = new TBLinkField(grid, "销售单号 ", "TBNo_");
            col1.setAlign("center");
            col1.setShortName("销售单号 ");
            StringField col2 = new StringField(grid, "单序 ", "It_", 1);
            col2.setAlign("center");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setWidth(8);
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 2);
            col4.setShortName("可出货量 ");
            new DoubleField(grid, "内含备品", "SpareNum_", 2);
            StringField col6 = new StringField(grid, "商品编号 ", "PartCode_", 3);
            col6.setAlign("center");
            StringField col7 = new StringField(grid, "单位 ", "Unit_", 1);
            col7.setAlign("center");
            StringField col8 = new StringField(grid, "备注 ", "Remark_", 6);
            footer.setCheckAllTargetId("chkPartCode");
            // Source type BC and target AH go to the client helper.
            footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.BC.name(), TBType.AH.name()));

            // Phone: an expander hides the secondary rows.
            if (getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);
                ItField it = new ItField(grid);
                DoubleField col9 = new DoubleField(expender, "金额 ", "OriAmount_");
                DateField col13 = new DateField(expender, "单据日期 ", "TBDate_");
                DoubleField col16 = new DoubleField(expender, "标准价 ", "GoodUP_");
                DoubleField col17 = new DoubleField(expender, "折数 ", "Discount_");
                DoubleField col18 = new DoubleField(expender, "销售价 ", "OriUP_");
                DoubleField col19 = new DoubleField(expender, "赠品数量 ", "SpareNum_");
                grid.addLine().addItem(it, select, col3, expender);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col16, col17).setTable(true);
                grid.addLine().addItem(col18, col9).setTable(true);
                grid.addLine().addItem(col7, col4).setTable(true);
                grid.addLine().addItem(col6, col8).setTable(true).setExpender(expender);
                grid.addLine().addItem(col13, col19).setTable(true).setExpender(expender);
            }
        }
        return jspPage;
    }

    /**
     * Adds the chosen sales-document lines to the open document and replies with JSON. Sales lines
     * are searched again so each "salesNo|line" can be located, merged by part and saved once.
     */
    public void appendBCToAH() throws IOException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<String, Object>();
        // The document record is held for the whole request and saved at the end.
        try (TranAHRecord obj = new TranAHRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
                // An optional sales-number filter from the request or the buffer.
                String tbNo_BC = jspPage.getValue(buff, "tbNo_BC");
                String[] products = getRequest().getParameterValues("products");
                StringBuilder msg = new StringBuilder();
                if (products == null) {
                    map.put("msg", "请选择要加入单据明细的订单");
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                // Opens the document whose number the modify buffer holds.
                DataSet dsAH = obj.open(buff.getString("tbNo"));
                String srcWHCode = dsAH.head().getString("SrcWHCode_");
                String tarWHCode = dsAH.head().getString("TarWHCode_");

                // The search row is built here. Unlike the order path, it has no warehouse filter.
                DataRow headIn = new DataRow();
                // Uses the picker's TBDate_From when present, otherwise the same
                // month-start-to-today default the picker shows.
                if (!"".equals(jspPage.getValue(buff, "TBDate_From"))) {
                    headIn.setValue("TBDate_From", jspPage.getValue(buff, "TBDate_From"));
                    headIn.setValue("TBDate_To", jspPage.getValue(buff, "TBDate_To"));
                } else {
                    // Default range: first of this month through today.
                    headIn.setValue("TBDate_From", new FastDate().toMonthBof());
                    headIn.setValue("TBDate_To", new FastDate());
                }
                // The sales-number filter is added only when non-empty.
                if (!"".equals(tbNo_BC)) {
                    headIn.setValue("TBNo_", tbNo_BC);
                }
                // Repeats the picker's search to locate the selected lines.
                ServiceSign svr = TradeServices.TAppTranBC.searchBCInfo.callLocal(this, headIn);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                DataSet dsBC = svr.dataOut();
                // Each selection is located. Missing ones are noted and the rest are merged.
                for (String item : products) {
                    String tbNo = item.split("\\|")[0];
                    String it = item.split("\\|")[1];

                    // The locate key pairs the number and the line, separated by a semicolon.
                    if (!dsBC.locate("TBNo_;It_", tbNo, it)) {
                        // Both parts are HTML-escaped because the message is shown as HTML. "A<1"
                        // appears as "A&lt;1".
                        msg.append(String.format("销售单%s单序%s不存在。<br/>", escapeHtml(tbNo), escapeHtml(it)));
                    } else {
                        // An existing part gets the sales quantity added.
                        if (dsAH.locate("PartCode_", dsBC.getString("PartCode_"))) {
                            dsAH.setValue("Num_", dsAH.getDouble("Num_") + dsBC.getDouble("Num_"));
                        } else {
                            // A new line copies six fields from the sales line, then gets a line
                            // number, current stock and the warehouses.
                            dsAH.append();
                            // The same names are used on both sides.
                            dsAH.copyRecord(dsBC.current(), new String[]{"PartCode_", // 商品编号
                                "Desc_", // 品名
                                "Spec_", // 规格
                                "Unit_", // 单位
                                "Num_", // 数量
                                "Remark_", // 备注
                            });
                            // The line number equals the row position.
                            dsAH.setValue("It_", dsAH.recNo());
                            // Current stock in the source warehouse. getWHStock throws on failure,
                            // which ends the request.
                            dsAH.setValue("Stock_", getWHStock(dsAH.getString("PartCode_"), srcWHCode)); // 调出库库存
                            dsAH.setValue("Final_", false);
                            dsAH.setValue("SrcCWCode_", srcWHCode); // 调出库编号
                            dsAH.setValue("TarCWCode_", tarWHCode); // 调入库编号
                        }
                    }
                }
                // On a failed save the reply carries the record's message and line count, and the
                // cart is left alone.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    map.put("num", dsAH.size());
                    getResponse().getWriter().print(new Gson().toJson(map));
                } else {
                    // The reply lists missing lines, or success when there were none.
                    if (!"".equals(msg.toString())) {
                        map.put("msg", msg.toString());
                    } else {
                        map.put("msg", "添加成功!");
                    }
                    // Updates the cart count and returns the rebuilt menu bar.
                    Application.getBean(this, ShoppingImpl.class).write(TBType.AH, buff.getString("tbNo"), dsAH.size());
                    map.put("num", dsAH.size());
                    // The menu bar lets the client refresh its cart badge.
                    map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                    getResponse().getWriter().print(new Gson().toJson(map));
                }
            }
        }
    }

    /**
     * Picker for retail-document lines in the source warehouse. The footer passes source type BE,
     * and appendBEToAH reads the "number|line" values.
     */
    public IPage selectBEToAH() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", "库别调拨单");
        header.addLeftMenu("TFrmTranAH.modify", "修改库别调拨单");
        header.setPageTitle("零售单导入");

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("请选择订单后再点击【加入单据明细】按钮哦");

        // The modify buffer supplies the source warehouse and stores the search values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();trCheck();"));
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranAH.selectBEToAH");
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            search.current().setValue(fdDateTo.getField(), new FastDate());
            new StringField(search, "单据编号", "TBNo_");
            CodeNameField fdCusName = new CodeNameField(search, "客户名称", "CusCode_");
            fdCusName.setDialog(DialogConfig.showCusDialog());
            fdCusName.setPlaceholder("请点击获取客户名称");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The source warehouse is set on the search row before the call, so only retail lines
            // from that warehouse are listed.
            ServiceSign svr = TradeServices.TAppTranBE.SearchBEInfo.callLocal(this, search.current().setValue("WHCode_", buff.getString("srcWHCode")));
            // A failed search returns with only the message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            CustomField select = new CustomField(grid, "选择", 1);
            select.setShortName("");
            // The value is "retailNo|line", which appendBEToAH splits.
            select.createText((record, html) -> html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" "
                    + "value=\"%s|%s\" />", record.getString("TBNo_"), record.getString("It_"))));
            StringField col1 = new StringField(grid, "订货单号 ", "TBNo_", 3);
            col1.setAlign("center");
            col1.setShortName("订购单号 ");
            StringField col2 = new StringField(grid, "单序 ", "It_", 1);
            col2.setAlign("center");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setWidth(8);
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 2);
            col4.setShortName("可出货量 ");
            new DoubleField(grid, "内含备品", "SpareNum_", 2);
            StringField col6 = new StringField(grid, "商品编号 ", "PartCode_", 3);
            col6.setAlign("center");
            StringField col7 = new StringField(grid, "单位 ", "Unit_", 1);
            col7.setAlign("center");
            StringField col8 = new StringField(grid, "备注 ", "Remark_", 6);
            footer.setCheckAllTargetId("chkPartCode");
            // Source type BE and target AH go to the client helper.
            footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.BE.name(), TBType.AH.name()));

            // Phone: an expander hides the secondary rows.
            if (getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);
                ItField it = new ItField(grid);
                DoubleField col9 = new DoubleField(expender, "金额 ", "OriAmount_");
                DoubleField col10 = new DoubleField(expender, "已出货量 ", "OutNum_");
                DateField col11 = new DateField(expender, "订购日期 ", "TBDate_");
                DoubleField col12 = new DoubleField(expender, "可用库存 ", "Stock");
                BooleanField col13 = new BooleanField(expender, "赠品 ", "IsFree_");
                DoubleField col14 = new DoubleField(expender, "标准价 ", "GoodUP_");
                DoubleField col15 = new DoubleField(expender, "折数 ", "Discount_");
                DoubleField col16 = new DoubleField(expender, "销售价 ", "OriUP_");
                grid.addLine().addItem(it, select, col3, expender);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
                grid.addLine().addItem(col13, col14).setTable(true);
                grid.addLine().addItem(col15, col16).setTable(true);
                grid.addLine().addItem(col9, col7).setTable(true);
                grid.addLine().addItem(col10, col4).setTable(true).setExpender(expender);
                grid.addLine().addItem(col6).setTable(true).setExpender(expender);
                grid.addLine().addItem(col8).setTable(true).setExpender(expender);
            }
        }
        return jspPage;
    }

    /**
     * Refreshes the stored stock of every line. Each line's part and source warehouse are sent to
     * ReGetCurStock, and the returned CurStock_ values are written back through updateAHBStock.
     */
    public IPage updateStock() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // The record is opened only to read the lines. The update goes through a separate service.
        try (TranAHRecord obj = new TranAHRecord(this);
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            // The document number comes from the request or the modify buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number means there is nothing to refresh. The user is returned to modify
            // with a message.
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到要修改的库别调拨单！");
                return new RedirectPage(this, "TFrmTranAH.modify");
            }

            // The lines whose stock will be refreshed.
            DataSet dsAH = obj.open(tbNo);
            // One request row per line with the part code and that line's source warehouse.
            DataSet dataIn = new DataSet();
            // Each line's own SrcCWCode_ is used, so lines with a per-line warehouse get that
            // warehouse's stock.
            while (dsAH.fetch()) {
                dataIn.append();
                dataIn.setValue("PartCode_", dsAH.getString("PartCode_"));
                dataIn.setValue("CWCode_", dsAH.getString("SrcCWCode_")); // 调出库
            }

            // The service returns CurStock_ per part and warehouse row.
            ServiceSign svr1 = StockServices.TAppTranAE.ReGetCurStock.callLocal(this, dataIn);
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAH.modify");
            }
            DataSet dataOut = svr1.dataOut();

            // The update request carries the document number in the head and one row per returned
            // part.
            DataSet dataIn2 = new DataSet();
            // The number tells updateAHBStock which document's lines to update.
            dataIn2.head().setValue("TBNo_", tbNo);
            while (dataOut.fetch()) {
                dataIn2.append();
                dataIn2.setValue("PartCode_", dataOut.getString("PartCode_"));
                // Each line's Stock_ takes the fresh CurStock_ value.
                dataIn2.setValue("Stock_", dataOut.getDouble("CurStock_"));
            }
            // A failure is buffered for modify. The earlier stock query has changed nothing.
            ServiceSign svr2 = StockServices.TAppTranAH.updateAHBStock.callLocal(this, dataIn2);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranAH.modify");
            }

            // Success message for the modify page.
            buff.setValue("msg", "重取账面库存已完成！");
        }
        return new RedirectPage(this, "TFrmTranAH.modify");
    }

    /**
     * Replaces the five HTML-special characters with entities, e.g. "A<1>" becomes "A&lt;1&gt;";
     * every other character is copied unchanged.
     */
    private static String escapeHtml(String text) {
        // null stays null, unlike htmlAttr, which turns null into the text "null".
        if (text == null)
            return null;
        // The builder starts at the input length. Each entity adds three to five characters.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Adds the chosen retail lines to the open document and replies with JSON. Retail lines are
     * searched again in the source warehouse, each "retailNo|line" is located and merged by part,
     * and the document is saved once.
     */
    public void appendBEToAH() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (TranAHRecord obj = new TranAHRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    this.getUserCode(), "TFrmTranAH.modify")) {
                // An optional retail-number filter from the request or the buffer.
                String tbNo_BE = jspPage.getValue(buff, "tbNo_BE");
                String[] products = this.getRequest().getParameterValues("products");
                if (products == null) {
                    map.put("msg", "请选择要加入单据明细的订单");
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                StringBuilder msg = new StringBuilder();
                // Opens the document whose number the modify buffer holds.
                DataSet dsAH = obj.open(buff.getString("tbNo"));
                String srcWHCode = dsAH.head().getString("SrcWHCode_");
                String tarWHCode = dsAH.head().getString("TarWHCode_");
                DataRow headIn = new DataRow();
                // Uses the same source-warehouse filter as the picker, so selections can be found.
                headIn.setValue("WHCode_", srcWHCode);
                // The dates are applied only when a start date is present.
                if (!"".equals(jspPage.getValue(buff, "dateFrom"))) {
                    headIn.setValue("TBDate_From", jspPage.getValue(buff, "dateFrom"));
                    headIn.setValue("TBDate_To", jspPage.getValue(buff, "dateTo"));
                }
                if (!"".equals(tbNo_BE)) {
                    headIn.setValue("TBNo_", tbNo_BE);
                }
                // Repeats the retail search to locate the selected lines.
                ServiceSign svr = TradeServices.TAppTranBE.SearchBEInfo.callLocal(this, headIn);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                DataSet dsOD = svr.dataOut();
                // Each selection is located, and missing ones are reported.
                for (String item : products) {
                    // 零售单号|序号
                    String tbNo = item.split("\\|")[0];
                    String it = item.split("\\|")[1];
                    // A missing line is added to the reply message.
                    if (!dsOD.locate("TBNo_;It_", tbNo, it)) {
                        msg.append(String.format("零售单%s单序%s不存在。<br/>", tbNo, it));
                        // Skips straight to the next selection.
                        continue;
                    }
                    // An existing part gets the retail quantity added.
                    if (dsAH.locate("PartCode_", dsOD.getString("PartCode_"))) {
                        dsAH.setValue("Num_", dsAH.getDouble("Num_") + dsOD.getDouble("Num_"));
                    } else {
                        dsAH.append();
                        // The six field names are split from one string and copied under the same
                        // names.
                        dsAH.copyRecord(dsOD.current(), "PartCode_,Desc_,Spec_,Unit_,Num_,Remark_".split(","));
                        dsAH.setValue("It_", dsAH.recNo());
                        // New retail-sourced lines start with Stock_ 0. The order and sales paths
                        // look up current stock instead.
                        dsAH.setValue("Stock_", 0);
                        dsAH.setValue("Final_", false);
                        dsAH.setValue("SrcCWCode_", srcWHCode);
                        dsAH.setValue("TarCWCode_", tarWHCode);
                    }
                }
                // A failed save replies with the message and line count, and leaves the cart
                // alone.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    map.put("num", dsAH.size());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                } else {
                    map.put("msg", "添加成功!");
                }
                // The cart bean is fetched only after a successful save.
                ShoppingImpl impl = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
                // Records the new line count of the transfer being filled.
                impl.write(TBType.AH, buff.getString("tbNo"), dsAH.size());
                map.put("num", dsAH.size());

                // The rebuilt menu bar is returned so the client can refresh the cart badge.
                IMenuBar iMenuBar = (IMenuBar) Application.getBean(this, IMenuBar.class);
                map.put("menu", iMenuBar.buildMenusBar(this));
                
                this.getResponse().getWriter().print(new Gson().toJson(map));
            }
        }
    }

    /**
     * Column customisation for the list grid. The owner page "TFrmTranAH" matches the key execute
     * passes to loadFromMongo.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath("TFrmTranAH", "库别调拨单");
        // The layout key is the owner page, so it must stay equal to the class simple name execute
        // uses.
        page.setOwnerPage("TFrmTranAH");
        page.setAction("TFrmTranAH.setExecuteCustomGrid");
        page.call();
        return page;
    }

	/**
	 * Writes a PDF for one document straight to the response. TAppTranAH.GetReportData1 supplies
	 * the data. On failure a PDF carrying the service message is written instead.
	 */
	public IPage exportPdf() throws DocumentException, IOException {
        // tbNo selects the document. type is passed to the report object as given.
        String tbNo = this.getRequest().getParameter("tbNo");
        String type = this.getRequest().getParameter("type");

        // The report data service is called with TBNo_ as its only input.
        LocalService svr = new LocalService(this, "TAppTranAH.GetReportData1");
        // exec returns whether the call succeeded, so failures go to the message PDF.
        if (svr.exec("TBNo_", tbNo)) {
            TranAHReport export = new TranAHReport(this.getResponse(), type);
            export.setShowDefaultCW(CorpConfig.showPartDefaultCW(this));
            export.export(svr.dataOut());
        } else {
            // The failure still produces a PDF response, one whose content is the message.
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
		// null because the response has already been written.
		return null;
	}

    /**
     * Prepares a print job. A document at status "0" may be printed only when report security is
     * off and the AH options allow draft printing. The job details go into the FrmSendPrint
     * buffer, and the user is redirected there.
     */
    public IPage sendPrint() {
        // FrmSendPrint reads its command and parameters from this buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            // The return URL for the print page and for any refusal.
            String url = String.format("TFrmTranAH.modify?tbNo=%s", tbNo);
            // Only status "0", the not-yet-confirmed state, is checked. Any other status prints
            // directly.
            if ("0".equals(status)) {
                // Refusal messages go to the modify buffer, so the edit page shows them.
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.modify")) {
                    // 启用单据确认时不允许打印未生效单据，否则按单据选项判断是否允许草稿打印
                    if (EnableReportSecurity.isOn(this)) {
                        // With report security enabled, printing unconfirmed documents is always
                        // refused.
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }else{
                        // Otherwise the TB options decide. A failed lookup is also shown as a
                        // refusal.
                        LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                        // The lookup is for document type AH.
                        svr.dataIn().head().setValue("TB_", TBType.AH.name());
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                        // A false AllowDraftPrint_ blocks the print with the same message as
                        // report security.
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            // The command and document values FrmSendPrint uses to print.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AH.name());
            // The table name and lastUrl are passed with the job; lastUrl leads back to this
            // document's modify page.
            buff.setValue("tableName", "TranB3H");
            // lastUrl points back to modify for this document.
            buff.setValue("lastUrl", url);
            // The parameters are serialised with Jackson as one JSON string.
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // The custom print class name is itself a key with an empty value. With printClassName
            // TRptTranAH the JSON gains "TRptTranAH":"".
            params.put(this.getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", this.getRequest().getParameter("class"));
            // The parameters are stored as a JSON text.
            buff.setValue("params", params.toString());
        }
        // Control passes to FrmSendPrint, which reads the buffer just written.
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Current stock of one part in one warehouse from GetStockNum. It throws WorkingException with
     * the service message on failure, so the append callers stop at the first failure.
     */
    private double getWHStock(String partCode, String cwCode) throws WorkingException {
        // Both codes are sent as one input row.
        ServiceSign svr = StockServices.TAppPartStock.GetStockNum.callLocal(this,
                DataRow.of("PartCode_", partCode, "CWCode_", cwCode));
        // Failure throws instead of returning a default, so a line is never given a guessed stock.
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
        // Security-code scan page for one document line. The context comes from the scan link or
        // the buffer. Codes are posted to securityGoods, and existing codes are listed with delete
        // links. One-shot flags play warning or success sounds.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品防伪码扫描");
        UIFooter footer = jspPage.getFooter();
        // Help lines are shown only off-phone: scan adds a code, return removes one.
        if (!this.getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("扫描：通过扫描增加防伪码");
            help.addLine("退回：通过扫描减少防伪码");
        }
        // The scan buffer carries the line context and the msg, warn and success flags that
        // securityGoods sets.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.securityCode")) {
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");
            // status must be numeric text, because it is parsed as an integer below.
            String status = jspPage.getValue(buff, "status");
            // num holds the last scan direction and is passed to the page script.
            String num = jspPage.getValue(buff, "num");
            // Starts asynchronous scanning on form1 and hides the right-hand main menu.
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                // Gson quotes num as a JavaScript string, so "1" appears in the script as "1" with
                // its quotes.
                html.println("page_init(%s);", new Gson().toJson(num));
                html.println("clearNearHidden();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            // The scan form is bound to the scan buffer and posts each code to securityGoods.
            UIFormHorizontal form = jspPage.createSearch(buff);
            // Each submit adds or removes one code.
            form.setAction("TFrmTranAH.securityGoods");
            form.setCssClass("search security-code-search");
            form.setId("form1");

            // The line context is kept in the buffer, so it survives the redirects back from
            // securityGoods and deleteSecurityAH.
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");


            // Hidden inputs send the context back on every scan post.
            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);
            new UITextBox(form).setType("hidden").setName("cwCode").setValue(cwCode);

            // Corp 212025 also gets an outer-box code. A filled box code makes securityGoods call
            // appendSecurityAHAll.
            if ("212025".equals(this.getCorpNo())) {
                new StringField(form, "外箱箱码", "OutBoxCode_").setOnclick("this.select()");
            }


            // Selecting the code field on click lets the next scan overwrite it.
            StringField col1 = new StringField(form, "防伪码", "SecurityCode_");
            col1.setOnclick("this.select()");
            // The last code is redisplayed from the request or the buffer.
            form.current().setValue(col1.getField(), jspPage.getValue(buff, "SecurityCode_"));

            // Radio values 1 and -1 set the direction. securityGoods treats a value above 0 as
            // adding.
            StringField col2 = new StringField(form, "扫描", "num1");
            col2.setHtmType("radio").setValue("1");
            StringField col3 = new StringField(form, "退回", "num2");
            col3.setHtmType("radio").setValue("-1");
            // At status 1 the code field becomes read-only and the script disables the direction
            // choice and clears the code, so no scans can be made.
            if (Integer.parseInt(status) == 1) {
                col1.setReadonly(true);
                jspPage.addScriptCode(html -> {
                    html.println("$('[name=num]').attr('disabled','disabled');");
                    html.println("$('[name=SecurityCode_]').val('');");
                });
            }
            //获取当前已有防伪码明细
            LocalService svr = new LocalService(this, "SvrPartSecurity.download");
            // Lists the codes already bound to this document line.
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("It_", it);
            // Sort_ asks the download service for ordered output.
            svr.dataIn().head().setValue("Sort_", true);
            // A failed listing shows its message and sets the warn flag, which a later visit turns
            // into a warning sound.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                // The flag is stored for the next render.
                buff.setValue("warn", true);
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // A hidden submit button lets the scan form submit on Enter.
            ButtonField btn1 = new ButtonField(form.getButtons(), "确定", "submit", "search");
            // Hidden so the form submits without a visible button.
            btn1.setHidden(true);
            // The count, grid and export appear only when codes exist.
            if (!dataOut.eof()) {
                AbstractField fdCol = new StringField(form, "已扫笔数", "total");
                fdCol.setReadonly(true);
                // The read-only count shows how many codes are bound.
                form.current().setValue(fdCol.getField(), dataOut.size());
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                // Up to 1000 codes on one page.
                grid.getPages().setPageSize(1000);
                ItField col0 = new ItField(grid);
                DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
                col4.setShortName("");
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);
                StringField col6 = new StringField(grid, "防伪码", "SecurityCode_", 6);
                StringField col7 = new StringField(grid, "调拨单号", "TBNo_", 6);
                StringField col8 = new StringField(grid, "单序", "It_", 3);
                OperaField opera = null;
                // The delete column is added unless status is 1, matching the scan lock.
                if (Integer.parseInt(status) != 1) {
                    opera = new OperaField(grid);
                    opera.setValue("删除").setShortName("");
                    // Each delete link passes the code to deleteSecurityAH.
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranAH.deleteSecurityAH");
                        url.putParam("securityCode", record.getString("SecurityCode_"));
                    });
                }

                // Phone: a stacked layout. The delete column may be null at status 1.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(col0, col4, opera);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }

                // The Excel export is desktop-only. It reuses the download's service and key plus
                // the line context.
                if (!this.getClient().isPhone()) {
                    UrlRecord url = new UrlRecord();
                    // exportSecurityCode rebuilds the listing from these parameters.
                    url.setSite("TFrmTranAH.exportSecurityCode").putParam("service", svr.service()).putParam("exportKey", svr.getExportKey())
                            .putParam("tbNo", tbNo).putParam("it", it);
                    footer.addButton("导出到Excel", String.format("javascript:exportExcel('%s')", url.getUrl()));
                }
            }
            // Import from Excel and manual selection are offered only at status "0".
            if ("0".equals(status)) {
                if (!this.getClient().isPhone()) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAH.importSecurityCode").putParam("tbNo", tbNo).putParam("it", it);
                    footer.addButton("从Excel导入", url.getUrl());
                }
                UrlRecord url = new UrlRecord();
                // The selection page gets part and warehouse, so it lists in-stock codes for that
                // part only.
                url.setSite("TFrmTranAH.selectSecurityCode").putParam("tbNo", tbNo).putParam("it", it).putParam("partCode", partCode).putParam("cwCode", cwCode);
                footer.addButton("选择", url.getUrl());
            }
            // A message from securityGoods, addSecurityCode or an import is shown once and then
            // cleared.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // The warn flag plays a warning sound once and is then reset.
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }

            // The success flag from securityGoods plays a success sound once and is then reset.
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    /**
     * Lists in-stock security codes for the line's part and warehouse. Each row has a checkbox
     * whose value is "code`tbNo`line". form2 posts the ticked ones to addSecurityCode.
     */
    public IPage selectSecurityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH.securityCode", "防伪码扫描");
        header.setPageTitle("选择防伪码");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择当前扫描商品在库防伪码导入");
        UIFooter footer = jspPage.getFooter();
        // Check-all targets every checkBoxName box.
        footer.setCheckAllTargetId("checkBoxName");

        // This buffer holds the line context and the messages from addSecurityCode.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.selectSecurityCode")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranAH.selectSecurityCode");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });

            // The context is read through getValue, so it comes from the link or the buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");

            new StringField(search, "防伪码", "SecurityCode_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The search service receives the form values, then fixed status, part and warehouse.
            LocalService svr = new LocalService(this, "SvrPartSecurity.search");
            DataRow headIn = svr.dataIn().head();
            // Form values come first, so the three fixed values set next override anything the
            // form sent.
            headIn.copyValues(search.current());
            // Status_ is fixed at 1 for this search.
            headIn.setValue("Status_", 1);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("CWCode_", cwCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // form2 holds the checkboxes and posts them to addSecurityCode.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            // The add button submits this form.
            acForm.setAction("TFrmTranAH.addSecurityCode");
            // Builds the add button's call from the form's id.
            footer.addButton("添加", String.format("javascript:submitForm('%s')", acForm.getId()));
            if (this.getClient().isPhone()) {
                footer.addButton("返回", "TFrmTranAH.securityCode");
            }
            // The grid lives inside form2, so its checkboxes are submitted with it.
            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            // A custom-rendered column. Every checkbox has the same id and name, which check-all
            // and the request parameter rely on.
            StringField fdSelect = new StringField(grid, "选择", "checkbox", 2);
            fdSelect.createText((record, html) -> html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                    htmlAttr(record.getString("SecurityCode_")), htmlAttr(tbNo), htmlAttr(it))).setAlign("center");

            ItField col0 = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "单位", "Unit_", 3);
            StringField col3 = new StringField(grid, "防伪码", "SecurityCode_", 5);

            // Phone layout. col1 appears in both the title row and the next row.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, col0, col1);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }

            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 添加勾选的防伪码
    public IPage addSecurityCode() {
        // Binds each ticked code to the line named in its value. Failure returns to the picker
        // with the message, and success is reported on the scan page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.selectSecurityCode");
             MemoryBuffer buffScan = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.securityCode")) {
            // Each value is "code`tbNo`line" from selectSecurityCode.
            String[] codes = getRequest().getParameterValues("checkBoxName");
            // No selection returns to the picker with a prompt.
            if (codes == null || codes.length == 0) {
                buff.setValue("msg", "请选择要添加的防伪码");
                return new RedirectPage(this, "TFrmTranAH.selectSecurityCode");
            }
            // Codes are bound one service call at a time. On failure the earlier ones stay bound.
            for (String code : codes) {
                // The split gives code, document and line in that order.
                String[] arr = code.split("`");
                // 新增防伪码
                DataRow headIn = new DataRow();
                // Each code is bound to the document number and line carried in its own value.
                headIn.setValue("SecurityCode_", arr[0]);
                headIn.setValue("AHNo_", arr[1]);
                headIn.setValue("AHIt_", arr[2]);
                // The same append service is used by scanning and by Excel import.
                ServiceSign svr = StockServices.TAppTranAH.appendSecurityAH.callLocal(this, headIn);
                // The first failure stops the loop. Its message is shown on the picker, and the
                // later codes are skipped.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranAH.selectSecurityCode");
                }
            }

            // The scan page's buffer receives the success message.
            buffScan.setValue("msg", "添加成功");
        }
        return new RedirectPage(this, "TFrmTranAH.securityCode");
    }

    // 导出
    public IPage exportSecurityCode() throws WorkingException {
        // Queues an export of the line's codes. "TFrmTranAH.securityCode" is the return page, and
        // the export id is the one under the TFrmTranTB name.
        return new ExportExcelQueue(this).export("TFrmTranAH.securityCode", "TFrmTranTB.exportSecurityCode");
    }

    // excel导入
    public IPage importSecurityCode() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        // 导入页面
        UICustomPage jspPage = new UICustomPage(this);
        // Upload page for security codes. Hidden fields carry the document and line, and a submit
        // with importFile=true reads the first uploaded file through the TFrmTranTB template.
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("从Excel导入");

        // 页面辅助说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：导入文件模板需与导出的文件一致！");

        // A multipart form, so the file travels with the hidden fields.
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        // The multipart encoding is needed for the file input below.
        form.setEnctype("multipart/form-data");
        // Hidden template markers sent with the upload.
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // The line context travels in the form. After upload it is read from ImportExcel's head.
        form.addHidden("tbNo", this.getRequest().getParameter("tbNo"));
        form.addHidden("it", this.getRequest().getParameter("it"));

        new UIText(form).setText("<p style=\"margin:1em 1em 1em 1em\">请选择要上传的excel文件：</p>");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // A button built without an owner is attached to the form afterwards. Its data "true"
        // makes the importFile field true when pressed.
        ButtonField btn = new ButtonField(null, null, null);
        // Attaching it to the form lets its value be submitted.
        btn.setOwner(form);
        // The id "importFile" is also the field name checked after upload.
        btn.setData("true").setName("导入").setId("importFile");

        // Pressing import shows a progress message and hides the right-hand menu.
        jspPage.addScriptCode((html) -> {
            html.println("$('#file1').css('margin-left','1em');");
            html.print("$('button[name=%s]').click(function(){", btn.getId());
            html.print(" showMsg('系统正在导入您的商品资料...');");
            html.print("});");
            html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
        });

        // 点击导入后
        try {
            // Parses the multipart request. Its dataset head holds the form fields, and its rows
            // are the uploaded files.
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            // The template decides which columns are read from the sheet.
            imp.setTemplateId("TFrmTranTB.importSecurityCode");
            // init must run before the dataset or its head is read.
            imp.init();
            // A plain page visit lacks importFile=true, so the form is shown without processing.
            if (!"true".equals(imp.dataSet().head().getString("importFile")))
                return jspPage;
            DataSet dataSet = imp.dataSet();
            // Document and line come back from the hidden fields.
            String tbNo = imp.dataSet().head().getString("tbNo");
            String it = imp.dataSet().head().getString("it");
            // No file rows means nothing was uploaded.
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
            } else {
                // Only the current file, the first, is read. Its rows are parsed with the
                // template.
                var data = imp.readFileData(dataSet.current());
                // Binds each row's code to the line. A failure throws and is shown below.
                excelAppend(data, tbNo, it);
            }
            // On completion the success message goes to the scan page and the user is redirected
            // there.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.securityCode")) {
                buff.setValue("msg", "导入完成！");
                return new RedirectPage(this, "TFrmTranAH.securityCode");
            }
        } catch (ColumnValidateException err) {
            // Row and column are 0-based, so one is added to each: row 0, column 2 shows as row 1,
            // column 3.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            // Any other failure, including a WorkingException from excelAppend, is shown under the
            // form.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    // 从excel中添加防伪码
    private void excelAppend(DataSet data, String tbNo, String it) throws WorkingException {
        // The cursor is reset so every sheet row is read.
        data.first();
        // Rows are bound in sheet order. The first failure throws, and the earlier codes stay
        // bound.
        while (data.fetch()) {
            // 新增防伪码
            DataRow headIn = new DataRow();
            // Only the SecurityCode_ column is used from each row.
            headIn.setValue("SecurityCode_", data.getString("SecurityCode_"));
            headIn.setValue("AHNo_", tbNo);
            headIn.setValue("AHIt_", it);
            // Same append service as manual selection.
            ServiceSign svr = StockServices.TAppTranAH.appendSecurityAH.callLocal(this, headIn);
            // The exception carries the service message, and importSecurityCode shows it.
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
        }
    }

    // 防伪码页扫码
    public IPage securityGoods() {
        // Handles one scan post. A positive num adds the code (or all codes under an outer box);
        // any other value deletes it. The user is returned to the scan page with a message and a
        // sound flag.
        JspPageDialog jspPage = new JspPageDialog(this);
        // The scan buffer receives messages and flags, and getValue also stores the posted values
        // here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.securityCode")) {
            // The direction defaults to 1 when the radio value is missing or not a number, so a
            // plain scan adds.
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            // The code as scanned.
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            // The outer-box code, present only for the corp that shows that field.
            String outBoxCode = jspPage.getValue(buff, "OutBoxCode_");
            String ahNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            // 防伪码请求参数，数量大于0为新增，否则为删除
            DataRow headIn = new DataRow();
            // Deletion needs only the code. Adding also needs the document and line.
            headIn.setValue("SecurityCode_", securityCode);

            // Set by exactly one of the three calls below.
            ServiceSign svr = null;
            // For example, num 1 adds and num -1 deletes.
            if (num > 0) {
                headIn.setValue("AHNo_", ahNo);
                headIn.setValue("AHIt_", it);
                // With no box code a single code is added. With one, the whole box is added
                // through appendSecurityAHAll.
                if (Utils.isEmpty(outBoxCode)) {
                    svr = StockServices.TAppTranAH.appendSecurityAH.callLocal(this, headIn);
                } else {
                    headIn.setValue("OutBoxCode_", outBoxCode);
                    svr = StockServices.TAppTranAH.appendSecurityAHAll.callLocal(this, headIn);
                }
            } else
                svr = StockServices.TAppTranAH.deleteSecurityAH.callLocal(this, headIn);

            // A failure buffers the message and sets the warning sound.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
                return new RedirectPage(this, "TFrmTranAH.securityCode");
            }

            // 取回新增后产生的序号
            if (num > 0)
                it = svr.dataOut().head().getString("AHIt_");

            // The success message and sound are shown on the next scan page render.
            buff.setValue("msg", "扫描成功！");
            buff.setValue("success", true);

            // Returns to the scan page with the document and the line. After an add, the line is
            // the AHIt_ the service returned.
            return new RedirectPage(this, "TFrmTranAH.securityCode").put("tbNo", ahNo).put("it", it);
        }
    }

    // 移除防伪码记录
    public IPage deleteSecurityAH() {
        // Deletes one code from the delete link. The result and a warning flag go to the scan
        // buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.securityCode")) {
            // The code from the delete link.
            String securityCode = getRequest().getParameter("securityCode");
            // 删除防伪码
            LocalService svr = new LocalService(this, "TAppTranAH.deleteSecurityAH");
            // exec with a field and value sends SecurityCode_ as the input.
            if (!svr.exec("SecurityCode_", securityCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", "删除成功！");
            }
            // Every path returns to the scan page.
            return new RedirectPage(this, "TFrmTranAH.securityCode");
        }
    }

    // excel导入
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        // 导入页面
        UICustomPage jspPage = new UICustomPage(this);
        // Excel import of lines into the open document. It can download the template or import
        // uploaded files, and each file is merged into the document through excelModify.
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", "库别调拨单");
        header.addLeftMenu("TFrmTranAH.modify", "修改库别调拨单");
        header.setPageTitle("从Excel文件导入");

        // 页面辅助说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可点击选择文件并上传excel文件");

        // A multipart form for the upload and the template download.
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // Pressing this makes exportTemplate "true" in the parsed head.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        // Pressing this makes importFile "true".
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        // A message area that the import script fills while uploading.
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        // Shows a progress note when import is pressed.
        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print("    $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        // 点击导入后
        try {
            // Parses the request. Its head holds the buttons and its rows are the files.
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            // Corps 131001 and 912004 use their own template, which includes a per-line source
            // warehouse column that excelModify reads.
            if ("131001".equals(this.getCorpNo()) || "912004".equals(this.getCorpNo()))
                imp.setTemplateId("TFrmTranAH_131001.importExcel");
            else
                imp.setTemplateId("TFrmTranAH.importExcel");
            // Must run before the head is read.
            imp.init();
            // Template download writes the file to the response and returns null.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            // Without importFile=true the page is simply shown.
            if (!"true".equals(imp.dataSet().head().getString("importFile")))
                return jspPage;
            // The file rows of the upload.
            DataSet dataSrc = imp.dataSet();
            // No files, no work.
            if (dataSrc.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            }
            // The target document is the one in the modify buffer.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
                // 编号
                String tbNo = jspPage.getValue(buff, "tbNo");
                // 遍历excel文件，一次导入一个文件
                while (dataSrc.fetch()) {
                    // Each file is read and saved separately. A later file's download already
                    // includes lines saved from an earlier one.
                    DataSet dataSet = imp.readFileData(dataSrc.current());
                    // 修改
                    excelModify(dataSet, tbNo);
                }
                // Success is reported on the modify page.
                buff.setValue("msg", "批次导入商品修改成功！");
                return new RedirectPage(this, "TFrmTranAH.modify");
            }
        } catch (ColumnValidateException err) {
            // The column is shown 1-based. The row number is shown as the exception reports it.
            new UIText(form).setText(String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            // Service failures and missing products from excelModify land here and are shown under
            // the form.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    // 导出
    public IPage exportList() throws WorkingException {
        // Queues an export of the list's search result. The return page is the list.
        return new ExportExcelQueue(this).export("TFrmTranAH", "TFrmTranAH.exportList");
    }

    // 从excel中修改商品
    private void excelModify(DataSet dataSet, String tbNo) throws WorkingException, DataQueryException {
        // 查询单据
        var svr1 = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        // Fetches the current document so sheet rows can be merged into its existing lines.
        if (svr1.isFail())
            throw new WorkingException(svr1.message());
        // The head supplies the warehouses and is copied into the save request.
        var head = svr1.dataOut().head();
        var dataOut = svr1.dataOut();
        // The source warehouse is used for product lookup and as the default line warehouse.
        String srcWHCode = head.getString("SrcWHCode_");
        String tarWHCode = head.getString("TarWHCode_");
        // 提交修改的单据
        DataSet dataIn = new DataSet();
        // The save request starts with the head.
        dataIn.head().copyValues(head);
        // Then all existing lines, so merging can find them by part.
        dataIn.appendDataSet(dataOut);
        // 设置要copy的字段
        String[] sourceFields = {"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Stock_"};
        // Fields copied from the product row into a new line, in matching order.
        String[] targetFields = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Stock_"};

        // 逐行合并excel数据
        dataSet.first();
        // Rows are merged in sheet order, and one save follows at the end. Any exception before
        // that saves nothing from this file.
        while (dataSet.fetch()) {
            // The part code from the sheet is the merge key.
            String partCode = dataSet.getString("PartCode_");
            // Every row is looked up as an AH line in the source warehouse.
            DataRow headIn = new DataRow();
            headIn.setValue("TB_", TBType.AH.name());
            headIn.setValue("CWCode_", srcWHCode);
            headIn.setValue("PartCode_", partCode);
            // 获取商品信息
            var svr3 = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
            // A failed lookup throws the service message.
            if (svr3.isFail())
                throw new WorkingException(svr3.message());
            var data = svr3.dataOut();
            // No product row means the part was not found. The message asks the user to check
            // whether it is disabled.
            if (data.eof())
                throw new DataQueryException(String.format("未查询到商品%s，请检查其是否停用！", partCode));
            // The sheet quantity.
            double num = dataSet.getDouble("Num_");
            // As in appendBody, an existing part gets the quantity added, except for corps 131001
            // and 912004, which always add a new line.
            if ((dataIn.locate("PartCode_", partCode)) && (!"131001".equals(this.getCorpNo())) && (!"912004".equals(this.getCorpNo()))) {
                dataIn.setValue("Num_", dataIn.getDouble("Num_") + num);
            } else {
                // A new line: product fields, then document, position number, quantity and
                // warehouses.
                dataIn.append();
                dataIn.copyRecord(data.current(), sourceFields, targetFields);
                // 公司代码
                dataIn.setValue("CorpNo_", getCorpNo());
                // 其他字段
                dataIn.setValue("TBNo_", tbNo);
                // The line number equals the row position.
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("Num_", num);
                // The two per-line-warehouse corps take SrcCWCode_ from the sheet. Everyone else
                // uses the head's source warehouse.
                if ("131001".equals(this.getCorpNo()) || "912004".equals(this.getCorpNo()))
                    dataIn.setValue("SrcCWCode_", dataSet.getString("SrcCWCode_"));
                else
                    dataIn.setValue("SrcCWCode_", srcWHCode);
                dataIn.setValue("TarCWCode_", tarWHCode);
                dataIn.setValue("Final_", false);
                // A zero rate becomes 1 so the division below stays finite.
                if (dataIn.getDouble("Rate1_") == 0)
                    dataIn.setValue("Rate1_", 1);
            }
            // The remark is overwritten from the sheet on merged lines too.
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            // Recalculated for both branches. For example, an existing Num_ 4 plus a sheet 6 gives
            // 10, and with Rate1_ 2 that is Num1_ 5.
            dataIn.setValue("Num1_", dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_"));
        }
        // One save per file, which throws on failure.
        var svr2 = StockServices.TAppTranAH.modify.callLocal(this, dataIn);
        if (svr2.isFail())
            throw new WorkingException(svr2.message());
    }

    // 调拨到货查询
    public IPage arrival() {
        // Arrival tracking for transfer lines. The page searches with filters, shows a checkable
        // grid posted to finishArrival, and offers lost, save, import and export actions.
        // Selections are "number`line" pairs.
        UICustomPage jspPage = new UICustomPage(this);

        // 页头处理
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", "库别调拨单");
        header.setPageTitle("调拨到货查询");

        // 快捷帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("调拨到货查询");

        // 页脚处理
        UIFooter footer = jspPage.getFooter();
        // Check-all toggles every checkBoxName box.
        footer.setCheckAllTargetId("checkBoxName");
        // Save sends the edited grid data to saveArrivalDate.
        footer.addButton("保存", "javascript:updateData('TFrmTranAH.saveArrivalDate')");
        // Close posts form2 with opera "2", which finishArrival turns into IsFinish_ true.
        footer.addButton("结案", "javascript:submitForm('form2', '2');");
        // Reopen posts opera "0", which gives IsFinish_ false.
        footer.addButton("反结案", "javascript:submitForm('form2', '0');");

        // 加载特定脚本
        jspPage.addScriptFile("js/stock/ah/TFrmTranAH_modify.js");

        // 查询到货数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.arrival")) {
            // Enables row checking.
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });

            // 创建查询条件表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            // The search posts back to this page and keeps its values in the arrival buffer.
            search.setAction("TFrmTranAH.arrival");

            // 设置查询条件
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The date range defaults to the current month, first to last day.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Month end, unlike the import pickers, which stop at today.
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());

            new StringField(search, "商品查询", "SearchPart_");

            new StringField(search, "查询条件", "SearchText_");

            new StringField(search, "管理编号", "SearchManage_");

            CodeNameField fdCusCode = new CodeNameField(search, "搜索客户", "CusCode_");
            fdCusCode.setPlaceholder("请点击获取客户");
            fdCusCode.setDialog(DialogConfig.showCusDialog()).setReadonly(true);

            // The field named for transport mode is TarCWCode_ with the warehouse dialog, so the
            // target warehouse serves as the transport mode here.
            StringField fdCWCode1 = new StringField(search, "运输方式", "TarCWCode_");
            fdCWCode1.setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            fdCWCode1.setPlaceholder("请点击选择获取运输方式");

            StringField fdCWCode0 = new StringField(search, "终点仓", "EndWHCode_");
            fdCWCode0.setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            fdCWCode0.setPlaceholder("请点击选择获取终点仓");

            // Filter choices: 0 all, 1 in transit, 2 done, 3 closed. The default is 0.
            OptionField fdStatus = new OptionField(search, "在途状态", "arrivalStatus");
            fdStatus.put("0", "全部").put("1", "在途").put("2", "完成").put("3", "结案");
            // The default is applied before readAll, so a submitted choice replaces it.
            search.current().setValue(fdStatus.getField(), 0);

            new StringField(search, "商品类型", "PartType_");

            StringField fdMaxRcord = new StringField(search, "载入笔数", "MaxRecord_");
            // Loads up to 500 rows unless changed.
            search.current().setValue(fdMaxRcord.getField(), 500);

            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // 读取数据
            search.readAll();
            // The search row goes to searchArrival. The service keeps its input, which is read
            // next.
            ServiceSign svr = StockServices.TAppTranAH.searchArrival.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The rows shown in the grid.
            DataSet dataOut = svr.dataOut();

            // The lost action is offered only when the in-transit filter (1) was used, read back
            // from the service input.
            if (svr.dataIn().head().getInt("arrivalStatus") == 1) {
                footer.addButton("遗失", "javascript:submitForm('form2','1','TFrmTranAH.lost')");
            }

            // 创建表格
            UIForm form2 = new UIForm(jspPage.getContent());
            // form2 holds the checkboxes. Its default action is finishArrival, and the lost button
            // overrides it.
            form2.setId("form2");
            // submitForm's second argument reaches finishArrival as opera.
            form2.setAction("TFrmTranAH.finishArrival");
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            // 勾选框
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            // Each checkbox value is "number`line", which lost and finishArrival split.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",

                        record.getString("TBNo_"), record.getString("It_"));
            });

            // 表格内容
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "调拨日期", "TBDate_");
            // The document link includes the line number.
            TBLinkField col2 = new TBLinkField(grid, "调拨单号", "TBNo_", "It_");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, "单位", "Unit_", 3);
            StringField col5 = new StringField(grid, "管理编号", "ManageNo_", 6);
            StringField col6 = new StringField(grid, "调出仓", "SrcCWCode_", 4);
            col6.setAlign("center");
            StringField col7 = new StringField(grid, "运输方式", "TarCWCode_", 4);
            col7.setAlign("center");
            StringField col12 = new StringField(grid, "终点仓", "EndWHCode_", 4);
            col12.setAlign("center");
            DoubleField col8 = new DoubleField(grid, "调入", "Num_", 3);
            DoubleField col9 = new DoubleField(grid, "到货", "ArrivalNum_", 3);

            // The arrival date is drawn as a date text and marked editable, so saveArrivalDate can
            // receive it.
            StringField col17 = new StringField(grid, "到货时间", "ArrivalDate", 5);
            // getFastDate(...).getDate() prints only the date part.
            col17.createText((record, html) -> {
                html.print(record.getFastDate("ArrivalDate").getDate());
            }).setReadonly(false);

            // Row status labels: 0 in transit, 1 done in red, any other value closed.
            StringField col10 = new StringField(grid, "状态", "arrivalStatus", 3);
            col10.setAlign("center");
            // The status is read as an integer, so an empty field counts as 0, in transit.
            col10.createText((record, html) -> {
                int val = record.getInt("arrivalStatus");
                if (val == 0) {
                    html.print("在途");
                } else if (val == 1) {
                    html.print("<font color=\"red\">%s</font>", "完成");
                } else {
                    html.print("已结案");
                }
            });

            StringField col13 = new StringField(grid, "物流单号", "Logistics_", 5);

            StringField col14 = new StringField(grid, "追踪单号", "TrackNo_", 5);

            StringField col15 = new StringField(grid, "目的地仓", "DestinationCWCode_", 4);

            CusField col16 = new CusField(grid, "客户", "CusCode_", "CusName_");
            col16.setWidth(3);

            StringField col11 = new StringField(grid, "备注", "Remark_", 5);
            col11.setReadonly(false);

            // 顶部工具栏
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Excel imports for arrival data, out-stock data and stocktaking, plus column
            // customisation for this grid.
            section2.addUrl().setSite("TFrmTranAH.importArrivalData").setName("从Excel导入到货数据");
            section2.addUrl().setSite("TFrmTranAH.importOutStockData").setName("从Excel导入移出库存数据");
            section2.addUrl().setSite("TFrmTranAH.importInventoryData").setName("导入盘点单");
            section2.addUrl().setName("表格自定义").setSite("TFrmTranAH.setArrivalCustomerGrid");

            // 导出数据
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export reuses the search's service id and key.
            section3.addUrl().setSite("TFrmTranAH.exportArrival").setName("导出调拨到货明细")
                    .putParam("exportKey", svr.getExportKey()).putParam("service", svr.id());

            // 移动端
            if (getClient().isPhone()) {
                // Phone layout: no customisable columns.
                grid.addLine().addItem(select, it, col3);
                grid.addLine().addItem(col2, col1).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col10, col12).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col11);
            } else {
                // 1.定义自定义字段
                List<AbstractField> items = new ArrayList<>();
                // Only logistics, tracking, destination and customer are configurable.
                items.add(col13);
                items.add(col14);
                items.add(col15);
                items.add(col16);

                // 2.导入表格自定义
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The layout is stored under "TFrmTranAH.arrival", the owner page
                // setArrivalCustomerGrid edits.
                gcm.loadFromMongo("TFrmTranAH.arrival", items, grid.dataSet().size() > 0);
            }

            // 用户消息
            String msg = buff.getString("msg");
            // A message from lost or finishArrival is shown once and then cleared.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 库别调拨单设置为遗失标识
    public IPage lost() {
        // Marks the ticked arrival lines as lost. The service returns the numbers of the documents
        // it generated, and they are shown as links on the arrival page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.arrival")) {
            // Each value is "number`line".
            String[] items = getRequest().getParameterValues("checkBoxName");
            // No selection returns with a prompt.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要操作的记录！");
                return new RedirectPage(this, "TFrmTranAH.arrival");
            }

            // 设置参数
            DataSet dataIn = new DataSet();
            // One request row per selection.
            for (String item : items) {
                // The split gives number and line.
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }

            // 调用服务
            ServiceSign svr = StockServices.TAppTranAH.lost.callLocal(this, dataIn);
            // A failure message is shown on the arrival page.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                StringBuilder str = new StringBuilder();

                // The generated numbers come back as one comma-separated string.
                String strTbNos = svr.dataOut().head().getString("TBNos");

                // Split on commas. "AH1,AH2" gives two numbers.
                String[] tbNos = strTbNos.split(",");

                // Each number becomes a modify link followed by a full-width comma.
                for (String tbNo : tbNos) {
                    str.append(String.format("<a href='TFrmTranAH.modify?tbNo=%s'>%s</a>", tbNo, tbNo)).append("，");
                }

                // Removes the final comma, a single character.
                String tmp = str.toString().substring(0, str.toString().length() - 1);

                // The message lists the generated documents as links.
                buff.setValue("msg", "标识遗失完成！并生成调拨单：" + tmp);
            }

            return new RedirectPage(this, "TFrmTranAH.arrival");
        }
    }

    // 调拨到货结案/反结案
    public IPage finishArrival() {
        // Closes or reopens the ticked arrival lines. opera "2" closes and any other value
        // reopens; the request is sent to finishArrival.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.arrival")) {
            // Each value is "number`line".
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要操作的记录！");
                return new RedirectPage(this, "TFrmTranAH.arrival");
            }

            // 获取操作方式
            String mode = getRequest().getParameter("opera");

            // 设置参数
            DataSet dataIn = new DataSet();
            // IsFinish_ is true only for opera "2". The reopen button sends "0", which gives
            // false.
            dataIn.head().setValue("IsFinish_", "2".equals(mode));
            // One row per selection.
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }

            // 调用服务
            ServiceSign svr = StockServices.TAppTranAH.finishArrival.callLocal(this, dataIn);
            // The result is buffered for the arrival page.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "执行完成！");
            }

            return new RedirectPage(this, "TFrmTranAH.arrival");
        }
    }

    // 调拨到货查询表格自定义
    public IPage setArrivalCustomerGrid() {
        // Column customisation for the arrival grid. Its owner page matches the key arrival loads.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath("TFrmTranAH", "库别调拨单");
        page.addMenuPath("TFrmTranAH.arrival", "调拨到货查询");

        // Must stay equal to "TFrmTranAH.arrival" in the arrival page's loadFromMongo call.
        page.setOwnerPage("TFrmTranAH.arrival");
        page.setAction("TFrmTranAH.setArrivalCustomerGrid");
        page.call();
        return page;
    }

    // 从Excel导入移出库存数据
    public IPage importOutStockData() throws Exception {
        // Imports out-stock rows from Excel. The page shows the most recent matching user-log
        // entry of the past month. Each sheet row's disposed plus shipped quantity above 0 becomes
        // a request row, and importOutStock returns the generated documents.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", "库别调拨单");
        header.addLeftMenu("TFrmTranAH.arrival", "调拨到货查询");
        header.setPageTitle("导入移出库存");

        // A multipart upload form with the template hidden fields.
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        // 表单输入区
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        // 上次导入信息
        DataRow headIn = new DataRow();
        // User-log search limited to one row, with a fixed search text. The date floor is set on
        // the next line.
        headIn.setValue("Level_", HistoryLevel.Month3.getMonth());
        // Only the newest match is needed.
        headIn.setValue("MaxRecord_", 1);
        // The fixed log subject searched for.
        headIn.setValue("SearchText_", "亚马逊移出库存");
        // 仅查询近一个月的日志
        headIn.setValue("DateFrom_", new Datetime().inc(Datetime.DateType.Month, -1));
        // User logs are searched on the central service with a CenterToken. getDataOutElseThrow
        // throws on failure, which ends the page before the try block.
        DataSet dataOut = AdminServices.SvrUserLogs.Search.callRemote(new CenterToken(this), headIn)
                .getDataOutElseThrow();
        // With any match, its time and log text are shown as the last import.
        if (!dataOut.eof()) {
            new UIText(form).setText(String.format("<p>上次导入：%s；%s</p>",
                    dataOut.getDatetime("AppDate_"),
                    dataOut.getString("Log_")));
        }

        // 快捷帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("下载excel模板填写移出库存数据后导入");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // Template download button: pressing it makes exportTemplate "true".
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        // Shows a progress note on import.
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        // The message area that script writes into.
        UIGroupBox box2 = new UIGroupBox(form);
        UIText msg = new UIText(box2);
        msg.setText("<span id='spanMsg' style='color:red;'></span>");

        // Both template download and import run inside the try, so their errors are shown under
        // the form.
        try {
            // Parses the upload.
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranAH.importOutStockData");
            // Must run before the head is read.
            imp.init();
            // A template request writes the file and returns null.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                // The file rows.
                DataSet dataSet = imp.dataSet();
                // No file, no work.
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // Only the first file is read.
                    DataSet data = imp.readFileData(dataSet.current());

                    // The request carries the file name in its head and one row per qualifying
                    // sheet row.
                    DataSet dataIn = new DataSet();
                    // The uploaded file's name as parsed.
                    dataIn.head().setValue("FileName_", dataSet.getString("_FileName"));

                    // The sheet rows are read through the template's column names.
                    while (data.fetch()) {
                        // The quantity is disposed plus shipped. For example 2 + 3 gives 5.
                        double num = data.getDouble("disposed-quantity") + data.getDouble("shipped-quantity");

                        // Rows totalling 0 or less are dropped.
                        if (num > 0) {
                            dataIn.append();
                            dataIn.setValue("OrderId", data.getString("order-id"));
                            dataIn.setValue("Sku", data.getString("sku"));
                            dataIn.setValue("Num", num);
                        }
                    }

                    // getHeadOutElseThrow throws on failure, and the catch below shows it.
                    DataRow headOut = StockServices.TAppTranAH.importOutStock
                            .callLocal(this, dataIn).getHeadOutElseThrow();

                    StringBuilder str = new StringBuilder();

                    // The generated numbers come back as one comma-separated string.
                    String strTbNos = headOut.getString("TBNos");

                    // Split on commas.
                    String[] tbNos = strTbNos.split(",");

                    // Each number links to the form named by its first two characters. "AE123"
                    // links to TFrmTranAE.modify.
                    for (String tbNo : tbNos) {
                        // substring(0, 2) needs at least two characters in each number.
                        str.append(String.format("<a href='TFrmTran%s.modify?tbNo=%s'>%s</a>", tbNo.substring(0, 2), tbNo, tbNo)).append("，");
                    }

                    // Removes the trailing full-width comma.
                    String tmp = str.toString().substring(0, str.toString().length() - 1);

                    // The result is shown on this page, not via the buffer.
                    new UIText(form).setText(String.format("<p>导入成功！生成单据：%s</p>", tmp));
                }
            }
        } catch (ColumnValidateException err) {
            // The column is shown 1-based.
            new UIText(form).setText(String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            // Any other error, including service failures, is shown under the form.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }

        // Returned for a plain visit, after an import, and after an error.
        return jspPage;
    }

  // 导入到货数据
  public IPage importArrivalData() throws Exception {
    // Imports arrival data from Excel. The page shows the latest matching log of the past month,
    // and each uploaded file goes through appendAH, which refuses files already logged.
    UICustomPage jspPage = new UICustomPage(this);

    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TFrmTranAH", "库别调拨单");
    header.addLeftMenu("TFrmTranAH.arrival", "调拨到货查询");
    header.setPageTitle("从Excel导入");

    // A multipart upload form.
    UIForm form = new UIForm(jspPage.getDocument().getContent());
    form.setCssClass("importExeclForm");
    form.setEnctype("multipart/form-data");
    // 隐藏控件
    form.addHidden("target1", "import template");
    form.addHidden("target2", "import template");

    new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
    new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

    // Log search with the fixed arrival subject over the past month.
    DataRow headIn = new DataRow();
    headIn.setValue("Level_", HistoryLevel.Month3.getMonth());
    // Up to five rows come back, but only the current one is shown.
    headIn.setValue("MaxRecord_", 5);
    // The fixed log subject searched for.
    headIn.setValue("SearchText_", "亚马逊到货数据");
    // One month back from now.
    headIn.setValue("DateFrom_", new Datetime().inc(Datetime.DateType.Month, -1));
    // Central log search. Failure throws before the page is built further.
    DataSet dataOut = AdminServices.SvrUserLogs.Search.callRemote(new CenterToken(this), headIn)
        .getDataOutElseThrow();
    // The log text is HTML-escaped. The time is printed as is.
    if (!dataOut.eof()) {
      new UIText(form)
          .setText(String.format("<p>上次导入：%s；%s</p>", //
              dataOut.getDatetime("AppDate_"), escapeHtml(dataOut.getString("Log_"))));
    }
    // 工具栏区域
    UIToolbar toolbar = jspPage.getToolBar(this);

    UISheetHelp section = new UISheetHelp(toolbar);
    section.addLine("下载excel模板填写到货数据后导入");

    // file1输入框
    UITextBox input = new UITextBox(form);
    input.setType("file");
    input.setId("file1");
    input.setName("file1");

    // Template download button.
    ButtonField btn1 = new ButtonField(null, null, null);
    btn1.setOwner(form);
    btn1.setData("true").setName("下载模版").setId("exportTemplate");

    ButtonField btn2 = new ButtonField(null, null, null);
    btn2.setOwner(form);
    btn2.setData("true").setName("导入").setId("importFile");

    // 界面脚本处理
    jspPage.addScriptCode((html) -> {

      // Shows a progress note on import.
      html.print("$('button[name=%s]').click(function(){", btn2.getId());
      html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
      html.print("});");
    });

    // 提示信息
    UIGroupBox box2 = new UIGroupBox(form);
    new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

    // 上传excel文件的处理
    try {
      // Parses the upload.
      ImportExcel imp = new ImportExcel(getRequest(), getResponse());
      // The arrival template.
      imp.setTemplateId("TFrmTranAH.importArrivalData");
      // Must run before the head is read.
      imp.init();

      // 只是导出模板
      if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
        // Writes the template and returns null.
        imp.exportTemplate();
        return null;
      }

      // Import processes every uploaded file.
      if ("true".equals(imp.dataSet().head().getString("importFile"))) {
        DataSet dataSet = imp.dataSet();
        // No files, no work.
        if (dataSet.eof()) {
          jspPage.setMessage("请先选择需要导入的文件！");
        } else {
          // Each file is handled separately. A failure in one stops the later ones, and earlier
          // files stay imported.
          while (dataSet.fetch()) {
            // The file name drives appendAH's duplicate check.
            String fileName = dataSet.getString("_FileName");
            DataSet data = imp.readFileData(dataSet.current());
            // The parsed rows, the form for messages, and the file name.
            appendAH(data, form, fileName);
          }
        }
      }

    } catch (ColumnValidateException err) {
      // The column is shown 1-based.
      new UIText(form).setText(String.format("<p>%s</p>", //
          String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
    } catch (Exception e) {
      // The duplicate-file message is built as HTML and shown through this path.
      new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
    }
    return jspPage;
  }

  // 导入盘点单
  public IPage importInventoryData() throws Exception {
    // Imports stocktaking data. It shares the arrival template but names the downloaded template
    // differently, and each file is sent to appendAE.
    UICustomPage jspPage = new UICustomPage(this);

    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TFrmTranAH", "库别调拨单");
    header.addLeftMenu("TFrmTranAH.arrival", "调拨到货查询");
    header.setPageTitle("导入盘点单");

    // A multipart upload form.
    UIForm form = new UIForm(jspPage.getDocument().getContent());
    form.setCssClass("importExeclForm");
    form.setEnctype("multipart/form-data");
    // 隐藏控件
    form.addHidden("target1", "import template");
    form.addHidden("target2", "import template");

    new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
    new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

    // 工具栏区域
    UIToolbar toolbar = jspPage.getToolBar(this);

    UISheetHelp section = new UISheetHelp(toolbar);
    section.addLine("下载excel模板填写到货数据后导入");

    // file1输入框
    UITextBox input = new UITextBox(form);
    input.setType("file");
    input.setId("file1");
    input.setName("file1");

    // Template download button.
    ButtonField btn1 = new ButtonField(null, null, null);
    btn1.setOwner(form);
    btn1.setData("true").setName("下载模版").setId("exportTemplate");

    ButtonField btn2 = new ButtonField(null, null, null);
    btn2.setOwner(form);
    btn2.setData("true").setName("导入").setId("importFile");

    // 界面脚本处理
    jspPage.addScriptCode((html) -> {

      html.print("$('button[name=%s]').click(function(){", btn2.getId());
      html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
      html.print("});");
    });

    // 提示信息
    UIGroupBox box2 = new UIGroupBox(form);
    new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

    // 上传excel文件的处理
    try {
      // Parses the upload.
      ImportExcel imp = new ImportExcel(getRequest(), getResponse());
      // Uses the arrival-data template id. Only the downloaded file name differs.
      imp.setTemplateId("TFrmTranAH.importArrivalData");
      imp.init();

      // 只是导出模板
      if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
        // Sets the downloaded template's file name before export.
        imp.getTemplate().setFileName("盘点单导入");
        imp.exportTemplate();
        return null;
      }

      // Import processes every uploaded file.
      if ("true".equals(imp.dataSet().head().getString("importFile"))) {
        DataSet dataSet = imp.dataSet();
        if (dataSet.eof()) {
          jspPage.setMessage("请先选择需要导入的文件！");
        } else {
          // Each file becomes its own stocktaking document.
          while (dataSet.fetch()) {
            DataSet data = imp.readFileData(dataSet.current());
            // Shows a link to the created stocktaking document.
            appendAE(data, form);
          }
        }
      }

    } catch (ColumnValidateException err) {
      new UIText(form).setText(String.format("<p>%s</p>", //
          String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
    } catch (Exception e) {
      new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
    }
    return jspPage;
  }

  // 导出调拨到货数据
  public IPage exportArrival() throws Exception {
    // Queues an export of the arrival search. The return page is the arrival query.
    return new ExportExcelQueue(this).export( //
        "TFrmTranAH.arrival", "TFrmTranAH.exportArrival");
  }

  // 添加到货数据
  private void appendAH(DataSet dataSet, UIForm form, String fileName)
      throws InvocationTargetException, NoSuchMethodException, InstantiationException,
      IllegalAccessException, WorkingException, ServiceExecuteException, DataQueryException {
    // 判断该文件是否已导入过
    DataRow headIn = new DataRow();
    // A user-log search over the past month for this file name, to catch repeat imports.
    headIn.setValue("Level_", HistoryLevel.Month3.getMonth());
    headIn.setValue("MaxRecord_", 1);
    // The file name is the search text.
    headIn.setValue("SearchText_", fileName);
    // Only logs from the last month count. An older import of the same file is not caught.
    headIn.setValue("DateFrom_", new Datetime().inc(Datetime.DateType.Month, -1));
    // Central log search. Failure throws.
    DataSet data = AdminServices.SvrUserLogs.Search.callRemote(new CenterToken(this), headIn)
        .getDataOutElseThrow();
    // Any matching log refuses the file before it is processed.
    if (!data.eof()) {
      // The file name and log text are HTML-escaped because the message is shown as HTML.
      throw new DataQueryException(String.format("<p>此文件 %s 已导入过，不允许导入，上次导入：%s；%s</p>",
          escapeHtml(fileName), data.getDatetime("AppDate_"), escapeHtml(data.getString("Log_"))));
    }

    // The sheet rows are turned into arrival rows by getArrivalAHData.
    ServiceSign svr = PdmServices.SvrPartDayTarget.getArrivalAHData.callLocal(this, dataSet);
    if (svr.isFail()) {
      throw new WorkingException(svr.message());
    }
    // The converted rows.
    DataSet dataOut = svr.dataOut();
    DataSet dataIn = new DataSet();
    // The file name goes in the head of the request.
    dataIn.head().setValue("FileName_", fileName);
    // All converted rows are appended.
    dataIn.appendDataSet(dataOut);

    // appendWHList applies the arrival data and may generate transfer documents.
    ServiceSign svrWHList = StockServices.TAppTranAH.appendWHList.callLocal(this, dataIn);
    if (svrWHList.isFail()) {
      throw new WorkingException(svrWHList.message());
    }

    StringBuilder builder = new StringBuilder();
    // Generated numbers, comma-separated. The string may be empty.
    String strTbNos = svrWHList.dataOut().head().getString("TBNos");
    // An empty string means nothing was generated, so a plain success line is shown.
    if (Utils.isEmpty(strTbNos)) {
      new UIText(form).setText("<p>导入成功！</p>");
    } else {
      // Each number becomes a modify link.
      String[] tbNos = strTbNos.split(",");
      for (String tbNo : tbNos) {
        builder.append(String.format("<a href='TFrmTranAH.modify?tbNo=%s'>%s</a>", tbNo, tbNo))
            .append("，");
      }
      // Removes the trailing full-width comma.
      String tmp = builder.toString().substring(0, builder.toString().length() - 1);
      new UIText(form).setText(String.format("<p>导入成功！生成调拨单：%s</p>", tmp));
    }
  }

  // 添加盘点数据
  private void appendAE(DataSet dataSet, UIForm form) throws Exception {
    // The whole sheet goes to appendInventory. Failure throws the service message.
    ServiceSign svrInventory = StockServices.TAppTranAE.appendInventory.callLocal(this, dataSet);
    if (svrInventory.isFail()) {
      throw new WorkingException(svrInventory.message());
    }

    // The created stocktaking number from the output head.
    String tbNo = svrInventory.dataOut().head().getString("TBNo_");
    // The link opens the stocktaking edit page.
    String tmp = String.format("<a href='TFrmTranAE.modify?tbNo=%s'>%s</a>", tbNo, tbNo);

    new UIText(form).setText(String.format("<p>导入成功！生成盘点单：%s", tmp));
  }

  /**
   * Logistics statement for transfer lines. It searches by number, dates, text, sign status and
   * pay status, and shows a checkable grid with a remark line. Ticked lines can be marked paid
   * through payAH.
   */
  public IPage logisticsBill() {
    UICustomPage jspPage = new UICustomPage(this);

    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TFrmTranAH", "库别调拨单");
    header.setPageTitle("物流对账单");

    // 工具栏区域
    UIToolbar toolbar = jspPage.getToolBar(this);

    UISheetHelp section = new UISheetHelp(toolbar);
    section.addLine("查询在途的生效调拨单，进行签收、标识付款等操作");

    // The footer's check-all and pay button.
    UIFooter footer = jspPage.getFooter();
    footer.setCheckAllTargetId("checkBoxName");
    // Pay posts form2 with opera "1" to payAH.
    footer.addButton("付款", "javascript:submitForm('form2', '1', 'TFrmTranAH.payAH')");

    // The statement buffer holds the search values and messages from payAH.
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
        new String[] {getUserCode(), "TFrmTranAH.logisticsBill"})) {
      jspPage.addScriptCode(html -> html.print("trCheck();"));

      // 搜索区域
      UIFormHorizontal search = jspPage.createSearch(buff);
      search.setAction("TFrmTranAH.logisticsBill");

      // The document number filter defaults to "AH*".
      StringField fdTbNo = new StringField(search, "调拨单号", "TBNo_");
      // Applied before readAll, so a submitted value replaces it.
      search.current().setValue(fdTbNo.getField(), "AH*");

      DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
      fdDateFrom.setPlaceholder("yyyy-MM-dd");
      fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
      // The range defaults to the current month.
      search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());

      DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
      fdDateTo.setPlaceholder("yyyy-MM-dd");
      fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
      search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());

      new StringField(search, "搜索条件", "SearchText_");
      // Sign status choices: empty for all, 1 unsigned, 2 signed.
      OptionField fdSign = new OptionField(search, "签收状态", "ArrivalStatus");
      fdSign.put("", "所有");
      fdSign.put("1", "未签收");
      fdSign.put("2", "已签收");

      // Pay status choices: empty for all, 0 unpaid, 1 paid.
      OptionField fdPay = new OptionField(search, "付款状态", "IsPay_");
      fdPay.put("", "所有");
      fdPay.put("0", "未付");
      fdPay.put("1", "已付");

      new ButtonField(search.getButtons(), "查询", "submit", "search");
      search.readAll();

      // The search row goes to searchLogistics.
      ServiceSign svr = StockServices.TAppTranAH.searchLogistics.callLocal(this, search.current());
      if (svr.isFail()) {
        jspPage.setMessage(svr.message());
        return jspPage;
      }
      DataSet dataOut = svr.dataOut();

      // form2 holds the checkboxes. Its action comes from the pay button.
      UIForm acform = new UIForm(jspPage.getContent());
      acform.setId("form2");

      DataGrid grid = jspPage.createGrid(acform, dataOut);

      // 复选框
      CustomField select = new CustomField(grid, "选择", 2);
      // Each checkbox value is "number`line", which payAH splits.
      select.setShortName("").setAlign("center") //
          .createText((records, html) -> html.print(String.format( //
              "<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\" />",
              records.getString("TBNo_"), records.getString("It_"))));

      ItField it = new ItField(grid);
      DateField col2 = new DateField(grid, "调拨日期", "TBDate_");

      // The document link includes the line.
      TBLinkField col1 = new TBLinkField(grid, "调拨单号", "TBNo_", "It_");

      DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
      col3.setShortName("");

      StringField col4 = new StringField(grid, "单位", "Unit_", 3);

      StringField col5 = new StringField(grid, "管理编号", "ManageNo_", 5);
      StringField col6 = new StringField(grid, "目标仓", "TarCWCode_", 4);

      DoubleField col7 = new DoubleField(grid, "发货数量", "Num_", 4);

      DoubleField col8 = new DoubleField(grid, "重量", "Weight_");
      DoubleField col9 = new DoubleField(grid, "单价", "OriUP_");

      DoubleField col10 = new DoubleField(grid, "金额", "OriAmount_");
      DoubleField col11 = new DoubleField(grid, "体积", "Volume_");

      StringField col12 = new StringField(grid, "箱规", "BoxGauge_", 5);
      DoubleField col13 = new DoubleField(grid, "箱数", "BoxNumber_");

      StringField col14 = new StringField(grid, "物流公司", "Logistics_", 4);
      StringField col15 = new StringField(grid, "物流单号", "FastMail_", 5);

      // Sign status column.
      StringField col16 = new StringField(grid, "签收状态", "ArrivalStatus", 4);
      col16.setAlign("center");

      // 0 shows unsigned and 1 shows signed in red. Other values print nothing.
      col16.createText((record, html) -> {
        int val = record.getInt("ArrivalStatus");
        if (val == 0) {
          html.print("未签收");
        } else if (val == 1) {
          html.print("<font color=\"red\">%s</font>", "已签收");
        }
      });

      // The pay flag is shown as paid or unpaid text.
      BooleanField col17 = new BooleanField(grid, "付款状态", "IsPay_", 4);
      col17.setBooleanText("已付款", "未付款");

      // 增加显示行
      AbstractGridLine line1 = grid.getLine(1);

      // The remark line sits beneath each row after a blank cell.
      new StringField(line1, "", "blank_");
      new StringField(line1, "备注", "Remark_");
      // Spans all master columns but one. It runs after every column is added.
      line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

      // Phone: stacked pairs of fields.
      if (getClient().isPhone()) {
        grid.addLine().addItem(new AbstractField[] {it, select, col3});
        grid.addLine().addItem(new AbstractField[] {col1, col2}).setTable(true);
        grid.addLine().addItem(new AbstractField[] {col4, col5}).setTable(true);
        grid.addLine().addItem(new AbstractField[] {col6, col7}).setTable(true);
        grid.addLine().addItem(new AbstractField[] {col8, col9}).setTable(true);
        grid.addLine().addItem(new AbstractField[] {col10, col11}).setTable(true);
        grid.addLine().addItem(new AbstractField[] {col12, col13}).setTable(true);
        grid.addLine().addItem(new AbstractField[] {col14, col15}).setTable(true);
        grid.addLine().addItem(new AbstractField[] {col16, col17}).setTable(true);
      } else {
        // On desktop the remark line is hidden when Remark_ is empty, judged from the line's own
        // dataset.
        grid.setBeforeOutput(line -> line1.setVisible(!"".equals(line1.dataSet().getString("Remark_"))));
      }

      // 成功提示
      String msg = buff.getString("msg");
      // A message from payAH is shown once and then cleared.
      if (!"".equals(msg)) {
        jspPage.setMessage(msg);
        // 清空提示信息
        buff.setValue("msg", "");
      }
    }

    return jspPage;
  }

    public IPage payAH() {
        // Marks the ticked statement lines as paid and returns to the statement with a message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.logisticsBill")) {
            // Each value is "number`line".
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            // A missing parameter returns with a prompt.
            if (items == null) {
                buff.setValue("msg", "请先勾选调拨单！");
                return new RedirectPage(this, "TFrmTranAH.logisticsBill");
            }
            DataSet dataIn = new DataSet();
            // One request row per selection.
            for (String tbNo : items) {
                String[] arr = tbNo.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }
            // payAH receives the rows.
            ServiceSign svr = StockServices.TAppTranAH.payAH.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "标识付款完成！");
            }
            // Every path returns to the statement page.
            return new RedirectPage(this, "TFrmTranAH.logisticsBill");
        }
    }

    /**
     * Tracking-number entry for in-transit documents that have a logistics number but no tracking
     * number. The tracking column is editable, and saving posts the rows to save.
     */
    public IPage saveTrackNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", "库别调拨单");
        header.setPageTitle("追踪单号录入");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询有物流单号没有输入追踪单号的在途调拨单");

        UIFooter footer = jspPage.getFooter();
        // Save posts the edited grid data to the save action.
        footer.addButton("保存", "javascript:updateData('TFrmTranAH.save')");

        // This buffer holds the search values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.saveTrackNo")) {
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });
            // The modify script provides updateData.
            jspPage.addScriptFile("js/stock/ah/TFrmTranAH_modify.js");

            UIFormHorizontal fh = jspPage.createSearch(buff);
            // The search posts back to this page.
            fh.setAction("TFrmTranAH.saveTrackNo");

            DateField fdStartDate = new DateField(fh, "起始日期", "TBDate_From");
            fdStartDate.setPlaceholder("yyyy-MM-dd");
            fdStartDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdStartDate.setRequired(true);
            // The start defaults to the first day of the month two months back. For a current
            // month of June that is 1 April.
            fh.current().setValue(fdStartDate.getField(), new Datetime().inc(Datetime.DateType.Month, -2).toMonthBof().getDate());

            DateField fdEndDate = new DateField(fh, "截止日期", "TBDate_To");
            fdEndDate.setPlaceholder("yyyy-MM-dd");
            fdEndDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdEndDate.setRequired(true);
            // The end is the last day of the current month.
            fh.current().setValue(fdEndDate.getField(), new Datetime().toMonthEof().getDate());

            // The logistics number filter gets focus first.
            StringField fd5 = new StringField(fh, "物流单号", "FastMail_");
            fd5.setAutofocus(true);
            new ButtonField(fh.getButtons(), "查询", "submit", "search");
            fh.readAll();

            // The search row goes to searchTrackNo.
            ServiceSign svr = StockServices.TAppTranAH.searchTrackNo.callLocal(this, fh.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid tabs = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(tabs);
            CusField tbCus = new CusField(tabs, "客户", "CusCode_", "CusName_");
            tbCus.setShortName("");

            StringField tbFm = new StringField(tabs, "物流单号", "FastMail_", 5);
            // The tracking number is the only editable column.
            StringField tbDn = new StringField(tabs, "追踪单号", "TrackNo_", 4);
            // Makes the cell editable, so updateData sends it.
            tbDn.setReadonly(false);

            StringField tbDCW = new StringField(tabs, "目的地仓", "DestinationCWCode_", 4);

            if (this.getClient().isPhone()) {
                tabs.addLine().addItem(it, tbCus);
                tabs.addLine().addItem(tbFm, tbDn).setTable(true);
                tabs.addLine().addItem(tbDCW).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Saves tracking numbers. Only logistics and tracking numbers are copied from the posted rows,
     * and they go to saveTrackNo. The reply is a ResultMessage.
     */
    public void save() throws IOException {
        ResultMessage result = new ResultMessage();
        // The JSON posted by updateData.
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // Loaded into a DataSet.
        dataSet.setJson(val);
        // An empty payload is refused without any service call.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            this.getResponse().getWriter().print(result);
            return;
        }
        // The request holds only the two fields per row.
        DataSet dataIn = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            // The logistics number identifies the row and the tracking number is the new value.
            dataIn.copyRecord(dataSet.current(), "FastMail_", "TrackNo_");
        }
        // saveTrackNo applies the pairs.
        ServiceSign svr = StockServices.TAppTranAH.saveTrackNo.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage("保存成功");
        } else {
            result.setMessage(svr.message());
        }
        this.getResponse().getWriter().print(result);
    }

    /**
     * Saves arrival dates and remarks. Four fields are copied from each posted row and sent to
     * saveArrivalDate. The reply is a ResultMessage.
     */
    public void saveArrivalDate() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            this.getResponse().getWriter().print(result);
            return;
        }
        DataSet dataIn = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            // Only number, arrival date, document date and remark are sent. Other posted columns
            // are ignored.
            dataIn.copyRecord(dataSet.current(), "TBNo_", "ArrivalDate", "TBDate_", "Remark_");
        }
        // One call saves all rows.
        ServiceSign svr = StockServices.TAppTranAH.saveArrivalDate.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage("保存成功");
        } else {
            result.setMessage(svr.message());
        }
        this.getResponse().getWriter().print(result);
    }

    /**
     * Shows the cloud-warehouse inbound request linked to this document. Number and target
     * warehouse come from the modify buffer; the target warehouse's access record with status_ 2
     * names the remote corp that is searched by source number.
     */
    public IPage searchIW() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranAH.modify", "库别调拨单");
        header.setPageTitle("入库申请单");

        // The modify buffer holds the number and the target warehouse that updateBuffer stored.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.modify");
        // The buffer is declared outside and closed by this try-with-resources.
        try (buff) {
            // The document number comes from the request or the buffer.
            String tbNo = page.getValue(buff, "tbNo");
            // The target warehouse comes from the request or the buffer.
            String whCode = page.getValue(buff, "TarWHCode_");
            // Without a number the page shows an error.
            if (Utils.isEmpty(tbNo)) {
                page.setMessage("缓存出错，未找到调拨单号！");
                return page;
            }
            // The download checks that the document exists. Its export key is reused for the print
            // link.
            ServiceSign svr = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // The isFail overload also puts the failure message on the page.
            if (svr.isFail(msg -> page.setMessage(msg))) {
                return page;
            }
            // Looks up the target warehouse's access record with status_ 2. Its corp number
            // addresses the remote call.
            EntityOne<CsmAccessEntity> csmEntity = EntityOne.open(this, CsmAccessEntity.class, where -> {
                where.eq("wh_code_", whCode)
                        .eq("status_", 2);
            });
            // Without such a record the page asks the user to connect the warehouse first.
            if (csmEntity.isEmpty()) {
                page.setMessage("请先接入云仓");
                return page;
            }
            // A remote call to that corp, finding inbound requests by this source number and this
            // corp.
            ServiceSign svr1 = CsmServices.SvrTranIW.searchIwByAb.callRemote(
                    new RemoteToken(this, csmEntity.get().getCsm_corp_no_()),
                    DataRow.of("src_no_", tbNo, "netCorpNo", this.getCorpNo()));
            // A failed remote call shows its message.
            if (svr1.isFail(msg -> page.setMessage(msg))) {
                return page;
            }
            UIToolbar toolbar = page.getToolBar();
            DataSet dataOut = svr1.dataOut();
            // 单据信息
            UIFormHorizontal fh = page.createSearch();
            // Head form for the request: every field is read-only except the hidden status.
            fh.setId("search");
            StringField dsTbNo = new StringField(fh, "单据编号", "tb_no_");
            dsTbNo.setReadonly(true);
            StringField dsStatus = new StringField(fh, "单据状态", "status_");
            dsStatus.setHidden(true);
            CodeNameField dsEntrustCorpNo = new CodeNameField(fh, "托管企业", "entrust_code_");
            dsEntrustCorpNo.setNameField("entrustName");
            dsEntrustCorpNo.setReadonly(true);
            CodeNameField dsSupcode_ = new CodeNameField(fh, "供应商", "sup_code_");
            dsSupcode_.setNameField("supName");
            dsSupcode_.setReadonly(true);
            StringField dsWarehouse = new StringField(fh, "单据日期", "tb_date_");
            dsWarehouse.setReadonly(true);
            StringField dsDate = new StringField(fh, "数量", "num_", 3);
            dsDate.setReadonly(true);
            StringField dsCustomerNo = new StringField(fh, "理货费用", "amount_", 3);
            dsCustomerNo.setReadonly(true);
            StringField dsDeliveryAddress = new StringField(fh, "备注", "remark_");
            dsDeliveryAddress.setReadonly(true);
            // Fills the form from the request's head.
            fh.setRecord(dataOut.head());

            //弹出详情
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptCode(html -> {
                html.println("trPosition();");
            });
            // The grid sits in a form inside the content.
            UIForm acform = new UIForm(page.getDocument().getContent());
            DataGrid tabs = new DataGrid(acform);
            tabs.setDataSet(dataOut);
            tabs.setId("grid");
            // All lines on one page.
            tabs.getPages().setPageSize(10000);

            StringField tbIt = new StringField(tabs, "序", "it_", 2);
            tbIt.setReadonly(true);
            tbIt.setShortName("");

            DescSpecField tbPartDesc = new DescSpecField(tabs, "品名规格", "part_code_");
            // The name is shown with the spec joined by a dash.
            tbPartDesc.createText((ds, sb) -> {
                // An empty spec adds nothing. "Bolt" and "M6" give "Bolt-M6".
                String spec = Utils.isEmpty(ds.getString("spec_")) ? "" : new StringBuffer("-").append(ds.getString("spec_")).toString();
                sb.print(ds.getString("desc_") + spec);
            });

            DoubleField tbStQty = new DoubleField(tabs, "数量", "num_", 3);
            StringField tbUnit = new StringField(tabs, "单位", "unit_", 3);

            AbstractField price = new DoubleField(tabs, "理货价", "price_", 3);
            DoubleField tbSaAm = new DoubleField(tabs, "理货费用", "amount_", 3);

            // A print section with one link to sendIWPrint.
            UISheetUrl section = new UISheetUrl(toolbar);
            section.setCaption("打印报表");
            UrlRecord item = section.addUrl();
            item.setName("入库申请单");
            item.setSite("TFrmTranAH.sendIWPrint");
            // service carries the remote corp number and sendIWPrint copies it into the print job.
            item.putParam("service", csmEntity.get().getCsm_corp_no_());
            // The key comes from the local document download, not from the remote search.
            item.putParam("key", svr.getExportKey());
            item.putParam("tbNo", dataOut.head().getString("tb_no_"));
            item.putParam("status", dataOut.head().getString("status_"));
            item.putParam("type", "TranIW");
            item.putParam("class", "TExportTranIW");
            item.putParam("printClassName", "TRptTranIW");
            item.setTarget("_blank");

            // Phone: stacked pairs of fields.
            if (this.getClient().isPhone()) {
                tabs.addLine().addItem(tbIt, tbPartDesc);
                tabs.addLine().addItem(tbStQty, tbUnit).setTable(true);
                tabs.addLine().addItem(price, tbSaAm).setTable(true);
            }
        }
        return page;
    }

    /**
     * Prepares a print of the inbound request. The job details go into the FrmSendPrint buffer,
     * and the user is redirected there.
     */
    public IPage sendIWPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            // The return URL points to the inbound request page for this number.
            String url = String.format("FrmTranIW.modify?tbNo=%s", tbNo);
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.IW.name());
            buff.setValue("tableName", "inbound_apply_h");
            buff.setValue("lastUrl", url);
            // The remote corp number passed in as service is stored for the print page.
            buff.setValue("service", this.getRequest().getParameter("service"));
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // The print class name becomes a key whose value is type, for example
            // "TRptTranIW":"TranIW".
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Plugin hook for the outbound request page. It receives the handle and the grid so it can add
     * columns after quantity.
     */
    public interface TFrmTranAH_searchOWImpl extends PluginsImpl {

        /**
         * Called once per plugin, after the quantity column.
         */
        void searchOW_attachColumn(IHandle handle, UIComponent grid);
    }

    //调拨单获取出库申请单
    public IPage searchOW() throws WorkingException, DataQueryException {
        // Shows the cloud-warehouse outbound request for this document. The source warehouse's
        // access record names the remote corp. Number and corp are stored for sendOWPrint, and the
        // request is downloaded by origin number and rendered.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranAH.modify", "库别调拨单");
        header.setPageTitle("查看出库申请单");
        // 外部脚本引入
        page.addScriptFile("js/csm/outBound/FrmTranOW_modify.js");
        // The modify buffer provides the number and the source warehouse, and takes any error
        // message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAH.modify")) {
            // The searchOW buffer keeps the number and corp for sendOWPrint.
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAH.searchOW")) {
                // The document number comes from the request or the buffer.
                String tbNo = page.getValue(buff, "tbNo");
                // The source warehouse comes from the request or the buffer.
                String cwCode = page.getValue(buff, "SrcWHCode_");
                // Without a number the user is returned to modify with a message.
                if (Utils.isEmpty(tbNo)) {
                    buff.setValue("msg", "销售单号不能为空！");
                    return new RedirectPage(this, "TFrmTranAH.modify");
                }

                // 获取客户企业号
                DataSet dataCsmAccess = EntityOne.open(this, CsmAccessEntity.class, where -> {
                    where.eq("wh_code_", cwCode);
                    where.eq("status_", 2);
                }).isEmptyThrow(() -> new DataQueryException("未申请接入云仓，请先申请通过后再操作！"))
                        .dataSet();
                // The remote corp that holds the outbound request.
                String corpNo = dataCsmAccess.getString("csm_corp_no_");
                // Stored for sendOWPrint, which builds its return URL and service from them.
                buff1.setValue("tbNo", tbNo);
                buff1.setValue("csm_corp_no_", corpNo);
                // 获取源单据的详细信息
                DataRow dataRow = new DataRow();
                // The remote download finds the request by this document number as origin.
                dataRow.setValue("origin_no_", tbNo);
                // A remote call with a RemoteToken for that corp.
                ServiceSign svr = CsmServices.SvrTranOW.download.callRemote(new RemoteToken(this, corpNo), dataRow);
                DataSet dataOW = svr.dataOut();
                // An empty result returns to modify with a message.
                if (dataOW.eof()) {
                    buff.setValue("msg", "出库申请单号未找到，请检查数据");
                    return new RedirectPage(this, "TFrmTranAH.modify");
                }
                // 搜索框的展示
                UIFormHorizontal form = page.createSearch(buff);
                // The head form shows the request head, read-only.
                form.setRecord(dataOW.head());
                new StringField(form, "单据状态", "status_").setHidden(true);
                new StringField(form, "出库申请单号", "tb_no_").setReadonly(true);
                new CodeNameField(form, "托管企业", "entrust_code_").setNameField("est_name_").setReadonly(true);
                new StringField(form, "单据日期", "tb_date_").setReadonly(true);
                new StringField(form, "存储仓别", "wh_code_").setReadonly(true);
                new CodeNameField(form, "付款客户", "cus_code_").setNameField("cus_name_").setReadonly(true);
                new StringField(form, "计划交期", "out_date_").setReadonly(true);
                new StringField(form, "管理编号", "manage_no_").setReadonly(true);
                new StringField(form, "备注", "remark_").setReadonly(true);
                new StringField(form, "物流公司", "logistics_").setReadonly(true);
                new StringField(form, "物流单号", "fast_mail_").setReadonly(true);
                new StringField(form, "货运方式", "freight_way_").setReadonly(true);
                // Totals sit in the form's expander.
                new DoubleField(form.getExpender(), "总数量",  "total_num_").setReadonly(true);
                new DoubleField(form.getExpender(), "总金额", "total_amount_").setReadonly(true);
                // 生成数据组件
                UIForm acForm = new UIForm(page.getContent());
                // The grid sits in a form in the content.
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOW);
                grid.setId("grid");
                // All lines on one page.
                grid.getPages().setPageSize(10000);
                StringField it = new StringField(grid, "序", "it_", 2);
                it.setAlign("center");
                it.setShortName("");
                StringField col1 = new StringField(grid, "品名规格", "part_code_", 4);
                // Name and spec joined by a space, HTML-escaped as one string.
                col1.createText((rs, html) -> html.print(escapeHtml(rs.getString("Desc_") + " " + rs.getString("Spec_"))));
                col1.setReadonly(true);
                AbstractField col2 = new DoubleField(grid, "库存量", "stock_", 4).setReadonly(true);
                AbstractField col3 = new DoubleField(grid, "数量", "num_", 3).setReadonly(true);

                // 插件添加栏位
                PluginsFactory.getPluginsList(this, TFrmTranAH_searchOWImpl.class)
                        .forEach(obj -> obj.searchOW_attachColumn(this, grid));
                // Volume, weight and outbound number follow any plugin columns.
                AbstractField col6 = new DoubleField(grid, "体积", "Volume_", 4).setReadonly(true);
                AbstractField col7 = new DoubleField(grid, "重量", "Weight_", 4).setReadonly(true);
                AbstractField col8 = new StringField(grid, "出库单号", "os_no_", 4).setReadonly(true);

                // Phone: one field per row, except weight with outbound number.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }
                UIToolbar toolbar = page.getToolBar(this);
                // An export descriptor built from the remote service name and the download key,
                // used by the print link.
                ExportFile export =new ExportFile("SvrTranOW.download", svr.getExportKey());
                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.setCaption("打印清单");
                // The link to sendOWPrint carries service, key, number, status and the report
                // classes.
                UrlRecord url = section3.addUrl();
                url.setSite("TFrmTranAH.sendOWPrint");
                url.setName("出库申请单");
                url.putParam("service", export.getService());
                url.putParam("key", export.getKey());
                // The number printed is the request's own tb_no_.
                url.putParam("tbNo", dataOW.head().getString("tb_no_"));
                url.putParam("status", dataOW.head().getString("status_"));
                url.putParam("class", "TExportTranOW");
                url.putParam("printClassName", "TRptTranOW");
                url.putParam("type", "TranOW");
            }
        }
        return page;
    }
    //发送打印
    public IPage sendOWPrint(){
        // Prepares a print of the outbound request. The job goes into the FrmSendPrint buffer; the
        // return URL and the remote corp come from the searchOW buffer, and the rest from the
        // request.
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "TFrmTranAH.searchOW")) {
            // 获取参数
            String status = getRequest().getParameter("status");
            // The request's number from the link.
            String tbNo = getRequest().getParameter("tbNo");
            // The return URL uses the transfer number stored by searchOW.
            String url = String.format("TFrmTranAH.searchOW?tbNo=%s", buff.getString("tbNo"));
            // 写入参数
            buff1.setValue("command", "printFile");
            // The outbound request's number is printed.
            buff1.setValue("tbNo", tbNo);
            buff1.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff1.setValue("tb", TBType.OW.name());
            buff1.setValue("tableName", "outbound_apply_h");
            buff1.setValue("lastUrl", url);
            buff1.setValue("type", "");
            // The remote corp stored by searchOW becomes the buffer's service value. The JSON
            // service value comes from the request.
            buff1.setValue("service", buff.getString("csm_corp_no_"));
            // 写入打印的参数
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            // service and key are those the searchOW link carried.
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name becomes a key holding the type, for example
            // "TRptTranOW":"TranOW".
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("type", getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));
            // The parameters are stored as JSON text for FrmSendPrint.
            buff1.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Shows the workflow sign-off record of one document in a header-less page. The TBNo parameter
     * is required, and the record comes from SvrMyWorkFlow.download.
     */
    public IPage showFlowRecord() {
        // 创建页面
        UICustomPage jspPage = new UICustomPage(this);
        // Hides the header, as this page opens through showFlowRecord from the modify toolbar.
        jspPage.addScriptCode((html)->{
            html.print("$('header').hide();");
        });
        //获取单号、获取签核记录
        String tbNo = getRequest().getParameter("TBNo");
        // Without a number the page shows an error.
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("调用错误，必须传入调拨单！");
            return jspPage;
        }
        // Downloads the workflow record for this number.
        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        // The record head holds subject, remark and the record text.
        DataRow cdsTranH = svr.dataOut().head();
        // 数据不为空展示签核记录
        UISheetLine section = new UISheetLine(jspPage.getContent());
        // An empty head means no sign-off record.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }
        // Subject and remark are HTML-escaped.
        section.setCaption("签核信息");
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(
                String.format("调拨单单号：%s", escapeHtml(tbNo), Utils.isEmpty(cdsTranH.getString("Data_"))));
        UIComponent line2 = new UIComponent(section);
        // The workflow subject.
        new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));
        UIComponent line4 = new UIComponent(section);
        // A rule, then the sign-off record text.
        new UIText(line4).setText("<hr>签核记录：");

        // The Remark field is placed into the text as it stands.
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }
    // 工作流签核接口
    public IPage check() {
        // 获取请求传来的数据并进行签核操作
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAH.modify")) {
            // Values from the hidden check dialog and the workflow buttons.
            String remark = getRequest().getParameter("flowRemark");
            // isAgree "0" refuses and any other value agrees.
            String isAgree = getRequest().getParameter("isAgree");
            // The number must have at least two characters, because its prefix becomes TB_.
            String tbNo = getRequest().getParameter("flowTBNo");
            // The workflow step, sent back as It_.
            String it = getRequest().getParameter("flowIt");
            // 拒签时必须填写备注
            if ("0".equals(isAgree)) {
                // A refusal needs a non-empty remark. Otherwise the user is returned to the same
                // step with a message.
                if (remark == null || "".equals(remark)) {
                    buff.setValue("msg", "请输入拒签备注！");
                    // The return URL keeps both number and step, so the workflow buttons reappear.
                    return new RedirectPage(this,
                            String.format("TFrmTranAH.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
            }
            // 进行签核
            DataSet dataIn = new DataSet();
            // One row names the document and step.
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);

            // The decision, remark and document type go in the head.
            DataRow headIn = dataIn.head();
            // IsAgree_ is false only for "0". A missing value counts as agree.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // The type is the number's first two characters. "AH0001" gives "AH".
            headIn.setValue("TB_", tbNo.substring(0, 2));

            // 数字签名
            if (EnableWorkFlowSign.isOn(this)) {
                // Signature fields are read only when the workflow signature option is on.
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // Reusing a signature needs a number of days.
                if ("true".equals(isReuse)) {
                    if (Utils.isEmpty(expirationTime)) {
                        buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                        return new RedirectPage(this,
                                String.format("TFrmTranAH.modify?tbNo=%s&flowIt=%s", tbNo, it));
                    }
                }
                // Agreeing ("1") needs a signature.
                if ("1".equals(isAgree)) {
                    if (Utils.isEmpty(sign)) {
                        buff.setValue("msg", "签名不允许为空！");
                        return new RedirectPage(this,
                                String.format("TFrmTranAH.modify?tbNo=%s&flowIt=%s", tbNo, it));
                    }
                }
                // The signature values go in the head for the check service.
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // The check service applies the decision. A failure returns to the same step with its
            // message.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this,
                        String.format("TFrmTranAH.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // Sets work_flow_ in the modify buffer after a successful check.
            buff.setValue("work_flow_", true);
            // Returns to modify without the step.
            return new RedirectPage(this, "TFrmTranAH.modify?tbNo=" + tbNo);
        }
    }
    /**
     * Dispatches an action name through the base class's default handling, so the named methods
     * above are reached by name.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
