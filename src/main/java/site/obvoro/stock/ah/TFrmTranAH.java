package site.obvoro.stock.ah;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ah")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-12")
public class TFrmTranAH extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranAH.class);

    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("库别调拨单");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加单据", "TFrmTranAH.appendStep1");

        PassportRecord ps = new PassportRecord(this, "stock.tran.ah");

        // The buffer is keyed by user code and form name, shared by the search form and the msg
        // lookup, and closed when the block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH")) {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 查询条件
            DataRow searchData = new DataRow();
            // Defaults until the request overrides them: numbers matching AH*, status -2 and at
            // most 500 rows.
            searchData.setValue("TBNo_", "AH*");
            // The date range runs from the first to the last day of the current month.
            searchData.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            searchData.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            searchData.setValue("Status_", "-2");
            searchData.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(searchData);
            search.strict(false);
            search.action(this.getClass().getSimpleName());

            var style = search.defaultStyle();
            // 资料搜索 + 搜索按钮
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));

            // On phones the filters start hidden. On other clients they use 选择显示 instead.
            int display = ViewDisplay.默认隐藏.ordinal();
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
            // The maker filter is added only when ShowAllCus is on.
            if (showAllCus) {
                search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())).display(display);
            }
            // 状态
            SsrBlock statusMap = search.addBlock(StatusField.get("Status_"));
            // Throws if the options service fails. When workflow is enabled, the status filter
            // gains option "2".
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.AH.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                statusMap.toMap("2", "签核状态");
            }
            // 调出/入仓
            search.addBlock(style.getString("调出仓别", "SrcWHCode_").dialog(DialogConfig.showPartStockDialog())).display(display);
            search.addBlock(style.getString("调入仓别", "TarWHCode_").dialog(DialogConfig.showPartStockDialog())).display(display);
            // 调拨状态
            FormStringField statusString = style.getString("调拨状态", "WayStatus_");
            // An empty value stands for all transfer states.
            statusString.toMap("", "所有");
            statusString.toMap("0", "普通");
            statusString.toMap("1", "在途");
            statusString.toMap("2", "到货");
            search.addBlock(statusString).display(display);

            search.loadConfig(this);
            // Runs after loadConfig and after every block is added. It fills searchData from the
            // request, and the search call below uses that row.
            search.readAll(this.getRequest(), "submit");

            var svr = StockServices.TAppTranAH.Search.callLocal(this, searchData);
            // On failure only the message is shown: no list and no toolbar. The buffer is still
            // closed by the try block.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The search form checks isPhone() while this uses getClient().isPhone(); both pick
            // the phone layout.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();

                // 主区块
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The URL lambda reads TBNo_ from dataOut's current record, so each link takes the
                // row that is current when the lambda runs.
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
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                TBNoField col1 = new TBNoField(grid, "调拨单号", "TBNo_", "Status_");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmTranAH.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, "调拨日期", "TBDate_");
                new StringField(grid, "调出仓", "SrcWHCode_", 4);
                new StringField(grid, "调入仓", "TarWHCode_", 4);
                new DoubleField(grid, "印数", "PrintTimes_", 3);
                // For these two corp numbers the ManageNo_ column is labelled FBA编号. The data
                // field is the same in both branches.
                if ("212011".equals(this.getCorpNo()) || "212016".equals(this.getCorpNo())) {
                    new StringField(grid, "FBA编号", "ManageNo_", 6);
                } else {
                    new StringField(grid, "管理编号", "ManageNo_", 6);
                }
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

                // Only these columns go to the column manager. The columns created before col7 and
                // the two extra lines are not in the list.
                List<AbstractField> items = new ArrayList<>();
                items.add(col7);
                items.add(col8);
                items.add(col9);
                items.add(col10);
                items.add(col11);
                items.add(col12);
                items.add(col13);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The third argument is true only when the search returned rows.
                gcm.loadFromMongo(TFrmTranAH.class.getSimpleName(), items, grid.dataSet().size() > 0);
                // Hides each extra line when its text is empty. A line is matched by whether its
                // fields mention Remark_; every other line is driven by CheckRecord, so a third
                // extra line would also follow CheckRecord.
                grid.setBeforeOutput((line) -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });
                // Column span is read after the column manager has run. The leading blank cell
                // plus the remark cell spanning the master field count minus one gives the master
                // line's width.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("库存调拨单");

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

            // The custom grid link is offered only off phones, where the grid columns are built.
            if (!this.getClient().isPhone()) {
                UrlRecord url4 = section2.addUrl();
                url4.setName("表格自定义");
                url4.setSite("TFrmTranAH.setExecuteCustomGrid");
            }
            Plugins.attachMenu(this, section2, "execute");

            // Export links appear only when rows exist and the passport allows output. Service id
            // and export key tie the export to this search's result.
            if (dataOut.size() > 0 && ps.isOutput()) {
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url5 = section3.addUrl();
                url5.setName("导出所有的调拨单明细").setSite("TFrmTranAH.exportDetail");
                url5.putParam("service", svr.id());
                url5.putParam("exportKey", svr.getExportKey());

                UrlRecord url6 = section3.addUrl();
                url6.setName("导出所有的调拨单清单").setSite("TFrmTranAH.exportList");
                url6.putParam("service", svr.id());
                url6.putParam("exportKey", svr.getExportKey());
            }

            // The buffered message is shown once. It is then cleared so it does not reappear on
            // the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        // Queues an Excel export; the two names passed are the source page and the export action.
        return new ExportExcelQueue(this).export("TFrmTranAH.modify", "TFrmTranAH.export");
    }

    /**
     * Detail rows are fetched through getDetailData rather than the search service.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .setDownloadService(StockServices.TAppTranAH.getDetailData)
                .export("TFrmTranAH", "TFrmTranAH.exportDetail");
    }
}
