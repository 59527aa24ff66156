/*
 * Serves the web pages and endpoints for goods disassembly/assembly slips of type AL. These cover
 * the list page, slip editing, body rows, product picking, lot numbers and anti-counterfeit
 * security codes. Each public method handles one request under the TFrmTranAL.<method> route and
 * calls the stock services locally. Body edits usually follow one pattern: download the whole
 * slip, change rows in memory, then send the full data set back to the modify service. Pages share
 * state through per-user MemoryBuffers keyed by route name, holding the current tbNo, the
 * warehouse codes, the stock-in/out flag and a one-shot msg. A redirect writes that msg and the
 * target page shows it and clears it.
 */
package site.obvoro.stock.al;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.ExternalUrl;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.trade.purchase.ShoppingRecord;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.other.UIInputText;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.stock.lotNo.LotNo_AL;

/**
 * A prototype-scoped Spring bean, so every container lookup builds a new instance. The class also
 * implements ShoppingForm, so addDetail can fetch it by the bean name "TFrmTranAL" and hand cart
 * items to appendBody.
 */
@Webform(module = "TStock", name = "商品拆装单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.al")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-11-13")
public class TFrmTranAL extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page: a search form, then a service query, then either phone chunks or a PC
     * grid, then the toolbar, then any pending message.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品拆装单");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加单据", "TFrmTranAL.appendStep1");
        // This buffer, keyed "TFrmTranAL", is the list page's own state. repair and appendHead
        // also write a msg into it before redirecting here, and the end of this method shows that
        // msg once.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });
            // Default search values for fields that neither the buffer nor the request supplies:
            // today as both ends of the date range, slip number pattern AL*, status -2 and a
            // 500-row cap.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("TBNo_", "AL*");
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.action("TFrmTranAL");
            // Phones get the default-hidden display mode and the phone template, PCs get the
            // selectable mode and the PC template. The chosen ordinal is then applied to the
            // optional search blocks below.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + ("_execute_search_phone"));
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + ("_execute_search_pc"));
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style
                    .getString("拆装单号", "TBNo_"));
            search.addBlock(style
                    .getDateRange("日期范围", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getString("作业部门", "DeptCode_")
                    .dialog("showDepartmentDialog").readonly(true)).display(display);
            search.addBlock(style.getString("发货仓库", "WHCode0_")
                    .dialog(DialogConfig.showPartStockDialog()).readonly(true)).display(display);
            search.addBlock(style.getString("入库仓库", "WHCode1_")
                    .dialog(DialogConfig.showPartStockDialog()).readonly(true)).display(display);
            search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())).display(display);
            search.addBlock(style.getCodeName("更新人员", "UpdateUser_", DialogConfig.showUserDialog())).display(display);
            search.addBlock(StatusField.get("Status_"));
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            // loadConfig must run before readAll, so that stored layout settings exist when the
            // request values and the "submit" flag are read into the form's dataRow.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The service input is a copy of the search row plus TB_ set to the AL type name. The
            // form's own dataRow keeps only what the user entered.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("TB_", TBType.AL.name());
            ServiceSign svr = StockServices.TAppTranAL.findDownload.callLocal(this, headIn);
            // On failure the page returns at once with the service message. No grid or toolbar is
            // built, and any buffered msg stays for the next visit.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phones get stacked blocks per record and PCs get a tabular grid. Both read the same
            // dataOut.
            if (getClient().isPhone()) {
                // 手机端以区块方式显示
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                // 第1层
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getIt());
                // The supplier lambda reads TBNo_ from dataOut's current row, so it must run while
                // the chunk is positioned on each record. Each slip number then links to
                // TFrmTranAL.modify with its own tbNo.
                block3.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAL.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                // 第2层
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getString2("部门名称", "DeptName"));
                block21.slot1(chunkStyle.getString2("拆装日期", "TBDate_"));
                block21.slot2(chunkStyle.getString2("发货仓库", "WHCode0_"));

                // 第3层
                VuiBlock3201 block31 = new VuiBlock3201(chunk);
                block31.slot0(chunkStyle.getString2("入库仓库", "WHCode1_"));
                block31.slot1(chunkStyle.getNumber("印数", "PrintTimes_"));
                block31.slot2(chunkStyle2.getUserField("建档人员", "AppUser_", "AppName"));

                // 第4层
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle2.getUserField("更新人员", "UpdateUser_", "UpdateName").row());

                // 第5层
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString2("更新时间", "UpdateDate_"));
            } else {
                // 产生表格显示
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                AbstractField col1 = new TBNoField(grid, "拆装单号", "TBNo_", "Status_").setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmTranAL.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, "拆装日期", "TBDate_");
                new StringField(grid, "部门名称", "DeptName", 6);
                new StringField(grid, "发货仓库", "WHCode0_", 5);
                new StringField(grid, "入库仓库", "WHCode1_", 5);
                new StringField(grid, "印数", "PrintTimes_", 3).setAlign("center");
                DateTimeField col7 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
                UserField col8 = new UserField(grid, "建档人员", "AppUser_", "AppName");
                UserField col9 = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName");

                // The second grid line under each record holds a blank cell and the remark. The
                // blank cell sits under the It column, which is why the column span below
                // subtracts one.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_");

                // The operation column is only created when at least one row has Status_ 0.
                // Otherwise the grid has no empty repair column.
                if (dataOut.locate("Status_", 0)) {
                    var opera = new OperaField(grid);
                    opera.setShortName("").setWidth(6);
                    opera.createUrl((record, url) -> {
                        // The same OperaField object is reused for every row, so its caption is
                        // set per record. Status 0 rows get the repair link to TFrmTranAL.repair,
                        // and all other rows get an empty caption.
                        if (record.getInt("Status_") == 0) {
                            opera.setValue("修复异常数据");
                            url.setSite("TFrmTranAL.repair");
                            url.putParam("tbNo", record.getString("TBNo_"));
                            if (getClient().isPhone()) {
                                grid.addLine().addItem(opera);
                            }
                        } else {
                            opera.setValue("");
                        }
                    });
                }
                // The update time and the two user columns are passed as adjustable items. The
                // last argument tells the column manager whether the grid holds any rows.
                List<AbstractField> items = new ArrayList<>();
                items.add(col7);
                items.add(col8);
                items.add(col9);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmTranAL", items, grid.dataSet().size() > 0);

                // For each rendered line whose fields include Remark_, the line is shown only when
                // the current record's remark is non-empty. This hides the second line for rows
                // without remarks.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().indexOf("Remark_") > -1) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                });

                // The remark cell spans every master-line column except the first. With 10 master
                // columns, for example, it spans 9, so it lines up after the blank cell under the
                // It column.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmTranAL");

            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord url1 = section1.addUrl();
            url1.setName("商品库存管理").setSite("TFrmPartStock");
            // The grid-customisation link is offered only on PC, because setExecuteCustomGrid
            // edits grid columns that the phone chunk layout does not use.
            if (!getClient().isPhone()) {
                UrlRecord divUrl = section1.addUrl();
                divUrl.setName("表格自定义");
                divUrl.setSite("TFrmTranAL.setExecuteCustomGrid");
            }

            // The one-shot message from repair or appendHead is displayed and then blanked. This
            // keeps it from showing again on a refresh.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Calls the repair service for one slip, then redirects to the list. Both success and failure
     * put their text in the list buffer's msg, and execute displays it after the redirect.
     */
    public IPage repair() {
        // 异常数据的修改 拆装单号
        String tbNo = getRequest().getParameter("tbNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL")) {
            ServiceSign svr = StockServices.TAppTranAL.RepairAL.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAL");
            } else {
                buff.setValue("msg", String.format("拆装单-%s异常数据修复完成!", tbNo));
                return new RedirectPage(this, "TFrmTranAL");
            }
        }
    }

    /**
     * Delegates the whole edit page to TFrmTranAL_modify_document, giving it the form identity and
     * the service names it uses to download, save and change the status of a slip.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAL", "商品拆装单");

        //  表单内容
        UIComponent document = jspPage.getContent();

        TFrmTranAL_modify_document build = new TFrmTranAL_modify_document(this, jspPage, document);
        build.setFormId("TFrmTranAL");
        build.setFormName("商品拆装单");
        build.setServiceDownload("TAppTranAL.download");
        build.setServiceModify("TAppTranAL.modify");
        build.setServiceUpdateStatus("TAppTranAL.update_status");
        return build.execute();
    }

    /**
     * Reads the status parameter with Integer.valueOf, so a missing or non-numeric status raises
     * NumberFormatException before the lot-number bean is called.
     */
    public IPage selectLotNo() {
        int status = Integer.valueOf(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        LotNo_AL lnAl = Application.getBean(this, LotNo_AL.class);
        return lnAl.selectLotNo(this, tbNo, status);
    }

    /**
     * An AJAX endpoint: it prints a ResultMessage straight to the response instead of returning a
     * page. The posted JSON must decode to at least one row, or the request is refused with a "no
     * changes" message.
     */
    public void saveLotNo() throws IOException {
        // 保存批号
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }

        // The slip number comes from the modify page's buffer, not from the request. The modify
        // page must therefore have stored tbNo before lot numbers can be saved.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
            String tbNo = buff.getString("tbNo");

            LocalService svr = new LocalService(this, StockServices.TAppTranAL.saveLotNo.id());
            // 单头
            svr.dataIn().head().setValue("TBNo_", tbNo);

            // 单身
            DataSet dataIn = svr.dataIn();
            // Only PartCode_ and LotNo_ are copied from each posted row into the service body. Any
            // other posted columns are dropped.
            for (dataSet.first(); dataSet.fetch(); ) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current(), "PartCode_", "LotNo_");
            }

            // The result flag stays false unless the service succeeds. The same ResultMessage is
            // printed in both cases after the buffer closes.
            if (svr.exec()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else {
                result.setMessage(svr.message());
            }
        }
        getResponse().getWriter().print(result);
    }

    /**
     * Copies the slip named by copyTBNo through the copyTBNo service. Failure messages go to the
     * modify buffer and redirect back to the modify page.
     */
    public IPage copyAL() {
        // 复制一张跟当前拆装单内容一致的新拆装单
        String copyTBNo = getRequest().getParameter("copyTBNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
            ServiceSign svr = StockServices.TAppTranAL.copyTBNo
                    .callLocal(this, DataRow.of("TBNo_", copyTBNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAL.modify");
            } else {
                // On success the service head carries the new slip number. The redirect opens that
                // new slip, and the confirmation text waits in the modify buffer.
                String newTBNo = svr.dataOut().head().getString("TBNo_");
                buff.setValue("msg", String.format("新拆装单 %s 复制完成！", newTBNo));
                return new RedirectPage(this, "TFrmTranAL.modify?tbNo=" + newTBNo);
            }
        }
    }

    /**
     * Creates a BR slip from the AL slip currently open in the modify buffer. An empty buffered
     * tbNo stops the request before any service call.
     */
    public IPage createBR() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "拆装单号为空，请重新进入拆装单");
                return new RedirectPage(this, "TFrmTranAL.modify");
            }

            ServiceSign svr = StockServices.TAppTranAL.createBR.
                    callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAL.modify");
            }

            // On success the user goes to the BR form's modify page for the new number. No msg is
            // written, because that page belongs to a different form.
            String newTBNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "TFrmTranBR.modify?tbNo=" + newTBNo);
        }
    }

    /**
     * Saves edits by merging: the full slip is downloaded, the posted head overwrites its head,
     * and only five body fields are overwritten for rows matched by It_. Rows that were not posted
     * keep their stored values.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // Validation errors are printed directly and the method returns null. Only the final
            // outcome is returned as a JsonPage.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            // 先从服务获取整张单据
            ServiceSign svr1 = StockServices.TAppTranAL.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();
            // copyValues takes every posted head field, so any head column the client sends
            // replaces the downloaded value.
            dataOut.head().copyValues(dataSet.head());	// 拷贝单头内容
            // The whitelist of body fields a client may change. Other downloaded columns, such as
            // PartCode_ or Type_, stay as the service returned them.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "OriUP_", "OriAmount_", "Remark_")) {
                defs.add(code);
            }
            // Each posted row is matched to a downloaded row by It_. One unmatched sequence number
            // aborts the whole save before the modify service is called. For example, posting It_
            // 7 to a slip with rows 1–5 reports that record 7 cannot be found.
            for (dataSet.first(); dataSet.fetch(); ) {
                if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                    dataOut.copyRecord(dataSet.current(), defs);
                } else {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
            }

            // A new data set gets the merged head and all merged rows, so the modify service
            // receives the complete slip rather than only the edited rows.
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);
            ServiceSign svr = StockServices.TAppTranAL.modify.callLocal(this, dataIn);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            // The saved warehouses are cached whether or not the save succeeded. selectProduct,
            // appendLotNoDetail and appendALBody later read WHCode0_ from this buffer.
            buff.setValue("WHCode0_", dataOut.head().getString("WHCode0_"));
            buff.setValue("WHCode1_", dataOut.head().getString("WHCode1_"));
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Deletes several body rows at once, identified by repeated "it" parameters, and answers with
     * JSON. If no "it" values arrive, the downloaded slip is sent back to modify unchanged.
     */
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();
            // 首先从服务获取整张单据
            ServiceSign svr1 = StockServices.TAppTranAL.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(true);
                return new JsonPage(this).setData(rm);
            }
            DataSet dsAL = svr1.dataOut();

            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    // locate moves the cursor to the matching row, so the delete that follows
                    // removes that row. A sequence number not on the slip is skipped silently.
                    if (dsAL.locate("It_", it)) {
                        // When the FrmPartSecurity menu is enabled, the row's security-code link
                        // is changed first. isOkElseThrow then aborts the method with an exception
                        // before the modify call, so none of this request's deletions are saved.
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt
                                    .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AL.name()))
                                    .isOkElseThrow();
                        }
                        dsAL.delete();// 删除单身1笔
                    }
                }
            }
            // The remaining rows are posted in one modify call. Deleted rows are gone from dsAL,
            // and that is how the service sees the deletion.
            ServiceSign svr2 = StockServices.TAppTranAL.modify.callLocal(this, dsAL);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage("删除成功！");
                rm.setResult(true);
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Builds the single-row editor for one body line. BuildModifyRecord loads the row with
     * TAppTranAL.download and saves it with TAppTranAL.modify, and the overrides only supply the
     * script, fields and help text.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAL", "商品拆装单");
        header.addLeftMenu("TFrmTranAL.modify", "商品拆装单");
        header.setPageTitle("商品拆装单单身");

        // 维护单身
        return new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent content, UIFormVertical form) {
                // The row's Status_ is passed to page_main in the page script, so the client-side
                // code can act on the slip state.
                DataRow ds = form.current();
                jspPage.addScriptFile("js/stock/al/TFrmTranAL_modifyBody.js");
                jspPage.addScriptCode(html -> {
                    html.print("page_main(%s);", ds.getInt("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) {
                // Shows name and specification as one read-only text, joined with a full-width
                // comma only when Spec_ is non-empty. For example, Desc_ "Bolt" with Spec_ "M6"
                // prints "Bolt，M6".
                new StringField(form, "品名规格", "descSpec")
                        .createText((rs, html) -> {
                            String descSpec = rs.getString("Desc_");
                            String sepc = rs.getString("Spec_");
                            if (!"".equals(sepc))
                                descSpec += "，" + sepc;
                            html.println(descSpec);
                        }).setReadonly(true);
                new StringField(form, "单位", "Unit_").setReadonly(true);
                // The raw Type_ field is kept as a hidden input so its value travels with the
                // form. The visible Type column below only renders it as text.
                new StringField(form, "类别", "Type_").setHidden(true);

                StringField col2 = new StringField(form, "类别", "Type");
                // Type_ is a boolean: true prints stock-in (入库) and false prints stock-out (出库).
                // This matches the flag that appendBody stores.
                col2.createText((rs, html) -> {
                    if (rs.getBoolean("Type_"))
                        html.print("入库");
                    else
                        html.print("出库");
                });
                col2.setReadonly(true);

                new DoubleField(form, "仓别库存", "CurStock_").setReadonly(true);
                // Quantity and unit price call client-side oninput handlers, while the amount is
                // read-only. Those handlers live in the page script file added in initScript.
                new DoubleField(form, "数量", "Num_").setAutofocus(true).setOninput("Num_oninput()").setOnclick("this.select()");
                new DoubleField(form, "单价", "OriUP_").setOninput("OriUP_oninput()").setOnclick("this.select()");
                new DoubleField(form, "金额", "OriAmount_").setReadonly(true);
                new StringField(form, "备注", "Remark_");
            }

            @Override
            public void beforePost(DataSet ds) {
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("维护商品拆装单单身");
            }
        }.build(jspPage, this, "TFrmTranAL", "TAppTranAL.download", "TAppTranAL.modify");
    }

    /**
     * The single-row, redirecting form of deleteBody: one "it" parameter, the same security-code
     * step, and results written as msg to the modify buffer.
     */
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ServiceSign svr1 = StockServices.TAppTranAL.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAL.modify");
            }

            DataSet dataOut = svr1.dataOut();
            String it = getRequest().getParameter("it");
            // If the row is not found, nothing is deleted and the unchanged slip is still sent to
            // modify.
            if (dataOut.locate("It_", it)) {
                if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                    PdmServices.SvrPartSecurity.changeSecurityIt
                            .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AL.name()))
                            .isOkElseThrow();
                }
                dataOut.delete();// 删除单身1笔
            }

            ServiceSign svr2 = StockServices.TAppTranAL.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranAL.modify");
    }

    /**
     * Starts a new slip in two steps. It fills the department-picker's buffer with a title, a back
     * page and the target route appendHead, then redirects to SelectDeptInfo.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", "登记拆装单，第一步：选择部门");
            buff.setValue("proirPage", TFrmTranAL.class.getSimpleName());
            buff.setValue("selectTarget", TFrmTranAL.class.getSimpleName() + ".appendHead");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Creates the slip header. It reads deptCode from the request or this method's buffer, and it
     * keeps a second handle on the list buffer so failures can be reported on the list page.
     */
    public IPage appendHead() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmTranAL.class.getSimpleName() + ".appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     TFrmTranAL.class.getSimpleName())) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            // 取出用户默认仓库
            String whCode0 = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            String whCode1 = Application.getBean(LocalDefaultWHIn.class).getValue(this);

            TWHControl control = TWHControl.getWHControl(this);
            // When warehouse control is whcNone the fallback is the literal 仓库 (warehouse).
            // Otherwise it is the company's default DefaultCWCode value.
            String def = control == TWHControl.whcNone ? "仓库" : DefaultCWCode.getString(this);
            if ("".equals(whCode0))
                whCode0 = def;
            if ("".equals(whCode1))
                whCode1 = def;

            // A new slip starts dated today, with the current user as SalesCode_, Status_ 0 and
            // Final_ false. The append service assigns the number.
            DataRow headIn = new DataRow();
            headIn.setValue("TB_", TBType.AL.name());
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("SalesCode_", getUserCode());
            headIn.setValue("WHCode0_", whCode0);
            headIn.setValue("WHCode1_", whCode1);
            headIn.setValue("Status_", 0);
            headIn.setValue("Final_", false);
            ServiceSign svr = StockServices.TAppTranAL.append.callLocal(this, headIn);
            if (svr.isFail()) {
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAL");
            }
            // The new number comes from the service head and opens straight in the modify page.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranAL.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * The product picker for the open slip. Footer buttons post the checked parts as stock-out
     * (false) or stock-in (true) lines, with the quantity from the small input that defaults to 1.
     */
    public IPage selectProduct() {
        // 选择商品代号
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAL", "商品拆装单");
        header.addLeftMenu("TFrmTranAL.modify", "修改");
        header.setPageTitle("选择商品料号");
        setName("选择商品料号");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        UIText txt = new UIText(footer);
        txt.setText("&nbsp;数量：");

        UIInputText inputNum = new UIInputText();
        inputNum.setValue("1").setStyle("width:3em;").setOwner(footer);
        if (getClient().isPhone()) {
            footer.addButton("出库", "javascript:postDismountingPart(false);");
            footer.addButton("入库", "javascript:postDismountingPart(true);");
        } else {
            footer.addButton("增加出库商品", "javascript:postDismountingPart(false);");
            footer.addButton("增加入库商品", "javascript:postDismountingPart(true);");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TWebGatherProducts");

        // Two buffers are in play. buff1 holds this picker's search state, and buff2 is the modify
        // page's buffer, read only for the out warehouse WHCode0_.
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAL.selectProduct")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAL.modify")) {

                jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
                jspPage.addScriptCode((html) -> {
                    // Whether a cart record exists for type AL is computed when the script is
                    // written and passed to select_main.
                    boolean shopStatus = Application.getBean(this, ShoppingImpl.class).
                            read(TBType.AL) != null;
                    html.println("select_main(%b, '%s');", shopStatus, TBType.AL.name());
                    html.println("trCheck();");
                    html.println("addShortcuts();");
                    html.println("$('#num').click(function(){this.select();});");
                });

                // 料号查询
                StringBuilder strBuffer = new StringBuilder();
                // Builds a backtick-separated key/value string and then drops the trailing
                // backtick. For TB_ AL and warehouse W1 it stores "TB_`AL`CWCode_`W1".
                strBuffer.append("TB_").append("`").append(TBType.AL.name()).append("`");
                strBuffer.append("CWCode_").append("`").append(buff2.getString("WHCode0_")).append("`");
                buff1.setValue("params",
                        strBuffer.toString().substring(0, strBuffer.toString().length() - 1));
                buff1.setValue("serviceCode", "TAppPartStock.SelectProduct");

                // 产生程序栏功能表
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                dataIn.setValue("MaxRecord_", 500);
                search.action("TFrmTranAL.selectProduct").buffer(buff1).dataRow(dataIn).strict(false);

                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + ("_selectProduct_search"));
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + ("_selectProduct_search_pc"));
                }

                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(
                        new SsrFormStyleExtends().getCustomSearchButton(
                                formStyle.getString("商品查询", "SearchText_").autofocus(true), "MaxRecord_"));

                // The same type, warehouse and service code are also packed as JSON into a hidden
                // auiParams block, so the client can repeat the product query.
                DataRow row1 = new DataRow();
                row1.setValue("tb", TBType.AL.name()).setValue("CWCode_",
                        buff2.getString("WHCode0_"));
                row1.setValue("serviceCode", "TAppPartStock.SelectProduct");
                dataIn.setValue("auiParams", row1.json());
                search.buffer().setValue("auiParams", row1.json());
                search.addBlock(formStyle.getHiddenField("auiParams", "auiParams"));
                search.addBlock(formStyle.getString("商品品牌", "Brand_")
                        .dialog(DialogConfig.showBrandDialog())
                        .placeholder("请点击选择商品品牌")).display(display);
                search.addBlock(formStyle.getString("商品类别", "PartClass_")
                        .dialog(DialogConfig.showProductClassDialog())
                        .placeholder("请点击选择大类").readonly(true));
                search.addBlock(formStyle.getString("品名搜索", "Desc_"));
                search.addBlock(formStyle.getString("规格搜索", "Spec_"));
                search.addBlock(formStyle.getString("售价范围", "listUP")
                        .placeholder("起始售价 - 截止售价")).display(display);
                search.addBlock(formStyle.getBoolean("库存不等于零", "Stock_")).display(display);
                search.loadConfig(this);
                // readAll reports whether the search was submitted. The product query runs only on
                // submit or when a pageno parameter is present, so a first visit shows an empty
                // grid.
                boolean button = search.readAll(getRequest(), "submit");

                // 商品
                DataSet dataOut = new DataSet();
                if (button || getRequest().getParameter("pageno") != null) {
                    DataRow headIn = new DataRow();
                    headIn.copyValues(search.dataRow());
                    headIn.setValue("TB_", TBType.AL.name());
                    // Classify_ is sent as 1 to the product service, and CWCode_ is forced to the
                    // slip's out warehouse regardless of the search row.
                    headIn.setValue("Classify_", 1);
                    headIn.setValue("CWCode_", buff2.getString("WHCode0_"));
                    // The class path from the dialog is split on "->" into up to three levels.
                    // "A->B->C" gives Class1_ A, Class2_ B and Class3_ C, and an empty value still
                    // yields one empty Class1_.
                    String[] partClass = search.dataRow().getString("PartClass_").split("->");
                    if (partClass.length > 0)
                        headIn.setValue("Class1_", partClass[0]);
                    if (partClass.length > 1)
                        headIn.setValue("Class2_", partClass[1]);
                    if (partClass.length > 2)
                        headIn.setValue("Class3_", partClass[2]);

                    ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    dataOut = svr.dataOut();
                }

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                AbstractField select = new CustomField(grid, "选择", 2).setAlign("center")
                        .setShortName("");
                select.setField("select");
                select.createText((record, html) -> {
                    // 料品型号记录没有复选框，只提供商品链接
                    if (record.getInt("Classify_") == 0) {
                        html.print(
                                "<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>",
                                record.getString("Code_"));
                    } else {
                        html.print("<span role='partCode' style='display: none;'>%s</span>",
                                record.getString("Code_"));
                    }
                });
                ItField it = new ItField(grid);

                StringField col1 = new StringField(grid, "品牌", "Brand_", 6);

                if (CorpConfig.showPartImage(this)) {
                    StringField col17 = new StringField(grid, "商品图片", "ImgUrl_", 5);
                    col17.createText((record, html) -> {
                        String url = record.getString("ImgUrl_");
                        if (!"".equals(url)) {
                            UIImage image = new UIImage();
                            image.setSrc(url).setWidth("100").setHeight("100");
                            image.output(html);
                        } else {
                            html.print("");
                        }
                    });
                }

                StringField col2 = new StringField(grid, "品名规格", "Code_", 12);
                col2.setShortName("");
                // Each badge is prepended in turn: off-shelf, promotion, classify label, then BOM.
                // The last one added appears first, so an off-shelf BOM item renders as "制 下架
                // desc".
                col2.createText((record, html) -> {
                    String readmeUrl = record.getString("ReadmeUrl_");
                    if (!"".equals(readmeUrl)) {
                        ExternalUrl url = new ExternalUrl(readmeUrl);
                        html.println("<a href=\"%s\"><img src='%s'></a>", url.getUrl(),
                                ImageConfig.TAOBAO());
                    }
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranSP.productDetail");
                    url.putParam("partCode", record.getString("Code_"));
                    url.setTarget("_blank");
                    String desc = record.getString("Desc_");
                    String spec = record.getString("Spec_");
                    if (!"".equals(spec))
                        spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);

                    boolean lowerShelf = record.getBoolean("LowerShelf_");
                    if (lowerShelf) {
                        desc = "<span style='border: 1px solid red; color: red; "
                                + "padding: 0px 0.125em; margin-right: 0.25em;'>"
                                + "下架</span>" + desc;
                    }

                    // The promotion badge appears when sales_ is positive or an SPNo_ is present.
                    if (record.getInt("sales_") > 0 || !"".equals(record.getString("SPNo_"))) {
                        desc = "<span style='border: 1px solid red; color: red; "
                                + "padding: 0px 0.125em; margin-right: 0.25em;'>"
                                + "促</span>" + desc;
                    }

                    // Rows with Classify_ above zero get an action parameter on their detail link.
                    // Their badge reads 型号 for 1 and 子项 for 2, and any other value gives an empty
                    // badge.
                    if (record.getInt("Classify_") > 0) {
                        url.putParam("action", "TFrmTranAL.selectProduct");
                        StringBuilder classify = new StringBuilder();
                        classify.append("<span style='border: 1px solid red; color: red; ");
                        classify.append("padding: 0px 0.125em; margin-right: 0.25em;' ");
                        classify.append("onclick='return false;'>");
                        if (record.getInt("Classify_") == 1) {
                            classify.append("型号");
                        } else if (record.getInt("Classify_") == 2) {
                            classify.append("子项");
                        }
                        classify.append("</span>");
                        desc = classify.toString() + desc;
                    }

                    if (record.getInt("BomLevel_") > 0)
                        desc = "<span style='border: 1px solid red; color: red; "
                                + "padding: 0px 0.125em; margin-right: 0.25em;'>制</span>"
                                + desc;
                    url.setName(desc);
                    html.println("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(),
                            url.getTarget(), url.getName(), spec);
                });
                AbstractField col7 = new StringField(grid, "单位", "Unit_", 3);
                AbstractField col3 = new DoubleField(grid, "库存量", "Stock_", 3);
                AbstractField col6 = new StringField(grid, "标准价", "GoodUP_", 3).setAlign("right");
                AbstractField col4 = new StringField(grid, "包装", "Unit1_", 3);
                AbstractField col5 = new DoubleField(grid, "包装量", "Rate1_", 3);
                AbstractField col8 = null;
                if (CorpConfig.showPartDefaultCW(this))
                    col8 = new StringField(grid, "储位", "DefaultCW_", 3);

                // On phones the grid is regrouped into five item lines per record, and an empty
                // result adds a no-data notice.
                if (getClient().isPhone()) {
                    if (dataOut.eof())
                        new UINoData(jspPage.getContent());
                    grid.addLine().addItem(select, it, col2);
                    grid.addLine().addItem(col1, col8).setTable(true);
                    grid.addLine().addItem(col3, col7).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
            }
            return jspPage;
        }
    }

    /**
     * Adds cart items to the open slip. A part already on the slip only gets its Type_ and current
     * stock refreshed, and its quantity is kept. A new part is looked up, appended and priced.
     * Every outcome is reported through the ShoppingHandle.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items)
            throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
            try (TranALRecord obj = new TranALRecord(this)) {
                boolean type = false;
                // The type flag comes from the request or the modify buffer. addDetail stores it
                // there first, and only the literal "true" means stock-in.
                String temp = jspPage.getValue(buff, "type");
                type = "true".equals(temp);

                String tbNo = buff.getString("tbNo");
                if (Utils.isEmpty(tbNo)) {
                    sh.addMessage("缓存出错，找不到您的拆装单号！");
                    return;
                }
                DataSet dsAL = obj.open(tbNo);

                // Stock-in lines measure stock in the in warehouse WHCode1_, and stock-out lines
                // use the out warehouse WHCode0_.
                String cwCode = dsAL.head().getString(type ? "WHCode1_" : "WHCode0_");

                // Positional mapping from product fields to slip fields. The only renamed field is
                // Code_, which becomes PartCode_.
                String[] sourceFields = {"Code_", "Desc_", "Spec_", "Unit_", "OriUP_"};
                String[] targetFields = {"PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_"};
                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();
                    double num = item.getNum();

                    // 如果单身内存在此料号
                    if (dsAL.locate("PartCode_", partCode)) {
                        // 则同步刷新类型、仓别库存，不修改数量
                        dsAL.setValue("Type_", type);
                        dsAL.setValue("CurStock_", getWHStock(partCode, cwCode));
                        continue;
                    }

                    // A failed lookup returns at once without calling obj.modify, so none of the
                    // items from this request are saved.
                    ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", partCode));
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }
                    DataSet dataSource = svr.dataOut();

                    // 查询单身内是否存在该料号，如果存在就加数量，不存在则增加一笔
                    if (dsAL.locate("PartCode_", partCode)) {
                        dsAL.setValue("Num_", dsAL.getDouble("Num_") + num);
                    } else {
                        dsAL.append();
                        dsAL.copyRecord(dataSource.current(), sourceFields, targetFields);

                        dsAL.setValue("CorpNo_", getCorpNo());
                        dsAL.setValue("TBNo_", tbNo);
                        // It_ is the row's position after the append. A slip that had three rows
                        // gives the new row It_ 4.
                        dsAL.setValue("It_", dsAL.recNo());
                        dsAL.setValue("Type_", type); // false 出库 true 入库
                        dsAL.setValue("CurStock_", getWHStock(partCode, cwCode));
                        dsAL.setValue("Num_", num);
                        dsAL.setValue("Remark_", "");
                        dsAL.setValue("Final_", false);
                    }
                    // The amount is quantity times unit price. For example, 3 × 2.5 stores
                    // OriAmount_ 7.5.
                    dsAL.setValue("OriAmount_", dsAL.getDouble("Num_") * dsAL.getDouble("OriUP_"));
                }
                // On a successful save, the row count is written to the handle and to the cart
                // record for type AL, so the menu badge shows the slip size.
                if (obj.modify()) {
                    sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                    sh.setResult(true);
                    sh.setNum(dsAL.size());
                    Application.getBean(this, ShoppingImpl.class).write(TBType.AL, tbNo,
                            dsAL.size());
                    return;
                }
                sh.addMessage(obj.getMessage());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Refreshes the stored stock figure for every body row. Each part is looked up in the
     * warehouse its Type_ selects, and only PartCode_ and CurStock_ pairs are sent to the
     * updateStock service.
     */
    public IPage updateStock() throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
            try (TranALRecord obj = new TranALRecord(this)) {
                String tbNo = getRequest().getParameter("tbNo");
                // Only an empty string is refused here. The outcome of the update is reported
                // through the modify buffer's msg.
                if ("".equals(tbNo)) {
                    buff.setValue("msg", "单号为空，无法更新！");
                    return new RedirectPage(this, "TFrmTranAL.modify");
                }
                DataSet dsAL = obj.open(tbNo);
                DataSet dataSet = new DataSet();
                while (dsAL.fetch()) {
                    boolean type = dsAL.getBoolean("Type_");
                    dataSet.append();
                    dataSet.setValue("PartCode_", dsAL.getString("PartCode_"));
                    dataSet.setValue("CurStock_", getWHStock(dsAL.getString("PartCode_"),
                            dsAL.head().getString(type ? "WHCode1_" : "WHCode0_")));
                }

                DataSet dataIn = new DataSet();
                dataIn.head().setValue("TBNo_", tbNo);
                dataIn.appendDataSet(dataSet);

                ServiceSign svr = StockServices.TAppTranAL.updateStock.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", "库存更新完成！");
                }
                return new RedirectPage(this, "TFrmTranAL.modify");
            }
        }
    }

    /**
     * Looks up one part's stock in one warehouse. Service failure becomes a WorkingException,
     * which callers either propagate or turn into messages, and success returns the head's Stock_
     * value.
     */
    private double getWHStock(String partCode, String CWCode) throws WorkingException {
        // 查询当前仓库库存
        DataRow headIn = new DataRow();
        headIn.setValue("PartCode_", partCode);
        headIn.setValue("CWCode_", CWCode);
        ServiceSign svr = StockServices.TAppPartStock.GetStockNum.callLocal(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        return svr.dataOut().head().getDouble("Stock_");
    }

    /**
     * Opens the shared column-customisation page for this list grid. The owner page and action tie
     * the saved layout to TFrmTranAL.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath("TFrmTranAL", "商品拆装单");
        page.setOwnerPage("TFrmTranAL");
        page.setAction("TFrmTranAL.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Writes a PDF directly to the response and returns null, so no page is rendered. A failed
     * report query is written as a PDF holding the service message.
     */
    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranAL.GetPrintReport1");
        if (svr.exec("TBNo_", tbNo)) {
            TranALReport export = new TranALReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * Sends a slip to the print router. Drafts (status "0") are blocked when report security is
     * on, or when the AL type does not allow draft printing. Otherwise the print request is staged
     * in the FrmSendPrint buffer.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");// 单据状态
            String tbNo = getRequest().getParameter("tbNo");// 单号
            // The return address after printing, or after a refusal, is this slip's modify page.
            String url = String.format("%s.modify?tbNo=%s", TFrmTranAL.class.getSimpleName(), tbNo);
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
                    // With report security on, a draft is refused without asking the options
                    // service. Refusal messages go to the modify buffer, because the redirect
                    // lands there.
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    } else {
                        LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                        svr.dataIn().head().setValue("TB_", TBType.AL.name());
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {// 如果未启用，并且当前单据未生效
                            buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }

            // The print router reads these buffer keys: command, slip number and type, printer
            // class, table name and the return URL.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));// 打印设计器类--exportClassName
            buff.setValue("tb", TBType.AL.name());
            buff.setValue("tableName", "TranD2H");
            buff.setValue("lastUrl", url);

            // Request parameters are forwarded as a JSON object. The print class name itself is
            // also added as a key with an empty value.
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));// 导出服务--exportServiceId
            params.put("exportKey", getRequest().getParameter("key"));// 导出key--exportKey
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * The security-code scanning page for one body row. Its form posts to securityGoods, which
     * redirects back here. The warn, success and msg flags in this page's buffer then drive a
     * sound and a message exactly once.
     */
    public IPage securityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品防伪码扫描");

        UIFooter footer = jspPage.getFooter();
        if (!getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("扫描：通过扫描增加防伪码");
            help.addLine("退回：通过扫描减少防伪码");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.securityCode")) {
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");

            // status decides whether scanning is locked, and num is the scan direction passed to
            // page_init.
            String status = jspPage.getValue(buff, "status");
            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode((html) -> {
                html.println("asyncSacn('content #form1');");
                html.println("page_init('%s');", num);
                html.println("clearNearHidden();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });

            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("TFrmTranAL.securityGoods");
            form.setCssClass("search security-code-search");
            form.setId("form1");

            // The slip number, row, type, part and warehouse are kept as hidden inputs. Each scan
            // post therefore carries the same context back through securityGoods.
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String type = jspPage.getValue(buff, "type");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");

            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("type").setValue(type);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);
            new UITextBox(form).setType("hidden").setName("cwCode").setValue(cwCode);
            // Lists the codes already linked to this slip row. For "in" rows the query is also
            // narrowed to the part code.
            LocalService svr = new LocalService(this, "SvrPartSecurity.download");
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("It_", it);
            svr.dataIn().head().setValue("Sort_", true);

            if ("in".equals(type))
                svr.dataIn().head().setValue("PartCode_", partCode);
            // This early return skips the flag-clearing steps below. warn set here stays true, so
            // the warning sound also plays on the next render.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                buff.setValue("warn", true);
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            StringField col1 = new StringField(form, "防伪码", "SecurityCode_");
            col1.setOnclick("this.select()");

            // For "in" rows the last scanned code goes to a read-only field and is blanked when
            // none are linked yet. For other rows it prefills the input.
            if ("in".equals(type)) {
                if (dataOut.eof())
                    buff.setValue("SecurityCode_", "");
                StringField col = new StringField(form, "上次扫描", "ABLastSecurityCode");
                col.setReadonly(true);
                form.current().setValue(col.getField(), jspPage.getValue(buff, "SecurityCode_"));
            } else form.current().setValue(col1.getField(), jspPage.getValue(buff, "SecurityCode_"));

            // The two radio values, 1 and -1, become num in securityGoods, where positive means
            // add and anything else means remove.
            StringField col2 = new StringField(form, "扫描", "num1");
            col2.setHtmType("radio").setValue("1");
            StringField col3 = new StringField(form, "退回", "num2");
            col3.setHtmType("radio").setValue("-1");

            // parseInt needs a numeric status. Status 1 makes the code input read-only and
            // disables the direction radios in the browser.
            if (Integer.parseInt(status) == 1) {
                col1.setReadonly(true);
                jspPage.addScriptCode((html) -> {
                    html.println("$('[name=num]').attr('disabled','disabled');");
                    html.println("$('[name=SecurityCode_]').val('');");
                });
            }

            // 提交按钮
            new ButtonField(form.getButtons(), "确定", "submit", "search").setHidden(true);

            // The count and the grid of linked codes appear only when some exist. The export
            // button also depends on that.
            if (!dataOut.eof()) {
                AbstractField fdCol = new StringField(form, "已扫笔数", "total");
                fdCol.setReadonly(true);
                form.current().setValue(fdCol.getField(), dataOut.size());

                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.getPages().setPageSize(1000);
                ItField col0 = new ItField(grid);
                DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
                col4.setShortName("");
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);
                StringField col6 = new StringField(grid, "防伪码", "SecurityCode_", 6);
                StringField col7 = new StringField(grid, "拆装单号", "TBNo_", 6);
                StringField col8 = new StringField(grid, "单序", "It_", 3);

                OperaField opera = null;
                // Deleting a linked code is offered only when status is not 1. On PC the opera
                // field stays null and is never added to a line.
                if (Integer.parseInt(status) != 1) {
                    opera = new OperaField(grid);
                    opera.setValue("删除").setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranAL.deleteSecurityAL");
                        url.putParam("securityCode", record.getString("SecurityCode_"));
                        url.putParam("partCode", record.getString("PartCode_"));
                    });
                }

                if (getClient().isPhone()) {
                    grid.addLine().addItem(col0, col4, opera);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }

                if (!getClient().isPhone()) {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("TFrmTranAL.exportSecurityCode")
                            .putParam("service", svr.service()).putParam("exportKey", svr.getExportKey())
                            .putParam("tbNo", tbNo).putParam("it", it);
                    footer.addButton("导出到Excel", String.format("javascript:exportExcel('%s')", url1.getUrl()));
                }
            }
            // Excel import is offered on PC for status "0" only. Picking from in-stock codes is
            // offered only for "out" rows.
            if ("0".equals(status)) {
                if (!getClient().isPhone()) {
                    UrlRecord url2 = new UrlRecord();
                    url2.setSite("TFrmTranAL.importSecurityCode")
                            .putParam("tbNo", tbNo).putParam("it", it)
                            .putParam("partCode", partCode).putParam("type", type);
                    footer.addButton("从Excel导入", url2.getUrl());
                }
                if ("out".equals(type)) {
                    UrlRecord url2 = new UrlRecord();
                    url2.setSite("TFrmTranAL.selectSecurityCode")
                            .putParam("tbNo", tbNo).putParam("it", it)
                            .putParam("partCode", partCode).putParam("cwCode", cwCode);
                    footer.addButton("选择", url2.getUrl());
                }
            }

            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // Each sound flag is played once and then reset. A page refresh therefore does not
            // replay the scan feedback.
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode((html) -> {
                    html.print("playWarnVoice();");
                });
                buff.setValue("warn", false);
            }

            if (buff.getBoolean("success")) {
                jspPage.addScriptCode((html) -> {
                    html.print("playSuccessVoice();");
                });
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the scan list, using the export template registered under
     * TFrmTranTB.exportSecurityCode.
     */
    public IPage exportSecurityCode() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAL.securityCode",
                "TFrmTranTB.exportSecurityCode");
    }

    /**
     * Lists security codes that are in stock (Status_ 1) for the current part and warehouse. The
     * checked rows post to addSecurityCode.
     */
    public IPage selectSecurityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAL.securityCode", "防伪码扫描");
        header.setPageTitle("选择防伪码");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择当前扫描商品在库防伪码导入");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.selectSecurityCode")) {
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");

            // 产生程序栏功能表
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();// 程序栏数据

            search.action("TFrmTranAL.selectSecurityCode").buffer(buff).dataRow(dataIn)
                    .strict(false);
            search.templateId(this.getClass().getSimpleName() + ("_selectSecurityCode_search"));

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("防伪码", "SecurityCode_")));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            LocalService svr = new LocalService(this, "SvrPartSecurity.search");
            DataRow headIn = svr.dataIn().head();
            headIn.copyValues(search.dataRow());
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
            acForm.setAction("TFrmTranAL.addSecurityCode");
            footer.addButton("添加", String.format("javascript:submitForm('%s')", acForm.getId()));
            if (getClient().isPhone())
                footer.addButton("返回", "TFrmTranAL.securityCode");

            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            StringField fdSelect = new StringField(grid, "选择", "checkbox", 2);
            // Each checkbox packs code, slip number and row with backticks. Code SC1 on slip AL1,
            // row 2 posts "SC1`AL1`2".
            fdSelect.createText((DataRow record, HtmlWriter hw) -> {
                hw.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                        record.getString("SecurityCode_"), tbNo, it);
            }).setAlign("center").setShortName("");

            ItField col0 = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "单位", "Unit_", 3);
            StringField col3 = new StringField(grid, "防伪码", "SecurityCode_", 5);

            if (getClient().isPhone()) {
                if (dataOut.eof())
                    new UINoData(jspPage.getContent());
                grid.addLine().addItem(fdSelect, col0, col1);
                grid.addLine().addItem(col3, col2).setTable(true);
            }

            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Links each checked code to the slip row as an "out" entry. The first failure stops the loop
     * with its message on the selection page, and codes already linked stay linked.
     */
    public IPage addSecurityCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.selectSecurityCode")) {
            try (MemoryBuffer buffScan = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAL.securityCode")) {
                String[] codes = getRequest().getParameterValues("checkBoxName");
                if (codes == null || codes.length == 0) {
                    buff.setValue("msg", "请选择要添加的防伪码");
                    return new RedirectPage(this, "TFrmTranAL.selectSecurityCode");
                }
                for (String code : codes) {
                    // The value is split back into its parts: arr[0] is the code, arr[1] the slip
                    // number and arr[2] the row.
                    String[] arr = code.split("`");
                    DataRow headIn = new DataRow();
                    headIn.setValue("SecurityCode_", arr[0]);
                    headIn.setValue("ALNo_", arr[1]);
                    headIn.setValue("ALIt_", arr[2]);
                    headIn.setValue("Type_", "out");
                    ServiceSign svr = StockServices.TAppTranAL.appendSecurityAL.callLocal(this, headIn);
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.message());
                        return new RedirectPage(this, "TFrmTranAL.selectSecurityCode");
                    }
                }
                // Success is reported in the scanning page's buffer, because the redirect returns
                // there.
                buffScan.setValue("msg", "添加成功");
            }
        }
        return new RedirectPage(this, "TFrmTranAL.securityCode");
    }

    /**
     * Serves both the upload form and its post. The import runs only when the posted importFile
     * head value equals "true". Otherwise the method just returns the form.
     */
    public IPage importSecurityCode() throws InvocationTargetException,
            NoSuchMethodException, InstantiationException, IllegalAccessException {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAL.securityCode", "防伪码扫描");
        header.setPageTitle("从Excel导入");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：导入文件模板需与导出的文件一致！");
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        // The scan context is passed through as hidden inputs, so the post can tell excelAppend
        // which slip row and type to use.
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        form.addHidden("it", getRequest().getParameter("it"));
        form.addHidden("partCode", getRequest().getParameter("partCode"));
        form.addHidden("type", getRequest().getParameter("type"));
        UIText text = new UIText(form);
        text.setText("<p style=\"margin:1em 1em 1em 1em\">请选择要上传的excel文件：</p>");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn = new ButtonField(null, null, null);
        btn.setOwner(form);
        // The button carries data "true", and the later check compares the posted importFile value
        // against that same literal.
        btn.setData("true").setName("导入").setId("importFile");

        jspPage.addScriptCode((html) -> {
            html.println("$('#file1').css('margin-left','1em');");
            html.print("$('button[name=%s]').click(function(){", btn.getId());
            html.print(" showMsg('系统正在导入您的商品资料...');");
            html.print("});");
            html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
        });
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranTB.importSecurityCode");
            imp.init();
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }
            DataSet dataSet = imp.dataSet();
            // 单号
            String tbNo = imp.dataSet().head().getString("tbNo");
            // 单序
            String it = imp.dataSet().head().getString("it");
            String partCode = imp.dataSet().head().getString("partCode");
            String type = imp.dataSet().head().getString("type");
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
            } else {
                // Reads the rows of the uploaded file from the current record, then links every
                // code to the slip row.
                DataSet data = imp.readFileData(dataSet.current());
                excelAppend(data, tbNo, it, partCode, type);
            }
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.securityCode")) {
                buff.setValue("msg", "导入完成！");
                return new RedirectPage(this, "TFrmTranAL.securityCode");
            }
        } catch (ColumnValidateException err) {
            UIText text1 = new UIText(form);
            text1.setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            UIText text1 = new UIText(form);
            text1.setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Links each SecurityCode_ from the file to the slip row with the given type. Part code is
     * sent only for "in", and the first failing row throws with the service message.
     */
    private void excelAppend(DataSet data, String tbNo, String it, String partCode, String type)
            throws WorkingException {

        for (data.first(); data.fetch(); ) {
            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", data.getString("SecurityCode_"));
            headIn.setValue("ALNo_", tbNo);
            headIn.setValue("ALIt_", it);
            headIn.setValue("Type_", type);
            if ("in".equals(type))
                headIn.setValue("PartCode_", partCode);
            ServiceSign svr = StockServices.TAppTranAL.appendSecurityAL.callLocal(this, headIn);
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
        }
    }

    /**
     * Handles one scan from the scanning page. The direction decides between linking and
     * unlinking, and the result sets msg plus either warn or success before redirecting back.
     */
    public IPage securityGoods() {
        // 确定扫描的商品 SecurityCode_:防伪码
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.securityCode")) {
            // 带入的参数
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1); // 1 扫描 -1 退回
            String securityCode = jspPage.getValue(buff, "SecurityCode_");//商品防伪码
            String alIt = jspPage.getValue(buff, "it");// 拆装单序
            String alNo = jspPage.getValue(buff, "tbNo");// 拆装单号
            String type = jspPage.getValue(buff, "type");// 入库还是出库
            String partCode = jspPage.getValue(buff, "partCode");// 料号

            ServiceSign svr = null;
            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", securityCode);
            // Adding sends the full row context. Removing sends only the security code to
            // deleteSecurityAL.
            if (num > 0) {
                headIn.setValue("ALNo_", alNo);//拆装单号
                headIn.setValue("ALIt_", alIt);//拆装单序
                headIn.setValue("Type_", type);
                headIn.setValue("PartCode_", partCode);
                svr = StockServices.TAppTranAL.appendSecurityAL
                        .callLocal(this, headIn);//添加
            } else {
                svr = StockServices.TAppTranAL.deleteSecurityAL
                        .callLocal(this, headIn);// 删除
            }
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", "扫描成功！");
                buff.setValue("success", true);
            }
            return new RedirectPage(this, "TFrmTranAL.securityCode");
        }
    }

    /**
     * Removes one linked code, identified by code and part code, from the grid's delete link. Only
     * failure sets warn, so success plays no sound.
     */
    public IPage deleteSecurityAL() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.securityCode")) {
            String securityCode = getRequest().getParameter("securityCode");
            String partCode = getRequest().getParameter("partCode");
            LocalService svr = new LocalService(this, "TAppTranAL.deleteSecurityAL");
            if (!svr.exec("SecurityCode_", securityCode, "PartCode_", partCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "TFrmTranAL.securityCode");
        }
    }

    /**
     * The AJAX endpoint behind the picker's buttons. It stores the in/out flag, checks that a cart
     * for AL exists, builds one ShopRecord per posted part with the same quantity, and runs
     * appendBody on the TFrmTranAL bean.
     */
    public void addDetail() throws IOException, WorkingException, DataValidateException {
        // 维护单身
        JspPageDialog jspPage = new JspPageDialog(this);
        double num = 1;
        // Quantity defaults to 1 when the num parameter is absent. A present but non-numeric value
        // throws NumberFormatException.
        if (getRequest().getParameter("num") != null)
            num = Double.parseDouble(getRequest().getParameter("num"));
        String[] products = getRequest().getParameterValues("products");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
            boolean type = false;
            String temp = jspPage.getValue(buff, "type");
            type = "true".equals(temp);
            // The flag must be in the modify buffer before appendBody runs, because appendBody
            // reads "type" from that buffer.
            buff.setValue("type", type);
        }

        // 取得购物车状态
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        ShoppingRecord sr = shop.read(TBType.AL);
        // Without a cart record for type AL, only a msg is returned, as JSON.
        if (sr == null) {
            Map<String, Object> map = new HashMap<>();
            map.put("msg", "当前订单购物车模式为空，请重新进入当前订单");
            getResponse().getWriter().print(new Gson().toJson(map));
            return;
        }

        List<ShopRecord> items = new ArrayList<>();
        for (String partCode : products) {
            ShopRecord item = new ShopRecord(partCode, num, false);
            items.add(item);
        }

        ShoppingForm form = Application.getBean("TFrmTranAL", ShoppingForm.class);
        if (form == null)
            throw new DataValidateException(String.format("不支持的购物类别：%s", sr.getTb()));

        ShoppingHandle handle = new ShoppingHandle();
        handle.setSr(sr);
        form.appendBody(jspPage, handle, items);

        // A JSON answer with the message, the new row count, the success flag and a rebuilt menu
        // bar is written only when the handle holds a message.
        if (handle.getMsg() != null) {
            jspPage.setMessage(handle.getMsg());
            Map<String, Object> map = new HashMap<>();
            map.put("msg", handle.getMsg());
            map.put("num", handle.getNum());
            map.put("ok", handle.isResult());
            map.put("menu",
                    ((IMenuBar) Application.getBean(this, IMenuBar.class)).buildMenusBar(this));
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    /**
     * Shows the lot-number lines of the open slip for import into the body, with a barcode search
     * that posts to appendLotNoDetail. Its buffer is closed in the finally block instead of by
     * try-with-resources.
     */
    public IPage searchLotNoDetail() {
        // 搜索批号显示内容
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAL.modify", "修改商品拆装单");
        header.setPageTitle("批号明细");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("导入", "javascript:selectRealityPartCode();");

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify");
        try {
            //选择实物商品料号 -- start
            jspPage.addScriptFile("js/stock/al/TFrmTranAL_modify.js");
            jspPage.addScriptCode((html) -> {
                html.print("trCheck();");
            });
            // A hidden panel in which the user picks a real part code. Its confirm button runs
            // realitySubmit from the page script.
            jspPage.appendContent((html) -> {
                html.println("<div id='selectRealityPartCode' style='display: none;'>");
                html.println("<div>");
                html.println("<input type='hidden' id='newRealityPartCode' name='newRealityPartCode'/>");
                html.println("料　　号：<input id='newRealityPartCodeName' name='newRealityPartCodeName'");
                html.println("readonly='readonly' placeholder='点击选择料号'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showProductDialog('newRealityPartCode,newRealityPartCodeName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<button onclick='realitySubmit()'>确认</button>");
                html.println("</div>");
            });
            //选择实物商品料号 -- end
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "拆装单号不允许为空！");
                return new RedirectPage(this, "TFrmTranAL.modify");
            }

            // 产生程序栏功能表
            VuiForm search = new VuiForm(jspPage.getContent());
            // 程序栏数据
            DataRow dataIn = new DataRow();
            search.action("TFrmTranAL.appendLotNoDetail").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchLotNoDetail_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("批号条码", "barcode").autofocus(true)
                            .placeholder("请使用采集器扫描批号条码")));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 获取批号
            ServiceSign svr = StockServices.TAppTranAL.searchLotNo
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranAL.modify");
            }

            DataSet dataLN = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmTranAL.appendALBody");
            form2.addHidden("realityPartCode", "");

            DataGrid grid = jspPage.createGrid(form2, dataLN);
            StringField fdSelect = new StringField(grid, "选择", "select", 2);
            fdSelect.setAlign("center").setShortName("");
            // The checkbox value packs PartCode_, ALNum_, RemainNum and LotNo_, in that order.
            // appendALBody splits it in the same order, so "P1`3.0`5`L9" becomes part P1, quantity
            // 3.0, remaining 5 and lot L9.
            fdSelect.createText((record, html) -> {
                html.print(
                        "<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s`%s`%s\"/>",
                        record.getString("PartCode_"), record.getDouble("ALNum_"),
                        record.getString("RemainNum"), record.getString("LotNo_"));
            });

            ItField it = new ItField(grid);
            new StringField(grid, "UID_", "UID_");
            StringField col1 = new StringField(grid, "料号", "PartCode_", 4);
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            StringField col3 = new StringField(grid, "批号", "LotNo_", 4);
            StringField col4 = new StringField(grid, "来源单号", "SrcNo_", 4);
            DoubleField col7 = new DoubleField(grid, "已导数量", "Num_");
            DoubleField col5 = new DoubleField(grid, "剩余数量", "RemainNum");
            DoubleField col6 = new DoubleField(grid, "拆装数量", "ALNum_");

            if (getClient().isPhone()) {
                // 优化数量栏位输入
                if (dataLN.eof())
                    new UINoData(jspPage.getContent());
                // On phones the quantity column becomes an input. Its JSON data holds part,
                // remaining amount and lot number for the appendALBody_phone handler.
                col6.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' "
                            + "onclick='this.select()'data-num_='%s' oninput='appendALBody_phone(this)'/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("partCode", record.getString("PartCode_"));
                    map.put("num", record.getString("RemainNum"));
                    map.put("lotNo", record.getString("LotNo_"));

                    html.println(input, col6.getField(), record.getString(col6.getField()),
                            new Gson().toJson(map));
                });
                grid.addLine().addItem(fdSelect, it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col7, col6).setTable(true);
            }

            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Adds the lines of a scanned lot to the open slip. The barcode may be a URL holding the lot
     * number, and only lot lines in the slip's out warehouse are sent, each with its remaining
     * quantity.
     */
    public IPage appendLotNoDetail() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
            String tbNo = buff.getString("tbNo");// 单据号
            String barcode = getRequest().getParameter("barcode");// 批号/商品料号(二维码)

            String cwCode = buff.getString("WHCode0_");// 仓位
            // A barcode containing "http" must also contain lotNoInfo. Everything after the first
            // '=' is then the lot number, so ".../lotNoInfo?lotNo=L001" yields "L001".
            if (barcode.contains("http")) {
                if (barcode.indexOf("lotNoInfo") == -1) {
                    buff.setValue("msg", "您扫描的二维码不是批号二维码，请重新扫描");
                    return new RedirectPage(this, "TFrmTranAL.searchLotNoDetail");
                }
                barcode = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
            }

            if (Utils.isEmpty(barcode)) {
                buff.setValue("msg", "批号为空，请检查二维码是否正确，或重新扫描");
                return new RedirectPage(this, "TFrmTranAL.searchLotNoDetail");
            }
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "单号不允许为空");
                return new RedirectPage(this, "TFrmTranAL.searchLotNoDetail");
            }
            // 获取批号明细
            ServiceSign svr = ManufactureServices.TAppTranBA.downloadLotNo.callLocal(this,
                    DataRow.of("LotNo_", barcode, "TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranAL.searchLotNoDetail");
            }
            DataSet dataLN = svr.dataOut();

            // 添加批号
            DataSet data = new DataSet();
            data.head().setValue("TBNo_", tbNo);
            data.head().setValue("LotNo_", barcode);
            data.head().setValue("CWCode_", cwCode);

            while (dataLN.fetch()) {
                String partCode = dataLN.getString("PartCode_");// 料号
                double num = dataLN.getDouble("Num_");// 数量
                double usedNum = dataLN.getDouble("UsedNum_");// 已导数量
                // Lines from other warehouses are skipped. Each kept line carries its unused
                // remainder: Num_ 10 with UsedNum_ 4 adds Num_ 6.
                if (dataLN.getString("CWCode_").equals(cwCode)) {
                    data.append();
                    data.setValue("PartCode_", partCode);
                    data.setValue("SrcNo_", dataLN.getString("TBNo_"));
                    data.setValue("Num_", num - usedNum);
                }
            }
            // If no line matches the warehouse, the append service is never called.
            if (data.eof()) {
                buff.setValue("msg", "该商品批号不存在可以添加的明细！");
                return new RedirectPage(this, "TFrmTranAL.searchLotNoDetail");
            } else {
                ServiceSign svr1 = StockServices.TAppTranAL.appendLotNoDetail.callLocal(this, data);
                if (svr1.isFail()) {
                    buff.setValue("msg", svr1.dataOut().message());
                } else {
                    buff.setValue("msg", "添加批号明细成功");
                }
            }
            return new RedirectPage(this, "TFrmTranAL.searchLotNoDetail");
        }
    }

    /**
     * Imports the checked lot lines into the slip body. The out warehouse, the slip number and the
     * chosen real part code go in the head, and each line goes in as one row.
     */
    public IPage appendALBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAL.modify")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            String cwCode = buff.getString("WHCode0_");// 出库仓库
            String tbNo = buff.getString("tbNo");// 单据号
            String realityPartCode = getRequest().getParameter("realityPartCode");// 实物商品料号

            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选导入的商品批号明细");
                return new RedirectPage(this, "TFrmTranAL.searchLotNoDetail");
            }
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "单号不能为空");
                return new RedirectPage(this, "TFrmTranAL.searchLotNoDetail");
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("CWCode_", cwCode);// 仓库
            dataIn.head().setValue("TBNo_", tbNo);// 拆装单号
            dataIn.head().setValue("RealityPartCode_", realityPartCode);// 实物料号
            for (String item : items) {
                // The four parts follow the checkbox format from searchLotNoDetail: part code,
                // disassembly quantity, remaining quantity, lot number.
                String[] arr = item.split("`");
                String partCode = arr[0];// 料号
                String alNum = arr[1];// 拆装数量
                String num = arr[2];// 剩余数量
                String lotNo = arr[3];// 批号
                dataIn.append();
                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("ALNum_", alNum);
                dataIn.setValue("Num_", num);
                dataIn.setValue("LotNo_", lotNo);
            }

            // 导入商品
            ServiceSign svr = StockServices.TAppTranAL.appendALBody.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranAL.searchLotNoDetail");
            }
            // Only success returns to the modify page. Failures stay on the lot-number page with
            // the service message.
            buff.setValue("msg", "导入成功");
            return new RedirectPage(this, "TFrmTranAL.modify");
        }
    }

    /**
     * Routes a function id to CustomForm's default dispatcher.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
