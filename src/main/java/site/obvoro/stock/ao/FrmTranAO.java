/*
 * Runs the other stock-in document (type AO) through its whole life: a filtered list, creation by
 * picking a department, header and line editing, status changes and workflow sign-off, adding cart
 * products, per-box detail upkeep, printing, Excel export and import from cloud-warehouse (AQ)
 * entries. Pages pass state and one-shot messages between requests through MemoryBuffer entries
 * keyed by user code and a page name. The list uses the "FrmTranAO" key; modify and every
 * line-level handler use "FrmTranAO.modify", whose tbNo they all read. modify also stores cwCode
 * there for product selection. Creation runs appendStep1, then the department picker, then
 * appendHead, then modify.
 */
package site.obvoro.stock.ao;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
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
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.qcManage.form.FrmTranQC;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.BarcodeScan;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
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
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * The form is a prototype-scoped Spring bean, so each lookup gets its own instance. It also serves
 * as the ShoppingForm that receives cart items through appendBody.
 */
@Webform(module = "TStock", name = "其它入库单", group = MenuGroupEnum.选购菜单)
@Permission("stock.tran.ao")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-01-23")
public class FrmTranAO extends CustomForm implements ShoppingForm {
    /**
     * Stylesheet added by execute for every list, and by modify only when a document is in
     * sign-off status 2.
     */
    private static final String cssClass = "css/FrmMyWorkFlow.css";

    /**
     * Builds the list page: a search form, a call to the AO search service, and the results as
     * phone cards or a desktop grid, plus an export link and any pending message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("其它入库单");

        // 画面底部按钮
        UIFooter footer = jspPage.getFooter();
        // 增加单据按钮
        PassportRecord ps = new PassportRecord(this, "stock.tran.ao");
        // The add button shows only when the passport for stock.tran.ao allows appending and
        // ServerConfig.isNotCsmOriginal() holds. It starts creation at appendStep1.
        if (ps.isAppend() && ServerConfig.isNotCsmOriginal()) {
            footer.addButton("增加单据", "FrmTranAO.appendStep1");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("其它入库单");

        // Uses the same buffer key that appendHead writes its failure message to, so a failed
        // creation shows up here after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmTranAO")) {

            jspPage.addCssFile(cssClass);
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });

            // 设置查询条件
            DataRow dataRow = new DataRow();
            // These defaults become the search filters unless readAll below replaces them from the
            // request: number pattern "AO*", today's date for both ends of the range, status "-2"
            // and a cap of 500 rows.
            dataRow.setValue("TBNo_", "AO*");
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            // 显示查询条件表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(FrmTranAO.class.getSimpleName());
            // On phones the optional filter blocks start hidden and use the mobile template id. On
            // desktop they use selectable display and the "_pc" template, so each device keeps its
            // own saved layout.
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(style.getString("入库单号", "TBNo_")).display(0);
            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To") //
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getCodeName("部门名称", "DeptCode_", "showDepartmentDialog")) //
                    .display(display);
            if (ShowAllCus.isOn(this))
                search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())) //
                        .display(display);
            // The status filter block is kept in fdStatus so that option "2" can be added to it
            // when workflow is enabled for type AO.
            SsrBlock fdStatus = search.addBlock(StatusField.get("Status_"));
            fdStatus.display(display);
            // 如果使用工作流，状态增加“签核状态”选项
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled //
                    .callLocal(this, DataRow.of("tb", TBType.AO.name())) //
                    .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // The workflow flag comes from AdminServices.TAppTBOptions.workflowEnabled, queried
            // with tb set to the AO type name. Only when it is true can users filter by sign-off
            // status.
            if (workFlowEnabled)
                fdStatus.toMap("2", "签核状态");

            // Order matters: saved config loads first, then strict(false), then the request is
            // read when "submit" is present. The dataRow object passed to the search service
            // therefore carries the user's overrides.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // If the search fails, the page returns with only the message. No grid and no export
            // link are added.
            ServiceSign svr = StockServices.SvrTranAO.search.callLocal(this, dataRow);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 显示读取结果
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    // The URL supplier reads TBNo_ from dataOut's current row when it runs. The
                    // link therefore follows whichever row is being rendered at that moment, not a
                    // fixed number.
                    block2.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranAO.modify");
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url.getUrl();
                    }));
                }
                {
                    VuiBlock3201 block3 = new VuiBlock3201(chunk);
                    block3.slot0(chunkStyle.getString2("部门名称", "DeptName_"));
                    block3.slot1(chunkStyle.getString2("单据日期", "TBDate_"));
                    block3.slot2(chunkStyle.getString2("印数", "PrintTimes_"));
                }
                {
                    VuiBlock1201 block4 = new VuiBlock1201(chunk);
                    block4.slot0(chunkStyle.getString2("管理编号", "ManageNo_"));
                }
                {
                    VuiBlock1101 block5 = new VuiBlock1101(chunk);
                    block5.slot0(chunkStyle.getRowString2("备注", "Remark_"));
                }
            } else {
                // 显示明细
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                AbstractField col1 = new TBNoField(grid, "入库单号", "TBNo_", "Status_").setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("FrmTranAO.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new StringField(grid, "部门名称", "DeptName_", 6);
                new DateField(grid, "单据日期", "TBDate_");
                new DoubleField(grid, "印数", "PrintTimes_", 3);
                new StringField(grid, "管理编号", "ManageNo_", 6);
                new StringField(grid, "备注", "Remark_", 10);
                // 单据审核进度
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "签核进度", "CheckRecord", 2).setReadonly(true);
                // Only a line whose field list mentions CheckRecord is touched. It is hidden when
                // the row's CheckRecord is empty, so documents without sign-off history show one
                // line.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("CheckRecord")) {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });
                // The span makes the progress cell cover every master column after the blank one.
                // The master line has seven fields (ItField plus six), so the span is 7 - 1 = 6.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // 报表导出功能
            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            // The export link sends the service name and the export key returned by the search
            // call to exportList.
            UrlRecord url3 = section1.addUrl();
            url3.setName("导出入库明细");
            url3.setSite("FrmTranAO.exportList");
            url3.putParam("service", "SvrTranAO.exportList");
            url3.putParam("exportKey", svr.getExportKey());

            // 读取页面消息
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 选择部门
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", "第1步：选择部门");
            buff.setValue("proirPage", "FrmTranAO");
            buff.setValue("selectTarget", "FrmTranAO.appendHead");
        }
        // appendHead reads the chosen department from the deptCode request parameter.
        return new RedirectPage(this, "SelectDeptInfo");
    }

    // 第二步：新增单据表头
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmTranAO")) {
            String deptCode = getRequest().getParameter("deptCode");
            LocalService svr = new LocalService(this, "SvrTranAO.append");
            svr.dataIn().head().setValue("DeptCode_", deptCode);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranAO");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmTranAO.modify?tbNo=" + tbNo);
        }
    }

    // 修改表头与表体数据
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranAO", "其它入库单");

        // 页面按钮
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("维护其他入库单的内容");

        // This buffer is shared with saveData, deleteBody, appendBody, prodayDetail, sendPrint,
        // check and the other line handlers. They find the document number and messages here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmTranAO.modify")) {
            // 读取业务数据

            // 取得报表单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }
            // This first download supplies the header shown with the buttons. The document is
            // downloaded again after any status change so the page reflects what was stored.
            LocalService svr = new LocalService(this, "SvrTranAO.download");
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 取出当前用户单价是否可编辑
            ReportOptions report = new ReportOptions(this);
            // showInUP decides whether the current user may edit unit prices. Only
            // TUserUPControl.upReadWrite makes OriUP_ editable, both in the desktop grid and in
            // the phone input.
            TUserUPControl showInUP = report.getShowInUP();

            // 显示表头
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            // 进度条ID
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            search.setRecord(dataOut.head());
            new StringField(search, "单据状态", "Status_").setHidden(true);
            new StringField(search, "入库单号", "TBNo_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The receive/dispatch category field exists only for the corporation number matched
            // here. Its dialog is opened with the argument "0".
            if ("224023".equals(getCorpNo())) {
                CodeNameField rdCodeField = new CodeNameField(search, "入库类别", "RDCode_");
                rdCodeField.setNameField("RDName_");
                rdCodeField.setDialog("showReceiveDispatchDialog", new String[]{"0"});
            }
            new CodeNameField(search, "部门名称", "DeptCode_").setNameField("DeptName_")
                    .setDialog("showDepartmentDialog").setReadonly(true);

            new StringField(search, "管理编号", "ManageNo_");
            new StringField(search, "入库仓别", "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);

            StringField colRemark = new StringField(search, "备注", "Remark_");
            // For the corporation number matched here, the remark is chosen from a dialog and
            // cannot be typed.
            if ("131001".equals(getCorpNo())) {
                colRemark.setDialog("showAORemarkDialog").setReadonly(true);
            }

            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);

            // Save is a plain button running a client save function against saveData, so it never
            // posts back here. The phone uses a separate save function.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            if (!getClient().isPhone())
                bt0.setType("button").setOnclick("saveTran('FrmTranAO.saveData',this)");
            else
                bt0.setType("button").setOnclick("saveTran_phone('FrmTranAO.saveData',this)");

            // Effective, cancel and revoke carry target statuses 1, -1 and 0 or 2 as button data.
            // The posted value is parsed below to pick the service.
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            // Revoking a document already in sign-off (status 2) sends data "2", which routes to
            // the workflow withdrawal service. Any other status sends "0", a plain return to
            // draft.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);

            // readAll returns the posted button, or null when none was clicked. For example,
            // revoking a status-2 document posts "2" and calls updateFlowH_B; revoking a status-1
            // document posts "0" and calls update_status with Status_ 0.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                if (updateStatus == 2) {
                    LocalService svr2 = new LocalService(this, StockServices.SvrTranAO.updateFlowH_B.id());
                    svr2.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr2.exec()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    }
                } else {
                    LocalService svr2 = new LocalService(this, "SvrTranAO.update_status");
                    DataRow headIn2 = svr2.dataIn().head();
                    headIn2.setValue("Status_", updateStatus);
                    headIn2.setValue("TBNo_", tbNo);
                    if (!svr2.exec()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                    } else {
                        // 返回工作流标记时表示单据已送签
                        if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", "单据送签成功！");
                            return new RedirectPage(this, "FrmTranAO.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                            dataOut.head().setValue("Status_", updateStatus);
                        }
                    }
                }
            }
            // 重新读取单据资料
            svr = new LocalService(this, "SvrTranAO.download");
            headIn = svr.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            dataOut = svr.dataOut();
            search.setRecord(dataOut.head());
            // status drives the rest of the page: 0 is an editable draft, 1 is effective, 2 is in
            // sign-off and -1 is cancelled.
            int status = dataOut.head().getInt("Status_");
            // 脚本文件
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/stock/ao/FrmTranAO_modify.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // Hidden sign-off remark block. Its confirm button calls submitCheck with
            // FrmTranAO.check as the target.
            jspPage.appendContent(html -> {
                // 签核备注
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranAO.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 判断是否是签核
            UICustomPage flowPage = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (flowPage != null) {
                return flowPage;
            }

            // Drafts keep save, effective and cancel but lose revoke. Other statuses lose those
            // three, and cancelled documents (-1) also lose revoke, so revoke remains for statuses
            // 1 and 2.
            if (status == 0) {
                header.setPageTitle("修改其它入库单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看其它入库单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }
            // This form posts to deleteBody. Its hidden fields isAgree, flowRemark, flowIt and
            // flowTBNo are the parameters check reads, and WorkflowConfig.addWorkflowButton
            // receives this form.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranAO.deleteBody");
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");

            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // The very large page size keeps every line on one page, so client scripts and the
            // totals see all lines together.
            grid.getPages().setPageSize(10000);
            // 显示行
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center").setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("").setReadonly(true);

            StringField col2 = new StringField(grid, "单位", "Unit_", 3);
            col2.setReadonly(true);

            // The storage location is editable only in drafts. Each change runs onGridEdit.
            StringField col8 = new StringField(grid, "储位", "DefaultCW_", 6);
            col8.setReadonly(status != 0);
            col8.getEditor().setOnUpdate("onGridEdit()");

            // The per-line warehouse picker, with PartCode_ sent as extra editor data, is wired up
            // only when EnableTranDetailCW is on.
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            StringField col3 = new StringField(grid, "仓别", "CWCode_", 4);
            if (cwctrl) {
                col3.setOnclick("selectCWCode(this)");
                col3.getEditor().getDataField().add("PartCode_");
                col3.setReadonly(status != 0);
            }

            DoubleField col4 = new DoubleField(grid, "仓存量", "CurStock_", 4);
            DoubleField col5 = new DoubleField(grid, "数量", "Num_", 4);
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(status != 0);
            DoubleField col6 = new DoubleField(grid, "单价", "OriUP_");
            col6.getEditor().setOnUpdate("onGridEdit()");
            // Price is editable only when the document is a draft and the user holds read-write
            // price rights.
            col6.setReadonly(status != 0 || showInUP != TUserUPControl.upReadWrite);
            DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_");
            col7.setReadonly(true);

            // fdDelete stays null except for drafts. The phone layout adds it only in the status 0
            // branch.
            OperaField fdDelete = null;
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                fdDelete.createUrl((record, url) -> {
                    // The delete link passes the line's It_ to the client function deleteAlter
                    // together with the deleteBody target.
                    url.setSite(String.format("javascript:deleteAlter('FrmTranAO.deleteBody',%s)", record.getInt("It_")));
                });
            }
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue("备注").setName("备注");
            opera2.setShortName("");
            // Toggles the remark line of the current row by element id "tr<recNo>_1". For example,
            // the third row toggles tr3_1.
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col12 = new StringField(line1, "备注", "Remark_", 2);
            col12.setReadonly(status != 0);
            // The remark cell spans every master column after the blank first cell, the same rule
            // the list grid uses.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // 底部功能
            UISheetUrl section = new UISheetUrl(toolbar);
            // 判断当前corpNo是224023时显示“分箱数据维护”
            if ("224023".equals(getCorpNo())) {
                // The link passes tbNo and status, which prodayDetail reads back through getValue.
                section.addUrl().setName("分箱数据维护").setSite("FrmTranAO.prodayDetail").//
                        putParam("tbNo", tbNo).//
                        putParam("status", String.valueOf(status));
            }

            // 创建表格手机版展示对象
            if (getClient().isPhone()) {

                if (status == 0) {
                    grid.addLine().addItem(new AbstractField[]{it, col1, fdDelete});
                } else {
                    grid.addLine().addItem(new AbstractField[]{it, col1});
                }

                // The quantity input stores It_, Remark_, CurStock_ and OriAmount_ as JSON in
                // data-num_. saveData needs It_ to find the line and writes Remark_ and CurStock_
                // back from the posted data.
                col5.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)')/>";
                    // DoubleField中暂存行信息供前台修改时传入后台使用
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("It_", record.getString("It_"));
                    map.put("Remark_", record.getString("Remark_"));
                    map.put("CurStock_", record.getString("CurStock_"));
                    map.put("OriAmount_", record.getString("OriAmount_"));
                    html.println(input, col5.getField(), record.getString(col5.getField()), new Gson().toJson(map));
                });
                col6.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)' %s/>";
                    // The price input is disabled unless the user holds read-write price rights,
                    // matching the desktop rule.
                    html.println(input, col6.getField(), record.getString(col6.getField()), showInUP == TUserUPControl.upReadWrite ? "" : "disabled");
                });
                // Values placed inside HTML attributes pass through escapeHtml, so quotes or angle
                // brackets in codes cannot break the markup.
                col3.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='selectCWCode(this)' data-partcode_='%s' oninput='onGridEdit_phone(this)' id='%s' />";
                    html.println(input, col3.getField(), escapeHtml(record.getString(col3.getField())),
                            escapeHtml(record.getString("PartCode_")), escapeHtml(record.getString("id")));
                });
                col7.createText((record, html) -> html.println("<span role='OriAmount_'>%s</span>", record.getString("OriAmount_")));
                col8.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                    html.println(input, col8.getField(), escapeHtml(record.getString(col8.getField())));
                });

                grid.addLine().addItem(new AbstractField[]{col2, col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col5, col6}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col7, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col8}).setTable(true);
            } else {
                // On desktop, each grid line's visibility follows whether the row's Remark_ is
                // non-empty.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            UIFooter footer = jspPage.getFooter();

            // Totals appear only when the document has lines. SumRecord adds Num_ and OriAmount_
            // over every row of dataOut.
            if (dataOut.size() > 0) {
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                // 合计功能
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                new StrongItem(section2).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(section2).setName("金额汇总").setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }
            // 打印报表
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.setCaption("打印报表");
            UrlRecord addUrl = section3.addUrl();
            addUrl.setName("打印其他入库单");
            addUrl.setSite("FrmTranAO.sendPrint");
            addUrl.putParam("service", svr.service());
            addUrl.putParam("key", svr.getExportKey());
            addUrl.putParam("tbNo", tbNo);
            addUrl.putParam("status", String.valueOf(status));
            addUrl.putParam("class", "TExportTranAO");
            addUrl.putParam("printClassName", "TRptTranAO");
            addUrl.putParam("type", "TranAO");

            // 会计凭证
            PassportRecord ps = new PassportRecord(this, "acc.data.input");
            if (status == 1 && ps.isExecute()) {
                String accNo = dataOut.head().getString("ToAccNo_");
                if (Utils.isEmpty(accNo)) {
                    FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                    UrlRecord url = FinanceTools.FrmSourceRecordsUrl(TBType.AO.name(), tbNo, tbDate, tbDate);
                    section.addUrl(url);
                } else {
                    UrlRecord url = section.addUrl();
                    url.setName("查看会计凭证");
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", String.format("%s-1", accNo));
                    url.setTarget("TFrmAccBook.modify");
                }
            }

            // Only drafts can receive lines: from the product picker, from barcode scanning on
            // phones, and from any plugin links.
            if (status == 0) {
                footer.addButton("增加", "FrmTranAO.selectProduct");
                if (getClient().isPhone())
                    footer.addButton("扫描", "TWebScanBarcode");

                // 扩展操作按钮
                List<FrmTranAO_modifyImpl> pluginsList = PluginsFactory.getPluginsList(this, FrmTranAO_modifyImpl.class);
                pluginsList.forEach(item -> item.modify_attachUrl(section));
            }
            if (status == 2) {
                section.addUrl().setName("查看签核记录")
                        .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }

            // flowIt identifies the sign-off step. It goes to the workflow buttons so check later
            // receives it as a hidden field.
            String flowIt = getRequest().getParameter("flowIt");
            if (status == 2) {
                jspPage.addCssFile(cssClass);
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmTranAO.check");
            }
            // Effective documents get a link that sends them to quality inspection through
            // submission.
            if (status == 1)
                section.addUrl().setSite("FrmTranAO.submission").setName("送检").putParam("tbNo", tbNo);
            // 读数消息
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 写入缓存
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0)
                shop.write(TBType.AO, tbNo, dataOut.size());
            else
                shop.delete(TBType.AO, tbNo);

            // selectProduct reads this warehouse code to filter the product picker.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
        }
        return jspPage;
    }

    // 送检单据
    public IPage submission() throws DataException {
        String tbNo = getRequest().getParameter("tbNo");

        return FrmTranQC.submission(this, "FrmTranAO", tbNo);
    }

    // 分箱数据维护
    public IPage prodayDetail() {

        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("维护批号产品分箱数据信息");

        // Reads tbNo and status from the request or from modify's buffer, which is why the modify
        // link passes both.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {

            String tbNo = page.getValue(buff, "tbNo");
            String value = page.getValue(buff, "status");

            if (Utils.isEmpty(tbNo)) {
                page.setMessage("缓存异常，单号为空，请重新进入此页面！");
                return page;
            }
            if (Utils.isEmpty(value)) {
                page.setMessage("缓存异常，单据状态为空，请重新进入此页面！");
                return page;
            }
            // Integer.valueOf throws NumberFormatException for a non-numeric status value.
            int status = Integer.valueOf(value);

            UIFooter footer = page.getFooter();
            if (status == 0) {
                footer.setCheckAllTargetId("checkBoxName");
                if (getClient().isPhone()) {
                    footer.addButton("保存", "javascript:saveTran_phone('FrmTranAO.saveProdayDetail',this)");
                } else {
                    footer.addButton("保存", "javascript:updateData('FrmTranAO.saveProdayDetail')");
                }
                // The effective button reloads this page with submit=true, and the status update
                // below then runs before any grid is built.
                footer.addButton("生效", "FrmTranAO.prodayDetail?submit=true");

                // The scanner box is placed in the footer only on desktop. The script keeps focus
                // in it and starts auto-saving to saveProdayDetail.
                BarcodeScan bs = new BarcodeScan();
                if (!getClient().isPhone())
                    bs.setOwner(footer);
                page.addScriptCode(html -> {
                    // 设置光标始终在扫码框，启用单据明细自动保存
                    html.print("$('#%s').select();", bs.getId());
                    html.print("$('#%s').click(function(){$(this).select();});", bs.getId());
                    html.println("initAutoSave('FrmTranAO.saveProdayDetail');");
                });
                // Hidden dialog for an abnormal-cause remark. form2 has a matching hidden "cause"
                // field.
                page.appendContent(html -> {
                    // 异常原因
                    html.println("<div id='causeRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("异常原因：<input id='causeRemark' name='causeRemark'");
                    html.println("placeholder='在此输入异常原因' />");
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='causeMsg'></p>");
                    html.println("<button onclick='causeRemark()'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });
            }

            UIHeader header = page.getHeader();
            header.addLeftMenu("FrmTranAO.modify?tbNo=" + tbNo, "修改其他入库单");
            header.setPageTitle("分箱数据维护");

            // 底部功能
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName("打印标签");
            // Printing labels submits form2 to sendPrint with TRptTranOPDetail, so only the
            // checked rows are printed.
            url1.setSite("javascript:submitForm('form2')");

            page.addScriptFile("js/base/product/FrmPartDayTarget.js");
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptCode(html -> html.println("trCheck();"));

            // 生效按钮
            String submit = this.getRequest().getParameter("submit");
            // Sets the document to status 1. A failure returns here with the message, and success
            // goes back to modify with its own message.
            if (submit != null && "true".equals(submit)) {
                DataRow headIn = new DataRow();
                headIn.setValue("TBNo_", tbNo).setValue("Status_", 1);
                ServiceSign svr = StockServices.SvrTranAO.update_status.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmTranAO.prodayDetail");
                }
                buff.setValue("msg", "单据生效成功！");
                return new RedirectPage(this, "FrmTranAO.modify").put("tbNo", tbNo);
            }
            // 查询
            ServiceSign svr = StockServices.SvrTranAO.searchProdayDetail
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(page.getContent());
            form2.setId("form2");
            form2.addHidden("tbNo", tbNo);
            form2.setAction("FrmTranAO.sendPrint");
            form2.addHidden("status", String.valueOf(status));
            form2.addHidden("class", "TExportTranOP");
            form2.addHidden("printClassName", "TRptTranOPDetail");
            form2.addHidden("cause", "");

            DataGrid grid = page.createGrid(form2, dataOut);

            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // Each checkbox value is UID_ and Reject_ joined by a backtick. sendPrint forwards
            // these values unchanged as UIDS.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                        record.getString("UID_"), record.getString("Reject_"));
            });
            // Zero-width columns keep PartCode_ and UID_ in the grid data without showing them.
            new StringField(grid, "商品编号", "PartCode_", 0);
            new StringField(grid, "UID_", "UID_", 0);
            ItField it = new ItField(grid);

            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");

            col1.setShortName("").setWidth(10);

            StringField col2 = new StringField(grid, "描述", "EnDesc_", 8);
            col2.setReadonly(status != 0);
            StringField col3 = new StringField(grid, "批号", "LotNo_", 5);
            col3.setReadonly(status != 0);
            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 3);
            col4.setReadonly(status != 0);
            StringField col5 = new StringField(grid, "RC%", "RC_", 3);
            col5.setReadonly(status != 0);
            StringField col6 = new StringField(grid, "幅宽", "FK_", 3);
            col6.setReadonly(status != 0);
            StringField col7 = new StringField(grid, "FAW", "FAW_", 3);
            col7.setReadonly(status != 0);
            StringField col8 = new StringField(grid, "接头数", "JTS_", 3);
            col8.setReadonly(status != 0);
            DoubleField col9 = new DoubleField(grid, "毛重", "GrossWeight_", 3);
            col9.setReadonly(status != 0);
            DoubleField col10 = new DoubleField(grid, "净重", "NetWeight_", 3);
            col10.setReadonly(status != 0);
            StringField col12 = new StringField(grid, "备注", "Remark_", 9);
            col12.setReadonly(status != 0);
            OptionField col11 = new OptionField(grid, "等级", "Reject_", 3);
            col11.setAlign("center");
            // Maps grade codes 1 to 4 to their labels. Any other value, including 0 or empty,
            // prints nothing.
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
                        html.print("");
                        break;
                }
            });

            // Copy and delete exist only for drafts. Both redirect back here after acting on the
            // row's UID_.
            OperaField opera1 = null, opera2 = null;
            if (status == 0) {
                opera1 = new OperaField(grid);
                opera1.setValue("复制").setShortName("");
                opera1.createUrl((record, url) -> {
                    url.setSite("FrmTranAO.copyDetailItem");
                    url.putParam("uid", record.getString("UID_"));
                });

                opera2 = new OperaField(grid);
                opera2.setField("fdDelete").setValue("删除").setShortName("");
                opera2.createUrl((record, url) -> {
                    url.setSite("FrmTranAO.deleteDetailItem");
                    url.putParam("uid", record.getString("UID_"));

                });
            }

            if (getClient().isPhone()) {

                if (status == 0) {
                    col2.createText((record, html) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 17em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(input, col2.getField(), escapeHtml(record.getString(col2.getField())));
                    });
                    // The quantity input carries the row's UID_ as JSON so saveProdayDetail can
                    // identify the box record.
                    col4.createText((record, html) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)')/>";
                        // DoubleField中暂存UID_信息供前台修改时传入后台使用
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("UID_", record.getString("UID_"));
                        html.println(input, col4.getField(), record.getString(col4.getField()), new Gson().toJson(map));
                    });

                    col5.createText((record, html) -> {
                        String input = "　　<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(input, col5.getField(), escapeHtml(record.getString(col5.getField())));
                    });
                    col6.createText((record, html) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(input, col6.getField(), escapeHtml(record.getString(col6.getField())));
                    });
                    col7.createText((record, html) -> {
                        String input = "　　<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(input, col7.getField(), escapeHtml(record.getString(col7.getField())));
                    });
                    col8.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(input, col8.getField(), escapeHtml(record.getString(col8.getField())));
                    });
                    col9.createText((record, html) -> {
                        String input = "　　<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(input, col9.getField(), record.getString(col9.getField()));
                    });
                    col10.createText((record, html) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(input, col10.getField(), record.getString(col10.getField()));
                    });
                    col12.createText((record, html) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 17em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                        html.println(input, col12.getField(), escapeHtml(record.getString(col12.getField())));
                    });
                    grid.addLine().addItem(new AbstractField[]{select, it, col1, opera1, opera2});

                } else {
                    grid.addLine().addItem(new AbstractField[]{select, it, col1});
                }
                grid.addLine().addItem(new AbstractField[]{col3, col11}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col2}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6, col7}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col8, col9}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col10, col12}).setTable(true);

            } else {
                // Desktop columns come from the layout saved under FrmTranAO.prodayDetail, which
                // users edit through setExecuteProdayDetail.
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmTranAO.prodayDetail", null, true);
            }

            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.addUrl().setName("表格自定义").setSite("FrmTranAO.setExecuteProdayDetail");

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    // 表格自定义
    public IPage setExecuteProdayDetail() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmTranAO.prodayDetail", "分箱数据维护");
        page.setOwnerPage("FrmTranAO.prodayDetail");
        page.setAction("FrmTranAO.setExecuteProdayDetail");
        page.call();
        return page;
    }

    // 打印单据
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")
        ) {

            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("FrmTranAO.modify?tbNo=%s", tbNo);

            // 草稿单据是否允许打印
            if ("0".equals(status)) {
                if (EnableReportSecurity.isOn(this)) { //若开启报表安全管控，则未生效的单据不允许打印
                    buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                    return new RedirectPage(this, url);
                }

                LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                svr.dataIn().head().setValue("TB_", TBType.AO.name());
                if (!svr.exec()) {
                    buff1.setValue("msg", svr.message());
                    return new RedirectPage(this, url);
                }
                if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                    buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                    return new RedirectPage(this, url);
                }
            }

            String printClassName = this.getRequest().getParameter("printClassName");

            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("tb", TBType.AO.name());
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl", url);

            // Detail-label printing needs at least one checked box. The values are joined with
            // commas; for example "a`1" and "b`3" give "a`1,b`3" once the trailing comma is cut.
            if ("TRptTranOPDetail".equals(printClassName)) {

                String[] checkBox = this.getRequest().getParameterValues("checkBoxName");
                if (checkBox == null || checkBox.length == 0) {
                    buff1.setValue("msg", "请先勾选需要打印的明细");
                    return new RedirectPage(this, "FrmTranAO.prodayDetail");
                }

                StringBuilder uids = new StringBuilder();
                for (String uid : checkBox) {
                    uids.append(uid).append(",");
                }
                buff.setValue("UIDS", uids.toString().substring(0, uids.toString().length() - 1));
            }

            // The JSON params use the printClassName value itself as a key with an empty value,
            // alongside service, exportKey (from "key"), tbNo, status and className (from
            // "class").
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbNo", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }

        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Saves per-box edits posted as JSON in "data" and writes a ResultMessage straight to the
     * response. An empty set is rejected without calling the service.
     */
    public void saveProdayDetail() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            this.getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {

            String tbNo = buff.getString("tbNo");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            // Copies every posted row into a new dataset whose head carries the document number
            // from modify's buffer.
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
            ServiceSign svr = StockServices.SvrTranAO.saveProdayDetail.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        this.getResponse().getWriter().print(result);
    }

    // 分箱明细复制功能
    public IPage copyDetailItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {
            String uid = this.getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);

            ServiceSign svr = StockServices.SvrTranAO.copyProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "复制成功！");
            }
            return new RedirectPage(this, "FrmTranAO.prodayDetail");
        }
    }

    // 分箱明细删除功能
    public IPage deleteDetailItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {
            String uid = this.getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);

            ServiceSign svr = StockServices.SvrTranAO.deleteProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "FrmTranAO.prodayDetail");
        }
    }

    // 部分数据保存
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {
            String tbNo = buff.getString("tbNo");
            // Early failures print the message directly and return null. Success returns a
            // JsonPage.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            LocalService svr1 = new LocalService(this, "SvrTranAO.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Posted header values overwrite the downloaded header before lines are merged.
            dataOut.head().copyValues(dataSet.head());

            dataSet.first();
            while (dataSet.fetch()) {
                // Each posted line must match a stored It_. One unknown It_ stops the whole save
                // before the service is called.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                dataOut.setValue("OriUP_", dataSet.getDouble("OriUP_"));
                dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                dataOut.setValue("CurStock_", dataSet.getDouble("CurStock_"));
                // Num_ has just been set from the posted row, so the amount is posted quantity
                // times posted price. For example, 3 × 2.5 = 7.5.
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataSet.getDouble("OriUP_"));
                dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                dataOut.setValue("DefaultCW_", dataSet.getString("DefaultCW_"));
            }

            ServiceSign svr = StockServices.SvrTranAO.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    // 选择产品明细
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "FrmTranAO.selectProduct");
        // Reads the buffer of the picker's owner page directly through its Redis key, without
        // opening a MemoryBuffer.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("cwCode"), "TB_", TBType.AO.name());
    }

    // 删除明细资料
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();

            ServiceSign svr1 = StockServices.SvrTranAO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsAF = svr1.dataOut();
            String[] its = getRequest().getParameterValues("it");
            if (its != null)
                for (String it : its) {
                    if (dsAF.locate("It_", it))
                        dsAF.delete();
                }
            ServiceSign svr2 = StockServices.SvrTranAO.modify.callLocal(this, dsAF);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage("删除成功！");
                rm.setResult(true);
            }

            getResponse().getWriter().print(rm);
        }
        return null;
    }

    // 增加商品明细
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // 购物车为空
        if (items.size() == 0)
            return;
        // An empty cart has already returned, so sh gets no message in that case.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 缓存丟失
            if (Utils.isEmpty(tbNo)) {
                sh.addMessage("缓存出错，找不到您的入库单号！");
                return;
            }
            ServiceSign svr = StockServices.SvrTranAO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                sh.addMessage(svr.message());
                return;
            }
            DataSet dsAO = svr.dataOut();
            DataRow headAO = dsAO.head();
            String WHCode = headAO.getString("WHCode_");

            // The header warehouse must appear in the company's default warehouse list. Otherwise
            // nothing is added.
            ServiceSign svr1 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr1.isFail()) {
                sh.addMessage(svr1.message());
                return;
            }
            // 查询此公司是否存在对应仓别
            if (!svr1.dataOut().locate("CWCode_", headAO.getString("WHCode_"))) {
                sh.addMessage("仓别不存在");
                return;
            }
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            // The two arrays pair by position, so the picker's Stock_ becomes the line's CurStock_
            // and the other fields keep their names.
            String[] sourceFields = new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Stock_", "DefaultCW_"};
            String[] targetFields = new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "CurStock_", "DefaultCW_"};
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();

                DataRow headIn2 = new DataRow();
                headIn2.setValue("TB_", TBType.AO.name());
                headIn2.setValue("CWCode_", WHCode);
                headIn2.setValue("PartCode_", partCode);
                ServiceSign svr2 = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn2);
                if (svr2.isFail()) {
                    sh.addMessage(svr2.message());
                    return;
                }

                double num = item.getNum();
                DataSet data = svr2.dataOut();
                // locate finds the first line with this part code. An item for a part already
                // present adds to it; for example, 5 plus 3 gives Num_ 8.
                if (dsAO.locate("PartCode_", partCode)) {
                    // 如果料号已存在，则数量累加
                    dsAO.setValue("Num_", dsAO.getDouble("Num_") + num);
                } else {
                    // 如果不存在此料号，则新增此行的资料
                    dsAO.append();
                    dsAO.copyRecord(data.current(), sourceFields, targetFields);
                    dsAO.setValue("Num_", num);
                    dsAO.setValue("SpareNum_", 0);
                    dsAO.setValue("CorpNo_", getCorpNo());
                    // New lines get It_ equal to their record number in the dataset.
                    dsAO.setValue("It_", dsAO.recNo());
                    dsAO.setValue("TBNo_", tbNo);
                    dsAO.setValue("PartCode_", partCode);
                    // With per-line warehouses enabled the line takes the product's CWCode_.
                    // Otherwise it uses the header warehouse.
                    if (cwctrl) {
                        dsAO.setValue("CWCode_", data.getString("CWCode_"));
                    } else {
                        dsAO.setValue("CWCode_", WHCode);
                    }
                    dsAO.setValue("CostUP_", 0);
                    dsAO.setValue("Final_", false);
                }
                // The amount is recomputed for both new and merged lines, using the price just
                // looked up and the line's total quantity. For example, 2 × 8 = 16.
                dsAO.setValue("OriAmount_", data.getDouble("OriUP_") * dsAO.getDouble("Num_"));
            }
            ServiceSign svr2 = StockServices.SvrTranAO.modify.callLocal(this, dsAO);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }
            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            sh.setNum(dsAO.size());
            //写入缓存
            Application.getBean(this, ShoppingImpl.class).write(TBType.AO, tbNo, dsAO.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Shows the sign-off record of one document, using the TBNo parameter, in a page with the
     * header hidden.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));

        String tbNo = getRequest().getParameter("TBNo");

        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("调用错误，必须传入其他出库单！");
            return jspPage;
        }

        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();

        UISheetLine section = new UISheetLine(jspPage.getContent());

        // An empty head from the workflow download means there is no record to show.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }

        section.setCaption("签核信息");
        UIComponent line1 = new UIComponent(section);
        // The number, subject and remark are escaped before display.
        new UIText(line1).setText(String.format("其它入库单单号：%s", escapeHtml(tbNo),
                Utils.isEmpty(cdsTranH.getString("Data_"))));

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

    /**
     * Handles the sign-off submit from modify's workflow form. It validates the remark and any
     * e-signature input, then calls SvrMyWorkFlow.check. Failures return to the same step, and
     * success reloads the document.
     */
    public IPage check() {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmTranAO.modify")) {

            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // A refusal ("0") needs a remark. The redirect keeps flowIt so the user stays on the
            // same sign-off step.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("FrmTranAO.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            DataRow headIn = dataIn.head();
            // Only "0" counts as refusal, so any other value or a missing one is sent as
            // agreement.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // The type is the first two characters of the number; for example, "AO0001" gives
            // "AO".
            headIn.setValue("TB_", tbNo.substring(0, 2));

            // With e-signatures enabled, reuse needs an expiry in days and agreement needs a
            // signature. The signature fields are then added to the head.
            if (EnableWorkFlowSign.isOn(this)) {
                // 电子签名相关的参数
                String expirationTime = getRequest().getParameter("expirationTime"); //使用期限（天数）
                String isReuse = getRequest().getParameter("isReuse"); //是否重复使用，将此签名存入档案
                String sign = getRequest().getParameter("Signature_"); //电子签名
                String choose = getRequest().getParameter("choose"); //签名选择，clear清除，reset重置

                // 此处是判断电子签名产出逻辑
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) { //选择重复使用签名，但使用天数为空
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("FrmTranAO.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) { //签核不允许没有签名
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("FrmTranAO.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                headIn.setValue("expiration_time_", expirationTime); //签核电子签名的有效天数
                headIn.setValue("isReuse", isReuse); //此处标记是否将此签名重复使用，将该签名存入个人档案中
                headIn.setValue("sign_", sign); //电子签名内容
                headIn.setValue("choose", choose);
            }
            // 电子签名产出逻辑结束

            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranAO.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // Marks in modify's buffer that a sign-off was just made, then reloads the document.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmTranAO.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Queues an Excel export of the list through ExportExcelQueue, keyed by FrmTranAO and this
     * route.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmTranAO", "FrmTranAO.exportList");
    }

    // 导入云仓入库单
    public IPage importAQ() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranAO.modify", "修改其它入库单");
        header.setPageTitle("导入云仓入库单");

        UIFooter footer = page.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        // The footer button collects checked chkPartCode values and passes them to shop_addTBNo
        // with the AQ and AO type names.
        footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.AQ.name(), TBType.AO.name()));

        UIToolbar toolBar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询云仓入库明细，生成其它入库单");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.importAQ")) {
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("FrmTranAO.importAQ");

            page.addScriptCode(html -> {
                html.print("trCheck();");
            });

            DateField dateFrom = new DateField(search, "起始时间", "Date_From");
            dateFrom.setPlaceholder("yyyy-MM-dd");
            dateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The defaults, the first day of this month to today, are set before readAll, so
            // submitted dates replace them.
            search.current().setValue(dateFrom.getField(), new FastDate().toMonthBof().getDate());

            DateField dateTo = new DateField(search, "截止时间", "Date_To");
            dateTo.setPlaceholder("yyyy-MM-dd");
            dateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(dateTo.getField(), new FastDate());

            CodeNameField fdEntrust = new CodeNameField(search, "云仓企业", "entrust_code_");
            fdEntrust.setPlaceholder("请点击获取企业");
            fdEntrust.setDialog("showEntrustCusDialog");

            new StringField(search, "云仓入库单号", "tb_no_");
            new StringField(search, "商品搜索", "search_text_").setAutofocus(true);

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            // The whole search record, including dates, entrust code, number and text, is sent to
            // searchAQ.
            ServiceSign svr = CsmServices.SvrTranAQ.searchAQ.callLocal(this, search.current());
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            // 显示明细
            DataSet dataOut = svr.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);

            ItField it = new ItField(grid);
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            // Each checkbox value is the AQ number and line number joined by a backtick, the
            // format aqAppendToAO splits.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"chkPartCode\" name=\"chkPartCode\" value=\"%s`%s\"/>",
                        record.getString("tb_no_"), record.getString("it_"));
            });

            TBLinkField col1 = new TBLinkField(grid, "入库单号", "tb_no_", "it_");
            DateField col = new DateField(grid, "单据日期", "tb_date_");
            AbstractField col3 = new StringField(grid, "云仓企业", "entrust_name_", 5);
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "part_code_");
            col4.setDescField("desc_");
            col4.setSpecField("spec_");
            col4.setShortName("");
            AbstractField col5 = new StringField(grid, "单位", "unit_", 3);
            DoubleField col6 = new DoubleField(grid, "数量", "num_");

            // Only phones get the custom stacked layout. Desktop shows the columns in the order
            // they were created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, select, col4});
                grid.addLine().addItem(new AbstractField[]{col1, col}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col3, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
            }
        }
        return page;
    }

    /**
     * Appends checked AQ lines to the document in modify's buffer and answers with JSON: msg, plus
     * ok, num and menu on success.
     */
    public void aqAppendToAO() throws IOException {
        Gson gson = new Gson();
        Map<String, Object> map = new HashMap<String, Object>();

        try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAO.modify")) {
            String tbNo = buff2.getString("tbNo");

            String[] products = getRequest().getParameterValues("products");
            if (products == null || products.length == 0) {
                map.put("msg", "请选择云仓入库单记录，再执行导入操作");
                getResponse().getWriter().print(gson.toJson(map));
                return;
            }

            DataSet dataSet = new DataSet();
            dataSet.head().setValue("TBNo_", tbNo);
            for (String item : products) {
                // Each value splits at the backtick; for example, "X1`3" gives AQNo_ "X1" and
                // AQIt_ "3".
                String osTbNo = item.split("`")[0];
                String it = item.split("`")[1];
                dataSet.append();
                dataSet.setValue("AQNo_", osTbNo);
                dataSet.setValue("AQIt_", it);
            }

            ServiceSign svr = CsmServices.SvrTranAQ.appendAOFromAQ.callLocal(this, dataSet);
            if (svr.isFail()) {
                map.put("msg", svr.message());
                getResponse().getWriter().print(gson.toJson(map));
                return;
            }
            // The service returns the new line count, which updates the cart record and the num
            // field of the reply.
            int size = svr.dataOut().head().getInt("Size_");
            Application.getBean(this, ShoppingImpl.class).write(TBType.AO, tbNo, size);
            map.put("msg", "添加成功!");
            map.put("ok", true);
            map.put("num", size);
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));

            getResponse().getWriter().print(gson.toJson(map));
        }
    }

    /**
     * Routes a function id to the default dispatch of the parent form.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Replaces &, <, >, double quote and single quote with entities, and returns null for null.
     * For example, a<b" becomes a&lt;b&quot;.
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
     * Plugin hook that modify calls for drafts only, letting each implementation add its own links
     * to the toolbar section.
     */
    public interface FrmTranAO_modifyImpl extends PluginsImpl {

        void modify_attachUrl(UISheetUrl section);
    }
}
