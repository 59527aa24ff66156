/*
 * Serves the web pages for miscellaneous material requisition documents (type BI): a filtered
 * list, a two-step create flow that starts with a department choice, an edit and view page for the
 * header and its detail lines, and request handlers that save edits, delete lines, import lines
 * from miscellaneous requirement documents (type ML) and add lines from the shopping selection.
 * Reads and writes go through the SvrTranBI and TAppPartStock services; the page code only builds
 * their input rows and renders their output. The per-user buffer named "FrmTranBI.modify" is the
 * shared state: modify resolves the document number through it and stores the header warehouse
 * there. saveData, copyMLToBI, deleteBody and appendBody read the number back, so they act on
 * whichever document modify last opened for that user. Failure text from appendHead is parked in
 * the "FrmTranBI" buffer and shown once by execute.
 */
package site.obvoro.stock.bi;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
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

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.stock.lotNo.LotNo_BI;

/**
 * Spring prototype scope gives each request its own instance, so request and buffer state is never
 * shared between calls. The stock.tran.ba permission gates the whole form, and execute checks the
 * same code again for the append right.
 */
@Webform(module = "TStock", name = "杂项领料单", group = MenuGroupEnum.选购菜单)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@LastModified(name = "李华", date = "2023-11-13")
public class FrmTranBI extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page: default criteria are merged with buffered and submitted values, the
     * row is sent to SvrTranBI.search, and the result is drawn as cards on a phone or as a grid
     * elsewhere.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("杂项领料单");
        UIFooter footer = jspPage.getFooter();

        // Only users with the append right on stock.tran.ba get the button that starts the
        // appendStep1 → appendHead create flow.
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        if (ps.isAppend()) {
            footer.addButton("增加单据", "FrmTranBI.appendStep1");
        }

        // 菜单及说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("杂项领料单");
        // 缓存处理
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBI")) {
            jspPage.addScriptCode(helper -> {
                helper.println("trCheck();");
                helper.println("trPosition();");
                helper.println("clearNearHidden();");
            });

            // Defaults before any submit: numbers matching "BI*", a date range of today to today,
            // Status_ -2 and at most 500 rows, so a first visit lists only documents dated today.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBNo_", "BI*");
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(FrmTranBI.class.getSimpleName());
            // Phone and PC use different template ids, so their saved form layouts stay separate;
            // the optional filters start hidden on a phone and selectable on a PC.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
    
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("领料单号", "TBNo_"),
                    "MaxRecord_"));
            // The date range gets a fixed display value of 0 instead of the device-dependent one,
            // and its input must match the yyyy-MM-dd pattern.
            search.addBlock(style.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getCodeName("部门名称", "DeptCode_", new String[]{"showDepartmentDialog"}))
                    .display(display);
            // The creator filter is offered only when the ShowAllCus user option is on.
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName("制单人员", "AppUser_", new String[]{DialogConfig.showUserDialog()}))
                        .display(display);
            }
            search.addBlock(StatusField.get("Status_"));
            search.addBlock(style.getString("管理编号", "ManageNo_"));
            // All blocks are added before readAll, which fills dataRow from the request and
            // buffer; that same dataRow is the input passed to the search service below.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // On failure the service message replaces the list, and the page is returned without
            // any rows.
            ServiceSign svr = StockServices.SvrTranBI.search.callLocal(this, dataRow);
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
                // 行 0
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The URL supplier runs while each card is rendered and reads dataOut's current
                // record, so every card links to modify with its own TBNo_.
                block1.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranBI.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                // 行 1
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("部门名称", "DeptName_"));
                block2.slot1(chunkStyle.getString2("订单日期", "TBDate_"));
                block2.slot2(chunkStyle.getString2("管理编号", "ManageNo_"));
                // 行 2
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                // The PC grid shows the same fields as the phone cards; the number column gets a
                // per-record link to modify built from that row's TBNo_.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                AbstractField col1 = new TBNoField(grid, "单据编号", "TBNo_", "Status_").setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("FrmTranBI.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new StringField(grid, "部门名称", "DeptName_", 6);
                new DateField(grid, "订单日期", "TBDate_");
                new StringField(grid, "管理编号", "ManageNo_", 6);
                new StringField(grid, "备注", "Remark_", 10);
            }
            // 在遇到更新任务后，用户没有提交的错误消息
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", ""); // 清空msg的值
            }
        }
        return jspPage;
    }

    /**
     * Stores the title, the previous page and the target appendHead in the SelectDeptInfo buffer,
     * then redirects to that page; appendHead expects the chosen department as the deptCode
     * request parameter.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", "第1步：选择部门");
            buff.setValue("proirPage", "FrmTranBI");
            buff.setValue("selectTarget", "FrmTranBI.appendHead");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Creates an empty document for the chosen department through SvrTranBI.append; the new number
     * comes back in the output head and is used to open modify.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBI")) {
            String deptCode = getRequest().getParameter("deptCode");
            LocalService svr = new LocalService(this, "SvrTranBI.append");
            svr.dataIn().head().setValue("DeptCode_", deptCode);
            if (!svr.exec()) {
                // On failure the message goes into the "FrmTranBI" buffer rather than the
                // redirect, because execute reads and clears it from there.
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranBI");
            }
    
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmTranBI.modify?tbNo=" + tbNo);
        }
    }

    // 修改明細
    public IPage modify() {
        // Shows one document, applies a pending status change first, and makes the page editable
        // only while Status_ is 0; its buffer holds the number that later save, import, delete and
        // cart calls use.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranBI", "杂项领料单");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 缓存处理
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBI.modify")) {
            // The number is resolved through the "FrmTranBI.modify" buffer; an empty result stops
            // the page with a prompt to re-enter, before any service call.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }
    
            // 基础表头资料
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            new StringField(search, "单据编号", "TBNo_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setRequired(true);
            new CodeNameField(search, "领料部门", "DeptCode_").setNameField("DeptName_")
                    .setDialog("showDepartmentDialog").setReadonly(true);
            new StringField(search, "领料仓别", "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            new StringField(search, "管理编号", "ManageNo_");
    
            StringField colRemark = new StringField(search, "备注", "Remark_");
            // Only for corp number 131001 the remark becomes read-only and is filled through the
            // showBIRemarkDialog picker.
            if ("131001".equals(getCorpNo())) {
                colRemark.setDialog("showBIRemarkDialog").setReadonly(true);
            }
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
    
            // The buttons carry data values save, 1, -1 and 0; effective and revoke submit the
            // form, while save and void run script handlers, save posting to FrmTranBI.saveData.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranBI.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
    
            // This first download checks that the document exists; its data is later replaced, but
            // svr1's export key is still used for the print link.
            LocalService svr1 = new LocalService(this, "SvrTranBI.download");
            DataRow headIn1 = svr1.dataIn().head();
            headIn1.setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            // 变更状态
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                LocalService svr2 = new LocalService(this, "SvrTranBI.update_status");
                DataRow headIn2 = svr2.dataIn().head();
                headIn2.setValue("Status_", updateStatus);
                headIn2.setValue("TBNo_", tbNo);
    
                if (!svr2.exec()) {
                    // The success or failure text names the pressed button's caption, so the
                    // message reads as that action succeeding or failing.
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    // 同步更新后的状态
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // 重新获取\下载一次
            LocalService svr3 = new LocalService(this, "SvrTranBI.download");
            DataRow headIn3 = svr3.dataIn().head();
            headIn3.setValue("TBNo_", tbNo);
            if (!svr3.exec()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }

            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());
            // Status controls the layout: 0 means an editable draft without the revoke button; any
            // other value is view-only without save, effective and void; -1 also loses revoke, so
            // a voided document shows no status buttons.
            int status = dataOut.head().getInt("Status_");
    
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/stock/bi/FrmTranBI_modify.js");
            // The page script receives the current status and the auto-save interval in seconds
            // from the TranAutoSave option.
            jspPage.addScriptCode(helper -> {
                helper.println("page_main(%s);", status);
                helper.println("trPosition();");
                helper.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
    
            if (status == 0) {
                header.setPageTitle("修改领料单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看领料单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }
    
            // 明细数据
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranBI.deleteBody");
    
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                // 行 0
                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // 行 1
                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getString2("单位", "Unit_"));
                block1.slot1(chunkStyle.getString2("仓别", "CWCode_"));
                block1.slot2(chunkStyle.getNumber("仓存量", "CurStock_"));
                // 行2
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getNumber("数量", "Num_"));
                block2.slot1(chunkStyle.getString2("需求单号", "OrdNo_"));
                block2.slot2(chunkStyle.getString2("单序", "OrdIt_"));
            } else {
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 puts all detail lines on one page, so the grid, the row ids
                // and the total cover the whole document.
                grid.getPages().setPageSize(10000);
    
                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                new StringField(grid, "单位", "Unit_", 3);
                StringField col3 = new StringField(grid, "仓别", "CWCode_", 4);
                // The warehouse editor also carries PartCode_, so selectCWCode can offer
                // warehouses for that part; warehouse and quantity are editable only in a draft.
                col3.setOnclick("selectCWCode(this)");
                col3.getEditor().getDataField().add("PartCode_");
                col3.setReadonly(status != 0);
                new DoubleField(grid, "仓存量", "CurStock_", 4);
                DoubleField col7 = new DoubleField(grid, "数量", "Num_", 4);
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(status != 0);
                new StringField(grid, "需求单号", "OrdNo_", 6);
                new StringField(grid, "单序", "OrdIt_", 3);
                // Delete links exist only in a draft and pass the line's It_ to deleteAlter, which
                // targets FrmTranBI.deleteBody.
                if (status == 0) {
                    OperaField fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                    fdDelete.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('FrmTranBI.deleteBody',%s)", record.getInt("It_")));
                    });
                }
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue("备注");
                opera2.setName("备注");
                opera2.setShortName("");
                // The remark toggle uses the row id tr<recNo>_1, meaning the second grid line of
                // the same record.
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });
    
                // The second line has an empty first cell and a remark cell spanning as many
                // columns as the master line has fields; the before-output hook hides this line
                // when Remark_ is empty.
                new StringField(grid.getLine(1), "", "").createText((record, html) -> {
                });
                new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(status != 0);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }
    
            UIFooter footer = jspPage.getFooter();
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("维护杂项领料单的内容");
    
            UISheetUrl section = new UISheetUrl(toolbar);
            // Importing from requirement documents and adding products are offered only in a
            // draft; the import link passes the header DeptCode_ so that search starts with this
            // department.
            if (status == 0) {
                UrlRecord url = section.addUrl();
                url.setName("从杂项需求单导入");
                url.setSite("FrmTranBI.selectMLToBI").putParam("deptCode", dataOut.head().getString("DeptCode_"));
                footer.addButton("增加", "FrmTranBI.selectProduct");
            }

            // The lot number link is shown for every status except 1 and passes the current status
            // to selectLotNo.
            if (status != 1) {
                section.addUrl().setName("批号管理").setSite("FrmTranBI.selectLotNo").putParam("tbNo", tbNo)
                        .putParam("status", String.valueOf(status));
            }

            if (dataOut.size() > 0) {
                // 添加合计栏位
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                // 汇总数量
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_");
                sum.run();
                new StrongItem(section2).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");
            }

            if (dataOut.size() > 0) {
                // 打印报表
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption("打印报表");
                // The print section uses the first download's service and export key;
                // initPrintReport adds a link only when Status_ is "1".
                this.initPrintReport(section2, dataOut.head(), tbNo, new ExportFile(svr1.service(), svr1.getExportKey()));
            }
    
            // 在遇到添加任务后，用户没有提交的错误消息
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", ""); // 清空msg的值
            }
            // For a draft the shopping record stores type BI, this number and its line count; for
            // any other status the entry is deleted.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.BI, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.BI, tbNo);
            }

            // 记录头档仓别，供选择商品时使用
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
        }
        return jspPage;
    }

    /**
     * Parses the status and number passed by the lot number link and hands the page to LotNo_BI.
     */
    public IPage selectLotNo() {
        int status = Integer.valueOf(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        return Application.getBean(this, LotNo_BI.class).selectLotNo(this, tbNo, status);
    }

    // 外部导入
    public IPage selectMLToBI() {
        // Lists open lines of miscellaneous requirement documents so that chosen lines can be
        // added to the document being edited.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranBI", "杂项领料单"); // 左上角返回按钮
        header.addLeftMenu("FrmTranBI.modify", "修改杂项领料单");
        header.setPageTitle("从杂项需求单导入");
    
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        // The footer button sends the checked chkPartCode values together with the ML and BI type
        // names to shop_addTBNo.
        footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.ML.name(), TBType.BI.name()));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("从杂项需求单导入");
    
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBI.selectMLToBI")) {
            jspPage.addScriptCode(helper -> {
                helper.println("trCheck();");
                helper.println("trPosition();");
            });
    
            // The department comes through this page's buffer; its name is looked up through a
            // batch cache of DeptEntity to fill the code-name field.
            String deptCode = jspPage.getValue(buff, "deptCode");
            BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deplName = findBatch.getOrDefault(DeptEntity::getName_, deptCode);

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmTranBI.selectMLToBI").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectMLToBI_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // Defaults are numbers matching "ML*", the first to last day of the current month and
            // at most 500 rows.
            dataIn.setValue("MaxRecord_", 500).setValue("TBNo_", "ML*")
                .setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                .setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("商品搜索", "SearchText_").autofocus(true),
                    "MaxRecord_"));
            search.addBlock(formStyle.getCodeName("部门名称", "DeptCode_", new String[]{DialogConfig.showDepartmentDialog()})
                    .placeholder("请点击获取部门")).display(0);
            // The department is written to both the row and the buffer before readAll, so the form
            // opens on it unless the request supplies another.
            dataIn.setValue("DeptCode_", deptCode);
            dataIn.setValue("DeptCode__name", deplName);
            search.buffer().setValue("DeptCode_", deptCode);
            search.buffer().setValue("DeptCode__name", deplName);
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.addBlock(formStyle.getString("需求单号", "TBNo_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 未提交查询且未翻页时不加载数据
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            if ((submit == null || "".equals(submit)) && (pageno == null || "".equals(pageno))) {
                return jspPage;
            }
    
            // MLFinish_ 0 is added to the filter before the row is sent to searchML.
            DataRow dataRow = search.dataRow().setValue("MLFinish_", 0);
            
            ServiceSign svr = StockServices.SvrTranBI.searchML.callLocal(this, dataRow);
            // 判断错误信息
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
    
            // 数据列表
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            AbstractField select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
            select.setField("selectField");
            select.createText((record, html) -> {
                // Each checkbox value is "<TBNo_>`<It_>", for example "<number>`3", which
                // copyMLToBI splits on the backtick.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\"/>", record.getString("TBNo_"), record.getInt("It_"));
            });
            StringField col1 = new StringField(grid, "需求单号", "TBNo_", 6);
            AbstractField col2 = new StringField(grid, "单序", "It_", 3);
            col2.setAlign("center");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            AbstractField col4 = new DoubleField(grid, "需求数量", "Num_");
            AbstractField col5 = new DoubleField(grid, "已领数量", "TakeNum_");
            AbstractField col6 = new DoubleField(grid, "未领数量", "DiffNum");
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "备注", "Remark_", 12);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // On a phone the columns are regrouped into four lines and an empty result shows a
            // no-data notice; on a PC the remark line is hidden when Remark_ is empty.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, select, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }
            return jspPage;
        }
    }

    /**
     * Handles the import post: each chosen requirement line becomes a detail line of the open
     * document, and the result goes back as JSON with msg, and on success num and menu.
     */
    public IPage copyMLToBI() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        // 缓存处理
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBI.modify")) {
            // The target number is read straight from the modify buffer, so the page must have
            // been opened for this document first.
            String tbNo = buff.getString("tbNo");
    
            LocalService svr1 = new LocalService(this, "SvrTranBI.download");
            DataRow headIn1 = svr1.dataIn().head();
            headIn1.setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                // 失败情况
                map.put("msg", svr1.message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            DataSet dsBI = svr1.dataOut();
    
            // Each products value is "<requirement number>`<line>"; a missing parameter ends with
            // a message and saves nothing.
            String[] products = getRequest().getParameterValues("products");
            if (products == null) {
                // 失败情况
                map.put("msg", "提交的数据为空！");
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            for (String item : products) {
                String tbNoML = item.split("`")[0];
                String tbNoML_it = item.split("`")[1];
                DataRow headIn = new DataRow();
                headIn.setValue("TBNo_", tbNoML);
                headIn.setValue("It_", tbNoML_it);
    
                // searchML is called with the exact number and line, and the current row of its
                // output is used as the source.
                ServiceSign svr = StockServices.SvrTranBI.searchML.callLocal(this, headIn);
                if (svr.isFail()) {
                    // 失败情况
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                DataSet data = svr.dataOut();
                // The two arrays line up by position: the source Stock_ is written to CurStock_,
                // and the other fields keep their names.
                String[] sourceFields = new String[]{"PartCode_", "Desc_", "Spec_", "CWCode_",
                        "Unit_", "OriUP_", "Stock_", "UPControl_", "Remark_"};
                String[] targetFields = new String[]{"PartCode_", "Desc_", "Spec_", "CWCode_",
                        "Unit_", "OriUP_", "CurStock_", "UPControl_", "Remark_"};
    
                // A requirement line already linked through OrdNo_/OrdIt_ stops the whole request;
                // lines appended earlier in this loop are not saved because modify is never
                // reached.
                if (dsBI.locate("OrdNo_;OrdIt_", new Object[]{tbNoML, tbNoML_it})) {
                    // 失败情况
                    map.put("msg", String.format("需求单号%s 序 %s 已存在！", tbNoML, tbNoML_it));
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                dsBI.append();
                dsBI.copyRecord(data.current(), sourceFields, targetFields);
                //前端界面需求栏位
                dsBI.setValue("CorpNo_", getCorpNo());
                dsBI.setValue("TBNo_", tbNo);

                // The new It_ is the record position after append, for example 4 for a document
                // that already has 3 lines.
                dsBI.setValue("It_", dsBI.recNo());
                // The quantity is the requirement's DiffNum, the amount not yet taken.
                dsBI.setValue("Num_", data.getDouble("DiffNum"));
                dsBI.setValue("SpareNum_", 0);

                dsBI.setValue("OrdNo_", tbNoML);
                dsBI.setValue("OrdIt_", tbNoML_it);
    
                // 单价、金额
                dsBI.setValue("OriAmount_", dsBI.getDouble("Num_") * dsBI.getDouble("OriUP_"));
                dsBI.setValue("Final_", false);
                dsBI.setValue("CostUP_", 0);
                dsBI.setValue("Rate1_", 1);
                dsBI.setValue("Num1_", dsBI.getDouble("Num_") / dsBI.getDouble("Rate1_"));
            }
    
            // One modify call saves every appended line together; if it fails, none of them is
            // stored.
            ServiceSign svr2 = StockServices.SvrTranBI.modify.callLocal(this, dsBI);
            if (svr2.isFail()) {
                // 失败情况
                map.put("msg", svr2.message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            // The shopping record gets the new line count, and the JSON also returns that count
            // and a rebuilt menu bar.
            Application.getBean(this, ShoppingImpl.class).write(TBType.BI, tbNo, dsBI.size());
            //获取数量并传递给前端
            map.put("msg", "添加成功！");
            map.put("num", dsBI.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(new Gson().toJson(map));
        }
        return jspPage;
    }

    /**
     * Saves the edit page: the posted header values and the editable line fields are merged onto a
     * fresh download, and the result is sent to SvrTranBI.modify.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The data parameter is the page's data set as JSON, holding the header and the edited
        // lines.
        dataSet.setJson(val);
        boolean cwctrl = EnableTranDetailCW.isOn(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBI.modify")) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
    
            // 更新前再次从数据库下载最新的单据资料
            LocalService svr1 = new LocalService(this, "SvrTranBI.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
    
            // 表头修改同步
            dataOut.head().copyValues(dataSet.head());
    
            // 需要拷贝的栏位
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("Num_", "Remark_", "CurStock_")) {
                defs.add(code);
            }
    
            // 依次修改明细记录
            dataSet.first();
            // Each posted line must match a stored It_; the first one that does not aborts the
            // save before anything is written.
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // The line warehouse is taken from the post only when the EnableTranDetailCW
                // option is on and the posted set has CWCode_.
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
            }
    
            // Success and service failure return a JsonPage, while the earlier checks print the
            // message directly and return null.
            ServiceSign svr = StockServices.SvrTranBI.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    // 选择商品
    public IPage selectProduct() throws TBNotSupportException {
        // The product picker gets the cached header warehouse as the CWCode_ filter and BI as the
        // document type.
        SelectPage gather = SelectPageFactory.get(this, "FrmTranBI.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("cwCode"), "TB_", TBType.BI.name());
    }

    /**
     * Removes the lines whose It_ values are posted as "it" and saves the document; values with no
     * matching line are skipped.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        // 从缓存中获取单号
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBI.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
    
            ResultMessage rm = new ResultMessage();
            // 再下载一份，得到 dsAF
            ServiceSign svr1 = StockServices.SvrTranBI.download.callLocal(this, DataRow.of("TBNo_", tbNo));
    
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsAF = svr1.dataOut();
    
            // 删除请求中指定序号的明细
            String[] its = getRequest().getParameterValues("it");
            // With no "it" values nothing is deleted, but modify is still called with the
            // unchanged download.
            if (its != null) {
                for (String it : its) {
                    if (dsAF.locate("It_", it)) {
                        dsAF.delete();
                    }
                }
            }
    
            // 更新 dsAF 回数据库
            ServiceSign svr2 = StockServices.SvrTranBI.modify.callLocal(this, dsAF);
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

    // 设置选购单 -> 单据的对应位置
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // An empty selection returns at once, leaving the handle without a message or result.
        if (items.size() == 0) {
            return;
        }

        // Any exception in the block is turned into a message on the handle instead of
        // propagating.
        try {
            // 准备单据头中需要使用到的资料
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBI.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if (Utils.isEmpty(tbNo)) {
                    sh.addMessage("缓存出错，找不到您的领料单号！");
                    return;
                }

                ServiceSign svr = StockServices.SvrTranBI.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet dsBI = svr.dataOut();
                DataRow headBI = dsBI.head();
                // 单据头的仓别
                String WHCode = headBI.getString("WHCode_");

                // The header warehouse must appear in the default part warehouse list; otherwise
                // no item is added.
                ServiceSign svr1 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }
                if (!svr1.dataOut().locate("CWCode_", headBI.getString("WHCode_"))) {
                    sh.addMessage("出库仓别仓别不存在");
                    return;
                }

                boolean cwctrl = EnableTranDetailCW.isOn(this);
                String[] sourceFields = {"Desc_", "Spec_", "Unit_", "OriUP_", "Stock_"};
                String[] targetFields = {"Desc_", "Spec_", "Unit_", "OriUP_", "CurStock_"};
                // 遍历选购的商品
                for (ShopRecord item : items) {
                    // 尝试覆写或插入明细
                    String partCode = item.getPartCode();
                    DataRow headIn2 = new DataRow();
                    headIn2.setValue("TB_", TBType.BI.name());
                    headIn2.setValue("CWCode_", WHCode);
                    headIn2.setValue("PartCode_", partCode);

                    // Each product is looked up in the header warehouse, and the current row of
                    // that output is used as its data.
                    ServiceSign svr2 = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn2);
                    if (svr2.isFail()) {
                        sh.addMessage(svr2.message());
                        return;
                    }
                    double num = item.getNum();
                    DataSet data = svr2.dataOut();
                    // A part already on the document only gets its quantity raised, for example 3
                    // + 2 = 5; otherwise a new line is appended, and its It_ is its record
                    // position.
                    if (dsBI.locate("PartCode_", partCode)) {
                        dsBI.setValue("Num_", dsBI.getDouble("Num_") + num);
                    } else {
                        dsBI.append();
                        dsBI.copyRecord(data.current(), sourceFields, targetFields);
                        dsBI.setValue("Num_", num);
                        dsBI.setValue("SpareNum_", 0);
                        dsBI.setValue("CorpNo_", dsBI.head().getString("CorpNo_"));
                        dsBI.setValue("It_", dsBI.recNo());
                        dsBI.setValue("TBNo_", tbNo);
                        dsBI.setValue("PartCode_", partCode);

                        // 判断仓别是否启用，如果启用，使用选接（配件库存中可领料仓别），如果不启用，使用头档默认
                        if (cwctrl) {
                            dsBI.setValue("CWCode_", data.getString("CWCode_"));
                        } else {
                            dsBI.setValue("CWCode_", WHCode);
                        }
                        dsBI.setValue("CostUP_", 0);
                        dsBI.setValue("Final_", false);
                        dsBI.setValue("Rate1_", 1);
                        dsBI.setValue("Num1_", dsBI.getDouble("Num_") / dsBI.getDouble("Rate1_"));
                    }
                    // The amount is recomputed for new and merged lines from the looked-up OriUP_
                    // and the line's new quantity, for example 4 × 5 = 20.
                    dsBI.setValue("OriAmount_", data.getDouble("OriUP_") * dsBI.getDouble("Num_"));
                }

                // Every selected item is saved in one modify call; an item that fails its lookup
                // returns earlier, so none of the selection is saved.
                ServiceSign svr2 = StockServices.SvrTranBI.modify.callLocal(this, dsBI);
                if (svr2.isFail()) {
                    sh.addMessage(svr2.message());
                    return;
                }
                
                // On success the handle reports the document number and line count, and the
                // shopping record gets the same count.
                sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                sh.setResult(true);
                sh.setNum(dsBI.size());

                // 向购物车内写入本订单的商品个数
                Application.getBean(this, ShoppingImpl.class).write(TBType.BI, tbNo, dsBI.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // 总窗体上打印的报表
    private void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        // Adds the print link only for Status_ "1"; the query parameters carry everything
        // sendPrint needs.
        String status = head.getString("Status_");
        if ("1".equals(status)) {
            UrlRecord url2 = section.addUrl();
            url2.setName("打印杂项领料单");
            url2.setSite("FrmTranBI.sendPrint");
            url2.putParam("service", export.getService());
            url2.putParam("status", status);
            url2.putParam("key", export.getKey());
            url2.putParam("tbNo", tbNo);
            // Both class and printClassName are TExportTranBI; sendPrint reads them into different
            // buffer and parameter entries.
            url2.putParam("class", "TExportTranBI");
            url2.putParam("printClassName", "TExportTranBI");
        }
    }

    // 选择打印机
    public IPage sendPrint() {
        // 缓存处理
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            // Fills the FrmSendPrint buffer with the print command, the document, the table name
            // and a return URL to modify, then redirects there.
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranBI.modify?tbNo=%s", tbNo);
    
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BI.name());
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl", url);
    
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name is used as a JSON key with an empty value; the other keys carry
            // the service, export key, number and class.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Routes function ids through callDefault, with no handling specific to this form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
