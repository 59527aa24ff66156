/*
 * Serves the web pages and AJAX endpoints for "other outbound" stock documents of type BO. It
 * lists and searches them, creates one after a department is picked, and edits the header and
 * detail lines. It changes status or routes the document through workflow sign-off, and adds lines
 * from a product picker, purchase receipts, lot numbers, cloud-warehouse outbound records or a
 * barcode check. Most actions load the document with SvrTranBO.download, change the returned
 * DataSet in memory and write the whole set back with SvrTranBO.modify. Actions share per-user
 * MemoryBuffers: "FrmTranBO.modify" holds the current tbNo, the header warehouse under cwCode and
 * a pending msg that modify shows once and then clears, so modify must have run before the saving
 * and line-adding actions.
 */
package site.obvoro.stock.bo;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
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
import cn.cerc.ui.fields.BooleanField;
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
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UIText;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileUploadException;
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
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.qcManage.form.FrmTranQC;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.NumBadgeItem;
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
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.stock.lotNo.LotNo_BO;

/**
 * 其它出库单
 */

@LastModified(name = "王明", date = "2024-03-15")
@Webform(module = "TStock", name = "其它出库单", group = MenuGroupEnum.选购菜单)
@Permission("stock.tran.bo")
@Component
@Scope("prototype")
public class FrmTranBO extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page by merging default criteria, buffered values and the request into one
     * DataRow, and then passing that same row to SvrTranBO.search. The form must finish readAll
     * before the search call; otherwise the service would only see the defaults. The search
     * results feed a card layout on phones or a grid elsewhere, and the same search call supplies
     * the export key for the Excel link.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("其它出库单");

        // The footer exists on every list page, but it only gets the create button when the
        // permission check below passes.
        UIFooter footer = jspPage.getFooter();
        {
            // 是否拥有增加单据的权限
            PassportRecord ps = new PassportRecord(this, "stock.tran.bo");
            // The create button needs both the append right on stock.tran.bo and
            // ServerConfig.isNotCsmOriginal(); if either is false, the list is view-only.
            if (ps.isAppend() && ServerConfig.isNotCsmOriginal()) {
                footer.addButton("增加单据", "FrmTranBO.appendStep1");
            }
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("其它出库单");

        // This buffer shares the "FrmTranBO" key with appendHead, which stores a failure msg here
        // before redirecting back; the end of this method shows that msg once and clears it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO")) {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            // 脚本代码
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            // 查询条件
            DataRow dataRow = new DataRow();
            // Defaults for the criteria row: document numbers starting with BO*, today as both
            // ends of the date range, status "-2" and at most 500 rows. The form may override them
            // from its buffer or the request.
            dataRow.setValue("TBNo_", "BO*");
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(FrmTranBO.class.getSimpleName());
            // Department filter visibility depends on the client: on phones it starts hidden
            // (ViewDisplay.默认隐藏) and uses the plain template, while on other clients it becomes
            // selectable and uses the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            // display(0) is passed for the number and date blocks, unlike the department block,
            // which uses the client-dependent display value computed above.
            search.addBlock(style.getString("出库单号", "TBNo_")).display(0);
            // The date range pattern only accepts yyyy-MM-dd text, for example 2024-01-05; other
            // formats are refused by the form.
            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getCodeName("部门名称", "DeptCode_", new String[]{DialogConfig.showDepartmentDialog()})).display(display);
            // The preparer filter is offered only when the ShowAllCus user option is on; otherwise
            // no AppUser_ criterion is sent to the search.
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName("制单人员", "AppUser_", new String[]{DialogConfig.showUserDialog()}));
            }
            SsrBlock fdStatus = search.addBlock(StatusField.get("Status_"));
            // The workflow flag is read from the WorkFlowEnabled_ head field returned by
            // TAppTBOptions.workflowEnabled for TB BO. When it is true, status option "2" is added
            // to the status filter, labelled as the sign-off state.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.BO.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                fdStatus.toMap("2", "签核状态");
            }
            search.loadConfig(this);
            // strict(false) lets the form accept fields the template does not declare. readAll
            // then loads the submitted values into dataRow when the "submit" parameter is present.
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // 获取资料清单
            ServiceSign svr = StockServices.SvrTranBO.search.callLocal(this, dataRow);
            // On a failed search the page returns with only the message: no list is drawn and no
            // export link is added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // On phones each document is a card of VuiBlocks bound to dataOut; other clients get a
            // DataGrid over the same dataset.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The link lambda reads dataOut at render time, so each card's number links to
                // FrmTranBO.modify with that card's own TBNo_.
                block1.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranBO.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("部门名称", "DeptName_"));
                block2.slot1(chunkStyle.getString2("单据日期", "TBDate_"));
                block2.slot2(chunkStyle.getNumber("印数", "PrintTimes_"));
                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(chunkStyle.getRowString2("管理编号", "ManageNo_"));
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                // 创建表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                var col1 = new TBNoField(grid, "出库单号", "TBNo_", "Status_").setShortName("");
                // Each grid row's number links to FrmTranBO.modify and passes that row's TBNo_ as
                // the tbNo parameter, which modify uses to load the document.
                col1.createUrl((record, url) -> {
                    url.setSite("FrmTranBO.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new StringField(grid, "部门名称", "DeptName_", 6);
                new DateField(grid, "单据日期", "TBDate_");
                new DoubleField(grid, "印数", "PrintTimes_", 3);
                new StringField(grid, "管理编号", "ManageNo_", 6);
                new StringField(grid, "备注", "Remark_", 10);
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank");
                new StringField(line, "签核进度", "CheckRecord", 2).setReadonly(true);
                // The visibility rule applies only when the output fields include CheckRecord. In
                // that case the progress row is hidden for records whose CheckRecord is empty;
                // without the field, the row's visibility is left as is.
                grid.setBeforeOutput(dataOutBefore -> {
                    if (dataOutBefore.getFields().toString().contains("CheckRecord")) {
                        dataOutBefore.setVisible(!"".equals(dataOutBefore.dataSet().getString("CheckRecord")));
                    }
                });
                // The signing progress cell spans the master columns after the blank spacer.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            {
                // 导出
                var section2 = new UISheetExportUrl(toolbar);
                // The export link sends the service name SvrTranBO.exportList and this search's
                // export key to FrmTranBO.exportList, so the exported rows come from the search
                // just run.
                UrlRecord excelUrl = section2.addUrl();
                excelUrl.setName("导出出库明细");
                excelUrl.setSite("FrmTranBO.exportList");
                excelUrl.putParam("service", "SvrTranBO.exportList");
                excelUrl.putParam("exportKey", svr.getExportKey());
            }
            // Shows a msg left by appendHead (or another action using this buffer) and clears it,
            // so it appears only on the next visit.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 第1步选择部门
    public IPage appendStep1() {
        // 显示选择部门资料的页面
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "SelectDeptInfo")) {
            // Prepares the shared department-selection page through its buffer: a step title, the
            // page to go back to, and FrmTranBO.appendHead as the action to run after a department
            // is chosen.
            buff.setValue("selectTitle", "第1步：选择部门");
            buff.setValue("proirPage", "FrmTranBO");

            // 下一步执行...
            buff.setValue("selectTarget", "FrmTranBO.appendHead");
        }
        // The buffer is closed by the try block before the redirect, so the selection page sees
        // the stored values.
        return new RedirectPage(this, "SelectDeptInfo");
    }

    // 第2步新增单头
    public IPage appendHead() {
        // Second step of creation: SvrTranBO.append creates the document header for the chosen
        // department and returns its new number.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO")) {
            // deptCode comes straight from the request and is passed to the service unchecked; the
            // service decides whether it is valid.
            String deptCode = getRequest().getParameter("deptCode");

            // 导回资料
            LocalService svr = new LocalService(this, "SvrTranBO.append");
            svr.dataIn().head().setValue("DeptCode_", deptCode);
            // On success the browser goes straight to the edit page for the new number. On failure
            // the message is parked in the "FrmTranBO" buffer and execute shows it after the
            // redirect to the list.
            if (svr.exec()) {
                String tbNo = svr.dataOut().head().getString("TBNo_");
                // 跳转明细页
                return new RedirectPage(this, "FrmTranBO.modify?tbNo=" + tbNo);
            } else {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranBO");
            }
        }
    }

    /**
     * Edit and view page for one document. It first applies any status button that was pressed,
     * then reloads the document, and then builds the header form, the line grid, the side links
     * and the footer buttons according to the reloaded Status_. Status 0 is editable; every other
     * status is read-only, with extra links for 1 and 2. The page also records the current tbNo
     * and the header warehouse in the "FrmTranBO.modify" buffer, which the saving and line-adding
     * actions read.
     */
    public IPage modify() {
        // 前端视图设定及数据获取
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranBO", "其它出库单");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // This buffer is opened outside a try-with-resources and closed in the finally block, so
        // every return below, including early ones, still closes it.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify");
        try {
            // The number comes from jspPage.getValue using this buffer. saveData, deleteBody,
            // appendBody and the other line actions read the same "tbNo" key, so an empty value
            // here means none of them can find the document either.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }
            // The first download fills the header form and confirms that the document exists
            // before any status change is attempted.
            LocalService svr = new LocalService(this, "SvrTranBO.download");
            DataRow head = svr.dataIn().head();
            head.setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            } else {
                DataSet dataOut = svr.dataOut();
                // showInUP is the user's unit price rights; only upReadWrite lets the price column
                // be edited, on both the grid and the phone inputs.
                var report = new ReportOptions(this);
                TUserUPControl showInUP = report.getShowInUP();

                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setCssClass("modify");
                search.setId("search");
                jspPage.setSearchWaitingId(search.getId());
                search.setRecord(dataOut.head());
                new StringField(search, "单据状态", "Status_").setHidden(true);
                new StringField(search, "出库单号", "TBNo_").setReadonly(true);
                new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                // This company-specific branch adds a dispatch-category picker bound to RDCode_
                // and RDName_; other companies never get this field.
                if ("224023".equals(getCorpNo())) {
                    var rdCodeField = new CodeNameField(search, "出库类别", "RDCode_");
                    rdCodeField.setNameField("RDName_");
                    rdCodeField.setDialog("showReceiveDispatchDialog", "1");
                }
                new CodeNameField(search, "部门名称", "DeptCode_").setNameField("DeptName_").setDialog("showDepartmentDialog").setReadonly(true);
                new StringField(search, "管理编号", "ManageNo_");
                new StringField(search, "出库仓别", "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                new StringField(search, "备注", "Remark_");
                new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
                new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);

                // 创建按钮
                var buttonField0 = new ButtonField(search.getButtons(), "保存", "status", "save");
                if (!this.getClient().isPhone()) {
                    buttonField0.setType("button").setOnclick("saveTran('FrmTranBO.saveData',this)");
                } else {
                    buttonField0.setType("button").setOnclick("saveTran_phone('FrmTranBO.saveData',this)");
                }
                // Each status button carries its target status as data: effective is 1 and void is
                // -1. The void button goes through the cancelAlter confirmation instead of
                // submitting directly.
                ButtonField buttonField1 = new ButtonField(search.getButtons(), "生效", "status", "1");
                buttonField1.setOnclick("updateStatus()");

                ButtonField buttonField2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
                buttonField2.setType("button").setOnclick("cancelAlter(this)");

                ButtonField buttonField3;
                // Revoke sends 2 when the document is already at status 2, which is the sign-off
                // state, and sends 0 for any other status.
                if (dataOut.head().getInt("Status_") == 2) {
                    buttonField3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
                } else {
                    buttonField3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
                }
                buttonField3.setOnclick("updateStatus()");
                buttonField3.setCSSClass_phone("revoke");

                // readAll returns the pressed button, or null when the request carries no button
                // submission. Its data is the target status, and Integer.parseInt throws if that
                // data is not numeric.
                ButtonField submit = search.readAll();
                if (submit != null) {
                    int updateStatus = Integer.parseInt(submit.getData());
                    // A value of 2 can only come from revoking a document already at status 2.
                    // That case goes to SvrTranBO.updateFlowH_B rather than update_status.
                    if (updateStatus == 2) {
                        // 工作流
                        LocalService svr2 = new LocalService(this, StockServices.SvrTranBO.updateFlowH_B.id());
                        svr2.dataIn().head().setValue("TBNo_", tbNo);
                        if (!svr2.exec()) {
                            jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                        } else {
                            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                        }

                    } else {
                        // Every other target status is sent as Status_ with the document number.
                        // The button's caption is used in the success and failure messages, for
                        // example "单据生效成功！".
                        LocalService svr2 = new LocalService(this, "SvrTranBO.update_status");
                        DataRow headIn = svr2.dataIn().head();
                        headIn.setValue("Status_", updateStatus);
                        headIn.setValue("TBNo_", tbNo);
                        if (!svr2.exec()) {
                            jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                        } else {
                            // A WorkFlow_ field in the service's output means the change was sent
                            // for sign-off. The message is then parked in the buffer and the page
                            // redirects to itself, so the new state is shown without resubmitting
                            // the button.
                            if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                                buff.setValue("msg", "单据送签成功！");
                                return new RedirectPage(this, "FrmTranBO.modify").put("tbNo", tbNo);
                            } else {
                                jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                            }
                        }
                    }
                }

                //重新加载数据
                LocalService svr3 = new LocalService(this, "SvrTranBO.download");
                DataRow headOut = svr3.dataIn().head();
                headOut.setValue("TBNo_", tbNo);
                if (!svr3.exec()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                }
                dataOut = svr3.dataOut();
                search.setRecord(dataOut.head());
                int status = dataOut.head().getInt("Status_");

                // 预载入js脚本
                jspPage.addScriptFile("js/modifyDocument-7.js");
                jspPage.addScriptFile("js/stock/bo/FrmTranBO_modify.js");
                // page_main gets the numeric status so the script can match the server-side
                // editability. initTran gets the user's auto-save interval from TranAutoSave.
                jspPage.addScriptCode((html) -> {
                    html.println("page_main(%s);", status);
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });

                // 签核备注
                jspPage.appendContent((html) -> {
                    html.println("<div id='checkRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                    html.println("placeholder='在此输入签核备注' />");
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    html.println("<button onclick='submitCheck(\"FrmTranBO.check\")'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });

                // 工作流前端页面
                IPage workFlowPage = ObvoroCommon.workFlowAltert(jspPage, buff);
                if (workFlowPage != null) {
                    return workFlowPage;
                }

                // 判断是否有修改权限
                if (status == 0) {
                    header.setPageTitle("修改其它出库单");
                    search.getButtons().remove(buttonField3);
                } else {
                    header.setPageTitle("查看其它出库单");
                    search.getButtons().remove(buttonField0);
                    search.getButtons().remove(buttonField1);
                    search.getButtons().remove(buttonField2);
                    if (status == -1) {
                        search.getButtons().remove(buttonField3);
                    }
                }

                // 创建表单
                UIForm acForm = new UIForm(jspPage.getContent());
                acForm.setId("deleteBody");
                acForm.setAction("FrmTranBO.deleteBody");
                acForm.addHidden("isAgree", "");
                acForm.addHidden("flowRemark", "");
                acForm.addHidden("flowIt", "");
                acForm.addHidden("flowTBNo", "");
                // 创建表格
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 keeps all lines on one page so that totals and edits cover
                // the whole document.
                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center").setShortName("");
                AbstractField col1 =
                        new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("").setReadonly(true);
                var col2 = new StringField(grid, "单位", "Unit_", 3);
                col2.setReadonly(true);
                // When EnableTranDetailCW is on, each line's warehouse cell opens selectCWCode
                // with the line's PartCode_, and it is editable only at status 0. When the option
                // is off, the cell gets neither the click handler nor the readonly setting.
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                var col3 = new StringField(grid, "仓别", "CWCode_", 4);
                if (cwctrl) {
                    col3.setOnclick("selectCWCode(this)");
                    col3.getEditor().getDataField().add("PartCode_");
                    col3.setReadonly(status != 0);
                }
                DoubleField col4 = new DoubleField(grid, "仓存量", "CurStock_", 4);
                DoubleField col5 = new DoubleField(grid, "数量", "Num_", 4);
                // Quantity and price edits call onGridEdit so the script can recompute amounts
                // before saving; the amount column itself is never editable.
                col5.getEditor().setOnUpdate("onGridEdit()");
                col5.setReadonly(status != 0);
                DoubleField col6 = new DoubleField(grid, "单价", "OriUP_");
                col6.getEditor().setOnUpdate("onGridEdit()");
                // Price is read-only unless the document is a draft and the user has upReadWrite
                // rights. Either condition alone is enough to lock it.
                col6.setReadonly(status != 0 || showInUP != TUserUPControl.upReadWrite);
                DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_");
                col7.setReadonly(true);

                // The delete link exists only for drafts. It passes the line's It_ to deleteAlter,
                // which targets FrmTranBO.deleteBody; at any other status fdDelete stays null.
                OperaField fdDelete = null;
                if (status == 0) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                    fdDelete.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('FrmTranBO.deleteBody',%s)", record.getInt("It_")));
                    });
                }
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2");
                opera2.setValue("备注").setName("备注");
                opera2.setShortName("");
                opera2.createUrl((record, url) -> {
                    // The remark toggle targets the element id tr{recNo}_1, which is the second
                    // grid line of that record.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank");
                var col12 = new StringField(line, "备注", "Remark_", 2);
                col12.setReadonly(status != 0);
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // Phones get a stacked layout. The draft branch adds fdDelete to the first line;
                // the other branch leaves it out because fdDelete is null there.
                if (this.getClient().isPhone()) {
                    if (status == 0) {
                        grid.addLine().addItem(it, col1, fdDelete);
                    } else {
                        grid.addLine().addItem(it, col1);
                    }

                    // Phone quantity input built by hand. data-num_ carries the line's It_,
                    // Remark_, CurStock_ and OriAmount_ as JSON, attribute-escaped so the JSON
                    // quotes become &quot; and do not end the attribute early.
                    col5.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()'" +
                                " data-num_='%s' oninput='onGridEdit_phone(this)'/>";

                        Map<String, String> map = new HashMap<>();
                        map.put("It_", record.getString("It_"));
                        map.put("Remark_", record.getString("Remark_"));
                        map.put("CurStock_", record.getString("CurStock_"));
                        map.put("OriAmount_", record.getString("OriAmount_"));

                        html.println(input, col5.getField(), escapeAttr(record.getString(col5.getField())),
                                escapeAttr(new Gson().toJson(map)));
                    });

                    col6.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()'" +
                                " oninput='onGridEdit_phone(this)' %s/>";

                        // On phones the price input is disabled unless the user has upReadWrite
                        // rights; the empty string leaves it enabled.
                        html.println(input, col6.getField(), escapeAttr(record.getString(col6.getField())),
                                showInUP == TUserUPControl.upReadWrite ? "" : "disabled");
                    });

                    // The phone warehouse input carries the line's PartCode_ and id as attributes;
                    // selectCWCode uses these, as the grid version does.
                    col3.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='selectCWCode(this)' data-partcode_='%s' oninput='onGridEdit_phone(this)' id='%s' />";
                        html.println(input, col3.getField(), escapeAttr(record.getString(col3.getField())),
                                escapeAttr(record.getString("PartCode_")), escapeAttr(record.getString("id")));
                    });

                    col7.createText((record, html) -> {
                        html.println("<span role='OriAmount_'>%s</span>", record.getString("OriAmount_"));
                    });

                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col3).setTable(true);
                } else {
                    // On other clients the remark line is shown only for records with a non-empty
                    // Remark_.
                    grid.setBeforeOutput(dataOutBefore -> {
                        dataOutBefore.setVisible(!"".equals(dataOutBefore.dataSet().getString("Remark_")));
                    });
                }

                UIFooter footer = jspPage.getFooter();
                {
                    UISheetHelp section1 = new UISheetHelp(toolbar);
                    section1.addLine("维护其他出库单的内容");
                }
                // Totals appear only when there are lines. SumRecord adds up Num_ and OriAmount_
                // over every line, for example 2 + 3 = 5 and 10.0 + 6.0 = 16.0, and the items get
                // the ids totalNum and totalAmount.
                if (dataOut.size() > 0) {
                    var section2 = new UISheetLine(toolbar);
                    section2.setCaption("数据合计");
                    SumRecord sum = new SumRecord(dataOut);
                    sum.addField("Num_", "OriAmount_");
                    sum.run();
                    new StrongItem(section2).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");
                    new StrongItem(section2).setName("金额汇总").setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
                }

                UISheetUrl section = new UISheetUrl(toolbar);
                // 判断是否有修改权限
                if (status == 0) {
                    footer.addButton("增加", "FrmTranBO.selectProduct");
                    footer.addButton("扫描", "TWebScanBarcode");
                    footer.addButton("更新库存", "FrmTranBO.updateStock");
                    section.addUrl().setName("增加批号商品").setSite("FrmTranBO.importLotNo");
                    section.addUrl().setName("从进货单导入").setSite("FrmTranBO.searchABToBO");
                    Plugins.attachMenu(this, section, "modify", this.getClient().isPhone());
                    // 用插件添加页面元素
                    List<FrmTranBO_modifyImpl> pluginsList = PluginsFactory.getPluginsList(this, FrmTranBO_modifyImpl.class);
                    pluginsList.forEach(item -> item.modify_attachUrl(section));
                }
                // Effective documents (status 1) get lot management, the inspection link and, for
                // users with acc.data.input execute rights, a voucher link.
                if (status == 1) {
                    section.addUrl().setName("批号管理").setSite("FrmTranBO.selectLotNo").putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
                    // 根据是否已传凭证来控制查看凭证的显示
                    PassportRecord ps = new PassportRecord(this, "acc.data.input");
                    if (ps.isExecute()) {
                        // With no ToAccNo_, the link goes to the finance source-record page for
                        // this document and its date. With one, it opens the voucher numbered
                        // accNo plus "-1", so "AC001" becomes "AC001-1".
                        String accNo = dataOut.head().getString("ToAccNo_");
                        if (Utils.isEmpty(accNo)) {
                            FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                            UrlRecord url = FinanceTools.FrmSourceRecordsUrl(TBType.BO.name(), tbNo, tbDate, tbDate);
                            section.addUrl(url);
                        } else {
                            UrlRecord url = section.addUrl();
                            url.setName("查看会计凭证");
                            url.setSite("TFrmAccBook.modify");
                            url.putParam("tbNo", String.format("%s-1", accNo));
                            url.setTarget("TFrmAccBook.modify");
                        }
                    }
                    section.addUrl().setSite("FrmTranBO.submission").setName("送检").putParam("tbNo", tbNo);
                }

                // 签核中可查看签核记录
                if(status == 2){
                    section.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                }

                // 非作废状态下都可以进行附档操作
                if (status != -1) {
                    UrlRecord urlRecord = NumBadgeItem.get(jspPage, "夹带附档", "FrmTranBO.uploadFile", tbNo);
                    section.addUrl(urlRecord).putParam("status", String.valueOf(status));
                }

                // flowIt is the sign-off step taken from the request and passed to the workflow
                // buttons, which post back to FrmTranBO.check.
                String flowIt = this.getRequest().getParameter("flowIt");
                // 增加签核按钮
                if (status == 2) {
                    {
                        jspPage.addCssFile("css/FrmMyWorkFlow.css");
                        jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                        WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer,
                                acForm, "FrmTranBO.check");
                    }
                }

                // 打印相关
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption("打印报表");
                UrlRecord url = section2.addUrl();
                url.setName("打印其他出库单");
                url.setSite("FrmTranBO.sendPrint");
                url.putParam("service", svr3.service());
                url.putParam("key", svr3.getExportKey());
                url.putParam("tbNo", tbNo);
                url.putParam("status", String.valueOf(status));
                url.putParam("class", "TExportTranBO");
                url.putParam("printClassName", "TRptTranBO");
                url.putParam("type", "TranBO");

                // Shows a msg parked by a redirecting action, such as updateStock, check or a
                // status change, and clears it so it is not shown twice.
                String msg = buff.getString("msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                // The shopping cache tracks only drafts: it writes the current line count for
                // status 0 and removes the entry for any other status.
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.BO, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.BO, tbNo);
                }
                // Stores the header warehouse for selectProduct and importLotNo, which read cwCode
                // from this buffer.
                buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }

    //送检
    public IPage submission() throws DataException {
        // Delegates inspection submission for the given document to FrmTranQC.submission, with
        // FrmTranBO as the calling form.
        String tbNo = getRequest().getParameter("tbNo");
        return FrmTranQC.submission(this, "FrmTranBO", tbNo);
    }

    public IPage selectLotNo(){
        // status must be an integer string; a missing or non-numeric parameter makes
        // Integer.valueOf throw before LotNo_BO is reached.
        int status = Integer.valueOf(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        return Application.getBean(this, LotNo_BO.class).selectLotNo(this, tbNo, status);
    }

    /**
     * @return 保存单据明细
     * @throws IOException
     */
    public Object saveData() throws IOException {
        // Saves header and line edits posted as JSON in the "data" parameter. Early errors print
        // the ResultMessage straight to the response and return null, while success and service
        // failures return it as a JsonPage.
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranBO.modify")) {
            // The document number comes from the buffer set by modify, not from the request;
            // without it nothing is loaded.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 读取单据并更新表头信息
            LocalService svr = new LocalService(this, "SvrTranBO.download");
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                rm.setMessage(svr.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            // Posted header values overwrite the loaded header before the lines are merged.
            dataOut.head().copyValues(dataSet.head());

            // Only these four fields are copied from each posted line. Every other stored field is
            // kept, except CWCode_ and OriAmount_, which are set separately below.
            FieldDefs defs = new FieldDefs();
            for (var item : Arrays.asList("Num_", "OriUP_", "Remark_", "CurStock_")) {
                defs.add(item);
            }

            dataSet.first();
            while (dataSet.fetch()) {
                // Each posted line must match a stored It_. The first unmatched line aborts the
                // whole save before modify is called, so nothing is partly saved.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // The amount is recomputed on the server from quantity and posted price, so a
                // client-sent OriAmount_ is ignored; for example, Num_ 3 × OriUP_ 2.5 gives 7.5.
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataSet.getDouble("OriUP_"));
                dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
            }

            // 保存修改
            ServiceSign svr1 = StockServices.SvrTranBO.modify.callLocal(this, dataOut);
            if (svr1.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr1.message());
            }

        }
        return new JsonPage(this).setData(rm);
    }

    public IPage selectProduct() throws TBNotSupportException {
        // The picker's owner page names the buffer key. Reading that key through RedisRecord gives
        // the cwCode that modify stored, so products are listed for the header warehouse and TB_
        // BO.
        SelectPage gather = SelectPageFactory.get(this, "FrmTranBO.selectProduct");
        var buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm,
                this.getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("cwCode"), "TB_", TBType.BO.name());
    }

    // 删除明细
    public IPage deleteBody() throws IOException {
        // Deletes the lines whose It_ values are sent as repeated "it" parameters, then saves what
        // remains. The result is printed as a ResultMessage and null is returned because the
        // response is already written.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranBO.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();

            // 调用服务获取单据数据
            ServiceSign svr1 = StockServices.SvrTranBO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dsAF = svr1.dataOut();
            String[] its = getRequest().getParameterValues("it");
            String deleteIts = "";
            if (its != null) {
                // Numbers that match no line are skipped silently. Each deleted number is added to
                // deleteIts with a leading comma, for example ",3,5".
                for (var it : its) {
                    if (dsAF.locate("It_", it)) {
                        dsAF.delete();
                        deleteIts += "," + it;
                    }
                }
            }
            // For this one company the leading comma is removed, so ",3,5" becomes "3,5", and the
            // list is passed in the header as deleteIts. Other companies send no list.
            if ("224023".equals(this.getCorpNo())) {
                // 去除开头的","逗号
                if (!deleteIts.isEmpty()) {
                    deleteIts = deleteIts.substring(1, deleteIts.length());
                }
                dsAF.head().setValue("deleteIts", deleteIts);
            }
            // The downloaded set minus the deleted lines is written back, so the service sees the
            // document without those lines.
            ServiceSign svr2 = StockServices.SvrTranBO.modify.callLocal(this, dsAF);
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

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items)
            throws IOException {
        // An empty selection returns at once without touching the document or the handle.
        if (items.size() == 0) {
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranBO.modify")) {
            // The target document is the one last opened in modify; if the buffer has no number,
            // the handle gets an error message and nothing is added.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                sh.addMessage("缓存出错，找不到您的出库单号！");
                return;
            }

            // 读取资料
            ServiceSign svr = StockServices.SvrTranBO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                sh.addMessage(svr.message());
                return;
            }
            DataSet dsBO = svr.dataOut();

            // 检查的仓粗是否存在
            DataRow headBO = dsBO.head();
            String WHCode = headBO.getString("WHCode_");
            // The header warehouse must appear in the GetDfPartCWList result, otherwise no lines
            // are added.
            ServiceSign svr1 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr1.isFail()) {
                sh.addMessage(svr1.message());
                return;
            }
            if (!svr1.dataOut().locate("CWCode_", headBO.getString("WHCode_"))) {
                sh.addMessage("出库仓别仓别不存在");
                return;
            }

            // 判断是否启用了明细仓粗
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            // Product fields are copied pairwise by position, so Stock_ from the product query
            // lands in the line's CurStock_; the two arrays must stay the same length and order.
            String[] sourceFields = new String[]{"Desc_", "Spec_", "Unit_",
                    "OriUP_", "UPControl_", "Stock_"};
            String[] targetFields = new String[]{"Desc_", "Spec_", "Unit_",
                    "OriUP_", "UPControl_", "CurStock_"};
            for (var item : items) {
                String partCode = item.getPartCode();
                DataRow headIn = new DataRow();
                headIn.setValue("TB_", TBType.BO.name());
                headIn.setValue("CWCode_", WHCode);
                headIn.setValue("PartCode_", partCode);
                // Each product is queried for the header warehouse and TB_ BO. The first failure
                // stops the loop and returns before modify, so none of the earlier products are
                // saved.
                ServiceSign svr2 = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
                if (svr2.isFail()) {
                    sh.addMessage(svr2.message());
                    return;
                }
                double num = item.getNum();
                DataSet data = svr2.dataOut();
                // 如果已存在此商品的记录
                if (dsBO.locate("PartCode_", partCode)) {
                    dsBO.setValue("Num_", num);
                } else {
                    // A new line gets It_ from its record position, zero for spare quantity and
                    // cost, Final_ false, and this document's number and company.
                    dsBO.append();
                    // 复制相关字段
                    dsBO.copyRecord(data.current(), sourceFields, targetFields);
                    dsBO.setValue("Num_", num);
                    dsBO.setValue("SpareNum_", 0);
                    dsBO.setValue("CorpNo_", this.getCorpNo());
                    dsBO.setValue("It_", dsBO.recNo());
                    dsBO.setValue("TBNo_", tbNo);
                    dsBO.setValue("PartCode_", partCode);
                    // With per-line warehouses enabled, the line takes the warehouse from the
                    // product query; otherwise it uses the header's WHCode_.
                    if (cwctrl) {
                        dsBO.setValue("CWCode_", data.getString("CWCode_"));
                    } else {
                        dsBO.setValue("CWCode_", WHCode);
                    }
                    dsBO.setValue("CostUP_", 0);
                    dsBO.setValue("Final_", false);
                }
                // 计算金额
                dsBO.setValue("OriAmount_", data.getDouble("OriUP_") * dsBO.getDouble("Num_"));
            }

            // All added and updated lines go to the service in one modify. On success the handle
            // and the shopping cache get the new line count.
            ServiceSign svr2 = StockServices.SvrTranBO.modify.callLocal(this, dsBO);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            } else {
                sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                sh.setResult(true);
                sh.setNum(dsBO.size());
                // 写入缓存
                Application.getBean(this, ShoppingImpl.class).write(TBType.BO, tbNo, dsBO.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * @return 进货单转其它出库单导入页面
     * @throws CusNotFindException
     */
    public IPage searchABToBO() throws CusNotFindException {
        // 界面编写
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranBO", "其它出库单");
        header.addLeftMenu("FrmTranBO.modify", "修改出库单");
        header.setPageTitle("从进货单导入");

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.getLines().add("从进货单导入");

        UIFooter footer = jspPage.getFooter();
        // The footer's check-all targets the chkPartCode boxes, and its add button calls the
        // addTBNoBO script to send the ticked values.
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入", "javascript:addTBNoBO()");

        // 资料读取
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.searchABToBO")) {
            // 加载JavaScript
            jspPage.addScriptFile("js/stock/bo/FrmTranBO_modify.js");
            jspPage.addCssFile("css/FrmNewSearch.css");
            jspPage.addScriptCode((html) -> {
                html.print("trCheck();");
                html.print("clearNearHidden();");
            });

            // 查询条件
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.action("FrmTranBO.searchABToBO");
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            // Both dates are required and must match yyyy-MM-dd; they default to today before the
            // form reads the request.
            search.addBlock(style.getDate("单号起始", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(style.getDate("单号截止", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(style.getString("进货单号", "TBNo_").autofocus(true));
            search.addBlock(style.getString("品名规格", "SearchText_"));
            search.addBlock(style.getString("商品类别", "PartType_"));
            search.addBlock(style.getCodeName("供应商名称", "SupCode_", new String[]{DialogConfig.showSupDialog()}));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 读取资料
            DataRow headIn = search.dataRow();
            // The form's own DataRow, after readAll, is the service input, so every filled
            // criterion, such as supplier or part type, reaches SearchABToBO.
            ServiceSign svr = StockServices.TAppTranAB.SearchABToBO.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Caches every result row, not just the ones selected, so ABAppendBody can look up
            // full line data from a "TBNo_`It_" key alone.
            buff.setValue("dsAB", dataOut.json());
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                // The checkbox value joins the receipt number and line number with a backtick, for
                // example "AB001`3"; ABAppendBody splits on that character.
                block5.slot0(chunkStyle.getCheckboxIt("chkPartCode", () -> {
                    return String.format("%s`%s", dataOut.getString("TBNo_"), dataOut.getString("It_"));
                }));
                block5.slot1(chunkStyle2.getCustomRowString("进货单号 ", "TBNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
                }));
                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(chunkStyle2.getDescSpecField(dataOut, "品名规格：", "descSpec", "PartCode_"));
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                block21.slot1(chunkStyle.getString2("商品类别 ", "PartType_"));
                block21.slot2(chunkStyle.getNumber("订单数量 ", "Num_"));
                VuiBlock2201 block31 = new VuiBlock2201(chunk);
                block31.slot0(chunkStyle.getNumber("成本价", "CostUP_"));
                block31.slot1(chunkStyle.getString2("单位 ", "Unit_"));
                block31.ratio(1, 2);
                VuiBlock1101 block61 = new VuiBlock1101(chunk);
                block61.slot0(chunkStyle.getRowString2("供应商 ", "SupName_"));
                VuiBlock1101 block41 = new VuiBlock1101(chunk);
                block41.slot0(chunkStyle.getRowString2("管理编号 ", "ManageNo_"));
                VuiBlock1101 block51 = new VuiBlock1101(chunk);
                block51.slot0(chunkStyle.getRowString2("备注 ", "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                var select = new CustomField(grid, "选择", 2).setShortName("");
                select.createText((record, html) -> {
                    html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\" />",
                            escapeAttr(record.getString("TBNo_")), escapeAttr(record.getString("It_"))));
                });
                select.setAlign("center");

                var it = new ItField(grid);
                it.setAlign("center").setShortName("");
                var col1 = new DateField(grid, "单据日期", "TBDate_");
                col1.setWidth(3).setShortName("");
                var col2 = new TBLinkField(grid, "进货单号 ", "TBNo_");
                col2.setAlign("center");
                new StringField(grid, "供应商 ", "SupName_", 5);
                var col4 = new DescSpecField(grid, "品名规格", "PartCode_");
                col4.setWidth(8);
                new StringField(grid, "管理编号 ", "ManageNo_", 5);
                var col6 = new StringField(grid, "商品类别 ", "PartType_", 5);
                col6.setAlign("center");
                var opera = new StringField(grid, "操作", "opera", 2);
                opera.setAlign("center");
                opera.createText((record, html) -> {
                    // The details link toggles the expander row tr{recNo}_1, which holds quantity,
                    // cost price, unit and remark.
                    html.print(String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">详情</a>",
                            record.dataSet().recNo()));
                });
                new DoubleField(grid.getExpender(), "订单数量 ", "Num_", 2);
                var col8 = new DoubleField(grid.getExpender(), "成本价", "CostUP_", 2);
                col8.setAlign("center");
                new StringField(grid.getExpender(), "单位 ", "Unit_", 2);
                new StringField(grid.getExpender(), "备注 ", "Remark_", 6);
            }
            return jspPage;
        }
    }

    /**
     * Copies the selected purchase-receipt lines into the current document and replies with a JSON
     * map: msg always, num on a save, and menu on success. The validation errors reject the whole
     * batch before anything is saved.
     */
    public void ABAppendBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranBO.searchABToBO")) {
            try (MemoryBuffer buffBO = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranBO.modify")) {
                // 获取临时资料缓存dsAB
                if (Utils.isEmpty(jspPage.getValue(buff, "dsAB"))) {
                    map.put("msg", "进货单缓存为空，请重新进入页面");
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                DataSet dsAB = new DataSet().setJson(jspPage.getValue(buff, "dsAB"));

                // 获取选择的拼接的订单号TBNo_和明细序号It_
                String[] products = getRequest().getParameterValues("products");
                StringBuilder msg = new StringBuilder();
                if (products == null || products.length == 0) {
                    map.put("msg", "请选择进货单记录，再执行加入操作");
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                // 获取其他出库单资料
                ServiceSign svr1 = StockServices.SvrTranBO.download.callLocal(this, DataRow.of("TBNo_", jspPage.getValue(buffBO, "tbNo")));
                if (svr1.isFail()) {
                    map.put("msg", svr1.message());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                // 将Detail缓存资料的字段名映射到BO资料
                DataSet dsBO = svr1.dataOut();
                for (var item : products) {
                    // Each selection is split on the backtick into receipt number and line number;
                    // "AB001`3" gives "AB001" and "3".
                    String tbNo = item.split("`")[0];
                    String it = item.split("`")[1];
                    // A selection missing from the cache adds an error line but the loop goes on,
                    // so every bad selection is reported at once.
                    if (!dsAB.locate("TBNo_;It_;", tbNo, it)) {
                        msg.append(String.format("进货单%s单序%s不存在。<br/>", tbNo, it));
                    } else if (dsBO.locate("PartCode_;OrdNo_", dsAB.getString("PartCode_"), dsAB.getString("TBNo_"))) {
                        String descSpec = dsAB.getString("Desc_");
                        if (!"".equals(dsAB.getString("Spec_"))) {
                            descSpec += "," + dsAB.getString("Spec_");
                        }
                        msg.append(String.format("品名规格【%s】" + "已经存在，请选择其他商品<br/>", descSpec));
                    } else {
                        // A new line copies the listed receipt fields, records the source receipt
                        // in OrdNo_, numbers It_ by position, takes CurStock_ from the receipt's
                        // Stock_ and sets Final_ false.
                        dsBO.append();
                        // 记录出库单号 和 导入商品的单据号
                        dsBO.copyRecord(dsAB.current(),
                                new String[]{"Desc_", "Spec_", "OriUP_", "Unit_", "Rate1_",
                                        "Num_", "SpareNum_", "CWCode_", "PartCode_",
                                        "OriAmount_", "CostUP_"});
                        dsBO.setValue("OrdNo_", dsAB.getString("TBNo_"));
                        dsBO.setValue("It_", dsBO.recNo());
                        dsBO.setValue("Final_", false);
                        dsBO.setValue("TBNo_", buffBO.getString("tbNo"));
                        dsBO.setValue("CurStock_", dsAB.getString("Stock_"));
                    }
                }
                // Any collected error stops here without saving, so valid selections in the same
                // batch are not added either.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                // 保存单据
                ServiceSign svr = StockServices.SvrTranBO.modify.callLocal(this, dsBO);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    map.put("num", dsBO.size());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                } else {
                    // After saving, the document number from the saved header is written back to
                    // the modify buffer and the shopping cache gets the new line count.
                    String tbNo_BO = dsBO.head().getString("TBNo_");
                    buffBO.setValue("tbNo", tbNo_BO);
                    // 写入购物车缓存
                    Application.getBean(this, ShoppingImpl.class).write(TBType.BO, tbNo_BO, dsBO.size());
                    map.put("msg", "添加成功!");
                    map.put("num", dsBO.size());
                    map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
            }
        }
    }

    /**
     * @return 其它出库单打印
     */
    public IPage sendPrint() {
        // Sends the document to the print page through the "FrmSendPrint" buffer. Drafts, status
        // "0", can print only if report security is off and the document type allows draft
        // printing; otherwise a msg is parked and the browser returns to modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranBO.modify?tbNo=%s", tbNo);

            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                        "FrmTranBO.modify")) {
                    // 检查服务器设定
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                    // 检查用户设定
                    LocalService svr = new LocalService(this,
                            AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.BO.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    // AllowDraftPrint_ from TAppTBOptions for TB BO decides the remaining draft
                    // case; a failed lookup also blocks printing.
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                }
            }
            // These keys tell FrmSendPrint what to print and where to return. printClassName is
            // taken from the request, which modify fills with TRptTranBO.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BO.name());
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl", url);
            buff.setValue("type", "");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Lists lots for the header warehouse. The footer's import button submits the ticked
     * "PartCode`LotNo" values in form2 to importLotNo_BO, and cwCode and tbNo come from the buffer
     * modify filled.
     */
    public IPage importLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranBO.modify", "修改其他出库单");
        header.setPageTitle("增加批号商品");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.importLotNo")) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify")) {
                String cwCode = buffM.getString("cwCode");
                String tbNo = buffM.getString("tbNo");
                var footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                footer.addButton("导入",
                        String.format("javascript:submitForm('form2','%s','FrmTranBO.importLotNo_BO');", tbNo));
                jspPage.addScriptCode((html) -> html.print("trCheck();"));
                var search = jspPage.createSearch(buff);
                search.setAction("FrmTranBO.importLotNo");
                var fdSearchText = new StringField(search, "商品搜索", "SearchText_");
                fdSearchText.setAutofocus(true);
                new StringField(search, "品名搜索", "Desc_");
                new StringField(search, "规格搜索", "Spec_");
                new StringField(search, "批号搜索", "LotNo_");
                new StringField(search, "品牌搜索", "Brand_");
                // This company also gets a grade filter on Reject_: empty for all, then codes 1 to
                // 4.
                if ("224023".equals(this.getCorpNo())) {
                    var fdReject = new OptionField(search, "等级", "Reject_");
                    fdReject.put("", "所有等级");
                    fdReject.put("1", "合格");
                    fdReject.put("2", "让步接收");
                    fdReject.put("3", "不合格");
                    fdReject.put("4", "废品");
                }
                var fdPartClass = new StringField(search, "商品类别", "PartClass_");
                fdPartClass.setPlaceholder("请点击选择大类");
                fdPartClass.setReadonly(true);
                fdPartClass.setDialog("showProductClassDialog");
                new BooleanField(search, "批号库存不等于零", "Stock");
                new StringField(search, "cwCode", "cwCode").setHidden(true);
                // cwCode and tbNo are set as hidden search fields before readAll so they go out
                // with the query.
                search.current().setValue("cwCode", cwCode);
                new StringField(search, "tbNo", "tbNo").setHidden(true);
                search.current().setValue("tbNo", tbNo);
                new ButtonField(search.getButtons(), "查询", "submit", "search");
                search.readAll();
                // CWCode_ is set after readAll, so the lot search is always limited to the header
                // warehouse whatever the request contains.
                search.current().setValue("CWCode_", cwCode);
                var svr = StockServices.SvrLotNo.importLotNo.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                var form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                var grid = jspPage.createGrid(form2, dataOut);
                var selectField = new CustomField(grid, "选择", 1).setShortName("");
                selectField.setAlign("center");
                // Each checkbox value is PartCode_ and LotNo_ joined by a backtick, both
                // attribute-escaped, for example "P100`L7".
                selectField.createText(
                        (record, html) -> html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s\"/>",
                                new Object[]{escapeAttr(record.getString("PartCode_")), escapeAttr(record.getString("LotNo_"))}));
                var it = new ItField(grid);
                var col = new StringField(grid, "品牌", "Brand_", 5);
                var col0 = new StringField(grid, "商品编号", "PartCode_", 5);
                var col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                var col2 = new StringField(grid, "单位", "Unit_", 3);
                var col4 = new StringField(grid, "批号", "LotNo_", 5);
                var col3 = new DoubleField(grid, "批号库存", "Stock", 4);

                if ("224023".equals(this.getCorpNo())) {
                    StringField col5 = null;
                    OperaField opera = null;
                    AbstractGridLine line = null;
                    col5 = new StringField(grid, "等级", "Reject_", 3);
                    col5.setAlign("center");
                    // Grade codes 1 to 4 print their labels; any other value, including 0, prints
                    // a single space.
                    col5.createText((record, html) -> {
                        int reject = (int) record.getInt("Reject_");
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
                    opera = new OperaField(grid);
                    opera.setField("opera2").setValue("展开");
                    opera.setName("异常原因");
                    opera.setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    });
                    line = grid.getLine(1);
                    new StringField(line, "", "blank");
                    new StringField(line, "异常原因", "Cause_");
                    // On other clients the cause line is shown only when Cause_ is non-empty and
                    // spans the master columns after the spacer; phones skip both steps.
                    if (!this.getClient().isPhone()) {
                        grid.setBeforeOutput(dataOutBefore -> {
                            dataOutBefore.setVisible(!"".equals(dataOutBefore.dataSet().getString("Cause_")));
                        });
                        line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }
                // Phones get a stacked layout; other clients keep the default single-row grid.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, col1);
                    grid.addLine().addItem(col, col0).setTable(true);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("增加批号商品");

                // 提示信息
                String msg = buff.getString("msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    public IPage importLotNo_BO() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.importLotNo")) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify")) {
                // The document number is read from the "opera" request parameter, not from the
                // modify buffer; an empty value is refused before anything is loaded.
                String[] items = getRequest().getParameterValues("tbNos");
                String tbNo = getRequest().getParameter("opera");
                String cwCode = buffM.getString("cwCode");
                if (items == null || items.length == 0) {
                    buff.setValue("msg", "请先勾选导入的商品明细");
                    return new RedirectPage(this, "FrmTranBO.importLotNo");
                }
                if (Utils.isEmpty(tbNo)) {
                    buff.setValue("msg", "单号不允许为空！");
                    return new RedirectPage(this, "FrmTranBO.importLotNo");
                }
                ServiceSign svr = StockServices.SvrTranBO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmTranBO.importLotNo");
                }
                DataSet dataBO = svr.dataOut();
                // One DataRow is reused for every lot query; both keys are overwritten on each
                // pass, so no value carries over from the previous selection.
                DataRow dataIn = new DataRow();
                for (var item : items) {
                    String[] arr = item.split("`");
                    String partCode = arr[0];
                    String lotNo = arr[1];
                    dataIn.setValue("PartCode_", partCode);
                    dataIn.setValue("LotNo", lotNo);
                    // A failed lot lookup stops the loop and redirects without saving, so the lots
                    // processed before it in the same batch are not added.
                    ServiceSign svr1 = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                    if (svr1.isFail()) {
                        buff.setValue("msg", svr1.dataOut().message());
                        return new RedirectPage(this, "FrmTranBO.importLotNo");
                    }
                    DataSet dataSet = svr1.dataOut();
                    // A lot not yet in the document becomes a new line with quantity 1. The lot
                    // fields map across by position, with Code_ to PartCode_, Stock to CurStock_
                    // and InUP_ to OriUP_, and the line takes the header warehouse from the
                    // buffer.
                    if (!dataBO.locate("PartCode_;LotNo_", partCode, lotNo)) {
                        dataBO.append();
                        dataBO.copyRecord(dataSet.current(),
                                new String[]{"Code_", "Desc_", "Spec_", "Unit_", "UPControl_", "Stock", "LotNo_", "InUP_"},
                                new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_", "CurStock_", "LotNo_", "OriUP_"});
                        dataBO.setValue("It_", dataBO.recNo());
                        dataBO.setValue("CostUP_", 0);
                        dataBO.setValue("SpareNum_", 0);
                        dataBO.setValue("CWCode_", cwCode);
                        dataBO.setValue("Final_", false);
                        dataBO.setValue("Num_", 1);
                    } else {
                        // A lot already in the document (same PartCode_ and LotNo_) gets one more
                        // unit, so an existing 2 becomes 3.
                        dataBO.setValue("Num_", dataBO.getDouble("Num_") + 1);
                    }
                    // The amount is recomputed for new and existing lines alike; for example, Num_
                    // 3 × OriUP_ 1.5 gives 4.5.
                    dataBO.setValue("OriAmount_", dataBO.getDouble("Num_") * dataBO.getDouble("OriUP_"));
                }
                // One modify saves all lot changes. Every outcome redirects back to importLotNo,
                // which shows the parked msg.
                ServiceSign svr2 = StockServices.SvrTranBO.modify.callLocal(this, dataBO);
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.dataOut().message());
                    return new RedirectPage(this, "FrmTranBO.importLotNo");
                } else {
                    buff.setValue("msg", String.format("已添加商品至单据 %s", tbNo));
                    // 写入购物车缓存
                    Application.getBean(this, ShoppingImpl.class).write(TBType.BO, tbNo, dataBO.size());
                }
            }
            return new RedirectPage(this, "FrmTranBO.importLotNo");
        }
    }

    public IPage saveInspection() {
        // Creates inspection data for the buffered document through TAppInspection.save. On
        // success it opens scanCheck with that number as TBNo_; on failure it returns to modify
        // with the message.
        try (MemoryBuffer buffBA = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify")) {
            String tbNo = buffBA.getString("tbNo");
            ServiceSign svr = TradeServices.TAppInspection.save.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buffBA.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranBO.modify");
            } else {
                return new RedirectPage(this, "FrmTranBO.scanCheck").put("TBNo_", tbNo);
            }
        }
    }

    public IPage scanCheck() throws WorkingException {
        // Barcode check page. Each submitted barcode increments the scanned count of the first
        // matching line, then the lines are reloaded and split into a still-pending grid and a
        // completed grid.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranBO", "其他出库单");
        header.addLeftMenu("FrmTranBO.modify", "修改其他出库单");
        header.setPageTitle("扫描出库明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify")) {
            // The number is read as "TBNo_" through the modify buffer; an empty value stops the
            // page before any lookup.
            String key = jspPage.getValue(buff, "TBNo_");
            if ("".equals(key)) {
                jspPage.setMessage("出库单号不允许为空");
                return jspPage;
            }

            jspPage.addScriptFile("js/ord/TWebTranBCConfig.js");
            jspPage.addScriptCode(html -> html.println("asyncSacn('form');"));
            UIFormHorizontal search = jspPage.createSearch(buff);
            jspPage.setSearchWaitingId("");
            search.setAction("FrmTranBO.scanCheck");
            new StringField(search, "商品条码", "barcode")
                    .setPlaceholder("请使用采集器扫描商品条码").setAutofocus(true);
            new ButtonField(search.getButtons(), "确定", "submit", "search");
            search.readAll();

            ServiceSign svr = TradeServices.TAppInspection.search.callLocal(this, DataRow.of("TBNo_", key));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            boolean warn = false;
            String submit = getRequest().getParameter("submit");
            if (submit != null) {
                String barcode = getRequest().getParameter("barcode");
                boolean flag = false;
                // Rows are tried in order until one matches. A box code counts BoxNum_ units; an
                // ID code, barcode or old barcode counts 1. After a match, flag ends the loop, so
                // only one line is updated per scan.
                while (!dataSet.eof() && !flag) {
                    double checkNum = 1;
                    if (barcode.equals(dataSet.getString("BoxCode_"))) {
                        checkNum = dataSet.getDouble("BoxNum_");
                        flag = true;
                    } else if (barcode.equals(dataSet.getString("IDCode_"))) {
                        flag = true;
                    } else if (barcode.equals(dataSet.getString("Barcode_"))) {
                        flag = true;
                    } else if (barcode.equals(dataSet.getString("OldBarcode_"))) {
                        flag = true;
                    }
                    if (flag) {
                        String tbNo = dataSet.getString("TBNo_");
                        String it = dataSet.getString("It_");
                        String partCode = dataSet.getString("PartCode_");
                        DataSet dataIn = new DataSet();
                        dataIn.head().setValue("TBNo_", tbNo).setValue("It_", it);
                        // The update sends the matched line's number in the head and its part with
                        // the scanned amount as one row; a failure sets the message and the
                        // warning flag.
                        dataIn.append().setValue("PartCode_", partCode).setValue("CheckNum_", checkNum);
                        ServiceSign svr3 = TradeServices.TAppInspection.update.callLocal(this, dataIn);
                        if (svr3.isFail()) {
                            jspPage.setMessage(svr3.message());
                            warn = true;
                        }
                    }
                    dataSet.next();
                }
                // The not-found message is set only when nothing matched and no service error is
                // already shown. getPartInfo turns the barcode into a description when the part is
                // known.
                if (!flag && Utils.isEmpty(jspPage.getMessage())) {
                    jspPage.setMessage(String.format("当前销售单不存在商品 %s", getPartInfo(barcode)));
                    warn = true;
                }
            }
            // The inspection data is loaded again so that the two grids show the counts after the
            // scan just made.
            ServiceSign svr3 = TradeServices.TAppInspection.search.callLocal(this, DataRow.of("TBNo_", key));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            dataSet.clear();
            dataSet = svr3.dataOut();

            DataSet dataSet1 = new DataSet();
            DataSet dataSet2 = new DataSet();
            dataSet.first();
            while (dataSet.fetch()) {
                // A line stays pending while the scanned count is below the absolute quantity. For
                // Num_ -5, a CheckNum_ of 3 is pending and a CheckNum_ of 5 is done.
                if (dataSet.getDouble("CheckNum_") < Math.abs(dataSet.getDouble("Num_"))) {
                    dataSet1.append().copyRecord(dataSet.current());
                } else {
                    dataSet2.append().copyRecord(dataSet.current());
                }
            }

            UILabel lb1 = new UILabel(jspPage.getContent());
            lb1.setText("<b>待扫描商品：</b>");
            DataGrid grid1 = new DataGrid(jspPage.getContent());
            grid1.setDataSet(dataSet1);
            var it = new ItField(grid1);
            var col1 = new DescSpecField(grid1, "品名规格", "PartCode_");
            col1.setShortName("");
            DoubleField col3 = new DoubleField(grid1, "总数量", "Num_");
            DoubleField col4 = new DoubleField(grid1, "已扫数量", "CheckNum_");
            // A scanned count above zero is shown with a tick image; zero or less is shown as the
            // bare number.
            col4.createText((record, html) -> {
                double checkNum = record.getDouble("CheckNum_");
                String img = String.format("<img src=\"%s\" style=\"padding-left:0.5em;\">", ImageConfig.tickBC());
                if (checkNum > 0) {
                    html.print(String.format("%s %s", checkNum, img));
                } else {
                    html.print("" + checkNum);
                }
            });
            grid1.addLine().addItem(it, col1);
            grid1.addLine().addItem(col3, col4).setTable(true);

            UILabel lb2 = new UILabel(jspPage.getContent());
            lb2.setText("<b>已扫描商品：</b>");
            DataGrid grid2 = new DataGrid(jspPage.getContent());
            grid2.setDataSet(dataSet2);
            var it2 = new ItField(grid2);
            var col5 = new DescSpecField(grid2, "品名规格", "PartCode_");
            col5.setShortName("");
            DoubleField col7 = new DoubleField(grid2, "总数量", "Num_");
            DoubleField col8 = new DoubleField(grid2, "已扫数量", "CheckNum_");
            col8.createText((record, html) -> {
                double checkNum = record.getDouble("CheckNum_");
                String img = String.format("<img src=\"%s\" style=\"padding-left:0.5em;\">", ImageConfig.tickBC());
                if (checkNum > 0) {
                    html.print(String.format("%s %s", checkNum, img));
                } else {
                    html.print("" + checkNum);
                }
            });
            grid2.addLine().addItem(it2, col5);
            grid2.addLine().addItem(col7, col8).setTable(true);

            if (!"".equals(buff.getString("msg"))) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
            // A failed update or an unknown barcode makes the page play a warning sound.
            if (warn) {
                jspPage.addScriptCode(html -> {
                    html.print("playWarnVoice();");
                });
            }
            return jspPage;
        }
    }

    /**
     * Escapes text for an HTML attribute value and returns "" for null. The "&" must be replaced
     * first; otherwise the entities added by the later replacements would be escaped again. For
     * example, "a<b" becomes "a&lt;b", but if "&" were replaced last it would end up as
     * "a&amp;lt;b".
     */
    private static String escapeAttr(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private String getPartInfo(String barcode) throws WorkingException {
        // Looks the barcode up in TAppPartStock.download. It returns the first row's Desc_, or the
        // barcode itself when no part matches, and throws WorkingException when the lookup fails.
        ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Barcode_", barcode));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        if (!dataOut.eof()) {
            String desc = dataOut.getString("Desc_");
            return desc;
        } else {
            return barcode;
        }
    }

    /**
     * @return 更新手工单仓存量
     * @throws WorkingException
     */
    public IPage updateStock() throws WorkingException {
        // Refreshes CurStock_ on every line from that line's own warehouse and part, then saves
        // the document and returns to modify with a msg.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranBO.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = StockServices.SvrTranBO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranBO.modify");
            }
            DataSet dataOut = svr.dataOut();
            // Each line needs its own stock query. A failed query throws WorkingException out of
            // this method, so no partial update is saved.
            while (dataOut.fetch()) {
                dataOut.setValue("CurStock_", getStockNum(dataOut.getString("CWCode_"), dataOut.getString("PartCode_")));
            }
            ServiceSign svr2 = StockServices.SvrTranBO.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "已更新单身仓别库存数量");
            }
            return new RedirectPage(this, "FrmTranBO.modify");
        }
    }

    private double getStockNum(String cwCode, String partCode) throws WorkingException {
        // The stock figure is the head field Stock_ of GetStockNum for the given part and
        // warehouse.
        ServiceSign svr = StockServices.TAppPartStock.GetStockNum.callLocal(this,
                DataRow.of("PartCode_", partCode, "CWCode_", cwCode));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        return svr.dataOut().head().getDouble("Stock_");
    }

    public IPage showFlowRecord() {
        // Shows the sign-off record of the document passed in the "TBNo" parameter, with the page
        // header hidden by script.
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
        // An empty head from SvrMyWorkFlow.download means there is no sign-off record, so only a
        // message is shown.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        } else {
            section.setCaption("签核信息");
            var line1 = new UIComponent(section);
            new UIText(line1).setText(String.format("其它出库单单号：%s", tbNo, Utils.isEmpty(cdsTranH.getString("Data_"))));
            var line2 = new UIComponent(section);
            // Subject_ and Remark_ are escaped before they are inserted as text.
            new UIText(line2).setText(String.format("%s", escapeAttr(cdsTranH.getString("Subject_"))));
            var line3 = new UIComponent(section);
            new UIText(line3).setText(String.format("备注：%s", escapeAttr(cdsTranH.getString("Remark_"))));
            var line4 = new UIComponent(section);
            new UIText(line4).setText("<hr>签核记录：");
            new UIText(line4).setText(cdsTranH.getString("Remark"));
            new UIText(line4).setText("<hr>");
        }
        return jspPage;
    }

    // 提交审核
    public IPage check() {
        // Records an approval or rejection for one sign-off step. The parameters come from the
        // hidden fields in modify's deleteBody form, and every path redirects back to modify with
        // a msg or the work_flow_ flag.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBO.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // isAgree "0" means reject, and a rejection needs a non-empty remark. The redirect
            // keeps tbNo and flowIt so the sign-off buttons reappear.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("FrmTranBO.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // 提交动作
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            DataRow headIn = dataIn.head();
            // IsAgree_ is true for any value other than "0", including a missing parameter.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // TB_ is the first two characters of the number, so "BO2401…" gives "BO"; a number
            // shorter than two characters, or a missing one, makes substring throw.
            headIn.setValue("TB_", tbNo.substring(0, 2));

            // 签名
            if (EnableWorkFlowSign.isOn(this)) {
                // 使用天数
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                // 签名
                String sign = getRequest().getParameter("Signature_");
                // 选中的角色
                String choose = getRequest().getParameter("choose");

                // 允许使用上次签名且未填写使用天数
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("FrmTranBO.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                // 同意签核时，检查签名
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("FrmTranBO.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // 调用服务审核
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranBO.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmTranBO.modify?tbNo=" + tbNo);
        }
    }

    /**
     * 导出EXCEL
     *
     * @return
     * @throws WorkingException
     */
    public IPage exportList() throws WorkingException {
        // Queues the Excel export under form FrmTranBO with FrmTranBO.exportList as the export
        // entry.
        var excelQueue = new ExportExcelQueue(this);
        return excelQueue.export("FrmTranBO",
                "FrmTranBO" + ".exportList");
    }

    /**
     * 夹带附档
     */
    public IPage uploadFile() {
        // Shows the attachment page for form FrmTranBO, with breadcrumbs back to the list and the
        // edit page.
        var build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("FrmTranBO", "其它出库单");
        build.addMenuPath("FrmTranBO.modify", "修改其它出库单");
        build.setFormId("FrmTranBO");
        return build.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        // upload and deleteFile hand the request to FrmUploadFile under the same form id as
        // uploadFile, so files stay attached to this form.
        var build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmTranBO");
        return build.upload();
    }

    public IPage deleteFile() {
        var build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmTranBO");
        return build.deleteFile();
    }

    /**
     * 导入云仓出库单
     *
     * @return
     */
    public IPage importBQ() {
        // Searches cloud-warehouse outbound lines; the ticked lines are sent by the shop_addTBNo
        // script with types BQ and BO.
        UICustomPage page = new UICustomPage(this);
        // 界面元素
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranBO.modify", "修改其它出库单");
        header.setPageTitle("导入云仓出库单");

        UIFooter footer = page.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.BQ.name(), TBType.BO.name()));

        UIToolbar toolBar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询云仓出库明细，生成其它出库单");

        // 读取资料
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranBO.importBQ")) {
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("FrmTranBO.importBQ");

            // 脚本代码
            page.addScriptCode(html -> {
                html.print("trCheck();");
            });

            // 查询条件
            var dateFrom = new DateField(search, "起始时间", "Date_From");
            dateFrom.setPlaceholder("yyyy-MM-dd");
            dateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The start date defaults to the first day of the current month and the end date to
            // today.
            search.current().setValue(dateFrom.getField(), new FastDate().toMonthBof().getDate());

            var dateTo = new DateField(search, "截止时间", "Date_To");
            dateTo.setPlaceholder("yyyy-MM-dd");
            dateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(dateTo.getField(), new FastDate());

            var fdEntrust = new CodeNameField(search, "云仓企业", "entrust_code_");
            fdEntrust.setPlaceholder("请点击获取企业");
            fdEntrust.setDialog("showEntrustCusDialog");

            new StringField(search, "云仓出库单号", "tb_no_");
            new StringField(search, "商品搜索", "search_text_").setAutofocus(true);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 获取查询资料
            var svr = CsmServices.SvrTranBQ.searchBQ.callLocal(this, search.current());
            // isFail(page::setMessage) passes any failure message to the page, which is then
            // returned without a grid.
            if (svr.isFail(page::setMessage)) {
                return page;
            }

            // 列表
            DataSet dataOut = svr.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            var it = new ItField(grid);
            var select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            // Each checkbox value joins tb_no_ and it_ with a backtick, for example "BQ001`2", the
            // form bqAppendToBO splits.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"chkPartCode\" name=\"chkPartCode\" value=\"%s`%s\"/>",
                        escapeAttr(record.getString("tb_no_")), escapeAttr(record.getString("it_")));
            });
            var col1 = new TBLinkField(grid, "出库单号", "tb_no_", "it_");
            var col = new DateField(grid, "单据日期", "tb_date_");
            var col3 = new StringField(grid, "云仓企业", "entrust_name_", 5);
            var col4 = new DescSpecField(grid, "品名规格", "part_code_");
            col4.setDescField("desc_");
            col4.setSpecField("spec_");
            col4.setShortName("");
            var col5 = new StringField(grid, "单位", "unit_", 3);
            var col6 = new DoubleField(grid, "数量", "num_");
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, select, col4);
                grid.addLine().addItem(col1, col).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
        }
        return page;
    }

    public void bqAppendToBO() throws IOException {
        // Adds the selected cloud-warehouse lines to the document in the modify buffer. The
        // copying is done by SvrTranBQ.appendBOFromBQ, and the reply is a JSON map with msg and,
        // on success, ok, num and menu.
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranBO.modify")) {
            String tbNo = buff2.getString("tbNo");

            // 获取选中的云仓出库单号TBNo_和明细序号It_
            String[] products = getRequest().getParameterValues("products");
            if (products == null || products.length == 0) {
                map.put("msg", "请选择云仓出库单记录，再执行导入操作");
                this.getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            // 记录出库单号 和 导入商品的单据号
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("TBNo_", tbNo);
            for (var item : products) {
                String osTbNo = item.split("`")[0];
                String it = item.split("`")[1];
                dataSet.append();
                dataSet.setValue("BQNo_", osTbNo);
                dataSet.setValue("BQIt_", it);
            }

            // 导入明细
            var svr = CsmServices.SvrTranBQ.appendBOFromBQ.callLocal(this, dataSet);
            if (svr.isFail()) {
                map.put("msg", svr.message());
                this.getResponse().getWriter().print(new Gson().toJson(map));
                return;
            } else {
                // The line count for the cart and for num comes from the service's Size_ field,
                // not from a local dataset.
                int size = svr.dataOut().head().getInt("Size_");
                // 写入购物车缓存
                Application.getBean(this, ShoppingImpl.class).write(TBType.BO, tbNo, size);
                map.put("msg", "添加成功!");
                map.put("ok", true);
                map.put("num", size);
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                this.getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches function ids through callDefault of the parent form.
        return super.callDefault(funcId);
    }

    /**
     * Plugin hook called by modify for drafts only, so each plugin can add its own links to the
     * side section.
     */
    public interface FrmTranBO_modifyImpl extends PluginsImpl {
        void modify_attachUrl(UISheetUrl section);
    }
}
