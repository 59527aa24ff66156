package site.obvoro.stock.ae;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.EntityOne;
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
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DialogField;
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
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.collector.CollectorUtils;
import site.obvoro.common.collector.entity.CollectorProjectEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.pdm.ui.PartClassField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.CWCode_Recoder;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.TWHControl;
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
import site.obvoro.common.ui.UINoData;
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
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.stock.forms.TFrmStockCW;

/**
 * 库存盘点单表单。
 */
@Webform(module = "TStock", name = "库存盘点单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-01-23")
public class TFrmTranAE extends CustomForm implements ShoppingForm {

    /**
     * Builds the list screen. A search form is seeded with defaults, TAppTranAE.search runs on the
     * form's row, and the result is shown as phone chunk blocks or a desktop grid. Toolbar links
     * follow the user's rights on "stock.tran.ha".
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        // 添加标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("库存盘点单");

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        // One PassportRecord serves both the footer add button here and the append-only toolbar
        // links further down, so both follow the same "stock.tran.ha" append right.
        PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
        if (ps.isAppend()) {
            footer.addButton("增加单据", "TFrmTranAE.appendStep1");
        }

        // 按关键字查询
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE")) {
            // The search form works inside the "TFrmTranAE" buffer. That buffer remembers the
            // user's filters and also holds the one-shot message that batchAppend and
            // batchImportExcel leave for this page.
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // 查询条件默认值
            DataRow dataRow = new DataRow();
            // Starting values for a first visit: any number matching AE*, today as both ends of
            // the date range, status "-2" and at most 500 rows. readAll further down may replace
            // them with submitted or remembered values.
            dataRow.setValue("TBNo_", "AE*");
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);
            // 建立屏幕查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form and the search call below share dataRow, so whatever readAll writes into it
            // is exactly what TAppTranAE.search receives.
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(TFrmTranAE.class.getSimpleName());
            // Phones keep the optional blocks hidden by default and use the plain template id.
            // Other clients switch to selectable display and the "_pc" template id, so the two
            // kinds of client use different template ids for the same form.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();

            // 商品编号
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("商品查询", "PartCode_").autofocus(true), "MaxRecord_"));

            // 单据编号
            search.addBlock(style.getString("盘点单号", "TBNo_")).display(0);

            // 日期范围选择起始时间与查询结束时间
            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(0);

            // 部门编号
            search.addBlock(style.getCodeName("生产部门", "DeptCode_", DialogConfig.showDepartmentDialog()))
                    .display(display);
            // 操作员过滤，需要有权限
            boolean showAllCus = ShowAllCus.isOn(this);
            // The operator filter block is added only when the ShowAllCus option is on for this
            // user.
            if (showAllCus) {
                // 操作员过滤，需要有权限
                search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog()))
                        .display(display);
            }
            // 作废选项
            SsrBlock statusMap = search.addBlock(StatusField.get("Status_"));
            // The status block is kept in a variable so the workflow check below can add the
            // signing-state choice to it.
            statusMap.display(display);
            // Asks TAppTBOptions whether workflow is enabled for AE documents by reading
            // WorkFlowEnabled_ from the returned head. Status "2" is offered as a filter option
            // only when that flag is true.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb",
                    TBType.AE.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                statusMap.toMap("2", "签核状态");
            }

            //库存盘点来源
            FormStringField typeString = style.getString("来源", "Type_");
            // Source codes for Type_: the empty key lists every source, and "0" to "4" name the
            // five sources. The phone label list and the desktop RadioField further down label the
            // same codes in the same order.
            typeString.toMap("", "所有库存盘点");
            typeString.toMap("0", "停线手动盘点");
            typeString.toMap("1", "在线手动盘点");
            typeString.toMap("2", "自动异常盘点");
            typeString.toMap("3", "云仓管理盘点");
            typeString.toMap("4", "盘点报告生成");
            search.addBlock(typeString).display(display);

            // The saved form configuration is loaded first and non-strict mode is set before the
            // request is read, so the request values are applied last.
            search.loadConfig(this);
            search.strict(false);
            // Reads the request into dataRow; the search call below consumes that row.
            search.readAll(getRequest(), "submit");

            // 执行查询动作
            ServiceSign svr = StockServices.TAppTranAE.search.callLocal(this, dataRow);
            // 查询结果
            if (svr.isFail()) {
                // After a failed search the page carries only the message. No list, toolbar or
                // buffered message is built.
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // dataOut feeds both the phone chunk and the desktop grid, and the row lambdas below
            // read its current row.
            DataSet dataOut = svr.dataOut();

            // Phones get card-style blocks built on VuiChunk; other clients get a DataGrid with
            // extra sub-lines.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStylecommon = new SsrChunkStyleCommon();

                //单据编号
                VuiBlock2101 block2101 = new VuiBlock2101(chunk);
                // The first block shows the row index and the document number; the number links to
                // TFrmTranAE.modify.
                block2101.slot0(chunkStyle.getIt());
                // The supplier reads TBNo_ from dataOut's current row at render time, so each card
                // links to its own document through the tbNo parameter.
                block2101.slot1(chunkStylecommon.getTBNo(dataOut, "", "TBNo_", "Status_",
                        () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranAE.modify");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));

                //日期+来源+部门
                VuiBlock3201 block3201 = new VuiBlock3201(chunk);
                block3201.slot0(chunkStyle.getString2("盘点日期", "TBDate_"));
                // Labels for Type_ codes 0 to 4 by position. Keep this order in step with the
                // search map above and the desktop RadioField; for example, Type_ 2 shows the
                // third label.
                List<String> list = new ArrayList<>();
                list.add("停线手动盘点");
                list.add("在线手动盘点");
                list.add("自动异常盘点");
                list.add("云仓管理盘点");
                list.add("盘点报告生成");
                block3201.slot1(chunkStyle.getNumber("来源", "Type_").toList(list));
                block3201.slot2(chunkStyle.getString2("部门名称", "DeptName"));

                //仓别+金额+印数
                VuiBlock3201 block32 = new VuiBlock3201(chunk);
                block32.slot0(chunkStyle.getString2("仓别", "WHCode_"));
                // Amount and print count are turned into text through getDouble with the -2
                // argument and string concatenation, not through a number field.
                block32.slot1(chunkStylecommon.getCustomString("金额", "TOriAmount_", () -> dataOut.getDouble("TOriAmount_", -2) + ""));
                block32.slot2(chunkStylecommon.getCustomString("印数", "PrintTimes_", () -> dataOut.getDouble("PrintTimes_", -2) + ""));

                //管理号
                VuiBlock1201 block1201 = new VuiBlock1201(chunk);
                block1201.slot0(chunkStyle.getString2("管理编号", "ManageNo_"));
            } else {
                // Desktop branch: one grid row per document, with two optional sub-lines per row
                // for the remark and the sign progress.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                TBNoField tbNoField = new TBNoField(grid, "盘点单号", "TBNo_", "Status_");
                // The URL is built per row from that row's TBNo_ and passed as tbNo to
                // TFrmTranAE.modify.
                tbNoField.createUrl(
                        (data, url) -> {
                            url.setSite("TFrmTranAE.modify");
                            url.putParam("tbNo", data.getString("TBNo_"));
                        });
                new DateField(grid, "盘点日期", "TBDate_");
                //盘点来源
                RadioField typeString2 = new RadioField(grid, "来源", "Type_", 6);
                // Five labels in the same order as the Type_ codes 0 to 4 used in the search
                // filter.
                typeString2.add("停线手动盘点", "在线手动盘点", "自动异常盘点", "云仓管理盘点", "盘点报告生成");
                new StringField(grid, "部门名称", "DeptName", 6);
                new StringField(grid, "仓别", "WHCode_", 4);
                new StringField(grid, "管理编号", "ManageNo_", 6);
                new DoubleField(grid, "印数", "PrintTimes_", 3);
                new DoubleField(grid, "金额", "TOriAmount_", 4);
                // Kept in variables because these two columns are handed to GridColumnsManager
                // below.
                DateTimeField updateDate = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
                UserField appUser = new UserField(grid, "制单人员", "AppUser_", "AppName");
                {
                    AbstractGridLine line = grid.getLine(1);
                    new StringField(line, "", "blank");
                    new StringField(line, "备注", "Remark_");
                }
                {
                    AbstractGridLine line = grid.getLine(2);
                    new StringField(line, "", "blank");
                    new StringField(line, "签核进度", "CheckRecord", 2).setReadonly(true);
                }
                // The update-time and creator columns go to GridColumnsManager under the
                // "TFrmTranAE" key. setExecuteCustomGrid uses the same string as its owner page.
                // The last argument says whether the search returned any rows.
                List<AbstractField> customFields = new ArrayList<>();
                customFields.add(updateDate);
                customFields.add(appUser);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmTranAE", customFields, grid.dataSet().size() > 0);
                // Decides visibility for each sub-line before output. A line whose field list
                // mentions Remark_ appears only when the remark is non-empty; any other sub-line
                // appears only when CheckRecord is non-empty. Empty sub-lines therefore take no
                // space.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });

                // The second cell of each sub-line spans all master columns but one, leaving the
                // first cell for the blank placeholder. With 12 master fields the span is 11.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                grid.getLine(2).getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 帮助信息
            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine("库存盘点单");
            // 相关连接
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            // The grid-customising link is added only for non-phone clients, because only that
            // branch builds a grid.
            if (!getClient().isPhone()) {
                urlSection.addUrl().setName("表格自定义").setSite("TFrmTranAE.setExecuteCustomGrid");
            }
            // Batch creation, the HA adjustment form and the count report are offered only to
            // users who may append documents.
            if (ps.isAppend()) {
                UrlRecord url = urlSection.addUrl();
                url.setName("批次生成盘点单");
                url.setSite("TFrmTranAE.batchAppendStep1");

                UrlRecord url1 = urlSection.addUrl();
                url1.setName("库存盘点调整");
                url1.setSite("TFrmTranHA");

                UrlRecord url2 = urlSection.addUrl();
                url2.setName("盘点报告单");
                url2.setSite("TFrmTranAE.stockCheckReport");
            }
            // The export and batch-import links need the output right. Both export URLs carry the
            // service id and export key of the search that just ran.
            if (ps.isOutput()) {
                // 汇出文件
                UISheetExportUrl urlExport = new UISheetExportUrl(toolbar);
                urlExport.addUrl().setName("导出XLS").setSite("TFrmTranAE.export").putParam("service",
                        svr.id()).putParam("exportKey", svr.getExportKey());
                // 汇出文件
                urlExport.addUrl().setName("批次导出XLS").setSite("TFrmTranAE.batchExport").putParam("service",
                        svr.id()).putParam("exportKey", svr.getExportKey());
                // 导入文件
                UISheetUrl urlImport = new UISheetUrl(toolbar);
                urlImport.setCaption("导入数据");
                urlImport.addUrl().setName("批次导入XLS").setSite("TFrmTranAE.batchImportExcel");
            }

            // Shows a message left by an earlier action once, then clears it so a reload does not
            // repeat it.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 导出文件
    public IPage export() throws WorkingException {
        // Hands the list export to ExportExcelQueue, passing the "TFrmTranAE" form key and this
        // route.
        return new ExportExcelQueue(this).export("TFrmTranAE", "TFrmTranAE.export");
    }

    //批次导出
    public IPage batchExport() throws WorkingException {
        // Uses the same queue and form key as export; only its route name differs.
        return new ExportExcelQueue(this).export("TFrmTranAE", "TFrmTranAE.batchExport");
    }

    /**
     * Builds the editing screen for one document. The anonymous CustomModifyDocument supplies
     * hooks for scripts, head fields, body columns, footer, toolbar sections and buffer updates.
     * The service routes set after it name the download, modify and status services that
     * build.execute() works with.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        // 取得总金额的显示权限
        ReportOptions report = new ReportOptions(this);
        TUserUPControl showInUP = report.getShowInUP();
        // 是否启用单身仓别
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        // 文档
        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {

            // Loads the page script and passes it the head status and the auto-save interval in
            // seconds. The hidden checkRemarkHtml block holds the sign-remark box, whose button
            // submits to TFrmTranAE.check.
            @Override
            public void initScript(UIFormHorizontal search) {
                jspPage.addScriptFile("js/stock/ae/TFrmTranAE_modify.js");
                // current() is the head row, so this status is the document status, not a line
                // value.
                DataRow current = search.current();
                int status = current.getInt("Status_");
                // 向页面添加 js 脚本
                jspPage.addScriptCode((html) -> {
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
                // The block is written with display none, so it stays invisible until client code
                // shows it.
                jspPage.appendContent((html) -> {
                    html.println("<div id='checkRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                    html.println("placeholder='在此输入签核备注' />");
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    html.println("<button onclick='submitCheck(\"TFrmTranAE.check\")'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });
            }

            // Head fields: status is hidden, and number, department, warehouse, total and the two
            // user fields are read-only. The date, management number and, except for one
            // corporation, the remark stay editable.
            @Override
            public void initHeadFields(UIFormHorizontal search) {
                new StringField(search, "单据状态", "Status_").setHidden(true);
                new StringField(search, "盘点单号", "TBNo_").setReadonly(true);
                new DateField(search, "单据日期", "TBDate_")
                        .setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}")
                        .setRequired(true);
                new CodeNameField(search, "部门名称", "DeptCode_")
                        .setNameField("DeptName")
                        .setReadonly(true);
                new StringField(search, "存储仓别", "WHCode_")
                        .setDialog(DialogConfig.showPartStockDialog())
                        .setReadonly(true);
                // For upHide the total amount field is left out entirely; every other level sees
                // it read-only.
                if (showInUP != TUserUPControl.upHide) {
                    new DoubleField(search, "总金额", "TOriAmount_")
                            .setReadonly(true);
                }
                new StringField(search, "管理编号", "ManageNo_");
                StringField colRemark = new StringField(search, "备注", "Remark_");
                // For the corporation whose number equals this literal, the remark becomes
                // read-only and is filled through the showAERemarkDialog dialog instead of typing.
                if ("131001".equals(getCorpNo())) {
                    colRemark.setDialog("showAERemarkDialog").setReadonly(true);
                }
                new UserField(search, "更新人员", "UpdateUser_", "UpdateName")
                        .setReadonly(true);
                new UserField(search, "建档人员", "AppUser_", "AppName")
                        .setReadonly(true);
            }

            // Body columns: phones get VuiChunk blocks and other clients get grid columns. The
            // editing links, editable columns and delete column exist only while the status is 0.
            // The method returns null in both branches.
            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                if (TFrmTranAE.this.getClient().isPhone()) {
                    DataSet dataOut = grid.dataSet();
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    // 预置通用样式
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    // 定制专属样式
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    // block0
                    VuiBlock310101 block = new VuiBlock310101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));
                    // The content and delete links are built only in status 0. The content link
                    // opens modifyBody for this row's tbNo and It_.
                    if (status == 0) {
                        block.slot2(chunkStyle2.getCustomString("", "opera_", () -> {
                            // 按钮：查看明细
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranAE.modifyBody");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            url.putParam("it", dataOut.getString("It_"));
                            // 按钮：删除当前明细
                            UrlRecord delUrl = new UrlRecord();
                            // The delete link is a javascript: URL that calls deleteAlter with the
                            // deleteBody route and the numeric It_. deleteBody answers with a JSON
                            // ResultMessage.
                            delUrl.setSite(String.format("javascript:deleteAlter('TFrmTranAE.deleteBody',%s)"
                                    , dataOut.getInt("It_")));
                            // 显示
                            return String.format("<a href=\"%s\" style=\"margin-right: 0.5rem;\">内容</a> <a href=\"%s\">删除</a>"
                                    , url.getUrl()
                                    , delUrl.getUrl());
                        }));
                    }
                    // block1
                    VuiBlock3201 block1 = new VuiBlock3201(chunk);
                    block1.slot0(chunkStyle.getString2("单位", "Unit_"));
                    block1.slot1(chunkStyle2.getCustomString("账面库存", "CurStock_", () -> {
                        return "" + dataOut.getDouble("CurStock_", -2);
                    }));
                    block1.slot2(chunkStyle2.getCustomString("实际库存", "NewStock_", () -> {
                        return "" + dataOut.getDouble("NewStock_", -2);
                    }));
                    // block2
                    VuiBlock3201 block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getString2("批号", "LotNo_"));
                    block2.slot1(chunkStyle2.getCustomString("盈亏数量", "Num_", () -> {
                        return "" + dataOut.getDouble("Num_", -2);
                    }));
                    block2.slot2(chunkStyle2.getCustomString("成本单价", "OriUP_", () -> {
                        return "" + dataOut.getDouble("OriUP_", -2);
                    }));
                    // block3
                    VuiBlock2201 block3 = new VuiBlock2201(chunk);
                    block3.slot0(chunkStyle2.getCustomString("成本金额", "OriAmount_", () -> {
                        return "" + dataOut.getDouble("OriAmount_", -2);
                    }));
                    // When the corporation shows default storage locations, a second slot holds
                    // DefaultCW_ and ratio(1, 2) is applied to the block.
                    if (CorpConfig.showPartDefaultCW(this)) {
                        block3.slot1(chunkStyle.getString2("储位", "DefaultCW_"));
                        block3.ratio(1, 2);
                    }
                    // After the chunk has taken dataOut, the grid gets an empty DataSet, so the
                    // phone page does not also draw every line as grid rows.
                    grid.setDataSet(new DataSet());
                } else {
                    // Desktop columns. Lot number, storage location, new stock, cost price and
                    // remark become read-only once the status is not 0.
                    StringField it = new StringField(grid, "序", "It_", 2);
                    it.setAlign("center");
                    StringField col11 = new StringField(grid, "料品编号", "PartCode_", 6);
                    new DescSpecField(grid, "品名规格", "PartCode_");
                    new StringField(grid, "单位", "Unit_", 3);
                    StringField col9 = new StringField(grid, "批号", "LotNo_", 6);
                    col9.setReadonly(status != 0);
                    // UseLotNo is kept as a column because the copy button further down reads it
                    // per row to decide whether to offer a link.
                    new StringField(grid, "UseLotNo", "UseLotNo");
                    StringField col10 = new StringField(grid, "储位", "DefaultCW_", 4);
                    col10.setReadonly(status != 0);
                    StringField col3 = null;
                    // The line-warehouse column exists only when the per-line warehouse option is
                    // on. Its editor's data-field list also includes PartCode_, and a change calls
                    // onGridEdit().
                    if (cwctrl && !jspPage.getForm().getClient().isPhone()) {
                        col3 = new StringField(grid, "仓别", "CWCode_", 4);
                        col3.setOnclick("selectCWCode(this)");
                        col3.getEditor().getDataField().add("PartCode_");
                        col3.getEditor().setOnUpdate("onGridEdit()");
                        // 仓别由单身控制且处于录入状态时，才可修改行子项的仓别
                        boolean readonly = TWHControl.getWHControl(this) == TWHControl.whcBody && status == 0 ? true : false;
                        // The flag is true only when warehouses are controlled per line (whcBody)
                        // and the status is 0. The negation makes the column editable in exactly
                        // that case; whcBody with status 1, for example, gives a read-only column.
                        col3.setReadonly(!readonly);
                    }
                    DoubleField col4 = new DoubleField(grid, "账面库存", "CurStock_", 4);
                    col4.setReadonly(true);
                    // New stock is the counted quantity. A change calls onGridEdit(), and the
                    // column is editable only in status 0.
                    DoubleField col5 = new DoubleField(grid, "实际库存", "NewStock_", 4);
                    col5.getEditor().setOnUpdate("onGridEdit()");
                    col5.setReadonly(status != 0);
                    new DoubleField(grid, "盈亏数量", "Num_", 4);
                    DoubleField col7 = new DoubleField(grid, "成本单价", "OriUP_", 4);
                    col7.getEditor().setOnUpdate("onGridEdit()");
                    // The cost price is editable only when the status is 0 and the level is
                    // upReadWrite; if either condition fails, it is read-only.
                    col7.setReadonly(status != 0 || showInUP != TUserUPControl.upReadWrite);
                    DoubleField col8 = new DoubleField(grid, "成本金额", "OriAmount_", 4);
                    // For upHide the columns are hidden by zero width rather than left out, so the
                    // fields still exist in the grid.
                    if (showInUP == TUserUPControl.upHide) {
                        col7.setWidth(0);
                        col8.setWidth(0);
                    }
                    // 操作栏 ===========
                    // 查看当前明细
                    OperaField opera = new OperaField(grid);
                    // The view button opens modifyBody for the row's tbNo and It_.
                    opera.setField("oprea1").setName("查看");
                    opera.setWidth(3);
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranAE.modifyBody");
                        url.putParam("tbNo", record.getString("TBNo_"));
                        url.putParam("it", record.getString("It_"));
                    });
                    // 当前明细删除按钮
                    if (status == 0) {
                        // The delete column supplied by the caller is attached only in status 0.
                        grid.addComponent(fdDelete);
                    }
                    // 添加备注
                    OperaField opera2 = new OperaField(grid);
                    // The remark button toggles element tr<recNo>_1, the remark sub-line of the
                    // same row. For the row at recNo 3 it targets tr3_1.
                    opera2.setWidth(3);
                    opera2.setField("opera2");
                    opera2.setValue("备注");
                    opera2.setName("备注");
                    opera2.setShortName("");
                    opera2.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')"
                                , record.dataSet().recNo()));
                    });
                    AbstractGridLine line1 = grid.getLine(1);
                    // 添加空列，与首张的行子项对齐
                    new StringField(line1, "", "")
                            .createText((record, html) -> {
                                ;
                            });
                    // Cell 0 of the sub-line prints nothing through its empty createText. Cell 1,
                    // the remark, is stretched right afterwards to all master columns but one.
                    StringField col12 = new StringField(line1, "备注", "Remark_", 2);
                    col12.setReadonly(status != 0);
                    // 修改Remark的宽度
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    // The copy column prints a copyBody link with tbNo and It_ only when the row's
                    // UseLotNo is true; otherwise it prints the word without a link.
                    OperaField opera3 = new OperaField(grid);
                    opera3.setField("opera3")
                            .setValue("复制");
                    opera3.setName("操作")
                            .setShortName("");
                    opera3.createText((record, html) -> {
                        if (record.getBoolean("UseLotNo")) {
                            // 按钮：复制
                            html.print("<a href=\"TFrmTranAE.copyBody?tbNo=%s&it=%s\">复制</a>"
                                    , record.getString("TBNo_")
                                    , record.getString("It_"));
                        } else {
                            html.print("复制");
                        }
                    });
                    // 备注 展开控制
                    grid.setBeforeOutput((AbstractGridLine line) -> {
                        // 条件:有备注显示，无不显示
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                    // These columns go to GridColumnsManager under "TFrmTranAE.modify", the same
                    // string setExecuteCustomGridModify uses as its owner page. The
                    // storage-location column is added only when the corporation does not show
                    // default locations.
                    List<AbstractField> item = new ArrayList<>();
                    item.add(opera3);
                    item.add(col9);
                    item.add(col11);
                    if (!CorpConfig.showPartDefaultCW(this)) {
                        item.add(col10);
                    }
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // The last argument says whether the document has any lines.
                    gcm.loadFromMongo("TFrmTranAE.modify", item, grid.dataSet().size() > 0);
                }
                return null;
            }

            // Footer: the add and scan buttons appear only in status 0 for users with the append
            // right, and the workflow sign button appears only in status 2.
            @Override
            public void initBottom(UIFooter footer, int status) {
                // 显示状态为录入时，才有增加按钮
                if (status == 0) {
                    PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
                    if (ps.isAppend()) {
                        footer.addButton("增加", "TFrmTranAE.selectProduct");
                        footer.addButton("扫描", "TWebScanBarcode");
                    }
                }
                // 显示状态为等待签核时，有签核按钮
                String tbNo = dataOut().head().getString("TBNo_");
                // flowIt is taken from the request and passed on unchanged with the document
                // number. check later reads a parameter of the same name.
                String flowIt = getRequest().getParameter("flowIt");
                // 有签核界面：等待签核时显示
                if (status == 2) {
                    // The sign button added by WorkflowConfig posts to TFrmTranAE.check.
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, null, "TFrmTranAE.check");
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                // The help shows the rule used wherever lines are added on this form: the
                // difference is counted stock minus book stock. The two empty lines only add
                // spacing.
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("盈亏数量 = 实际库存 - 账面库存");
                section1.addLine("");
                section1.addLine("");
            }

            // Totals are summed here from every line rather than read from the head. Lines with
            // Num_ 2 and -5 and OriAmount_ 20 and -50 show totals of -3 and -30.
            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                double totalNum = 0.00d;
                double totalAmount = 0.00d;
                // first() rewinds the cursor so the fetch loop visits every line, wherever an
                // earlier hook left it.
                dataOut.first();
                while (dataOut.fetch()) {
                    totalNum = totalNum + dataOut.getDouble("Num_");
                    totalAmount = totalAmount + dataOut.getDouble("OriAmount_");
                }
                // 盈亏数量
                new StrongItem(section)
                        .setName("盈亏数量").setValue(totalNum).setId("totalNum");
                // 成本金额
                new StrongItem(section)
                        .setName("成本金额").setValue(totalAmount).setId("totalAmount");
            }

            // Toolbar links depend on the status: editing tools in status 0, voucher links in
            // status 1 for users who may execute "acc.data.input", and the sign record in status
            // 2.
            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                int status = dataOut.head().getInt("Status_");
                String tbNo = dataOut.head().getString("TBNo_");
                UISheetUrl section3 = new UISheetUrl(toolbar);
                // 仅限录入时有以下操作
                if (status == 0) {
                    // Opens searchHistory, where earlier documents can be picked as a source of
                    // lines.
                    UrlRecord url1 = section3.addUrl();
                    url1.setName("从历史盘点单添加");
                    url1.setSite("TFrmTranAE.searchHistory");
                    // 不为空的情况下有“重取账面库存”操作按钮
                    if (!dataOut.eof()) {
                        UrlRecord url3 = section3.addUrl();
                        url3.setName("重取账面库存");
                        url3.setSite("TFrmTranAE.reGetCurStock");
                        UrlRecord url4 = section3.addUrl();
                        url4.setName("更新商品单价");
                        url4.setSite("TFrmTranAE.reGetOriUP");
                    }
                    // The Excel import link passes tbNo, because importFromExcel writes it into a
                    // hidden field and reads it back from the upload.
                    UrlRecord url4 = section3.addUrl();
                    url4.setSite("TFrmTranAE.importFromExcel");
                    url4.setName("从Excel导入");
                    url4.putParam("tbNo", tbNo);
                    if (!TFrmTranAE.this.getClient().isPhone()) {
                        section3.addUrl()
                                .setName("表格自定义")
                                .setSite("TFrmTranAE.setExecuteCustomGridModify");
                    }
                    UrlRecord url3 = section3.addUrl();
                    url3.setName("批次导入商品");
                    url3.setSite("TFrmTranAE.importExcel");
                    section3.addUrl()
                            .setName("增加批号商品")
                            .setSite("TFrmTranAE.importLotNo")
                            .putParam("tbNo", tbNo);
                    section3.addUrl()
                            .setName("导入批号商品")
                            .setSite("TFrmTranAE.importLotNoExcel")
                            .putParam("tbNo", tbNo);
                    // 采集器二维码
                    CollectorUtils.buildCollectorQRCode(this, section3, dataOut, CollectorProjectEntity.CollectorTypeEnum.复核,
                            CollectorProjectEntity.CollectorObjTypeEnum.盘点单, "TFrmTranAE.modify");
                    // Collector import receives the document number and the AE type, and leftUrl
                    // names TFrmTranAE.modify as the page to go back to.
                    section3.addUrl()
                            .setName("从采集器导入")
                            .setSite("FrmCollector.collectorProject")
                            .putParam("tbNo", tbNo)
                            .putParam("tb", TBType.AE.name())
                            .putParam("leftUrl", "TFrmTranAE.modify");
                }
                PassportRecord ps = new PassportRecord(this, "acc.data.input");
                // Voucher links appear only when the document is in status 1 and the user may
                // execute "acc.data.input".
                if (status == 1 && ps.isExecute()) {
                    String accNo = dataOut.head().getString("ToAccNo_");
                    // 若会计凭证字段为空，显示生成会计凭证按钮
                    if (Utils.isEmpty(accNo)) {
                        // With no voucher yet, FinanceTools builds a link to the AE source records
                        // of this document, using the document date as both ends of the range.
                        FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                        UrlRecord url3 = FinanceTools.FrmSourceRecordsUrl(TBType.AE.name(), tbNo, tbDate, tbDate);
                        section3.addUrl(url3);
                    } else {
                        UrlRecord url3 = section3.addUrl();
                        url3.setName("查看会计凭证");
                        url3.setSite("TFrmAccBook.modify");
                        // An existing voucher opens with "-1" appended to its number; a ToAccNo_
                        // of X becomes the tbNo parameter X-1.
                        url3.putParam("tbNo", String.format("%s-1", accNo));
                        url3.setTarget("TFrmAccBook.modify");
                    }
                }
                UISheetUrl section1 = new UISheetUrl(toolbar);
                // 等待签核时显示签核记录
                if (status == 2) {
                    // The record link calls showFlowRecord on the client with the document number.
                    section1.addUrl()
                            .setName("查看签核记录")
                            .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                }
            }

            // The body export link carries the download service and its export key.
            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                UrlRecord url2 = section.addUrl();
                url2.setName("批次导出商品");
                url2.setSite("TFrmTranAE.exportExcel");
                url2.putParam("service", getServiceDownload());
                url2.putParam("exportKey", getServiceDownloadExportKey());
            }

            // The print link carries what sendPrint reads: export service and key, document
            // number, the status for the draft check, and the class names TExportTranAE and
            // TRptTranAE.
            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                // 发送打印
                UrlRecord url1 = section.addUrl();
                url1.setName("打印盘点单");
                url1.setSite("TFrmTranAE.sendPrint");
                url1.putParam("service", export.getService());
                url1.putParam("key", export.getKey());
                url1.putParam("tbNo", tbNo);
                // The status travels in the URL so sendPrint can test for drafts (status "0")
                // without reloading the document.
                url1.putParam("status", head.getString("Status_"));
                url1.putParam("class", "TExportTranAE");
                url1.putParam("printClassName", "TRptTranAE");
            }

            // Stores the head warehouse as cwCode in the buffer passed in, and keeps the shopping
            // cache in step with the status.
            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                buff.setValue("cwCode", head.getString("WHCode_"));
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                // In status 0 the shopping cache records the current line count under AE and the
                // document number; any other status deletes that entry.
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                // 写最新用户使用缓存 仅录入状态需要写
                if (status == 0) {
                    shop.write(TBType.AE, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.AE, tbNo);
                }
            }
        };
        // 文档参数
        build.setFormId("TFrmTranAE");
        // These routes are set before build.execute(), which then works with the named download,
        // modify, status and workflow services.
        build.setFormName("盘点单");
        build.setServiceDownload("TAppTranAE.download");
        build.setServiceModify("TAppTranAE.modify");
        build.setServiceUpdateStatus("TAppTranAE.update_status");
        build.setServiceWorkFlowStatus("TAppTranAE.updateFlowH_B");
        build.execute();
        return jspPage;
    }

    // 从Excel导入 ->begin
    // 点击[导入]按钮显示
    public IPage importFromExcel() throws InvocationTargetException, NoSuchMethodException, InstantiationException,
            IllegalAccessException {
        // One route serves three requests. A plain visit shows the upload form, a post with
        // exportTemplate "true" returns the template, and a post with importFile "true" reads the
        // file and fills an empty document.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.addLeftMenu("TFrmTranAE.modify", "修改");
        header.setPageTitle("从Excel导入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        // The help states the 1000-line limit and that the target document must have no lines;
        // excelAppend refuses documents that already have lines.
        new UISheetHelp(toolbar).addLine("注：导入盘点单一次不能超过1000笔，导入单据必须为空白单据！");

        // 定义表格、输入框
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");

        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // tbNo is carried in a hidden field because the upload request reads it back from the
        // import head, not from the modify buffer.
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        // 第一行
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // 第二行
        ButtonField btn1 = new ButtonField(null, null, null);
        // Buttons are created without an owner and attached to the form afterwards.
        // setData("true") gives the value checked below under each button's id.
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        // 读取 excel， 并解析
        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin','1em');");
            // Shows a progress message as soon as the import button is clicked.
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println(" showMsg('系统正在导入...');");
            html.println("});");
        });
        try {
            // ImportExcel reads this request. Its head carries the hidden fields and the pressed
            // button; its rows stand for the uploaded files.
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranAE.importFromExcel"); // 用户模板
            imp.init();
            // 下载模板
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // Returns null instead of a page once exportTemplate has run, so no page is
                // rendered for this request.
                imp.exportTemplate();
                return null;
            }
            // 进行导入动作
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                // Without the import flag this is a plain visit, so only the form is shown.
                return jspPage;
            }
            imp.setTemplateId("TFrmTranAE.importFromExcel"); // 用户模板
            DataSet dataSet = imp.dataSet();
            // The document number comes from the hidden tbNo field written above.
            String tbNo = imp.dataSet().head().getString("tbNo");
            // No row in the import data means no file was uploaded.
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            }
            // Only the current, first uploaded file is read into rows, following the
            // "TFrmTranAE.importFromExcel" template.
            DataSet data = imp.readFileData(dataSet.current());
            // 读到目的表
            this.excelAppend(data, tbNo);
            // After a successful import the user goes back to the editing page.
            return new RedirectPage(this, "TFrmTranAE.modify");
        } catch (ColumnValidateException err) {
            // Column errors carry zero-based positions, so one is added to each; row 0, column 2
            // is shown as 第1行第3列. The text is HTML-escaped before it goes into the page.
            new UIText(form).setText(String.format("<p>%s</p>",
                    escapeHtml(String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage()))));
            return jspPage;
        } catch (Exception e) {
            // Any other failure, including a WorkingException from excelAppend, is shown as
            // escaped text under the form.
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
    }

    /**
     * Fills a document that has no lines yet from spreadsheet rows, merging repeated product
     * codes, and saves once at the end. Any error throws WorkingException before the save call.
     */
    private void excelAppend(DataSet dataSet, String tbNo) throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify");
                TranAERecord obj = new TranAERecord(this)) {
            DataSet dataAE = obj.open(tbNo);
            // If the opened data is not at eof, the document already has lines and the import is
            // refused.
            if (!dataAE.eof()) {
                throw new WorkingException(String.format("单据 %s 已存在商品，不允许导入！", tbNo));
            }
            // The head warehouse is used both for the product lookup and as each new line's
            // CWCode_.
            String WHCode = dataAE.head().getString("WHCode_");
            dataSet.first();
            while (dataSet.fetch()) {
                String partCode = dataSet.getString("PartCode_");
                double newStock = dataSet.getDouble("NewStock_");
                // SelectProduct is called once per row with the product code, the AE type and the
                // warehouse. The returned row supplies description, unit, price and stock.
                DataRow headIn = new DataRow();
                headIn.setValue("PartCode_", partCode);
                headIn.setValue("TB_", TBType.AE.name());
                headIn.setValue("CWCode_", WHCode);
                ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }
                DataSet data = svr.dataOut();

                // An empty lookup result stops the whole import before anything is saved.
                if (data.eof())
                    throw new WorkingException(String.format("未查询到商品%s，请检查其是否停用！", partCode));
                // A code seen earlier in the same file adds its count to that line; two rows of 3
                // and 4 leave the line at NewStock_ 7.
                if (dataAE.locate("PartCode_", partCode)) {
                    // 该商品已存在，只累加盘点单数
                    dataAE.setValue("NewStock_", dataAE.getDouble("NewStock_") + newStock);
                } else {
                    // 该商品不存在，则添加
                    dataAE.append();
                    // Product fields map onto line fields: Code_ becomes PartCode_ and Stock_
                    // becomes CurStock_, the book stock. The other fields keep their names.
                    dataAE.copyRecord(data.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Stock_",
                                    "Remark_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "CurStock_",
                                    "Remark_"});
                    // It_ takes the record number right after append, so with three lines a new
                    // one gets It_ 4.
                    dataAE.setValue("It_", dataAE.recNo());
                    dataAE.setValue("CostUP_", 0);
                    dataAE.setValue("SpareNum_", 0);
                    // The file's remark replaces the one copied from the product.
                    dataAE.setValue("NewStock_", newStock);
                    dataAE.setValue("CWCode_", WHCode);
                    dataAE.setValue("Remark_", dataSet.getString("Remark_"));
                    dataAE.setValue("Final_", false);
                }
                // Recomputed for new and merged lines alike; with CurStock_ 10 and NewStock_ 7,
                // Num_ is -3.
                dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                // OriAmount_ follows Num_ at the line's price; Num_ -3 at OriUP_ 5 gives -15.
                dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
            }
            // A single save covers all rows. Its error message is thrown so importFromExcel can
            // show it.
            if (!obj.modify()) {
                throw new WorkingException(obj.getMessage());
            }
            // The message waits in the modify buffer for the editing page that importFromExcel
            // redirects to.
            buff.setValue("msg", "添加成功！");
            // Updates the shopping cache with the new line count.
            Application.getBean(this, ShoppingImpl.class).write(TBType.AE, tbNo, dataAE.size());
        }
    }

    /**
     * AJAX save of the editable grid. Reads the JSON "data" parameter, merges it into a fresh
     * download of the document and saves through TAppTranAE.modify. It always prints a
     * ResultMessage and returns null.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        // 获取保存的字符串：data
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // setJson fills both the head and the lines of dataSet from the posted text.
        dataSet.setJson(val);

        // The modify buffer is used here only to store the warehouse after saving.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            // A missing document number is answered at once; nothing is downloaded or saved.
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            // 调用服务 - 拉取数据
            LocalService svr1 = new LocalService(this, "TAppTranAE.download");
            // The stored document is reloaded so fields the grid does not post keep their saved
            // values.
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Posted head values overwrite the downloaded head.
            dataOut.head().copyValues(dataSet.head());
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            // Only these nine line fields are taken from the post; everything else on a line stays
            // as downloaded.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "CurStock_", "NewStock_", "Num_", "OriUP_", "OriAmount_", "Remark_",
                    "LotNo_", "DefaultCW_"))
                defs.add(code);
            // Each posted line is matched by It_. One unknown It_ aborts the whole save with an
            // error message.
            for (dataSet.first(); dataSet.fetch(); ) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // copyRecord with defs copies only the listed fields into the located line.
                dataOut.copyRecord(dataSet.current(), defs);
                // The line warehouse is taken only when the per-line warehouse option is on and
                // the post contains CWCode_.
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
            }
            // One modify call saves the head and all merged lines.
            ServiceSign svr = StockServices.TAppTranAE.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            // The result is printed whether or not the save succeeded; only its flag and message
            // differ.
            getResponse().getWriter().print(rm);
            // The head warehouse is written to the buffer after the response, whatever the outcome
            // of the save.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    // 删除商品
    public void deleteBody() throws IOException {
        // JSON delete of one line. The whole document is downloaded, the line whose It_ equals the
        // "it" parameter is removed, and the rest is saved back through TAppTranAE.modify.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            // getValue reads tbNo together with the modify buffer, which tracks the document being
            // edited.
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr1 = StockServices.TAppTranAE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return;
            }
            DataSet dataOut = svr1.dataOut();
            String it = getRequest().getParameter("it");
            // An It_ that matches no line deletes nothing, yet the unchanged document is still
            // saved and success is reported.
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            // The save sends every remaining line, not just the deletion.
            ServiceSign svr2 = StockServices.TAppTranAE.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return;
            } else {
                rm.setMessage("删除成功！");
            }
        }
        // Reached only when neither service call failed, after the buffer has been closed.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
    }

    /**
     * Exports the lines of the open document; the form key "TFrmTranAE.modify" separates it from
     * the list exports.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAE.modify", "TFrmTranAE.exportExcel");
    }

    /**
     * Batch product import into the open document. Each uploaded file is read and sent as one
     * batch to TAppTranAE.importModify, and the document number comes from the modify buffer.
     */
    public IPage importExcel()
            throws InstantiationException, IllegalAccessException, UnsupportedEncodingException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.addLeftMenu("TFrmTranAE.modify", "修改库存盘点单");
        header.setPageTitle("从Excel文件导入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        // The 1000-line note is shown to the user as advice.
        new UISheetHelp(toolbar).addLine("注：导入盘点单一次不能超过1000笔");

        // 定义表格、输入框
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");

        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        // 第一行
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">若excel文件数据较多，建议您分多次进行导入！</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // 第二行
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        // 读取excel， 并解析
        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin','1em');");
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println("    $('#spanMsg').html('系统正在导入您的数据....');");
            html.println("});");
        });
        // spanMsg is the element the click script writes its progress text into.
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranAE.importExcel"); // 用户模板
            imp.init();

            // 下载模板
            DataRow headIn = imp.dataSet().head();
            // A template request returns null after exportTemplate has run.
            if ("true".equals(headIn.getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            // 进行导入动作
            if (!"true".equals(headIn.getString("importFile"))) {
                return jspPage;
            }
            // Each row of the import data stands for one uploaded file.
            DataSet dataSrc = imp.dataSet();
            if (dataSrc.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            }
            // The document number is read with the modify buffer, since this form has no hidden
            // tbNo field.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                // Files are processed one after another. If a later file fails, its error is
                // shown, but earlier files have already been sent to the service.
                while (dataSrc.fetch()) {
                    DataSet dataSet = imp.readFileData(dataSrc.current());
                    // 读到目的表
                    this.excelModify(dataSet, tbNo);
                }
                // The message waits in the modify buffer for the editing page.
                buff.setValue("msg", "批次导入商品修改成功！");
                return new RedirectPage(this, "TFrmTranAE.modify");
            }
        } catch (ColumnValidateException err) {
            // Uses the same zero-based to one-based conversion and escaping as importFromExcel.
            new UIText(form).setText(String.format("<p>%s</p>",
                    escapeHtml(String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage()))));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
    }

    /**
     * Re-imports a list made by the batch export. Each row names its own TBNo_, so one file can
     * update several documents, one UpdateStock call per row.
     */
    public IPage batchImportExcel()
            throws InstantiationException, IllegalAccessException, UnsupportedEncodingException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.setPageTitle("批次导入Excel");
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine("将批次导出的盘点单，修改后重新导入！");
        // 定义表格、输入框
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");

        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // 第一行
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // 第二行
        ButtonField btn2 = new ButtonField(null, null, null);
        // There is no template button here; the help asks for a previously exported list.
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        // 读取Excel，并解析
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
            imp.setTemplateId("TFrmTranAE.batchImportExcel"); // 用户模板
            imp.init();

            // Without the import flag this is a plain visit that shows the form.
            DataRow record = imp.dataSet().head();
            if (!"true".equals(record.getString("importFile"))) {
                return jspPage;
            }
            // 进行导入动作
            DataSet dataSrc = imp.dataSet();
            if (dataSrc.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            }
            // Results go to the list page's buffer, where execute shows the message.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE")) {
                // Only the current, first uploaded file is read here, unlike importExcel, which
                // loops over all of them.
                DataSet dataSet = imp.readFileData(dataSrc.current());
                // Rows are sent one at a time, so a failing row stops the import after earlier
                // rows have already been updated.
                for (dataSet.first(); dataSet.fetch(); ) {
                    // Each request carries the document number, remark, product code and counted
                    // stock of one row.
                    DataRow headIn = new DataRow();
                    headIn.setValue("TBNo_", dataSet.getString("TBNo_"));
                    headIn.setValue("Remark_", dataSet.getString("Remark_"));
                    headIn.setValue("PartCode_", dataSet.getString("PartCode_"));
                    headIn.setValue("NewStock_", dataSet.getDouble("NewStock_"));
                    ServiceSign svr = StockServices.TAppTranAE.UpdateStock.callLocal(this, headIn);
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                }
                // Reached only when every row succeeded.
                buff.setValue("msg", "批次导入商品修改成功！");
                return new RedirectPage(this, "TFrmTranAE");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    escapeHtml(String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage()))));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
    }

    /**
     * Escapes text for HTML. String.valueOf turns null into the text "null", and & is replaced
     * first so the entities added afterwards are not escaped twice; a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        String value = String.valueOf(text);
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Copies each spreadsheet row's book stock, counted stock, remark, product code and lot number
     * into a batch whose head holds the document number. TAppTranAE.importModify then applies the
     * batch; a failure throws WorkingException for importExcel to show.
     */
    private void excelModify(DataSet dataSet, String tbNo) throws WorkingException {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo);
        dataSet.first();
        while (dataSet.fetch()) {
            // Each row is appended and then posted, so every spreadsheet row becomes one batch row
            // in the same order.
            dataIn.append();
            dataIn.setValue("CurStock_", dataSet.getDouble("CurStock_"));
            dataIn.setValue("NewStock_", dataSet.getDouble("NewStock_"));
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            dataIn.setValue("PartCode_", dataSet.getString("PartCode_"));
            dataIn.setValue("LotNo_", dataSet.getString("LotNo_"));
            dataIn.post();
        }
        // The whole file goes to the service in one call.
        ServiceSign svr = StockServices.TAppTranAE.importModify.callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
    }

    // 重新获取账面库存
    public IPage reGetCurStock() {
        // Refreshes book stock. Collects product, warehouse and lot of every line, asks
        // ReGetCurStock for current stock, writes it back matched by product and lot, recomputes
        // Num_ and saves. Every outcome redirects to the editing page with a message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            // The document number comes only from the modify buffer, not from the request.
            String tbNo = buff.getString("tbNo");
            try (TranAERecord obj = new TranAERecord(this)) {
                DataSet dataAE = obj.open(tbNo);
                dataAE.first();
                // 查询库存数据
                var dataIn = new DataSet();
                // One query row per document line; lines sharing product and lot still produce
                // separate rows.
                while (dataAE.fetch()) {
                    dataIn.append();
                    dataIn.setValue("PartCode_", dataAE.getString("PartCode_"));
                    dataIn.setValue("CWCode_", dataAE.getString("CWCode_"));
                    dataIn.setValue("LotNo_", dataAE.getString("LotNo_"));
                }
                ServiceSign svr = StockServices.TAppTranAE.ReGetCurStock.callLocal(this, dataIn);
                // A failed lookup returns before any line is changed or saved.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranAE.modify");
                }
                DataSet dataRe = svr.dataOut();
                // 库存放入库存点单
                dataAE.first();
                while (dataAE.fetch()) {
                    // Matching uses product code and lot number together. A line without a
                    // returned match keeps its old CurStock_.
                    if (dataRe.locate("PartCode_;LotNo_", dataAE.getString("PartCode_"),
                            dataAE.getString("LotNo_"))) {
                        dataAE.setValue("CurStock_", dataRe.getDouble("CurStock_"));
                        // Num_ follows the new book stock; NewStock_ 8 against a refreshed
                        // CurStock_ of 10 gives -2.
                        dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                    }
                }
                // One save covers all refreshed lines; its error message goes to the buffer.
                if (!obj.modify()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmTranAE.modify");
                }
                buff.setValue("msg", "账面库存重取成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranAE.modify");
    }

    // 重新获取成本单价
    public IPage reGetOriUP() {
        // Refreshes cost prices. Sends It_ and product code of every line to RepairTranAE_OriUP,
        // writes each returned OriUP_ to the line with the same It_, and saves through
        // TAppTranAE.modify.
        var jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            // getValue reads tbNo together with the modify buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 构建查询数据服务的数据格式
            ServiceSign svr1 = StockServices.TAppTranAE.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            // A failure at any of the three service steps stops with its message in the buffer and
            // a redirect.
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAE.modify");
            }
            DataSet dataOut = svr1.dataOut();
            // dataIn2 carries only It_, used to match results back, and PartCode_, the product to
            // price.
            DataSet dataIn2 = new DataSet();
            dataOut.first();
            while (dataOut.fetch()) {
                dataIn2.append();
                dataIn2.setValue("It_", dataOut.getInt("It_"));
                dataIn2.setValue("PartCode_", dataOut.getString("PartCode_"));
                dataIn2.post();
            }
            // 获取成本单价
            ServiceSign svr2 = StockServices.TAppTranAE.RepairTranAE_OriUP.callLocal(this, dataIn2);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranAE.modify");
            }
            DataSet dataSet = svr2.dataOut();
            // 将成本单价放入点单
            dataSet.first();
            while (dataSet.fetch()) {
                // Lines are matched by It_ given as text; a line without a returned row keeps its
                // price.
                if (dataOut.locate("It_", dataSet.getString("It_"))) {
                    dataOut.setValue("OriUP_", dataSet.getDouble("OriUP_"));
                }
            }
            // 更新点单
            ServiceSign svr3 = StockServices.TAppTranAE.modify.callLocal(this, dataOut);
            // The save sends the whole document, including lines whose price did not change.
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
            } else {
                buff.setValue("msg", "商品单价更新成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranAE.modify");
    }

    // 修改单身
    public IPage modifyBody() {
        // Single-line editor. BuildModifyRecord receives the download and modify routes, and the
        // anonymous hooks add the script, the fields, the head total and the help text.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.addLeftMenu("TFrmTranAE.modify", "修改库存盘点单");
        header.setPageTitle("修改库存盘点单单身");
        // Uses the same unit-price visibility level as the main editing page.
        ReportOptions report = new ReportOptions(this);
        TUserUPControl showInUP = report.getShowInUP();
        return new BuildModifyRecord() {

            // The line script receives the status read from the form's current row.
            public void initScript(UIComponent document, UIFormVertical search) {
                var headIn = search.current();
                jspPage.addScriptFile("js/stock/ae/TFrmTranAE_modifyBody.js");
                jspPage.addScriptCode(
                        html -> html.println("page_main(%s);", headIn.getString("Status_")));
            }

            // Only counted stock, cost price (when allowed) and remark are editable; everything
            // else is read-only.
            public void initFields(UIFormVertical form, DataRow record) {
                new StringField(form, "品名规格", "descSpec")
                        .createText((rs, html) -> {
                            // Joins description and specification with a full-width comma and
                            // drops the comma when the specification is empty; Desc_ Bolt with
                            // Spec_ M6 prints Bolt，M6.
                            String descSpec = rs.getString("Desc_");
                            String sepc = rs.getString("Spec_");
                            if (!"".equals(sepc)) {
                                descSpec += "，" + sepc;
                            }
                            html.println(descSpec);
                        })
                        .setReadonly(true);
                new StringField(form, "单位", "Unit_").setReadonly(true);
                new StringField(form, "仓别", "CWCode_", 4).setReadonly(true)
                        .setDialog(DialogConfig.showPartStockDialog());
                new DoubleField(form, "账面库存", "CurStock_", 4).setReadonly(true);
                // Counted stock gets focus first. Typing calls NewStock_oninput(), and a click
                // selects the whole value for overtyping.
                var fdNewStock = new DoubleField(form, "实际库存", "NewStock_", 4);
                fdNewStock.setAutofocus(true);
                fdNewStock.setOninput("NewStock_oninput()");
                fdNewStock.setOnclick("this.select()"); // 光标点进去，全选
                new DoubleField(form, "盈亏数量", "Num_", 4).setReadonly(true);
                // The cost price field exists only above upHide and is editable only at
                // upReadWrite.
                if (showInUP != TUserUPControl.upHide) {
                    var fdOriUP = new DoubleField(form, "成本单价", "OriUP_", 4);
                    fdOriUP.setOninput("OriUP_oninput()");
                    fdOriUP.setOnclick("this.select()"); // 光标点进去，全选
                    fdOriUP.setReadonly(showInUP != TUserUPControl.upReadWrite);
                }
                // The amount field follows the same hide rule as the price field and is always
                // read-only.
                if (showInUP != TUserUPControl.upHide) {
                    new DoubleField(form, "成本金额", "OriAmount_", 4).setReadonly(true);
                }
                new StringField(form, "备注", "Remark_");
            }

            // Before posting, rebuilds the head total TOriAmount_ as the sum of OriAmount_ over
            // the rows in dataIn; rows of 20 and -50 give -30.
            public void beforePost(DataSet dataIn) {
                double tOriAmount = 0;
                // 计算总金额
                dataIn.first();
                // Every row in dataIn is added, whichever one was edited.
                while (dataIn.fetch()) {
                    tOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("TOriAmount_", tOriAmount);
            }

            // Help shown beside the single-line editor.
            public void initRight(UIToolbar toolbar) {
                var section0 = new UISheetHelp(toolbar);
                section0.addLine("请依照实际情况填写");
            }
        }.build(jspPage, this, "TFrmTranAE", "TAppTranAE.download", "TAppTranAE.modify");
    }

    /**
     * Deletes a line the same way as deleteBody, but reports through the modify buffer and a
     * redirect instead of JSON.
     */
    public Object contentDeleteBody() {
        var jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            // getValue reads tbNo together with the modify buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 构建查询数据服务的数据格式
            ServiceSign svr1 = StockServices.TAppTranAE.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAE.modify");
            }
            DataSet dataOut = svr1.dataOut();
            String it = getRequest().getParameter("it");
            // An unmatched It_ deletes nothing, and the document is saved unchanged.
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            // 更新点单
            ServiceSign svr2 = StockServices.TAppTranAE.modify.callLocal(this, dataOut);
            // The editing page shows the outcome message after the redirect.
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranAE.modify");
    }

    // 新增盘点单
    public IPage appendStep1() {
        // First step of creating a document. Stores the user's default outgoing warehouse for
        // appendHead, then fills the SelectDeptInfo buffer with the title, the page to go back to
        // and TFrmTranAE.appendHead as target.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.appendHead")) {
            // 获取默认仓别
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            // appendHead reads localWH back through this same buffer and falls back to the company
            // default when it is blank.
            buff.setValue("localWH", localWHCode);
        }
        // These three keys are written just before redirecting to SelectDeptInfo.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", "登记盘点单");
            buff.setValue("proirPage", "TFrmTranAE");
            buff.setValue("selectTarget", "TFrmTranAE.appendHead");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    // 新增盘点单单头
    public IPage appendHead() throws WorkingException {
        // Creates the head with fixed starting values plus the department and warehouse, calls
        // TAppTranAE.append and opens the new document in modify. A failed append throws
        // WorkingException.
        var jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.appendHead")) {
            // getValue reads deptCode and localWH together with the appendHead buffer, where
            // appendStep1 stored localWH.
            String deptCode = jspPage.getValue(buff, "deptCode");
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank warehouse falls back to the company-wide DefaultCWCode.
            if (localWH.trim().isEmpty()) {
                localWH = DefaultCWCode.getString(this);
            }
            // Starting head: AE type, the current user as SalesCode_, today's date, currency CNY
            // at rate 1, tax and total 0, status 0, PayType_ 1, Type_ 0 and Final_ false.
            DataRow headIn = new DataRow();
            headIn.setValue("TB_", TBType.AE.name());
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("SalesCode_", getUserCode());
            headIn.setValue("WHCode_", localWH);
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("ExRate_", 1);
            headIn.setValue("Tax_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("PayType_", 1);
            headIn.setValue("Type_", 0);
            headIn.setValue("Final_", false);

            ServiceSign svr = StockServices.TAppTranAE.append.callLocal(this, headIn);
            if (svr.isFail())
                throw new WorkingException(svr.message());
            // The number assigned by the service is read from the output head and passed to modify
            // in the URL.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranAE.modify?tbNo=%s", tbNo));

        }
    }

    // 选择商品
    public IPage selectProduct() throws TBNotSupportException {
        // Opens the product picker for this route. The warehouse is read straight from the Redis
        // record of the picker's owner page and passed on with the AE type.
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAE.selectProduct");
        var buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm,
                getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("cwCode"),
                "TB_", TBType.AE.name());
    }

    // 根据选择商品返回数据填写点单
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // Receives the picker's chosen items. Each product is looked up at the document's
        // warehouse, merged into or appended to the document held in the modify buffer, and the
        // document is saved once. Results and errors go back through the ShoppingHandle; no
        // exception is thrown.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            try (TranAERecord obj = new TranAERecord(this)) {
                StringBuffer msg = new StringBuffer();
                // The target document is the one whose number the modify buffer holds.
                String tbNo = buff.getString("tbNo");
                // The remark parameter is used only when the quantity of an existing line is
                // replaced.
                var remark = getRequest().getParameter("remark");
                DataSet dataAE = obj.open(tbNo);
                DataRow headAE = dataAE.head();
                // 获取仓别
                String WHCode = headAE.getString("WHCode_");
                // Each selected item carries a product code and a quantity.
                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();
                    double num = item.getNum();
                    // 获取数据库商品对象
                    DataRow headIn = new DataRow();
                    headIn.setValue("TB_", TBType.AE.name());
                    headIn.setValue("CWCode_", WHCode);
                    headIn.setValue("PartCode_", partCode);
                    ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
                    // A failed lookup returns before the save, so none of the items are added.
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }
                    DataSet dataSource = svr.dataOut();
                    // 判断当前点单中是否存在当前选择的商品
                    if (dataAE.locate("PartCode_", partCode)) {
                        // 重新定义新库存
                        if (Boolean.valueOf(getRequest().getParameter("modifyNum"))) {
                            // With modifyNum true the counted quantity is replaced, so a line at 5
                            // with a pick of 3 becomes 3. Boolean.valueOf gives false for a
                            // missing parameter, so the default is to add.
                            dataAE.setValue("NewStock_", num);
                            dataAE.setValue("Remark_", remark);
                        } else {
                            // Adding mode: a line at 5 with a pick of 3 becomes 8.
                            dataAE.setValue("NewStock_", dataAE.getDouble("NewStock_") + num);
                        }
                    } else {
                        // A new line copies product data, with Code_ becoming PartCode_ and Stock_
                        // becoming CurStock_, takes the document warehouse and starts with an
                        // empty remark.
                        dataAE.append();
                        dataAE.copyRecord(dataSource.current(),
                                new String[] { "Code_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Stock_",
                                        "Remark_" },
                                new String[] { "PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_",
                                        "CurStock_", "Remark_" });
                        // It_ is the record number right after append, one past the previous last
                        // line.
                        dataAE.setValue("It_", dataAE.recNo());
                        dataAE.setValue("CostUP_", 0);
                        dataAE.setValue("SpareNum_", 0);
                        dataAE.setValue("NewStock_", num);
                        dataAE.setValue("CWCode_", headAE.getString("WHCode_"));
                        dataAE.setValue("Remark_", "");
                        dataAE.setValue("Final_", false);
                    }
                    // 计算盈亏数量
                    dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                    // OriAmount_ is Num_ times OriUP_; a Num_ of -2 at 5 gives -10.
                    dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
                }
                // 更新点单
                if (!obj.modify()) {
                    // A failed save reports the record's message and never sets the result to
                    // true.
                    sh.addMessage(obj.getMessage());
                    return;
                }
                if (msg.length() > 0) {
                    sh.addMessage(msg.toString());
                } else {
                    sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                }
                // On success the handle gets the line count, which the shopping cache also
                // receives.
                sh.setResult(true);
                sh.setNum(dataAE.size());
                Application.getBean(this, ShoppingImpl.class).write(TBType.AE, tbNo, dataAE.size());
            }
        } catch (Exception e) {
            // Any exception, including one from opening the document, becomes a message on the
            // handle.
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * 搜索历史盘点单的页面
     * @return IPage
     */
    public IPage searchHistory() {
        // Lists earlier documents as sources of lines; each row links to searchHistoryDetail.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.addLeftMenu("TFrmTranAE.modify", "修改库存盘点单");
        header.setPageTitle("选择历史盘点单添加商品");
        
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp sheet = new UISheetHelp(toolBar);
        sheet.addLine("可选择历史盘点单添加商品");

        // The search remembers its filters in the "TFrmTranAE.searchHistory" buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranAE.searchHistory")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Defaults: from the first day of this month to today, numbers matching AE*, at most
            // 500 rows.
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof()).setValue("TBDate_To", new FastDate())
                    .setValue("TBNo_", "AE*").setValue("MaxRecord_", 500);
            // The form writes into dataIn and remembers values in buff, with non-strict checking
            // as in the main list.
            search.action("TFrmTranAE.searchHistory").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(getClass().getSimpleName() + "_searchHistory_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("盘点单号", "TBNo_").autofocus(true), "MaxRecord_"));
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getCodeName("部门代码", "DeptCode_", new String[]{DialogConfig.showDepartmentDialog()}).placeholder("请点击选择部门名称"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Uses the same TAppTranAE.search service as the list, fed with the form's row.
            ServiceSign svr = StockServices.TAppTranAE.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // On desktop the grid shows the columns as declared; on phones the lines built below
            // arrange them.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 序号
            ItField it = new ItField(grid);
            it.setWidth(1);
            // 部门代码
            StringField col1 = new StringField(grid, "部门代码", "DeptCode_", 2);
            col1.setAlign("center");
            col1.setShortName("");
            // 部门名称
            StringField col2 = new StringField(grid, "部门名称 ", "DeptName", 2);
            col2.setAlign("center");
            // tbDate
            DateField col3 = new DateField(grid, "单据日期", "TBDate_");
            col3.setWidth(3);
            col3.setShortName("");
            // tbNo
            TBLinkField col4 = new TBLinkField(grid, "单据编号 ", "TBNo_");
            col4.setAlign("center");
            col4.setShortName("盘点单号 ");
            // netAmount
            DoubleField col5 = new DoubleField(grid, "单据金额 ", "TOriAmount_", 2);
            // updateUser
            UserField col6 = new UserField(grid, "更新人员 ", "UpdateUser_", "UpdateName");
            col6.setWidth(3);
            col6.setAlign("center");
            // updateDate
            StringField col7 = new StringField(grid, "更新日期 ", "UpdateDate_", 3);
            col7.setAlign("center");
            // createUser
            UserField col8 = new UserField(grid, "建档人员 ", "AppUser_", "AppName");
            col8.setWidth(3);
            col8.setAlign("center");
            // createDate
            StringField col9 = new StringField(grid, "建档日期 ", "AppDate_", 3);
            col9.setAlign("center");
            //历史单据--明细
            OperaField opera = new OperaField(grid);
            // The detail button opens searchHistoryDetail with the row's number.
            opera.setWidth(1);
            opera.setValue("明细");
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranAE.searchHistoryDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            if (getClient().isPhone()) {
                // On phones an empty result also adds a no-data notice.
                if (dataOut.eof())
                    new UINoData(jspPage.getContent());
                // Phone layout: a header line with index, department name and code and the detail
                // button, then one table line for each remaining value.
                grid.addLine().addItem(it, col2, col1, opera);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col4, col3).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
        }

        return jspPage;
    }

    /**
     * 历史盘点单中的明细，选择商品加入购物车
     * @return IPage
     * @throws DataValidateException
     */
    public IPage searchHistoryDetail() throws DataValidateException {
        // Shows the lines of one earlier document and offers a footer button that hands its number
        // to the client-side shop_addTBNo.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.addLeftMenu("TFrmTranAE.modify", "修改库存盘点单");
        header.addLeftMenu("TFrmTranAE.searchHistory", "历史盘点单");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranAE.searchHistoryDetail")) {
            // getValue reads tbNo together with the searchHistoryDetail buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws DataValidateException when the number is blank, so no service call is
            // made.
            DataValidateException.stopRun("历史盘点单号未找到，请确认是否存在！", "".equals(tbNo));
            header.setPageTitle(String.format("历史盘点单【%s】明细", tbNo));
            
            UIToolbar toolBar = jspPage.getToolBar(this);
            UISheetHelp sheet = new UISheetHelp(toolBar);
            sheet.addLine(String.format("历史盘点单【%s】明细。", tbNo));
            
            // Download_AEDetail returns the lines of the chosen document.
            ServiceSign svr = StockServices.TAppTranAE.Download_AEDetail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The remark and the product code are placed in the grid's expander rather than in the
            // main row.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 序号
            StringField it = new StringField(grid, "单序", "It_", 1);
            it.setAlign("center");
            it.setShortName("");
            // 品名规格
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setWidth(8);
            col1.setShortName("");

            // 账面库存
            DoubleField col2 = new DoubleField(grid, "账面库存 ", "CurStock_", 2);
            //盘点库存
            DoubleField col3 = new DoubleField(grid, "实际库存 ", "NewStock_", 2);
            //数量
            DoubleField col4 = new DoubleField(grid, "盈亏数量 ", "Num_", 2);
            //成本单价
            DoubleField col5 = new DoubleField(grid, "成本单价 ", "OriUP_", 2);
            //成本金额 OriAmount
            DoubleField col6 = new DoubleField(grid, "成本金额 ", "OriAmount_", 2);

            //单位 
            StringField col7 = new StringField(grid, "单位 ", "Unit_", 1);
            col7.setAlign("center");
            // 备注
            StringField col8 = new StringField(grid.getExpender(), "备注 ", "Remark_", 6);

            // 单据编号
            StringField col9 = new StringField(grid.getExpender(), "单据编号 ", "PartCode_");

            UIFooter footer = jspPage.getFooter();
            // fromTB and toTB are both AE, and tbNo names the source document.
            Map<String, String> params = new HashMap<>();
            params.put("fromTB", TBType.AE.name());
            params.put("toTB", TBType.AE.name());
            params.put("tbNo", tbNo);
            // Gson turns the map into JSON. HashMap iteration order is not fixed, so the key order
            // in the text can vary.
            String json = new Gson().toJson(params);
            // Double quotes become single quotes so the JSON text placed in the javascript: URL
            // contains none; {"tbNo":"X"} becomes {'tbNo':'X'}.
            json = json.replaceAll("\"", "\'");

            // The button calls shop_addTBNo with the object literal as its argument.
            footer.addButton("加入单据明细",
                    String.format("javascript:shop_addTBNo(%s)", json));

            // Phone layout, with an expander that toggles the product-code and remark lines.
            if (getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);

                grid.addLine().addItem(it, col1, expender);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col5, col7).setTable(true);

                grid.addLine().addItem(col9).setTable(true).setExpender(expender);
                grid.addLine().addItem(col8).setTable(true).setExpender(expender);
            }

            return jspPage;
        }
    }

    /**
     * 将历史盘点单的商品复制到正在制单的盘点单，结果以 JSON 输出
     * @return null
     * @throws IOException
     */
    public String copyHistory() throws IOException {
        // JSON endpoint that copies lines from an earlier document, given by the tbNo parameter,
        // into the document held in the modify buffer. Products already on the document are
        // skipped and listed in the message. The reply carries the message, the line count and the
        // rebuilt menu bar.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranAE.searchHistory");
                TranAERecord obj = new TranAERecord(this);
                MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm,
                        getUserCode(), "TFrmTranAE.modify")) {

            Map<String, Object> map = new HashMap<>();
            // The source number comes from the request and the target number from the modify
            // buffer.
            String tbNoCopy = getRequest().getParameter("tbNo"); // 要复制的历史盘点单号
            String tbNoAE = buffModify.getString("tbNo"); // 正在制单的盘点单号
            // Without an open target document the request ends with a message and nothing is
            // loaded.
            if (tbNoAE == null || tbNoAE.trim().isEmpty()) {
                map.put("msg", "要添加的盘点单不存在，请您确认！");
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            // The target's department and warehouse are sent with the source number to
            // CopyFromHistoryAE.
            DataSet dataAE = obj.open(tbNoAE);
            DataRow headAE = dataAE.head();
            String deptCode = headAE.getString("DeptCode_");
            String CWCode = headAE.getString("WHCode_");
            DataRow headIn = new DataRow();
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("CWCode_", CWCode);
            headIn.setValue("TBNo_", tbNoCopy);
            ServiceSign svr = StockServices.TAppTranAE.CopyFromHistoryAE.callLocal(this, headIn);
            if (svr.isFail()) {
                map.put("msg", svr.message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            DataSet dataHistory = svr.dataOut();

            // Collects one notice per skipped product.
            StringBuilder strBuff = new StringBuilder();
            while (dataHistory.fetch()) {
                // Duplicates are judged by product code alone, whatever the lot.
                if (dataAE.locate("PartCode_", dataHistory.getString("Code_"))) {
                    String desc = dataAE.getString("Desc_");
                    String spec = dataAE.getString("Spec_");
                    // The notice names the product by description, followed by the specification
                    // when there is one.
                    if (!spec.trim().isEmpty()) {
                        desc = desc + "，" + spec;
                    }
                    strBuff.append(String.format("%s 已存在列表中，无需重复添加！<br>", desc));
                } else {
                    // 拷贝数据
                    dataAE.append();
                    // Unlike the picker, the copy keeps both book stock and counted stock from the
                    // earlier document.
                    dataAE.copyRecord(dataHistory.current(),
                            new String[]{"Code_", "Desc_", "Spec_",
                                    "Unit_", "OriUP_", "UPControl_",
                                    "CurStock_", "NewStock_", "Remark_"},
                            new String[]{"PartCode_", "Desc_", "Spec_",
                                    "Unit_", "OriUP_", "UPControl_",
                                    "CurStock_", "NewStock_", "Remark_"});

                    // It_ is the record number right after append.
                    dataAE.setValue("It_", dataAE.recNo());
                    dataAE.setValue("CostUP_", 0); // 成本单价
                    dataAE.setValue("SpareNum_", 0); // 补料数量
                    // Num_ is recomputed from the copied values; CurStock_ 10 and NewStock_ 12
                    // give 2.
                    dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_")); // 盈亏数量
                    // OriAmount_ follows at the copied price; Num_ 2 at OriUP_ 5 gives 10.
                    dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
                    dataAE.setValue("CWCode_", headAE.getString("WHCode_"));
                    dataAE.setValue("Remark_", "");
                    dataAE.setValue("Final_", false);
                }
            }
            // If the save fails, the reply carries only the error message.
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            // When any product was skipped, the list of skipped products replaces the success
            // text.
            if (strBuff.length() > 0) {
                map.put("msg", strBuff.toString());
            } else {
                map.put("msg", "添加成功！");
            }
            // Updates the shopping cache with the new line count.
            Application.getBean(this, ShoppingImpl.class).write(TBType.AE, tbNoAE, dataAE.size());
            map.put("num", dataAE.size());

            // The menu bar is rebuilt and returned under "menu".
            var bar = Application.getBean(this, IMenuBar.class);
            map.put("menu", bar.buildMenusBar(this));

            // The JSON is written straight to the response, and null is returned.
            getResponse().getWriter().print(new Gson().toJson(map));
            return null;
        }
    }

    /**
     * First step of batch creation: fills the SelectDeptInfo buffer with
     * TFrmTranAE.batchAppendStep2 as target and redirects there.
     */
    public IPage batchAppendStep1() {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", "批次生成盘点单");
            buff.setValue("proirPage", "TFrmTranAE");
            buff.setValue("selectTarget", "TFrmTranAE.batchAppendStep2");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }


    /**
     * Second step of batch creation: keeps the chosen department and moves on to warehouse
     * selection, whose target is batchAppend.
     */
    public IPage batchAppendStep2() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // deptCode is read with the "TFrmTranAE.append" buffer, the same buffer batchAppend reads
        // it from.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranAE.append")) {
            String deptCode = jspPage.getValue(buff, "deptCode");

            jspPage.add("deptCode", deptCode);
        }

        //获取仓库
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranAE.selectStockCW")) {
            // selectStockCW reads these keys from its own buffer: the title for its header and
            // selectTarget for each row's link.
            buff.setValue("selectTitle", "批次生成盘点单");
            buff.setValue("proirPage", "TFrmTranAE.batchAppendStep1");
            buff.setValue("selectTarget", "TFrmTranAE.batchAppend");
        }
        // selectStockCW links each warehouse row to batchAppend with the code in CWCode.
        return new RedirectPage(this, "TFrmTranAE.selectStockCW");
    }

    /**
     * 根据不同条件批量生成盘点单据
     *
     * @return jspPage page
     * @throws ParseException 日期转换异常
     */
    public IPage batchAppend() throws ParseException {
        // Final step of batch creation. Shows four generation modes; when posted with
        // submit=confirm, it asks AppendWHCodeAE to create documents for the chosen department and
        // warehouse, then returns to the list with a message.
        UICustomPage jspPage = new UICustomPage(this);

        // 引入脚本文件
        jspPage.addScriptFile("js/stock/ae/TFrmTranAE_batchAppend.js");
        jspPage.addCssFile("css/FrmTranAE_batchAppend.css");

        // 设置标题头
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("批次生成盘点单");

        // 顶部帮助信息
        UISheetHelp section = new UISheetHelp(jspPage.getToolBar());
        section.addLine("批次生成盘点单，请选择批次生成的方式.");

        // Both buffers stay open for the whole method: "TFrmTranAE.append" holds the choices, and
        // the list buffer "TFrmTranAE" receives the success message that execute shows.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.append"});
             MemoryBuffer buffAE = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "TFrmTranAE"})) {
            // getValue reads each value with the append buffer; CWCode arrives through the
            // selectStockCW link.
            String deptCode = jspPage.getValue(buff, "deptCode");
            String CWCode = jspPage.getValue(buff, "CWCode");
            String date = jspPage.getValue(buff, "date");
            String brand = jspPage.getValue(buff, "brand");
            String AEMode = jspPage.getValue(buff, "AEMode");
            // submit is read straight from the request, so only the confirm button triggers
            // generation.
            String submit = this.getRequest().getParameter("submit");
            // A missing mode falls back to CWCodeStock, the first option.
            if (AEMode == null || AEMode.trim().isEmpty()) {
                //默认值，当前库别库存不等于零
                AEMode = "CWCodeStock";
            }
            // A blank date falls back to today's date.
            if (date.trim().isEmpty())
                date = new Datetime().getDate();
            // The prior page is stored in the buffer and also handed to the page.
            buff.setValue("priorPage", "TFrmTranAE.batchAppendStep2");
            jspPage.add("priorPage", buff.getString("priorPage"));
            UIDiv frame = new UIDiv(jspPage.getContent());
            UIForm form = new UIForm(frame);
            form.setId("form");
            form.setMethod("post");
            new UIDiv(form).setText("请选择批次生成的方式:").setCssClass("title");
            // setFormLabel draws a radio button with its label and checks it when it matches the
            // current mode.
            setFormLabel(AEMode, form, "CWCodeStock", "当前库别库存不等于零");
            setFormLabel(AEMode, form, "ALLStock", "总仓库存不等于零");
            // The brand option is drawn inline because it carries a brand input and a brand picker
            // next to its radio button.
            UIDiv partNo = new UIDiv(form);
            partNo.setCssClass("partNo");
            UIInput partBrand = new UIInput(partNo);
            // Sharing the name AEMode groups this radio with the others, so only one mode is
            // posted.
            partBrand.setName("AEMode").setValue("PartBrand").setId("PartBrand");
            partBrand.setInputType("radio");
            new UILabel(partNo).setText("所有的商品料号，").setFor("PartBrand");
            UILabel label = new UILabel(partNo);
            label.setFor("brand");
            label.setText("请选择品牌:<br>");
            UIInput brands = new UIInput(partNo);
            brands.setId("brand");
            brands.setName("brand");
            brands.setValue(brand);
            UIUrl url = new UIUrl(partNo);
            // The picker link fills the input whose id is brand.
            url.setHref(new DialogField(DialogConfig.showBrandDialog()).setInputId("brand").getUrl());
            UIImage brandPic = new UIImage(url);
            brandPic.setSrc(ImageConfig.SELECT_PIC());
            UIDiv dateBox = new UIDiv(form);
            dateBox.setCssClass("dateBox");
            UIInput NotAEPart = new UIInput(dateBox);
            NotAEPart.setName("AEMode").setValue("NotAEPart").setId("NotAEPart");
            NotAEPart.setInputType("radio");
            // This option covers products with non-zero stock and no count since the chosen date.
            new UILabel(dateBox).setText("近来未盘点的商品，库存不等于零且日期小于：<br>").setFor("NotAEPart");
            UIInput beginDate = new UIInput(dateBox);
            beginDate.setId("date");
            beginDate.setName("date");
            beginDate.setValue(date);
            UIUrl url2 = new UIUrl(dateBox);
            DialogField dialog = new DialogField(DialogConfig.showDateDialog());
            dialog.setInputId("date");
            url2.setHref(dialog.getUrl());
            UIImage dateImage = new UIImage(url2);
            dateImage.setSrc(ImageConfig.SELECT_PIC());
            // The label shows the warehouse chosen in the previous step.
            setFormLabel(AEMode, form, "DefaultCWCode", String.format("默认仓别为 %s 的所有商品", CWCode));
            // The button posts submit=confirm, the value tested below.
            UIButton submitButton = new UIButton(form);
            submitButton.setName("submit");
            submitButton.setValue("confirm");
            submitButton.setText("确认生成");
            // Generation runs only on confirm; any other request just shows the choices again.
            if (submit != null && "confirm".equals(submit)) {
                DataRow headIn = new DataRow();
                headIn.setValue("CWCode_", CWCode);
                headIn.setValue("DeptCode_", deptCode);
                // NotAEPart sends the date as TBDate_, PartBrand sends the brand as PartBrand_,
                // and every other mode sends only its name in AEMode_.
                if ("NotAEPart".equals(AEMode)) {
                    if (date.trim().isEmpty()) {
                        jspPage.setMessage("当前方式下，日期不允许为空！");
                        return jspPage;
                    }
                    // The date text is turned into a Datetime before sending.
                    headIn.setValue("TBDate_", new Datetime(date));
                    headIn.setValue("AEMode_", "NotAEPart");
                } else {
                    if ("PartBrand".equals(AEMode)) {
                        headIn.setValue("PartBrand_", brand);
                        headIn.setValue("AEMode_", AEMode);
                    } else
                        headIn.setValue("AEMode_", AEMode);
                }
                // One call creates all documents; a failure keeps the user on this page with the
                // message.
                ServiceSign svr = StockServices.TAppTranAE.AppendWHCodeAE.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // execute shows this message after the redirect.
                buffAE.setValue("msg","批次生成盘点单成功！");
                return new RedirectPage(this, "TFrmTranAE");

            }
        }
        // Reached on a plain visit or when confirm was not pressed.
        return jspPage;
    }

    /**
     * 仓别选择
     *
     * @return page
     */
    public IPage selectStockCW() {
        // Lists enabled warehouses for a selection step. Each row links to the target stored in
        // the buffer, with the warehouse code as CWCode.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetUrl section = new UISheetUrl(toolbar);
        UrlRecord url1 = section.addUrl();
        url1.setName("商品库别维护");
        url1.setSite("TFrmStockCW");

        // The caller fills this buffer beforehand; batchAppendStep2 sets its title and target.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.selectStockCW"})) {
            header.setPageTitle(buff.getString("selectTitle"));

            UIFormHorizontal search = jspPage.createSearch(buff);
            // 设置查询地址
            search.setAction("TFrmTranAE.selectStockCW");
            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll fills the search row, including SearchText_, from the request.
            search.readAll();
            DataRow headIn = search.current();
            // OnlyEnabled limits the list to enabled warehouses.
            headIn.setValue("OnlyEnabled", true);
            ServiceSign svr = StockServices.TAppStockCW.Download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField col1 = new StringField(grid, "排序", "It_", 2).setShortName("").setAlign("center");
            // Read once before rendering and captured by the link lambda.
            String selectTarget = buff.getString("selectTarget");
            AbstractField opera = (new OperaField(grid)).setShortName("");
            opera.createText((record, html) -> {
                String CWCode = record.getString("CWCode_");
                // The code is encoded with UTF-8 before it goes into the query string.
                html.print("<a href=\"%s?CWCode=%s\">选择</a>", selectTarget, Utils.encode(CWCode, StandardCharsets.UTF_8.name()));
            });
            AbstractField col2 = new StringField(grid, "仓别", "CWCode_", 10);
            AbstractField col3 = (new BooleanField(grid, "默认仓别", "Default_", 4));
            // Labels for the StockState_ values by position.
            RadioField col4 = new RadioField(grid, "负数管控", "StockState_", 6);
            col4.add("同总库别", "不允许为负数", "允许为负数");
            AbstractField col5 = (new BooleanField(grid, "停用否", "Disable_", 4));
            AbstractField col6 = (new BooleanField(grid, "免扫描", "NotScan_", 4));
            // 当前设备是否为mobile
            if (this.getClient().isPhone()) {
                // Phone layout: index, warehouse and select link first, then the flags as table
                // lines.
                grid.addLine().addItem(new AbstractField[]{col1, col2, opera});
                grid.addLine().addItem(new AbstractField[]{col3, col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col5, col6}).setTable(true);
            }
            // 提示信息
            String msg = buff.getString("msg");
            // Shows a buffered message once and clears it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Draws a radio button whose id and value are model, plus a label bound to it. The radio is
     * checked only when model equals AEMode, so at most one of the radio buttons drawn here starts
     * checked.
     */
    private void setFormLabel(String AEMode, UIForm form, String model, String name) {
        UIDiv unit = new UIDiv(form);
        UIInput radio = new UIInput(unit);
        radio.setId(model);
        radio.setInputType("radio");
        radio.setName("AEMode");
        radio.setValue(model);
        if (model.equals(AEMode)) {
            radio.setChecked(true);
        }
        UILabel label = new UILabel(unit);
        label.setFor(model);
        label.setText(name);
    }

    /**
     * 表单自定义页调用
     *
     * @return custom page.
     */
    public IPage setExecuteCustomGrid() {
        // Opens the column customisation for the list. The owner page "TFrmTranAE" is the key
        // execute passes to GridColumnsManager.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath("TFrmTranAE", "库存盘点单");
        page.setOwnerPage("TFrmTranAE");
        page.setAction("TFrmTranAE.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * 表单自定义页调用
     *
     * @return custom page.
     */
    public IPage setExecuteCustomGridModify() {
        // Same for the editing page; "TFrmTranAE.modify" matches the key used for the body
        // columns.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath("TFrmTranAE", "库存盘点单");
        page.addMenuPath("TFrmTranAE.modify", "修改盘点单");
        page.setOwnerPage("TFrmTranAE.modify");
        page.setAction("TFrmTranAE.setExecuteCustomGridModify");
        page.call();
        return page;
    }

    /**
     * Writes a PDF to the response and returns null. TranAREport renders the data from
     * GetReportData1; when that call fails, ExportPdf writes a PDF carrying the error message
     * instead.
     */
    public IPage exportPdf() throws DocumentException, IOException {
        // 从web端获取的参数
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, "TAppTranAE.GetReportData1");
        if (svr.exec("TBNo_", tbNo)) {
            // 导出pdf文件
            TranAEReport export = new TranAEReport(getResponse(), this.getCorpNo());
            export.export(svr.dataOut());
        } else {
            // 导出pdf文件
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;

    }

    /**
     * Prepares FrmSendPrint. Drafts in status "0" may be refused; otherwise the print command,
     * document data and a JSON parameter block go into the FrmSendPrint buffer before redirecting
     * there.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmSendPrint"})) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            // Every refusal goes back to this document's editing page, and the same URL is stored
            // as lastUrl.
            String url = String.format("TFrmTranAE.modify?tbNo=%s", tbNo);
            // Only status "0" is checked; every other status goes straight to printing.
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranAE.modify"})) {
                    // With report security on, drafts are always refused and the AE draft option
                    // is not consulted.
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                    // Otherwise the AE options decide: a failed call or AllowDraftPrint_ false
                    // refuses the print.
                    LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                    svr.dataIn().head().setValue("TB_", TBType.AE.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    } else {
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            // Values written for FrmSendPrint; tb and tableName are fixed for this document type.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AE.name());
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl", url);
            // The parameters are built as a JSON object with Jackson and stored as text.
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name itself becomes a key with an empty value; for TRptTranAE this
            // adds "TRptTranAE":"".
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    private static String jsStringLiteral(String value) {
        // String.valueOf turns null into the text "null" rather than failing.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // c < 128 limits kept letters and digits to ASCII. Other characters are escaped one
            // char at a time, including each half of a surrogate pair, which JavaScript reads back
            // as the same text.
            if ((c < 128 && Character.isLetterOrDigit(c)) || c == '-' || c == '_' || c == '.')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * Lists lot-number stock at the document's warehouse with checkboxes. The footer button posts
     * the checked rows to importLotNo_AE for the document given in the tbNo parameter.
     */
    public IPage importLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.addLeftMenu("TFrmTranAE.modify", "修改盘点单");
        header.setPageTitle("增加批号商品");
        // The search keeps its filters, and the message from importLotNo_AE, in the
        // "TFrmTranAE.importLotNo" buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.importLotNo")) {

            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
                // The warehouse comes from the modify buffer and the document number from the
                // request.
                String cwCode = buffM.getString("cwCode");
                String tbNo = getRequest().getParameter("tbNo");

                UIFooter footer = jspPage.getFooter();
                // The check-all control targets the tbNos checkboxes.
                footer.setCheckAllTargetId("tbNos");
                // tbNo goes through jsStringLiteral because it sits inside a single-quoted
                // JavaScript string. It is the second argument of submitForm, and importLotNo_AE
                // reads the document number from the opera parameter.
                footer.addButton("导入",
                        String.format("javascript:submitForm('form2','%s','TFrmTranAE.importLotNo_AE');",
                                jsStringLiteral(tbNo)));

                jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
                jspPage.addScriptCode(html -> html.print("trCheck();"));

                // 查询框
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action("TFrmTranAE.importLotNo").buffer(buff).dataRow(dataIn).strict(false);
                // Phones hide the optional blocks by default and use the plain template id; other
                // clients use selectable display and the "_pc" id.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_importLotNo_search");
                if (!this.isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_importLotNo_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString("商品搜索", "SearchText_").autofocus(true)));
                search.addBlock(formStyle.getString("品名搜索", "Desc_"));
                search.addBlock(formStyle.getString("规格搜索", "Spec_"));
                search.addBlock(formStyle.getString("批号搜索", "LotNo_")).display(display);
                search.addBlock(formStyle.getString("品牌搜索", "Brand_")).display(display);
                search.addBlock(formStyle.getString("商品类别", "PartClass_")//
                        .dialog(DialogConfig.showProductClassDialog())//
                        .placeholder("请点击选择大类").readonly(true))
                        .display(display);
                search.addBlock(formStyle.getBoolean("批号库存不等于零", "Stock")).display(display);

                // hide data
                search.addBlock(formStyle.getHiddenField("cwCode", "cwCode"));
                // Hidden fields keep cwCode and tbNo in the form across repeated searches.
                search.addBlock(formStyle.getHiddenField("tbNo", "tbNo"));
                // Values set after the blocks still reach the form, because readAll runs later.
                dataIn.setValue("cwCode", cwCode).setValue("tbNo", tbNo);

                // The extra quality-grade filter, and the grade column further down, appear only
                // for the corporation with this number.
                if ("224023".equals(this.getCorpNo())) {
                    search.addBlock(formStyle.getString("等级", "Reject_").toMap("", "所有等级").toMap("1", "合格")
                            .toMap("2", "让步接收").toMap("3", "不合格").toMap("4", "废品"));
                }
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // CWCode_ is set after readAll, so the search always uses the document's
                // warehouse, whatever the request held.
                search.dataRow().setValue("CWCode_", cwCode);

                // The same importLotNo service serves both this listing and the per-item lookup in
                // importLotNo_AE.
                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    // The error text is taken from the output's message.
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 生成传值用的form
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                // The warehouse also travels in form2 as a hidden field.
                form2.addHidden("CWCode_", cwCode);

                // The grid sits inside form2, so the checkboxes are posted with it.
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField selectField = new CustomField(grid, "选择", 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                selectField.createText((record, html) -> {
                    // Each checkbox value is product, lot and warehouse joined by backticks, such
                    // as P01`L7`W1; importLotNo_AE splits it back in that order.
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
                // Stock is the lot's stock, copied to CurStock_ when the lot is added.
                DoubleField col3 = new DoubleField(grid, "批号库存", "Stock", 4);

                if ("224023".equals(this.getCorpNo())) {
                    StringField col5 = null;
                    OperaField opera = null;
                    AbstractGridLine line1 = null;

                    col5 = new StringField(grid, "等级", "Reject_", 3);
                    col5.setAlign("center");
                    // Grades 1 to 4 have labels; any other value prints a blank.
                    col5.createText((record, html) -> {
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
                        }
                    });

                    // 操作
                    opera = new OperaField(grid);
                    opera.setField("opera2").setValue("展开");
                    opera.setName("异常原因").setShortName("");
                    // Toggles the row's cause sub-line, tr<recNo>_1.
                    opera.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                    line1 = grid.getLine(1);
                    new StringField(line1, "", "blank"); // 前面占一个
                    new StringField(line1, "异常原因", "Cause_");
                    // On desktop the cause line appears only when Cause_ is non-empty, and it
                    // spans all master columns but one.
                    if (!this.getClient().isPhone()) {
                        grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Cause_"))));
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }

                // Phone layout: checkbox, index and description first, then the other values as
                // table lines.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, col1);
                    grid.addLine().addItem(col, col0).setTable(true);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("增加批号商品");
                // Shows the message from importLotNo_AE once and clears it.
                String msg = buff.getString("msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Adds the lots checked in importLotNo to the document. Each item is looked up again and
     * appended with counted stock 0 when its product and lot are not on the document yet; the
     * document is saved once. Every path redirects back to importLotNo with tbNo and cwCode.
     */
    public IPage importLotNo_AE() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.importLotNo");
             TranAERecord obj = new TranAERecord(this)) {
            StringBuffer msg = new StringBuffer();
            // Checkbox values in the form product`lot`warehouse.
            String[] items = getRequest().getParameterValues("tbNos");
            // The document number is read from the opera parameter, which importLotNo fills
            // through the second argument of submitForm.
            String tbNo = getRequest().getParameter("opera");
            DataSet dataAE = obj.open(tbNo);
            DataRow headAE = dataAE.head();
            // One request row is reused for every item; each pass overwrites all three keys.
            DataRow dataIn = new DataRow();
            // With nothing checked the user is sent back with a message. The document is already
            // open at this point, and its warehouse is used for the redirect.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选导入的商品明细");
                return new RedirectPage(this, "TFrmTranAE.importLotNo").put("tbNo", tbNo).put("cwCode",
                        headAE.getString("WHCode_"));
            }
            for (String item : items) {
                // Splits the value on backticks into product, lot and warehouse.
                String[] arr = item.split("`");
                String partCode = arr[0];
                String lotNo = arr[1];
                String cwCode = arr[2];
                dataIn.setValue("PartCode_", partCode);
                // The lookup takes the lot under the key LotNo.
                dataIn.setValue("LotNo", lotNo);
                dataIn.setValue("CWCode_", cwCode);

                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                // A failed lookup returns before the save, so none of the checked items are added.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmTranAE.importLotNo").put("tbNo", tbNo).put("cwCode", cwCode);
                }
                DataSet dataSet = svr.dataOut();
                // A product and lot pair already on the document is not added again; only its Num_
                // and OriAmount_ are recomputed.
                if (!dataAE.locate("PartCode_;LotNo_", partCode, lotNo)) {
                    dataAE.append();
                    // Lot data maps Code_ to PartCode_ and the lot stock Stock to CurStock_, and
                    // also brings CostUP_ and LotNo_.
                    dataAE.copyRecord(dataSet.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "UPControl_", "Stock", "Remark_",
                                    "CostUP_", "LotNo_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_", "CurStock_", "Remark_",
                                    "CostUP_", "LotNo_"});
                    dataAE.setValue("It_", dataAE.recNo());
                    dataAE.setValue("SpareNum_", 0);
                    // New lot lines start with counted stock 0 in the item's warehouse.
                    dataAE.setValue("NewStock_", 0);
                    dataAE.setValue("CWCode_", cwCode);
                    dataAE.setValue("Remark_", "");
                    dataAE.setValue("Final_", false);
                }
                // A new lot with stock 12 gets Num_ -12 until the count is entered.
                dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
            }
            // One save covers all items.
            if (!obj.modify()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranAE.importLotNo").put("tbNo", tbNo).put("cwCode",
                        headAE.getString("WHCode_"));
            }

            if (msg.length() > 0) {
                buff.setValue("msg", msg.toString());
            } else {
                buff.setValue("msg", String.format("已添加商品至单据 %s", tbNo));
            }
            // Updates the shopping cache with the new line count.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.AE, tbNo, dataAE.size());
            return new RedirectPage(this, "TFrmTranAE.importLotNo").put("tbNo", tbNo).put("cwCode",
                    headAE.getString("WHCode_"));
        }
    }

    /**
     * Asks TAppTranAE.copyBody to duplicate line It_ of document tbNo, both taken from the
     * request, and returns to the editing page with the outcome in the modify buffer.
     */
    public IPage copyBody() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            // Only an empty string counts as a missing number here.
            if ("".equals(tbNo)) {
                buff.setValue("msg", "盘点单单号不允许为空！");
                return new RedirectPage(this, "TFrmTranAE.modify");
            }
            // 构建前端传值，调用 TAppTranAE.copyBody 服务
            LocalService service = new LocalService(this, "TAppTranAE.copyBody");
            DataRow headIn = service.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("It_", it);
            // The service does the copying; this method only reports its result.
            if (!service.exec()) {
                buff.setValue("msg", service.message());
            } else {
                // 复制成功
                buff.setValue("msg", "复制成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranAE.modify");
    }

    /**
     * Adds spreadsheet lot rows to document tbNo at warehouse cwCode and saves once; errors throw
     * WorkingException. Rows without product or lot are skipped. A row with no stock record is
     * built from product master data with book stock 0, and other rows copy the lot's stock
     * record.
     */
    public void excelAppendLotNo(DataSet data, String tbNo, String cwCode) throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.importLotNo");
             TranAERecord obj = new TranAERecord(this)) {
            DataSet dataAE = obj.open(tbNo);
            // One request row, reused for every spreadsheet row.
            DataRow dataIn = new DataRow();

            // first() rewinds the spreadsheet rows before the loop.
            for (data.first(); data.fetch(); ) {
                String partCode = data.getString("PartCode_");
                String lotNo = data.getString("LotNo_");
                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("LotNo", lotNo);
                dataIn.setValue("CWCode_", cwCode);

                // A blank product code or lot skips the row with no lookup.
                if (Utils.isEmpty(partCode) || Utils.isEmpty(lotNo)) {
                    // 商品编号或LotNo为空时 跳过
                    continue;
                }
                // Looks up the lot's stock at this warehouse.
                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                // A failed lookup stops the import with its message.
                if (svr.isFail()) {
                    throw new WorkingException(svr.dataOut().message());
                }
                DataSet dataSet = svr.dataOut();
                // No stock record for this product and lot: the line is built from the file and
                // the product master.
                if (dataSet.eof()) {
                    // Only a pair not yet on the document is appended; an existing pair keeps its
                    // values and only gets Num_ and OriAmount_ recomputed.
                    if (!dataAE.locate("PartCode_;LotNo_", partCode, lotNo)) {
                        // The product master supplies description, specification, unit, InUP_ as
                        // OriUP_ and CostUP_.
                        PartinfoEntity entity = EntityOne.open(this, PartinfoEntity.class, partCode).get();
                        dataAE.append();
                        // Product, price control, counted stock, remark and lot come from the
                        // file.
                        dataAE.copyRecord(data.current(),
                                new String[]{"PartCode_", "UPControl_", "NewStock_", "Remark_", "LotNo_"},
                                new String[]{"PartCode_", "UPControl_", "NewStock_", "Remark_", "LotNo_"});
                        dataAE.setValue("It_", dataAE.recNo());
                        dataAE.setValue("Desc_", entity.getDesc_());
                        dataAE.setValue("Spec_", entity.getSpec_());
                        dataAE.setValue("Unit_", entity.getUnit_());
                        // With no stock record the book stock is 0, so the whole counted quantity
                        // becomes the difference.
                        dataAE.setValue("CurStock_", 0);
                        dataAE.setValue("OriUP_", entity.getInUP_());
                        dataAE.setValue("CostUP_", entity.getCostUP_());
                        dataAE.setValue("CWCode_", cwCode);
                        dataAE.setValue("Final_", false);
                        dataAE.setValue("SpareNum_", 0);
                    }
                    // A counted 5 gives Num_ 5 and an OriAmount_ of 5 times OriUP_.
                    dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                    dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
                    // Skips the stock-record branch below for this row.
                    continue;
                }

                // With a stock record, a new pair copies its fields, taking Stock as CurStock_ and
                // InUP_ as OriUP_.
                if (!dataAE.locate("PartCode_;LotNo_", partCode, lotNo)) {
                    dataAE.append();
                    dataAE.copyRecord(dataSet.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "UPControl_", "Stock", "Remark_",
                                    "CostUP_", "LotNo_", "InUP_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_", "CurStock_", "Remark_",
                                    "CostUP_", "LotNo_", "OriUP_"});
                    dataAE.setValue("It_", dataAE.recNo());
                    dataAE.setValue("SpareNum_", 0);
                    // The counted stock comes from the file, and the remark starts empty.
                    dataAE.setValue("NewStock_", data.getDouble("NewStock_"));
                    dataAE.setValue("CWCode_", cwCode);
                    dataAE.setValue("Remark_", "");
                    dataAE.setValue("Final_", false);
                }
                // For example, stock 12 and a count of 10 give Num_ -2, and at OriUP_ 3 the amount
                // is -6.
                dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
            }

            // One save covers all rows; its message is thrown for importLotNoExcel to show.
            if (!obj.modify()) {
                throw new WorkingException(obj.getMessage());
            }

            // The message goes to the importLotNo buffer.
            buff.setValue("msg", String.format("已添加商品至单据 %s", tbNo));
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.AE, tbNo, dataAE.size());
        }
    }

    // 导入批号Excel
    public IPage importLotNoExcel() throws InvocationTargetException, NoSuchMethodException,
            InstantiationException, IllegalAccessException {
        // Imports lot rows from Excel into the open document through excelAppendLotNo. It handles
        // the same plain, template and import requests as the other import pages.
        UICustomPage jspPage = new UICustomPage(this);

        // 页头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.addLeftMenu("TFrmTranAE.modify", "修改");
        header.setPageTitle("导入批号商品");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine("注：导入盘点单一次不能超过1000笔！");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // tbNo travels in a hidden field and is read back from the import head.
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        // cwCode is also posted, but the warehouse actually used comes from the modify buffer
        // further down.
        form.addHidden("cwCode", getRequest().getParameter("cwCode"));

        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin','1em');");
            // The attribute selector is assembled as name=importFile, giving
            // button[name=importFile].
            html.println("$('button[%s]').click(function(){",
                    "name=" + btn2.getId());
            html.println(" showMsg('系统正在导入...');");
            html.println("});");
        });

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranAE.importLotNoExcel");
            imp.init();
            // A template request returns null after the template is written; without the import
            // flag only the form is shown.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }

            imp.setTemplateId("TFrmTranAE.importLotNoExcel");
            DataSet dataSet = imp.dataSet();
            String tbNo = imp.dataSet().head().getString("tbNo");
            String cwCode = "";
            // The warehouse is the one stored in the modify buffer.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
                cwCode = buff.getString("cwCode");
            }
            // No import row means no file was uploaded.
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            }

            // Only the current, first uploaded file is read.
            DataSet data = imp.readFileData(dataSet.current());
            excelAppendLotNo(data, tbNo, cwCode);
        } catch (ColumnValidateException err) {
            // Zero-based positions are shown one-based, as in the other imports.
            new UIText(form).setText(
                    String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            // Other errors, including WorkingException from excelAppendLotNo, are shown under the
            // form.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }

        // Reached only after a successful import.
        return new RedirectPage(this, "TFrmTranAE.modify");
    }

    // 盘点报告单
    public IPage stockCheckReport() {
        // Maintains count-report rows. Provides a search with totals, hidden dialogs for adding
        // rows and choosing a department, and footer buttons to save edited counts and create
        // documents. Toolbar links mark rows, import counts and export.
        UICustomPage jspPage = new UICustomPage(this);

        // 页头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.setPageTitle("盘点报告单");

        // 页尾
        UIFooter footer = jspPage.getFooter();
        // Check-all targets the items checkboxes, whose values createAE and updateReportStatus
        // split.
        footer.setCheckAllTargetId("items");
        // Shows the hidden reportList dialog for adding report rows.
        footer.addButton("增加", "javascript:reportList()");
        // Posts edited rows to updateReaStock.
        footer.addButton("保存", "javascript:updateData('TFrmTranAE.updateReaStock')");
        // Shows the hidden deptList dialog for choosing the department of the new documents.
        footer.addButton("生成盘点单", "javascript:deptList()");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("添加盘点报告单");

        // This buffer keeps the filters and the messages left by appendReport,
        // importStockCheckReport, updateReportStatus and createAE.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.stockCheckReport")) {

            // Loads the same script as the editing page, plus the generic modify-document script.
            jspPage.addScriptFile("js/stock/ae/TFrmTranAE_modify.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> html.print("trCheck();"));

            // 新增盘点报告表单
            jspPage.appendContent(html -> {
                // The placeholders mark date and warehouse as required, and appendReport refuses
                // either one blank; the product may stay empty.
                html.println("<div id='reportList' style='display: none;'>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("日　　期：<input id='newTBDate' name='newTBDate'");
                html.println("readonly='readonly' placeholder='必选，选择日期'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('newTBDate')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("仓　　别：<input id='newCWCode' name='newCWCode'");
                html.println("readonly='readonly' placeholder='必选，选择仓别'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('newCWCode')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                // The product picker fills the hidden code and the visible name together.
                html.println("<input type='hidden' id='newPartCode' name='newPartCode'/>");
                html.println("料　　号：<input id='newPartName' name='newPartName'");
                html.println("readonly='readonly' placeholder='默认添加库存不为零的商品'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showProductDialog('newPartCode,newPartName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                // reportSubmit is a client function defined outside this form.
                html.println("<button onclick='reportSubmit()'>确认</button>");
                html.println("</div>");
            });

            // 生成部门盘点单表单
            jspPage.appendContent(html -> {
                // newDeptCode holds the chosen department code.
                html.println("<div id='deptList' style='display: none;'>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("<input type='hidden' id='newDeptCode' name='newDeptCode'/>");
                html.println("部　　门：<input id='newDeptName' name='newDeptName'");
                html.println("readonly='readonly' placeholder='选择部门'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('newDeptCode,newDeptName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                // createAE reads DeptCode from the request and refuses to run when it is empty.
                html.println("<button onclick='deptSubmit()'>确认</button>");
                html.println("</div>");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Row limit of 500 by default.
            dataIn.setValue("MaxRecord_", 500);
            search.action("TFrmTranAE.stockCheckReport").buffer(buff).dataRow(dataIn).strict(false);

            // Phones hide the optional filters and use the plain template id; other clients use
            // the "_pc" id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_stockCheckReport_search");

            if (!isPhone()) {
                // 电脑端搜索面板
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_stockCheckReport_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_").autofocus(true), "MaxRecord_"));

            // 记账日期
            search.addBlock(formStyle
                    .getDateRange("记账日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));

            // Both date ranges default to today. Values set after the blocks still reach the form,
            // because readAll runs later.
            dataIn.setValue("TBDate_From", new FastDate())
                    .setValue("TBDate_To", new FastDate());

            // 登记日期
            search.addBlock(formStyle.
                    getDateRange("登记日期", "WorkDate_From", "WorkDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));

            dataIn.setValue("WorkDate_From", new FastDate())
                    .setValue("WorkDate_To", new FastDate());
            search.addBlock(formStyle.getString("商品品牌", "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder("请点击获取品牌")
                    .readonly(true))
                    .display(display);

            search.addBlock(formStyle.getString("商品类别", "PartClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder("请点击选择大类").readonly(true))
                    .display(display);

            // 仓别
            LinkedHashMap<String, String> CWCodeMap = new LinkedHashMap<>();
            // Warehouse choices: every warehouse, with an empty "all" entry inserted first. The
            // LinkedHashMap keeps that order, so "所有仓别" is the first option.
            List<CWCode_Recoder> CWCode_list = TFrmStockCW.getAllCW(this, "");
            CWCode_Recoder item = new CWCode_Recoder("", "所有仓别");
            CWCode_list.add(0, item);
            for (CWCode_Recoder list : CWCode_list) {
                CWCodeMap.put(list.getCode(), list.getName());
            }
            search.addBlock(formStyle.getString("仓别", "CWCode_")
                    .toMap(CWCodeMap))
                    .display(display);

            // 账面库存
            search.addBlock(formStyle.getString("账面库存", "StockIndex_")
                    .toMap("0", "所有库存数量")
                    .toMap("1", "库存量不等于零")
                    .toMap("2", "库存量小于零"))
                    .display(display);
            // The stock filter defaults to 0, all quantities.
            dataIn.setValue("StockIndex_", 0);

            // 状态
            search.addBlock(formStyle.getString("生成状态", "Status_")
                    .toMap("", "所有状态")
                    .toMap("0", "待生成")
                    .toMap("1", "已生成")
                    .toMap("-1", "不需生成"))
                    .display(display);

            // 报告单号
            search.addBlock(formStyle.getString("报告单号", "ReportNo_"))
                    .display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 商品类别拆分
            String[] PartClass = search.dataRow().getString("PartClass").split("->");
            DataRow headIn = new DataRow();
            // headIn receives every search value, then the class levels are added; the combined
            // PartClass value stays in it too.
            headIn.copyValues(search.dataRow());

            // PartClass is a path joined by "->": A->B->C sets Class1_ to A, Class2_ to B and
            // Class3_ to C. An empty value splits into one empty string, so Class1_ becomes "".
            if (PartClass.length > 0) headIn.setValue("Class1_", PartClass[0]);
            if (PartClass.length > 1) headIn.setValue("Class2_", PartClass[1]);
            if (PartClass.length > 2) headIn.setValue("Class3_", PartClass[2]);

            // 取盘点报告单
            ServiceSign svr = StockServices.TAppTranAE.searchReport.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // form2 posts to createAE. Its hidden DeptCode starts empty, and createAE refuses a
            // blank department.
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmTranAE.createAE");
            form2.addHidden("DeptCode", "");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // The checkbox value is report number, date, product and warehouse joined by
            // backticks; updateReportStatus and createAE split it in this order.
            fdSelect.createText((ds, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s`%s\"/>",
                    ds.getString("report_no_"),
                    ds.getString("tb_date_"),
                    ds.getString("part_code_"),
                    ds.getString("cw_code_")));

            ItField it = new ItField(grid);

            // 盘点报告单号
            StringField col15 = new StringField(grid, "盘点报告单号", "report_no_", 6);
            col15.setAlign("center");

            // 记账日期，登记日期
            DateField col1 = new DateField(grid, "记账日期", "tb_date_");
            DateField col2 = new DateField(grid, "登记日期", "work_date_");

            // 品牌类别
            StringField col3 = new StringField(grid, "商品品牌 ", "Brand_", 4);
            PartClassField col4 = new PartClassField(grid, "商品类别 ", "Class1_", 8);

            DescSpecField col5 = new DescSpecField(grid, "品名规格", "part_code_");
            col5.setShortName("");
            new StringField(grid, "商品编号", "part_code_");

            // 单位，仓别
            StringField col6 = new StringField(grid, "单位 ", "Unit_", 2);
            col6.setAlign("center");
            StringField col7 = new StringField(grid, "仓别", "cw_code_", 4);
            col7.setAlign("center");

            // 当前库存，实际库存
            DoubleField col8 = new DoubleField(grid, "当前库存 ", "cur_stock_", 4);
            // Current real stock is the one editable column. Edits call onGridEdit(), and the
            // footer save posts them.
            DoubleField col10 = new DoubleField(grid, "当前实际库存 ", "rea_stock_", 4);

            col10.getEditor().setOnUpdate("onGridEdit()");
            col10.setReadonly(false);

            // 盈亏，进库，出库
            DoubleField col11 = new DoubleField(grid, "盈亏数量 ", "num_", 4);

            // 添加库存变更明细链接
            DoubleField col12 = new DoubleField(grid, "进库数量 ", "in_num_", 4);
            // The incoming quantity links to the movement details with type_ 1; the outgoing
            // quantity below uses type_ 0.
            col12.createUrl((ds, url) -> {
                url.setSite("TFrmTranAE.searchStockChangeDetail");
                url.putParam("report_no_", ds.getString("report_no_"));
                url.putParam("part_code_", ds.getString("part_code_"));
                url.putParam("cw_code_", ds.getString("cw_code_"));
                url.putParam("type_", "1");
            });

            DoubleField col13 = new DoubleField(grid, "出库数量 ", "out_num_", 4);
            col13.createUrl((ds, url) -> {
                url.setSite("TFrmTranAE.searchStockChangeDetail");
                url.putParam("report_no_", ds.getString("report_no_"));
                url.putParam("part_code_", ds.getString("part_code_"));
                url.putParam("cw_code_", ds.getString("cw_code_"));
                url.putParam("type_", "0");
            });

            OptionField col14 = new OptionField(grid, "状态", "status_", 4);
            col14.setAlign("center");
            // Status labels match the filter codes: -1, 0 and 1 have labels, and any other value
            // prints nothing.
            col14.createText((ds, html) -> {
                int status = ds.getInt("status_");
                switch (status) {
                    case -1:
                        html.print("不需生成");
                        break;
                    case 0:
                        html.print("待生成");
                        break;
                    case 1:
                        html.print("已生成");
                        break;
                    default:
                        html.print("");
                        break;
                }
            });

            // 盘点单号
            TBLinkField col16 = new TBLinkField(grid, "盘点单号 ", "tbno_");

            // On phones an empty result adds a no-data notice, and the values are laid out as
            // table lines.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col15);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col5, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col10).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
                grid.addLine().addItem(col13, col14).setTable(true);
                grid.addLine().addItem(col16).setTable(true);
            }

            UISheetUrl section3 = new UISheetUrl(toolbar);
            // Passes -1 as the second argument of submitForm; updateReportStatus reads its status
            // from the opera parameter.
            section3.addUrl().setName("标识为不需生成").setSite("javascript:submitForm('form2','-1','TFrmTranAE.updateReportStatus')");
            // Imports real stock values through importStockCheckReport.
            section3.addUrl().setName("导入实际库存").setSite("TFrmTranAE.importStockCheckReport");

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName("导出盘点报告单").setSite("TFrmTranAE.exportStockCheckReport");
            // The export link carries this search's service id and export key.
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());

            UISheetLine section4 = new UISheetLine(toolbar);
            section4.setCaption("数据合计");

            // SumRecord totals five numeric columns over every returned row.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("cur_stock_", "rea_stock_", "num_", "in_num_", "out_num_");
            sum.run();
            new StrongItem(section4).setName("账面合计").setValue(sum.getDouble("cur_stock_"));
            new StrongItem(section4).setName("实际合计").setValue(sum.getDouble("rea_stock_"));
            new StrongItem(section4).setName("盈亏合计").setValue(sum.getDouble("num_"));
            new StrongItem(section4).setName("进库合计").setValue(sum.getDouble("in_num_"));
            new StrongItem(section4).setName("出库合计").setValue(sum.getDouble("out_num_"));

            // Shows a buffered message once and clears it.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Lists the stock movements of one report row. type_ "1" is titled incoming and any other
     * value outgoing. The four request values go unchanged to searchStockChangeDetail, and the
     * quantities are totalled.
     */
    public IPage searchStockChangeDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE.stockCheckReport", "盘点报告单");
        String type = getRequest().getParameter("type_");
        if("1".equals(type)) {
            header.setPageTitle("进库明细");
        } else {
            header.setPageTitle("出库明细");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查看进出库明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.stockCheckReport"})) {
            String reportNo = getRequest().getParameter("report_no_");
            String partCode = getRequest().getParameter("part_code_");
            String cwCode = getRequest().getParameter("cw_code_");

            ServiceSign svr = StockServices.TAppTranAE.searchStockChangeDetail.callLocal(this,
                    DataRow.of("report_no_", reportNo, "part_code_", partCode, "cw_code_", cwCode, "type_", type));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "盘点报告单号", "report_no_", 6);
            DateField col2 = new DateField(grid, "单据日期", "tb_date_");
            // The document link also carries it_, the line number.
            TBLinkField col3 = new TBLinkField(grid, "单据编号 ", "tbno_", "it_");
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "part_code_");
            col4.setShortName("");
            StringField col5 = new StringField(grid, "单位 ", "Unit_", 2);
            col5.setAlign("center");
            StringField col6 = new StringField(grid, "仓别", "cw_code_", 4);
            col6.setAlign("center");
            DoubleField col8 = new DoubleField(grid, "数量 ", "num_", 4);

            // Phone layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col8).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
            UISheetLine section4 = new UISheetLine(toolbar);
            section4.setCaption("数据合计");
            // Totals num_ over every returned row.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("num_").run();
            new StrongItem(section4).setName("数量合计").setValue(sum.getDouble("num_"));
        }
        return jspPage;
    }

    /**
     * Exports the report rows through the queue under the form key "TFrmTranAE".
     */
    public IPage exportStockCheckReport() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmTranAE.class.getSimpleName(), "TFrmTranAE.exportStockCheckReport");
    }

    /**
     * Adds report rows for a date and warehouse, optionally limited to one product, and returns to
     * stockCheckReport with the outcome.
     */
    public IPage appendReport() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.stockCheckReport"})) {
            String tbDate = getRequest().getParameter("TBDate_");
            String partCode = getRequest().getParameter("PartCode_");
            String cwCode = getRequest().getParameter("CWCode_");
            // Date and warehouse are required; the product may be empty.
            if (Utils.isEmpty(tbDate)) {
                buff.setValue("msg", "选择的日期不允许为空！");
                return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
            }
            if (Utils.isEmpty(cwCode)) {
                buff.setValue("msg", "选择的仓别不允许为空！");
                return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
            }
            ServiceSign svr = StockServices.TAppTranAE.appendReport.callLocal(this,
                    DataRow.of("TBDate_", tbDate, "PartCode_", partCode, "CWCode_", cwCode));
            if (svr.isFail()) {
                // The error text is taken from the output's message.
                buff.setValue("msg", svr.dataOut().message());
            } else
                buff.setValue("msg", "增加报告单明细成功");
        }
        return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
    }

    /**
     * Imports real stock values for report rows. Each uploaded file is read and sent to
     * updateReaStock, and the first failure stops the import and is shown under the form.
     */
    public IPage importStockCheckReport() throws InvocationTargetException, NoSuchMethodException,
            InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.setPageTitle("导入资料");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：导入文件模板需与导出的文件一致！");
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        // Sets the form area to a block with automatic height.
        jspPage.addScriptCode(html -> {
            html.println("$('.scrallAreaForm').css({'display':'block','height':'auto','flex':'none'});");
        });
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranAE.importStockCheckReport");
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }

            DataSet dset = imp.dataSet();
            if (dset.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            } else {
                // Files are handled one by one; earlier files stay applied when a later one fails.
                while (dset.fetch()) {
                    DataSet data = imp.readFileData(dset.current());
                    ServiceSign svr = StockServices.TAppTranAE.updateReaStock.callLocal(this, data);
                    if (svr.isFail())
                        throw new WorkingException(svr.dataOut().message());
                }
            }
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "TFrmTranAE.stockCheckReport"})) {
                // On success the user returns to the report page with a message.
                buff.setValue("msg", "导入完成！");
                return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    /**
     * AJAX save of edited report rows: parses the JSON "data" parameter and sends it to
     * updateReaStock. That service also receives status changes from updateReportStatus and file
     * rows from importStockCheckReport.
     */
    public void updateReaStock() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty post is refused without calling the service.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }
        ServiceSign svr = StockServices.TAppTranAE.updateReaStock.callLocal(this, dataSet);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage("保存成功");
        } else {
            // The error text comes from the output's message.
            result.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(result);
    }

    /**
     * Sets the status of the checked report rows to the value posted as opera, such as -1 from the
     * toolbar link.
     */
    public IPage updateReportStatus() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.stockCheckReport"})) {
            // Each item is report number, date, product and warehouse joined by backticks.
            String[] items = getRequest().getParameterValues("items");
            String status = getRequest().getParameter("opera");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾需要修改的明细");
                return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
            }
            DataSet dataIn = new DataSet();
            // The new status sits in the head and applies to every row in the batch.
            dataIn.head().setValue("status_", status);
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("report_no_", arr[0]);
                dataIn.setValue("tb_date_", arr[1]);
                dataIn.setValue("part_code_", arr[2]);
                dataIn.setValue("cw_code_", arr[3]);
            }
            // Status changes go through the same updateReaStock service as count edits.
            ServiceSign svr = StockServices.TAppTranAE.updateReaStock.callLocal(this, dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", "修改成功！");

            return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
        }
    }

    /**
     * 根据选择的明细生成盘点单据
     */
    public IPage createAE() {
        // Creates documents from the checked report rows for the department posted as DeptCode,
        // through the createAE service, and returns to the report page with the outcome.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.stockCheckReport"})) {
            String[] items = getRequest().getParameterValues("items");
            String deptCode = getRequest().getParameter("DeptCode");
            // Both checked rows and a department are required.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾需要生成盘点单的明细");
                return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
            }
            if (Utils.isEmpty(deptCode)) {
                buff.setValue("msg", "部门不允许为空！");
                return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
            }
            DataSet dataIn = new DataSet();
            // 部门
            dataIn.head().setValue("DeptCode_", deptCode);
            for (String item : items) {
                // Uses the same four-part backtick format as updateReportStatus.
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("report_no_", arr[0]);
                dataIn.setValue("tb_date_", arr[1]);
                dataIn.setValue("part_code_", arr[2]);
                dataIn.setValue("cw_code_", arr[3]);
            }
            ServiceSign svr = StockServices.TAppTranAE.createAE.callLocal(this, dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", "生成盘点单成功！");

            return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
        }
    }

    /**
     * 用于流程审批
     */
    public IPage check() {
        // Submits a workflow decision for step flowIt of document flowTBNo to SvrMyWorkFlow.check,
        // with extra signature checks when EnableWorkFlowSign is on. Errors return to the same
        // step; success returns to the document.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.modify"})) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // A rejection ("0") needs a remark; without one the user returns to the same step.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("TFrmTranAE.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // One row carries the document and step; the head carries the decision, remark and
            // type.
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            DataRow headIn = dataIn.head();
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            headIn.setValue("TB_", tbNo.substring(0, 2));

            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");// 传过来到的使用天数
                String isReuse = getRequest().getParameter("isReuse"); //是否重复使用标识
                String sign = getRequest().getParameter("Signature_"); // 传过来的签名文本
                String choose = getRequest().getParameter("choose");

                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("TFrmTranAE.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("TFrmTranAE.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranAE.modify?tbNo=%s&flowIt=%s", tbNo, it));
            } else {
                buff.setValue("work_flow_", true);
            }

            return new RedirectPage(this, "TFrmTranAE.modify?tbNo=" + tbNo);
        }
    }

    /**
     * 用于显示签核记录
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });
        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("调用错误，必须传入盘点单！");
            return jspPage;
        }

        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        UISheetLine section = new UISheetLine(jspPage.getContent());
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }
        section.setCaption("签核信息");
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format("盘点单单号：%s", escapeHtml(tbNo)
                , Utils.isEmpty(cdsTranH.getString("Data_"))));

        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));

        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));
        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>签核记录：");
        new UIText(line4).setText(cdsTranH.getString("Remark"));

        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
