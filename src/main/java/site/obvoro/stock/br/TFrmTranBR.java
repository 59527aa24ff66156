/*
 * Serves the stock-loss document form, with pages to list, create and edit documents, add their
 * lines and print them, all built on local service calls to TAppTranBR and related stock services.
 * execute searches and lists documents. Creation runs appendStep1, then the SelectDeptInfo
 * chooser, then appendHead, and ends in modify. modify, saveData, the delete handlers and the
 * import handlers edit the body of one document. State is shared through per-user MemoryBuffer
 * entries keyed by page name: the "TFrmTranBR.modify" entry holds the current tbNo, the default
 * cwCode and a pending msg, and the page that is redirected to shows that msg once and then clears
 * it. The security-code pages securityCode, securityGoods, selectSecurityCode and addSecurityCode
 * pass tbNo, it and status the same way through the "TFrmTranBR.securityCode" buffer.
 */
package site.obvoro.stock.br;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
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
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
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
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * The permission code declared here is the same string that PassportRecord checks before the add
 * buttons are offered in execute and in the modify footer.
 */
@Webform(module = "TStock", name = "库存报损单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
@LastModified(name = "陈一鸣", date = "2023-11-14")
public class TFrmTranBR extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page in this order: a search form whose criteria are merged from defaults,
     * the request and the buffer; a call to the search service; a layout for phone or desktop;
     * toolbar links; and finally any one-shot message left in the buffer by another handler.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("库存报损单");
        UIFooter footer = jspPage.getFooter();
        // The append right is checked once, and the "增加单据" button that starts appendStep1 is added
        // only when the user holds it.
        PassportRecord ps = new PassportRecord(this, "stock.tran.ha");

        if (ps.isAppend()) {
            footer.addButton("增加单据", "TFrmTranBR.appendStep1");
        }

        // The buffer is keyed by the bare class name, which is the same key appendHead writes its
        // failure msg to, so an append error shows up on this list after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBR.class.getSimpleName())) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            // 这个方法用于制定一个默认查询值，便于开始的显示，务必要调
            var dataRow = new DataRow()//
                    .setValue("TBNo_", "BR*")//
                    .setValue("TBDate_From", new FastDate())//
                    .setValue("TBDate_To", new FastDate())//
                    .setValue("Status_", "-2")//
                    .setValue("MaxRecord_", 500);

            // The defaults set just above are TBNo_ "BR*", today's date as both ends of the range,
            // Status_ "-2" and MaxRecord_ 500. readAll below may replace them with request or
            // buffered values before the search runs.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(TFrmTranBR.class.getSimpleName());
            // Optional filters stay hidden by default on phones and become user-selectable on
            // desktop, and the template id switches to the matching phone or pc layout.
            int display = ViewDisplay.默认隐藏.ordinal();
            // 模板Id,需要为本类提供 “模板类名_execute_search_pc” “模板类名_execute_search_phone” 两个模板版本
            search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // The document-number box and the MaxRecord_ limit are combined into one custom
            // search-button block.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("报损单号", "TBNo_"), "MaxRecord_"));
            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"))//
                    .display(0);
            search.addBlock(style.getCodeName("部门名称", "DeptCode_", new String[]{"showDepartmentDialog"}))//
                    .display(display);
            // The filter on the creating user is offered only when the ShowAllCus user option is
            // on.
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName("制单人员", "AppUser_", new String[]{DialogConfig.showUserDialog()}))//
                        .display(display);
            }
            search.addBlock(StatusField.get("Status_"));
            search.loadConfig(this);
            // 是否必须满足所有条件
            search.strict(false);
            // 自动填充缺省数据
            search.readAll(getRequest(), "submit");

            // 向 Services 取得并输出数据
            ServiceSign svr = StockServices.TAppTranBR.search.callLocal(this, dataRow);
            // On failure only the message is returned. The toolbar, the export link and the
            // buffered msg are not rendered on this request.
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
                // slot0: 序号
                // slot1: 单号、状态
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getIt());
                // The link lambda reads TBNo_ from the current record of dataOut when it is
                // invoked, so it gives the right number only while the chunk is positioned on the
                // row being drawn.
                block2.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranBR.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                // slot0: 文本
                // slot1: 文本
                // slot2: 文本
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("部门名称", "DeptName"));
                block11.slot1(chunkStyle.getString2("订单日期", "TBDate_"));
                block11.slot2(chunkStyle.getString2("印数", "PrintTimes_"));

                // slot0: 文本
                VuiBlock1101 block21 = new VuiBlock1101(chunk);
                block21.slot0(chunkStyle.getRowString2("管理编号", "ManageNo_"));
            } else {
                // The desktop layout uses a grid with a master line of columns and a second line
                // per row that carries the remark.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // TBNoField draws the document number together with its Status_. The number links
                // to modify with the row's TBNo_ passed as tbNo.
                TBNoField fdTBNo = new TBNoField(grid, "报损单号", "TBNo_", "Status_");
                fdTBNo.setShortName("");
                fdTBNo.createUrl((record, url) -> {
                    url.setSite("TFrmTranBR.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new StringField(grid, "部门名称", "DeptName", 6);
                new DateField(grid, "订单日期", "TBDate_");
                new StringField(grid, "管理编号", "ManageNo_", 6);
                StringField fdPrintTimes = new StringField(grid, "印数", "PrintTimes_", 3);
                fdPrintTimes.setAlign("center");
                // The update-time field is kept in a variable so it can be handed to the column
                // manager in items.
                DateTimeField fdUpdateDate = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_");

                List<AbstractField> items = new ArrayList<>();
                items.add(fdUpdateDate);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The saved column layout for this form name is applied through loadFromMongo. The
                // third argument is true only when the search returned at least one row.
                gcm.loadFromMongo(TFrmTranBR.class.getSimpleName(), items, grid.dataSet().size() > 0);
                // Only lines whose field list mentions Remark_ are affected. Such a line is hidden
                // when that record's Remark_ is empty, so rows without a remark take a single
                // line.
                grid.setBeforeOutput((line) -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                });
                // The remark cell spans the master field count minus one, because the "blank" cell
                // fills the first column. With 8 master fields, for example, the remark spans 7.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, TFrmTranBR.class.getSimpleName());
            if (!getClient().isPhone()) {
                // 自定义表格
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.addUrl().setName("表格自定义")//
                        .setSite("TFrmTranBR.setExecuteCustomGrid");
            }
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            UrlRecord url = section.addUrl();
            url.setName("导出所有的报损单明细")//
                    .setSite("TFrmTranBR.exportDetail");
            // The search call's id and export key are passed to exportDetail as request
            // parameters.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // This is the one-shot message pattern: a msg left by a redirecting handler is shown
            // once and then blanked, so it does not appear again on the next visit.
            if (!buff.getString("msg").trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues a batch Excel export of document details. Its download service is
     * TAppTranBR.getBatchExportData, and the form id and action are given as export arguments.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .setDownloadService(new ServiceSign("TAppTranBR.getBatchExportData"))
                .export("TFrmTranBR", "TFrmTranBR.exportDetail");
    }

    // 修改
    public IPage modify() throws WorkingException, DataValidateException {
        // Builds the edit page from CustomModifyDocument. build.execute calls the hook methods
        // overridden below and uses the service names set at the end for download, save and status
        // changes.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBR.class.getSimpleName(), "库存报损单");
        header.setPageTitle("修改库存报损单");

        // Both option flags are read once here and captured by the anonymous subclass, so they
        // stay fixed for the whole render.
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        // The security-code scan column appears only when the FrmPartSecurity menu is ordered for
        // this account.
        boolean isPartSecurityMenu = CusMenus.isOrderMenu(this, "FrmPartSecurity");

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {

            // Sets up the head fields. Number, department, warehouse and user fields are
            // read-only, while the date, management number and remark can be edited.
            @Override
            public void initHeadFields(UIFormHorizontal search) {
                new StringField(search, "报损单号", "TBNo_").setReadonly(true);
                new DateField(search, "单据日期", "TBDate_")
                        .setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}");
                new CodeNameField(search, "部门名称", "DeptCode_")
                        .setNameField("DeptName")
                        .setDialog("showDepartmentDialog")
                        .setReadonly(true);
                new StringField(search, "管理编号", "ManageNo_");
                new StringField(search, "报损仓别", "WHCode_")
                        .setDialog(DialogConfig.showPartStockDialog())
                        .setReadonly(true);

                StringField colRemark = new StringField(search, "备注", "Remark_");
                // For one specific corp number the remark is chosen from a dialog and cannot be
                // typed.
                if ("131001".equals(this.getCorpNo())) {
                    colRemark.setDialog("showBRRemarkDialog")
                            .setReadonly(true);
                }
                new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);
            }

            // Sets up the body columns. status 0 is the only state in which quantity, remark and
            // delete can be edited, and the returned "查看" field is handed back to the caller.
            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField fdIt = new StringField(grid, "序", "It_", 2);
                fdIt.setAlign("center");
                fdIt.setShortName("");
                AbstractField fdPartCode = new DescSpecField(grid, "品名规格", "PartCode_");
                fdPartCode.setShortName("");
                StringField fdUnit = new StringField(grid, "单位", "Unit_", 3);
                StringField fdCWCode = null;
                // The per-line warehouse column exists only when line-level warehouses are enabled
                // and the client is not a phone. Otherwise fdCWCode stays null.
                if (cwctrl && !jspPage.getForm().getClient().isPhone()) {
                    fdCWCode = new StringField(grid, "仓别", "CWCode_", 4);
                    // The local flag named readonly is true when the column may be edited, and it
                    // is negated in setReadonly. The column is therefore editable only when the
                    // warehouse control mode is whcBody and status is 0.
                    boolean readonly = TWHControl.getWHControl(this) == TWHControl.whcBody && status == 0;
                    fdCWCode.setOnclick("selectCWCode(this)");
                    // PartCode_ is added to the editor's data fields, so selectCWCode receives the
                    // line's part code along with the cell.
                    fdCWCode.getEditor().getDataField().add("PartCode_");
                    fdCWCode.setReadonly(!readonly);
                }
                DoubleField fdCurStock = new DoubleField(grid, "仓存量", "CurStock_", 4);
                DoubleField fdNum = new DoubleField(grid, "数量", "Num_", 4);
                // When a quantity is changed, onGridEdit is run on the page, which is wired
                // through the modify script loaded in initScript.
                fdNum.getEditor().setOnUpdate("onGridEdit()");
                fdNum.setReadonly(status != 0);

                OperaField opera = new OperaField(grid);
                opera.setName("查看");
                // The delete column is added to the grid only while the document is a draft.
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }

                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue("备注");
                opera2.setName("备注");
                opera2.setShortName("");
                // Each row's remark toggle targets the element id "tr<recNo>_1". Row 3, for
                // example, toggles tr3_1, which is that row's second grid line.
                opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));


                new StringField(grid.getLine(1), "", "_blank");
                // The body remark sits on the second line of each row and can be edited only when
                // status is 0.
                StringField StrfdRemark = new StringField(grid.getLine(1), "备注", "Remark_", 2);
                StrfdRemark.setReadonly(status != 0);
                // The remark cell spans the master line's full field count.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                OperaField fdScan = null;
                if (isPartSecurityMenu) {
                    fdScan = new OperaField(grid);
                    fdScan.setValue("扫描");
                    fdScan.setShortName("");
                    fdScan.createUrl((record, url) -> {
                        // The scan link passes TBNo_, It_, status, PartCode_ and CWCode_ to the
                        // page script, with an empty string in the fifth place, so that it can
                        // open TFrmTranBR.securityCode for this line.
                        url.setSite("javascript:scanSecurityCode('TFrmTranBR.securityCode','%s','%s','%s','','%s','%s')",
                                record.getString("TBNo_"),
                                record.getString("It_"),
                                status,
                                record.getString("PartCode_"),
                                record.getString("CWCode_"));
                    });
                }

                // On phones each row becomes three lines: number, name and actions; unit and
                // stock; warehouse and quantity. The action items appear only in drafts.
                if (TFrmTranBR.this.getClient().isPhone()) {
                    if (status == 0)
                        grid.addLine().addItem(fdIt, fdPartCode, opera, fdDelete, fdScan);
                    else
                        grid.addLine().addItem(fdIt, fdPartCode);

                    grid.addLine().addItem(fdUnit, fdCurStock).setTable(true);
                    grid.addLine().addItem(fdCWCode, fdNum).setTable(true);
                } else {
                    // On desktop, lines whose record has an empty Remark_ are hidden.
                    grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }

                return opera;
            }

            // Loads the security-code and modify scripts, then starts the page with the head's
            // Status_ and the auto-save interval taken from the TranAutoSave option.
            @Override
            public void initScript(UIFormHorizontal search) {
                jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
                jspPage.addScriptFile("js/stock/br/TFrmTranBR_modify.js");
                int status = search.current().getInt("Status_");
                this.jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            // The footer "增加" button opens product selection only for drafts and only for users
            // with the append right.
            @Override
            public void initBottom(UIFooter footer, int status) {
                if (status == 0) {
                    PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
                    if (ps.isAppend()) {
                        footer.addButton("增加", "TFrmTranBR.selectProduct");
                    }
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("维护库存报损单");
            }

            // Adds up Num_ over every line and shows the total under id totalNum. Lines of 2 and
            // 3.5, for example, show 5.5.
            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                double totalNum = 0;
                // The cursor is moved to the first record before fetching, so the total covers
                // every row wherever the cursor was left by rendering.
                dataOut.first();
                while (dataOut.fetch()) {
                    totalNum += dataOut.getDouble("Num_");
                }
                new StrongItem(section).setName("数量汇总").setValue(totalNum).setId("totalNum");
            }

            // Export is always offered. Excel import and lot-number import are offered only for
            // drafts, and the stock refresh is offered in every state.
            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                int status = dataOut.head().getInt("Status_");
                String tbNo = dataOut.head().getString("TBNo_");

                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                UrlRecord url2 = section.addUrl();
                url2.setName("批次导出商品");
                url2.setSite("TFrmTranBR.exportExcel");
                // The batch export reuses the download service and export key of this page, so
                // exportExcel can rebuild the same data.
                url2.putParam("service", getServiceDownload());
                url2.putParam("exportKey", getServiceDownloadExportKey());

                UISheetUrl section2 = new UISheetUrl(toolbar);
                if (status == 0) {
                    UrlRecord url = section2.addUrl();
                    url.setName("批次导入商品");
                    url.setSite("TFrmTranBR.importExcel");

                    section2.addUrl()
                            .setName("增加批号商品")
                            .setSite("TFrmTranBR.importLotNo")
                            .putParam("tbNo", tbNo);
                }
                // updateStock takes the document number from the modify buffer and not from a URL
                // parameter.
                section2.addUrl().setName("重取库存").setSite("TFrmTranBR.updateStock");
            }

            // No export-file entries are added for this document type.
            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
            }

            // The print link carries the status so sendPrint can decide whether a draft may be
            // printed. It also passes the export service and key, the export and report class
            // names, and opens in a new window.
            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                String status = head.getString("Status_");
                UrlRecord url = section.addUrl();
                url.setName("报损单明细");
                url.setSite("TFrmTranBR.sendPrint");
                url.putParam("service", export.getService());
                url.putParam("key", export.getKey());
                url.putParam("tbNo", tbNo);
                url.putParam("status", status);
                url.putParam("class", "TExportTranBR");
                url.putParam("printClassName", "TRptTranBR");
                url.setTarget("_blank");
            }

            // Runs after the document is loaded. A draft's line count is written to the shopping
            // cache, while a document in any other status is removed from that cache.
            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                var shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.BR, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.BR, tbNo);
                }
                // The head warehouse is stored as cwCode in this form's buffer, and importLotNo
                // later uses it as the warehouse to list lots from.
                buff.setValue("cwCode", head.getString("WHCode_"));
            }
        };
        // These service names drive the loading, saving and status updates done inside
        // build.execute.
        build.setFormId(TFrmTranBR.class.getSimpleName());
        build.setFormName("库存报损单");
        build.setServiceDownload("TAppTranBR.download");
        build.setServiceModify("TAppTranBR.modify");
        build.setServiceUpdateStatus("TAppTranBR.update_status");
        return build.execute();
    }


    // 增加批号商品
    public IPage importLotNo() {
        // Lists lot-numbered stock for the buffered warehouse so lines can be checked and sent to
        // importLotNo_BR. The tbNo comes from the request and the cwCode from the modify buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBR.class.getSimpleName(), "库存报损单");
        header.addLeftMenu("TFrmTranBR.modify", "修改库存报损单");
        header.setPageTitle("增加批号商品");

        // Two buffers are open at once: this page's own buffer for search state and msg, and the
        // modify page's buffer for the default warehouse.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.importLotNo")) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.modify")) {
                String cwCode = buffM.getString("cwCode");
                String tbNo = getRequest().getParameter("tbNo");

                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                // The document number is escaped by jsString before it goes into the script call.
                // importLotNo_BR reads the number back from the "opera" request parameter.
                footer.addButton("导入", String.format("javascript:submitForm('form2','%s','TFrmTranBR.importLotNo_BR');", jsString(tbNo)));

                jspPage.addScriptCode(html -> html.print("trCheck();"));

                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action("TFrmTranBR.importLotNo")
                        .buffer(buff)
                        .dataRow(dataIn)
                        .strict(false);

                // 默认显示的表单项
                int display = ViewDisplay.默认隐藏.ordinal();
                // The phone template is used by default, and desktop switches to the "_pc"
                // template with selectable optional filters.
                search.templateId(this.getClass().getSimpleName() + "_importLotNo_search");

                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_importLotNo_search_pc");
                }

                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(
                        new SsrFormStyleExtends().getCustomSearchButton(
                                formStyle.getString("商品搜索", "SearchText_")
                                        .autofocus(true)
                        ));
                search.addBlock(formStyle.getString("品名搜索", "Desc_"));
                search.addBlock(formStyle.getString("规格搜索", "Spec_"));
                search.addBlock(formStyle.getString("批号搜索", "LotNo_")).display(display);
                search.addBlock(formStyle.getString("品牌搜索", "Brand_")).display(display);
                search.addBlock(formStyle.getString("商品类别", "PartClass_")
                        .dialog(new String[]{"showProductClassDialog"})
                        .placeholder("请点击选择大类")
                        .readonly(true)
                ).display(display);

                // One specific corp number gets an extra grade filter. Its options map "" to all
                // grades and 1 to 4 to their labels.
                if ("224023".equals(this.getCorpNo())) {
                    search.addBlock(formStyle.getString("等级", "Reject_")
                            .toMap("", "所有等级")
                            .toMap("1", "合格")
                            .toMap("2", "让步接收")
                            .toMap("3", "不合格")
                            .toMap("4", "废品")
                    );
                }
                // The hidden fields keep cwCode and tbNo in the search form, so a resubmitted
                // search still targets the same warehouse and document.
                search.addBlock(formStyle.getHiddenField("cwCode", "cwCode"));
                search.addBlock(formStyle.getHiddenField("tbNo", "tbNo"));
                dataIn.setValue("cwCode", cwCode).setValue("tbNo", tbNo);
                search.loadConfig(this);
                // 自动填充缺省数据
                search.readAll(getRequest(), "submit");
                // These values are set after readAll, so request or buffer values cannot replace
                // the warehouse or the Stock flag sent to the lot service.
                search.dataRow().setValue("CWCode_", cwCode);
                search.dataRow().setValue("Stock", true);

                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    // On failure the message comes from the output dataset, and the page is
                    // returned without the grid.
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                // The warehouse travels as a hidden field in form2 beside the checked rows.
                form2.addHidden("CWCode_", cwCode);
                DataGrid grid = jspPage.createGrid(form2, dataOut);

                AbstractField selectField = new CustomField(grid, "选择", 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                // Each checkbox value is "partCode`lotNo`cwCode" with every part HTML-escaped.
                // P001, L23 and W01, for example, give "P001`L23`W01", which importLotNo_BR splits
                // on the backtick.
                selectField.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                            htmlAttr(record.getString("PartCode_")),
                            htmlAttr(record.getString("LotNo_")),
                            htmlAttr(cwCode));
                });
                ItField it = new ItField(grid);
                StringField col = new StringField(grid, "品牌", "Brand_", 5);
                StringField col0 = new StringField(grid, "商品编号", "PartCode_", 5);

                DescSpecField useDescSpec = new DescSpecField(grid, "品名规格", "PartCode_");
                useDescSpec.setShortName("");
                StringField col2 = new StringField(grid, "单位", "Unit_", 3);
                StringField col4 = new StringField(grid, "批号", "LotNo_", 5);

                DoubleField col3 = new DoubleField(grid, "批号库存", "Stock", 4);

                // The grade column and a second "异常原因" line exist only for the same specific corp
                // number as the grade filter.
                if ("224023".equals(this.getCorpNo())) {
                    StringField col5 = null;
                    OperaField opera = null;
                    AbstractGridLine line1 = null;

                    col5 = new StringField(grid, "等级", "Reject_", 3);
                    col5.setAlign("center");
                    // Reject_ codes 1 to 4 are shown as their labels, and any other value,
                    // including 0 for a missing grade, prints a blank.
                    col5.createText((record, html) -> {
                        var reject = record.getInt("Reject_");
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
                        }
                    });
                    opera = new OperaField(grid);
                    opera.setField("opera2")
                            .setValue("展开");
                    opera.setName("异常原因").setShortName("");
                    // As on the modify page, the toggle targets "tr<recNo>_1", which is this row's
                    // cause line.
                    opera.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                    line1 = grid.getLine(1);
                    new StringField(line1, "", "blank");
                    new StringField(line1, "异常原因", "Cause_");

                    if (!getClient().isPhone()) {
                        // On desktop the cause line is hidden when Cause_ is empty. Its cell spans
                        // the master field count minus one, because the "blank" cell takes the
                        // first column.
                        grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Cause_"))));
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }

                // On phones the row is laid out as four lines, and a line holding only the lot
                // stock closes it.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, useDescSpec);
                    grid.addLine().addItem(col, col0).setTable(true);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                // 帮助信息
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("增加批号商品");

                // The one-shot msg written by importLotNo_BR is shown and then cleared here.
                var msg = buff.getString("msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // 来至增加批号商品
    public IPage importLotNo_BR() {
        // Handles the lot import form. Every outcome writes msg to the importLotNo buffer and
        // redirects back to the lot list with tbNo and cwCode.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.importLotNo")) {
            try (TranBRRecord obj = new TranBRRecord(this)) {
                StringBuffer msg = new StringBuffer();
                String[] items = getRequest().getParameterValues("tbNos");
                // The document number arrives in the "opera" parameter, which the footer's
                // submitForm call supplies.
                String tbNo = getRequest().getParameter("opera");
                // TranBRRecord loads the whole document into dataBR. Edits to it are saved only by
                // the single obj.modify() after the loop.
                DataSet dataBR = obj.open(tbNo);
                DataRow headBR = dataBR.head();
                DataRow dataIn = new DataRow();
                String cwCode = "";
                // If nothing was checked, the user is sent back with a prompt and the document is
                // left unchanged.
                if (items == null || items.length == 0) {
                    buff.setValue("msg", "请先勾选导入的商品明细");
                    return new RedirectPage(this, "TFrmTranBR.importLotNo")
                            .put("tbNo", tbNo)
                            .put("cwCode", headBR.getString("WHCode_"));
                }
                for (String item : items) {
                    // Each value splits into part, lot and warehouse. cwCode keeps the last item's
                    // warehouse for the failure redirect.
                    String[] arr = item.split("`");
                    String partCode = arr[0];
                    String lotNo = arr[1];
                    cwCode = arr[2];

                    dataIn.setValue("PartCode_", partCode);
                    dataIn.setValue("LotNo", lotNo);
                    dataIn.setValue("CWCode_", cwCode);
                    dataIn.setValue("Stock", true);
                    // Lot data is fetched again for each checked item. The first failure stops the
                    // loop before any save, so none of the checked lines are added.
                    ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, "TFrmTranBR.importLotNo")
                                .put("tbNo", tbNo)
                                .put("cwCode", cwCode);
                    }
                    DataSet dataSet = svr.dataOut();
                    // A line with the same part and lot gains one unit, for example from 2 to 3.
                    // Otherwise a new line is appended with Num_ 1.
                    if (dataBR.locate("PartCode_;LotNo_", partCode, lotNo)) {
                        dataBR.setValue("Num_", dataBR.getDouble("Num_") + 1);
                    } else {
                        dataBR.append();
                        // The two arrays map by position, so they must stay the same length and
                        // order. Code_ goes to PartCode_, Stock to CurStock_, TBNo_ to
                        // ProductCode_ and InUP_ to OriUP_.
                        dataBR.copyRecord(dataSet.current(),
                                new String[]{"Code_", "Desc_", "Spec_", "Unit_", "UPControl_", "Stock", "Remark_", "CostUP_", "LotNo_",
                                        "TBNo_", "InUP_"},
                                new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_", "CurStock_", "Remark_", "CostUP_",
                                        "LotNo_", "ProductCode_", "OriUP_"});
                        // It_ takes the new row's record number. A document with 4 lines, for
                        // example, gives the appended line It_ 5.
                        dataBR.setValue("It_", dataBR.recNo());
                        dataBR.setValue("SpareNum_", 0);
                        dataBR.setValue("CWCode_", cwCode);
                        dataBR.setValue("Remark_", "");
                        dataBR.setValue("Final_", false);
                        dataBR.setValue("Num_", 1);
                    }
                    // The amount is recomputed on both branches as Num_ times OriUP_. 3 units at
                    // 12.5, for example, give 37.5.
                    dataBR.setValue("OriAmount_", dataBR.getDouble("Num_") * dataBR.getDouble("OriUP_"));
                }
                // All checked items are saved in one modify call. On failure the record's message
                // is passed back through the buffer.
                if (!obj.modify()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmTranBR.importLotNo")
                            .put("tbNo", tbNo)
                            .put("cwCode", headBR.getString("WHCode_"));
                } else {
                    if (msg.length() > 0)
                        buff.setValue("msg", msg.toString());
                    else
                        buff.setValue("msg", String.format("已添加商品至单据 %s", tbNo));

                    // 写入购物车缓存
                    ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
                    // The shopping cache is updated with the document's new line count after a
                    // successful save.
                    shop.write(TBType.BR, tbNo, dataBR.size());
                    return new RedirectPage(this, "TFrmTranBR.importLotNo")
                            .put("tbNo", tbNo)
                            .put("cwCode", headBR.getString("WHCode_"));
                }
            }
        }
    }

    // 内、外网
    public String saveData() throws IOException, WorkingException {
        ResultMessage rm = new ResultMessage();
        var val = getRequest().getParameter("data");
        var dataSet = new DataSet();
        // The posted JSON becomes a dataset whose head carries TBNo_ and WHCode_ and whose rows
        // carry It_ and the edited line fields.
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // An empty document number is rejected before any service call.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            boolean wCodeB;
            // Each posted line's warehouse, together with the head warehouse, is checked with
            // checkCwCodeRepair. Any match stops the save with the cloud-warehouse message.
            boolean wCodeH = ObvoroCommon.checkCwCodeRepair(this, dataSet.head().getString("WHCode_"));
            for (dataSet.first(); dataSet.fetch(); ) {
                wCodeB = ObvoroCommon.checkCwCodeRepair(this, dataSet.getString("CWCode_"));
                if (wCodeB || wCodeH) {
                    rm.setMessage("单头或单身仓别包含云仓,不允许生效!");
                    getResponse().getWriter().print(rm);
                    return null;
                }
            }

            // The stored document is downloaded first, so only the posted head values and a fixed
            // set of line fields replace what the server holds.
            LocalService svr1 = new LocalService(this, "TAppTranBR.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());

            boolean cwctrl = EnableTranDetailCW.isOn(this);
            // Only It_, Num_, Remark_ and CurStock_ are copied from each posted line, so fields
            // such as PartCode_ or prices cannot be changed through this save.
            FieldDefs defs = new FieldDefs();
            for (String code : List.of("It_", "Num_", "Remark_", "CurStock_")) {
                defs.add(code);
            }

            for (dataSet.first(); dataSet.fetch(); ) {
                // Every posted line must match an existing It_. One unknown number aborts the
                // whole save before modify is called.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                } else {
                    dataOut.copyRecord(dataSet.current(), defs);
                    // The line warehouse is taken from the post only when line-level warehouses
                    // are on and the posted data has a CWCode_ field.
                    if (cwctrl && dataSet.fields().exists("CWCode_"))
                        dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
            }
            // The merged document is sent to the modify service in one call, and its result
            // decides the reply.
            ServiceSign svr = StockServices.TAppTranBR.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }

            // 保存后将单头仓别记入缓存，作为默认仓库
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));

            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Serves the AJAX delete of body lines. It takes the "it" values from the request and tbNo
     * from the modify buffer, removes each matching line, saves once and writes a ResultMessage.
     */
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.modify")) {
            try (TranBRRecord obj = new TranBRRecord(this)) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                DataSet dsBR = obj.open(tbNo);
                String[] its = getRequest().getParameterValues("it");
                // With no "it" values nothing is removed, but modify still runs and its result is
                // reported.
                if (its != null) {
                    for (String it : its) {
                        if (dsBR.locate("It_", it)) {
                            // 新建、但没有提交的要扣除掉 （商品防伪码数据）
                            if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                                PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, DataRow.of(
                                        "TBNo_", tbNo,
                                        "It_", it,
                                        "TB_", TBType.BR.name()))
                                        .isOkElseThrow();
                            }
                            dsBR.delete();
                        }
                    }
                }
                ResultMessage rm = new ResultMessage();
                if (!obj.modify()) {
                    rm.setMessage(obj.getMessage());
                } else {
                    rm.setMessage("删除成功！");
                    rm.setResult(true);
                }
                getResponse().getWriter().print(rm);
            }
        }
        return null;
    }

    /**
     * Edits a single body line on a vertical form through BuildModifyRecord, which uses the
     * download and modify services named at the build call.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBR.class.getSimpleName(), "库存报损单");
        header.addLeftMenu("TFrmTranBR.modify", "修改库存报损单");
        header.setPageTitle("修改库存报损单单身");

        var form = new BuildModifyRecord() {

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/stock/br/TFrmTranBR_modify.js");
                jspPage.addScriptCode(html -> html.println("page_main(%s);", headIn.getString("Status_")));
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) {
                // The name is Desc_ followed by a full-width comma and Spec_ when Spec_ is not
                // empty. "Bolt" with spec "M4", for example, shows "Bolt，M4".
                new StringField(form, "品名规格", "descSpec")//
                        .createText((rs, html) -> {
                            String descSpec = rs.getString("Desc_");
                            String sepc = rs.getString("Spec_");
                            if (!"".equals(sepc))
                                descSpec += "，" + sepc;
                            html.println(descSpec);
                        })//
                        .setReadonly(true);
                new DoubleField(form, "数量", "Num_")//
                        .setAutofocus(true)//
                        .setOnclick("this.select()");
                new StringField(form, "仓别", "CWCode_")//
                        .setReadonly(true)//
                        .setDialog(DialogConfig.showPartStockDialog());

                new DoubleField(form, "仓存量", "CurStock_")//
                        .setReadonly(true);

                new StringField(form, "备注", "Remark_");
            }

            // No changes are made to the data before it is posted.
            @Override
            public void beforePost(DataSet dataIn) {
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("修改库存报损单单身");
            }

        }.build(jspPage, this, "TFrmTranBR", "TAppTranBR.download", "TAppTranBR.modify");
        return form;
    }

    /**
     * 网页端修改，删除库存报损单单身
     *
     * @return 返回修改页面
     * @throws ServiceExecuteException -
     */
    public IPage contentDeleteBody() throws ServiceExecuteException {
        // Removes lines in the same way as deleteBody, but puts the result in the modify buffer's
        // msg and redirects to modify instead of writing a JSON reply.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.modify")) {
            try (TranBRRecord obj = new TranBRRecord(this)) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                DataSet dsBR = obj.open(tbNo);
                String[] its = getRequest().getParameterValues("it");
                if (its != null) {
                    for (String it : its) {
                        if (dsBR.locate("It_", it)) {
                            // 新建、但没有提交的要扣除掉 （商品防伪码数据）
                            if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                                PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, DataRow.of(
                                        "TBNo_", tbNo,
                                        "It_", it,
                                        "TB_", TBType.BR.name()))
                                        .isOkElseThrow();
                            }
                            dsBR.delete();
                        }
                    }
                }
                if (obj.modify())
                    buff.setValue("msg", "删除成功！");
                else
                    buff.setValue("msg", obj.getMessage());
            }
        }
        return new RedirectPage(this, "TFrmTranBR.modify");
    }

    // 增加第一步
    public IPage appendStep1() {
        // Step one of creation. It stores the user's default outbound warehouse for appendHead,
        // then sets up the shared department chooser to return to TFrmTranBR.appendHead.
        String localWH;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.appendHead")) {
            LocalDefaultWHOut configLocalWH = Application.getBean(LocalDefaultWHOut.class);
            localWH = configLocalWH.getValue(this);
            buff.setValue("localWH", localWH);
        }

        // The SelectDeptInfo buffer tells the chooser its title, the page to go back to and the
        // target to call once a department is picked.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", "登记库别报损单");
            buff.setValue("proirPage", "TFrmTranBR");
            buff.setValue("selectTarget", "TFrmTranBR.appendHead");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    // 增加第二步
    public IPage appendHead() {
        // Step two of creation. It builds a draft head (status 0, currency CNY, rate 1, zero
        // amounts) for the chosen department and opens it in modify.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.appendHead")) {
            try (MemoryBuffer selectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR")) {
                String deptCode = jspPage.getValue(buff, "deptCode");
                String localWH = jspPage.getValue(buff, "localWH");
                // 这里设置下默认仓库
                String def = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

                DataRow headIn = new DataRow();
                // Each new head gets a fresh GUID as ID_. The document number itself comes back
                // from the append service.
                headIn.setValue("ID_", Utils.newGuid());
                headIn.setValue("DeptCode_", deptCode);
                headIn.setValue("TBDate_", new FastDate());
                headIn.setValue("Currency_", "CNY");
                headIn.setValue("ExRate_", 1);
                headIn.setValue("TOriAmount_", 0);
                headIn.setValue("Tax_", 0);
                headIn.setValue("Status_", 0);
                headIn.setValue("Final_", false);
                headIn.setValue("PayType_", 1);
                headIn.setValue("CashAmount_", 0);
                headIn.setValue("WHCode_", def);
                ServiceSign svr = StockServices.TAppTranBR.append.callLocal(this, headIn);
                // On failure the msg goes to the "TFrmTranBR" buffer that execute reads, and the
                // user lands back on the list.
                if (svr.isFail()) {
                    selectBuff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranBR");
                }
                String tbNo = svr.dataOut().head().getString("TBNo_");
                // The new number from the service is passed to modify as the tbNo query parameter.
                return new RedirectPage(this, String.format("TFrmTranBR.modify?tbNo=%s", tbNo));
            }
        }
    }

    // 选择商品
    public IPage selectProduct() throws TBNotSupportException {
        // Opens the shared product picker for this form. The default warehouse is read from the
        // owner page's user buffer through RedisRecord, using the key MemoryBuffer builds.
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranBR.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, this.getUserCode(),
                gather.getOwnerPage()));
        // 这里设置默认仓库这个参数
        return gather.exec("CWCode_", buff.getString("cwCode"));
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // An empty selection returns without a message or a result.
        if (items.size() == 0) {
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.modify")) {
            try (TranBRRecord obj = new TranBRRecord(this)) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                // A missing buffered number stops the work, and the message is reported through
                // sh.
                if (Utils.isEmpty(tbNo)) {
                    sh.addMessage("缓存出错，找不到您的报损单号！");
                    return;
                }
                DataSet dsBR = obj.open(tbNo);
                DataRow headBR = dsBR.head();
                String WHCode = headBR.getString("WHCode_");
                // The head warehouse must appear in the default part-warehouse list before any
                // line is added.
                var svr1 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }
                if (!svr1.dataOut().locate("CWCode_", headBR.getString("WHCode_"))) {
                    sh.addMessage("报损仓别仓别不存在");
                    return;
                }

                boolean cwctrl = EnableTranDetailCW.isOn(this);
                // The two arrays map by position, so the service's Stock_ lands in the line's
                // CurStock_.
                String[] sourceFields = {"Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Stock_"};
                String[] targetFields = {"Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "CurStock_"};
                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();
                    DataRow headIn = new DataRow();
                    headIn.setValue("TB_", TBType.BR.name());
                    headIn.setValue("CWCode_", WHCode);
                    headIn.setValue("PartCode_", partCode);
                    // Product data is looked up against the head warehouse for each item. A
                    // failure returns before the save, so items handled earlier in the loop are
                    // not stored.
                    var svr2 = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
                    if (svr2.isFail()) {
                        sh.addMessage(svr2.message());
                        return;
                    } else {
                        double num = item.getNum();
                        DataSet data = svr2.dataOut();
                        // Lines match on part code alone, and the quantities add. Num_ 2 plus a
                        // chosen 3, for example, gives 5.
                        if (dsBR.locate("PartCode_", partCode)) {
                            dsBR.setValue("Num_", dsBR.getDouble("Num_") + num);
                        } else {
                            dsBR.append();
                            dsBR.copyRecord(data.current(), sourceFields, targetFields);
                            // Discount_ is OriUP_ divided by GoodUP_, or 1 when either is zero,
                            // which avoids dividing by zero. 8 over 10, for example, gives 0.8.
                            if (dsBR.getDouble("OriUP_") == 0 || dsBR.getDouble("GoodUP_") == 0) {
                                dsBR.setValue("Discount_", 1);
                            } else {
                                dsBR.setValue("Discount_", dsBR.getDouble("OriUP_") / dsBR.getDouble("GoodUP_"));
                            }
                            dsBR.setValue("Num_", num);
                            dsBR.setValue("SpareNum_", 0);
                            dsBR.setValue("CorpNo_", dsBR.head().getString("CorpNo_"));
                            // It_ is the new row's record number, so the first appended line on an
                            // empty document gets 1.
                            dsBR.setValue("It_", dsBR.recNo());
                            dsBR.setValue("TBNo_", tbNo);
                            dsBR.setValue("PartCode_", partCode);
                            // The line warehouse comes from the product lookup when line-level
                            // warehouses are on, and from the head otherwise.
                            if (cwctrl)
                                dsBR.setValue("CWCode_", data.getString("CWCode_"));
                            else
                                dsBR.setValue("CWCode_", WHCode);
                            dsBR.setValue("CostUP_", 0);
                            dsBR.setValue("Final_", false);
                        }
                        // The amount uses the looked-up OriUP_ times the line's total quantity. 12
                        // times 5, for example, gives 60.
                        dsBR.setValue("OriAmount_", data.getDouble("OriUP_") * dsBR.getDouble("Num_"));
                    }
                }
                // All items are saved in one call. Only on success do the result, the line count
                // and the shopping cache get updated.
                if (!obj.modify()) {
                    sh.addMessage(obj.getMessage());
                } else {
                    sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                    sh.setResult(true);
                    sh.setNum(dsBR.size());

                    // 写入购物车缓存
                    ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
                    shop.write(TBType.BR, tbNo, dsBR.size());
                }
            }
        } catch (Exception e) {
            // Any exception, including one from a buffer or a service, is turned into a message on
            // sh and not rethrown.
            sh.addMessage(e.getMessage());
        }
    }

    public IPage exportExcel() throws WorkingException {
        // Queues an Excel export of the current document's lines, named after the modify page and
        // this action.
        return new ExportExcelQueue(this).export("TFrmTranBR.modify", "TFrmTranBR.exportExcel");
    }

    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        // Serves both the upload form and the upload itself. Which path runs depends on the
        // exportTemplate and importFile flags that ImportExcel reads from the request.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBR.class.getSimpleName(), "库存报损单");
        header.addLeftMenu("TFrmTranBR.modify", "修改库存报损单");
        header.setPageTitle("从Excel文件导入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar)
                .addLine("从excel导入商品到报损单");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // The buttons are created with no owner and then attached to the form. Each one's data
        // value "true" is the flag ImportExcel checks.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        // When the import button is clicked, a progress note is shown in spanMsg while the upload
        // runs.
        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin','1em');");
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println("    $('#spanMsg').html('系统正在导入您的数据....');");
            html.println("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranBR.importExcel");
            // init reads the uploaded request. Its head carries the button flags and its rows list
            // the sheets to import.
            imp.init();

            // 导出模板
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // The template is written straight to the response, so null is returned and no
                // page is rendered.
                imp.exportTemplate();
                return null;
            }

            // 执行导入
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }

            DataSet dataSrc = imp.dataSet();
            // If the import flag is set but no data came in, the user is asked to choose a file.
            if (dataSrc.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            }

            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                // Each source entry is read into its own dataset and applied with excelModify.
                // Every call downloads and saves the document separately, so entries already
                // applied stay saved if a later one throws.
                while (dataSrc.fetch()) {
                    DataSet dataSet = imp.readFileData(dataSrc.current());
                    excelModify(dataSet, tbNo);
                }
                buff.setValue("msg", "批次导入商品修改成功！");
                return new RedirectPage(this, "TFrmTranBR.modify");
            }
        } catch (ColumnValidateException err) {
            new UIText(form)
                    .setText(String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            // Any other failure is shown on the form under the upload controls.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    /**
     * Applies one imported sheet to the document. It downloads the document, merges every sheet
     * row into its lines and saves it, and throws WorkingException on the first failed step.
     */
    private void excelModify(DataSet dataSet, String tbNo) throws WorkingException {
        ServiceSign svr1 = StockServices.TAppTranBR.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail())
            throw new WorkingException(svr1.message());
        DataRow head1 = svr1.dataOut().head();
        DataSet dataOut1 = svr1.dataOut();
        DataSet dataIn = new DataSet();
        // The head values and all existing lines are copied into a new dataset, so the save sends
        // the complete document back.
        dataIn.head().copyValues(head1);
        dataIn.appendDataSet(dataOut1);

        boolean cwctrl = EnableTranDetailCW.isOn(this);
        String[] sourceFields = {"Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Stock_"};
        String[] targetFields = {"Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "CurStock_"};

        for (dataSet.first(); dataSet.fetch(); ) {
            String partCode = dataSet.getString("PartCode_");
            DataRow headIn = new DataRow();
            headIn.setValue("TB_", TBType.BR.name());
            headIn.setValue("CWCode_", head1.getString("WHCode_"));
            headIn.setValue("PartCode_", partCode);

            var svr3 = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
            if (svr3.isFail()) {
                throw new WorkingException(svr3.message());
            }
            DataSet data = svr3.dataOut();
            // An empty lookup means the product was not found or is disabled, and the import
            // stops.
            if (data.eof()) {
                throw new WorkingException(String.format("未查询到商品%s，请检查其是否停用！", partCode));
            }

            double num = dataSet.getDouble("Num_");

            // An existing line for the part is edited and its quantity replaced, not added to. A
            // line holding 5 and a sheet value of 2, for example, ends at 2.
            if (dataIn.locate("PartCode_", partCode)) {
                dataIn.edit();
            } else {
                dataIn.append();
                dataIn.copyRecord(data.current(), sourceFields, targetFields);
                if (dataIn.getDouble("OriUP_") == 0 || dataIn.getDouble("GoodUP_") == 0) {
                    dataIn.setValue("Discount_", 1);
                } else {
                    dataIn.setValue("Discount_", dataIn.getDouble("OriUP_") / dataIn.getDouble("GoodUP_"));
                }
                dataIn.setValue("SpareNum_", 0);
                dataIn.setValue("CorpNo_", dataIn.head().getString("CorpNo_"));
                // A new line's It_ is its record number in the merged dataset.
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("TBNo_", tbNo);
                dataIn.setValue("PartCode_", partCode);
                if (cwctrl)
                    dataIn.setValue("CWCode_", data.getString("CWCode_"));
                else
                    dataIn.setValue("CWCode_", dataIn.head().getString("WHCode_"));
                dataIn.setValue("CostUP_", 0);
                dataIn.setValue("Final_", false);
            }
            // Quantity, remark and amount are written on both branches. The amount is the
            // looked-up OriUP_ times the sheet's Num_.
            dataIn.setValue("Num_", num);
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            dataIn.setValue("OriAmount_", data.getDouble("OriUP_") * dataIn.getDouble("Num_"));
        }

        ServiceSign svr2 = StockServices.TAppTranBR.modify.callLocal(this, dataIn);
        if (svr2.isFail())
            throw new WorkingException(svr2.message());
    }

    // 表格自定义
    public IPage setExecuteCustomGrid() {
        // Opens the column customiser for this form name, the same name execute passes to
        // loadFromMongo when it applies the saved layout.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath(TFrmTranBR.class.getSimpleName(), "库存报损单");
        page.setOwnerPage(TFrmTranBR.class.getSimpleName());
        page.setAction("TFrmTranBR.setExecuteCustomGrid");
        page.call();
        return page;
    }


    // 导出PDF文件
    public IPage exportPdf() throws DocumentException, IOException {
        // Writes the document as a PDF straight to the response. If loading fails, a PDF holding
        // the service message is written instead, and null is returned either way.
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranBR.getDetailData1"); // 加载数据
        if (svr.exec("TBNo_", tbNo)) {
            TranBRReport export = new TranBRReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    public IPage sendPrint() {
        // Checks whether a draft may be printed, then hands the print job to FrmSendPrint through
        // its user buffer and redirects there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            String status;
            status = getRequest().getParameter("status");
            var tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranBR.modify?tbNo=%s", tbNo);
            // Only status "0" is checked. With EnableReportSecurity on, drafts are always refused;
            // otherwise the draft-print option for this document type decides.
            if ("0".equals(status)) {  // 未审核单需检查是否允许草稿打印
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                        "TFrmTranBR.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    } else {
                        LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                        svr.dataIn().head().setValue("TB_", TBType.BR.name());
                        if (!svr.exec()) {
                            // Refusals and service errors go to the modify buffer and redirect
                            // back to the document, where the msg is shown.
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }

                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            // These buffer values tell FrmSendPrint what to print and which URL to go back to.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BR.name());
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The report class name itself becomes a key with an empty value. printClassName
            // TRptTranBR, for example, adds "TRptTranBR": "" to params.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage securityCode() {
        // The scan page for one body line. The tbNo, it, status, partCode and cwCode kept in the
        // buffer (from the request or an earlier visit) decide what is shown, and the form posts
        // each code to securityGoods.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品防伪码扫描");
        UIFooter footer = jspPage.getFooter();

        if (!getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp helpScan = new UISheetHelp(toolbar);
            helpScan.addLine("扫描：通过扫描增加防伪码");
            helpScan.addLine("退回：通过扫描减少防伪码");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBR.securityCode")) {
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");
            // status must hold an integer string, because Integer.parseInt below throws on
            // anything else.
            String status = jspPage.getValue(buff, "status");
            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                html.println("page_init('%s');", jsString(num));
                html.println("clearNearHidden();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("TFrmTranBR.securityGoods");
            form.setCssClass("search security-code-search");
            form.setId("form1");

            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");
            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);
            new UITextBox(form).setType("hidden").setName("cwCode").setValue(cwCode);
            StringField fdCode = new StringField(form, "防伪码", "SecurityCode_");
            fdCode.setOnclick("this.select()");
            form.current().setValue(fdCode.getField(), jspPage.getValue(buff, "SecurityCode_"));

            StringField fdNum1 = new StringField(form, "扫描", "num1");
            fdNum1.setHtmType("radio");
            fdNum1.setValue("1");

            StringField fdNum2 = new StringField(form, "退回", "num2");
            fdNum2.setHtmType("radio");
            fdNum2.setValue("-1");


            // Status 1 makes the page view-only: the code field is locked, the num inputs are
            // disabled and any prefilled code is cleared.
            if (Integer.parseInt(status) == 1) {
                fdCode.setReadonly(true);
                jspPage.addScriptCode(html -> {
                    html.println("$('[name=num]').attr('disabled','disabled');");
                    html.println("$('[name=SecurityCode_]').val('');");
                });
            }
            var svr = new LocalService(this, "SvrPartSecurity.download");
            svr.dataIn().head().setValue("TBNo_", tbNo).setValue("It_", it).setValue("Sort_", true);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                // The warn flag is stored so the warning sound plays on the next render of this
                // page, since this return skips the flag checks below.
                buff.setValue("warn", true);
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            var submit = new ButtonField(form.getButtons(), "确定", "submit", "search");
            submit.setHidden(true);

            // The scanned count and grid are shown only when codes exist. The grid page size of
            // 1000 puts them all on one page.
            if (!dataOut.eof()) {
                AbstractField fdCol = new StringField(form, "已扫笔数", "total");
                fdCol.setReadonly(true);
                form.current().setValue(fdCol.getField(), dataOut.size());

                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.getPages().setPageSize(1000);
                ItField col0 = new ItField(grid);
                DescSpecField useDescSpec = new DescSpecField(grid, "品名规格", "PartCode_");
                useDescSpec.setShortName("");
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);
                StringField col6 = new StringField(grid, "防伪码", "SecurityCode_", 6);
                StringField col7 = new StringField(grid, "报损单号", "TBNo_", 6);
                StringField col8 = new StringField(grid, "单序", "It_", 3);
                OperaField opera = null;

                // Per-code delete links are offered unless status is 1, and each sends the code
                // and part to deleteSecurityBR.
                if (Integer.parseInt(status) != 1) {
                    opera = new OperaField(grid);
                    opera.setValue("删除").setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranBR.deleteSecurityBR");
                        url.putParam("securityCode", record.getString("SecurityCode_"));
                        url.putParam("partCode", record.getString("PartCode_"));
                    });
                }

                if (getClient().isPhone()) {
                    grid.addLine().addItem(col0, useDescSpec, opera);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }
            }

            // Only a draft (status "0") gets the "选择" button for picking stocked codes instead of
            // scanning them.
            if ("0".equals(status)) {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranBR.selectSecurityCode")
                        .putParam("tbNo", tbNo)
                        .putParam("it", it)
                        .putParam("partCode", partCode)
                        .putParam("cwCode", cwCode);
                footer.addButton("选择", url.getUrl());
            }

            var msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // The warn and success flags set by handlers each play a sound once and are then
            // reset.
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }

            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    public IPage selectSecurityCode() {
        // Lists in-stock security codes for the scanned line's part and warehouse, with checkboxes
        // posted through form2 to addSecurityCode.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBR.securityCode", "防伪码扫描");
        header.setPageTitle("选择防伪码");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择当前扫描商品在库防伪码导入");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBR.selectSecurityCode")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });

            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("TFrmTranBR.selectSecurityCode")
                    .buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);

            search.templateId(this.getClass().getSimpleName() + "_selectSecurityCode_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(
                            formStyle.getString("防伪码", "SecurityCode_")
                    ));
            search.loadConfig(this);
            // 自动填充缺省数据
            search.readAll(getRequest(), "submit");

            LocalService svr = new LocalService(this, "SvrPartSecurity.search");
            DataRow headIn = svr.dataIn().head();
            headIn.copyValues(search.dataRow());
            // Status_ 1, the part and the warehouse are set after the form values are copied, so
            // the search cannot be widened by the request.
            headIn.setValue("Status_", 1);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("CWCode_", cwCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("TFrmTranBR.addSecurityCode");
            footer.addButton("添加", String.format("javascript:submitForm('%s')", acForm.getId()));
            if (getClient().isPhone()) {
                footer.addButton("返回", "TFrmTranBR.securityCode");
            }

            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            StringField fdSelect = new StringField(grid, "选择", "checkbox", 2);
            // Each checkbox value is "securityCode`tbNo`it", HTML-escaped, and addSecurityCode
            // splits it on the backtick.
            fdSelect.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                        htmlAttr(record.getString("SecurityCode_")),
                        htmlAttr(tbNo),
                        htmlAttr(it));
            }).setAlign("center").setShortName("");

            ItField col0 = new ItField(grid);
            DescSpecField useDescSpec = new DescSpecField(grid, "品名规格", "PartCode_");
            useDescSpec.setShortName("");
            StringField col5 = new StringField(grid, "单位", "Unit_", 3);
            StringField col6 = new StringField(grid, "防伪码", "SecurityCode_", 5);

            if (getClient().isPhone()) {
                // On phones an empty result shows the no-data block above the grid.
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(fdSelect, col0, useDescSpec);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            var msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage addSecurityCode() {
        // Attaches each checked code to the document line. The first failure goes back to the
        // picker with its message; codes attached before it stay attached.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.selectSecurityCode")) {
            try (MemoryBuffer buffScan = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.securityCode")) {
                String[] codes = getRequest().getParameterValues("checkBoxName");
                if (codes == null || codes.length == 0) {
                    buff.setValue("msg", "请选择要添加的防伪码");
                    // With nothing checked, the picker is shown again with a prompt.
                    return new RedirectPage(this, "TFrmTranBR.selectSecurityCode");
                }
                for (String code : codes) {
                    String[] arr = code.split("`");
                    DataRow headIn = new DataRow();
                    headIn.setValue("SecurityCode_", arr[0]);
                    headIn.setValue("BRNo_", arr[1]);
                    headIn.setValue("BRIt_", arr[2]);
                    ServiceSign svr = StockServices.TAppTranBR.appendSecurityBR.callLocal(this, headIn);
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.message());
                        return new RedirectPage(this, "TFrmTranBR.selectSecurityCode");
                    }
                }
                // Success is reported through the scan page's buffer, because that is where the
                // redirect goes.
                buffScan.setValue("msg", "添加成功");
                return new RedirectPage(this, "TFrmTranBR.securityCode");
            }
        }
    }

    public IPage securityGoods() {
        // Handles one scan. A positive num attaches the code to the buffered document line, and
        // anything else detaches the code.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.securityCode")) {
            // 1：+，-1：-
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String brIt = jspPage.getValue(buff, "it");
            String brNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = null;
            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", securityCode);
            if (num > 0) {
                headIn.setValue("BRNo_", brNo);
                headIn.setValue("BRIt_", brIt);
                svr = StockServices.TAppTranBR.appendSecurityBR.callLocal(this, headIn);
            } else {
                // Returning a code sends only the code itself, with no document or line.
                svr = StockServices.TAppTranBR.deleteSecurityBR.callLocal(this, headIn);
            }
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
                return new RedirectPage(this, "TFrmTranBR.securityCode");
            }
            if (num > 0) {
                // After an append, the line number returned by the service replaces the buffered
                // one, so the redirect opens that line.
                brIt = svr.dataOut().head().getString("BRIt_");
            }
            buff.setValue("msg", "扫描成功！");
            buff.setValue("success", true);
            // tbNo and it are put on the redirect, so the scan page keeps them.
            return new RedirectPage(this, "TFrmTranBR.securityCode").put("tbNo", brNo).put("it", brIt);
        }
    }

    public IPage deleteSecurityBR() {
        // Detaches one code, chosen by code and part from the grid link, and reports the outcome
        // through the scan page buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.securityCode")) {
            String securityCode = getRequest().getParameter("securityCode");
            String partCode = getRequest().getParameter("partCode");
            LocalService svr = new LocalService(this, "TAppTranBR.deleteSecurityBR");
            if (!svr.exec("SecurityCode_", securityCode, "PartCode_", partCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else
                buff.setValue("msg", "删除成功！");
            return new RedirectPage(this, "TFrmTranBR.securityCode");
        }
    }

    public IPage updateStock() {
        // Refreshes each line's recorded stock and sends only part codes and new CurStock_ values
        // to updateCurStock.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBR.modify")) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到要修改的报损单！");
                return new RedirectPage(this, "TFrmTranBR.modify");
            }
            var svr = StockServices.TAppTranBR.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranBR.modify");
            }
            DataSet dsBR = svr.dataOut();
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            DataSet ds2 = new DataSet();
            ds2.head().setValue("TBNo_", tbNo);
            while (dsBR.fetch()) {
                ds2.append();
                ds2.setValue("PartCode_", dsBR.getString("PartCode_"));
                // In available-stock mode the line's own quantity is added back. Available 10 with
                // Num_ 3, for example, records 13; otherwise the book stock is recorded.
                if (avaiStockOption) {
                    ds2.setValue("CurStock_", GetStockDetail.getAvaiNum(this, dsBR.getString("PartCode_"),
                            dsBR.getString("CWCode_")) + dsBR.getDouble("Num_"));
                } else {
                    ds2.setValue("CurStock_", GetStockDetail.getStockNum(this, dsBR.getString("PartCode_"),
                            dsBR.getString("CWCode_")));
                }
            }
            var svr1 = StockServices.TAppTranBR.updateCurStock.callLocal(this, ds2);
            // The outcome is shown on the modify page through its buffer msg.
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.dataOut().message());
            } else {
                buff.setValue("msg", "重取账面库存已完成！");
            }
            return new RedirectPage(this, "TFrmTranBR.modify");
        }
    }

    public String _call(String funcId) throws Exception {
        // Dispatch is left to the parent's default handling of funcId.
        return super.callDefault(funcId);
    }

    private static String jsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '-' || c == '_'
                    || c == '.' || c == '*')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    private static String htmlAttr(String value) {
        // A null value yields the text "null". The & is replaced first so the entities added
        // afterwards are not escaped again. a"b, for example, becomes a&quot;b.
        if (value == null)
            return "null";
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

}
