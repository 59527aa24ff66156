/*
 * Runs the packing and scanning workflow for one stock-preparation order. It lists the order's
 * boxes, creates numbered boxes per preparation area, scans barcodes into a box, edits box
 * details, and hands boxes to printing, PDF or Excel export. State moves between requests through
 * per-user MemoryBuffer entries keyed by page name ("TFrmPacking", "TFrmPacking.scanBCEnroll",
 * "FrmSendPrint" and others). These hold sbNo, boxNo, one-shot messages and sound flags. An action
 * method writes a message and redirects, and the next page render shows the message and clears it.
 * Box data comes from TAppTranScanBC services: Search_TranSN3 lists boxes, download fetches one
 * box's head and detail rows, and modify writes them back.
 */
package site.obvoro.stock.scan;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;

import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.custom.CustomServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.stock.scan.report.PrintSNBoxReport;

/**
 * Registered as a prototype-scoped Spring component, so each request gets its own form instance;
 * the Permission annotation gates access to every entry method.
 */
@Webform(module = "TStock", name = "扫描及装箱", group = MenuGroupEnum.其它工具)
@Permission("sell.stock.out.scanner")
@Component
@Scope("prototype")
public class TFrmPacking extends CustomForm {

    /**
     * Renders the box list for the order found under sbNo, resolved through getValue with the
     * "TFrmPacking" buffer. It adds an add-box form when scanStatus is not "4", info panels built
     * from the Search_TranSN3 head, and a grid with one row per box and links to scan, print or
     * delete. Failures in the area lookup or the box search stop rendering after the header and
     * return the page with the error message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSN", "备货单");
        header.addLeftMenu("TFrmTranSN.modify", "备货单内容");

        UIFooter footer = jspPage.getFooter();
        // The footer save button drives client-side updateData toward updateWight, which reads the
        // grid's weights from a JSON "data" request parameter.
        footer.addButton("保存", "javascript:updateData('TFrmPacking.updateWight')");
        // The check-all target is the same checkbox name written by the select column below and
        // read back by sendPrintALL.
        footer.setCheckAllTargetId("checkboxName");

        UIToolbar toolbar = jspPage.getToolBar(this);
        // The "TFrmPacking" buffer is also written by appendScan, deleteScan, sendPrintALL and
        // scanning, which is how sbNo and the pending message reach this render;
        // try-with-resources closes it when the block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/stock/sn/TFrmPacking-3.js");
            jspPage.addScriptCode(html -> {
                html.println("initSite();");
                html.println("trCheck();");
            });

            String sbNo = jspPage.getValue(buff, "sbNo");
            // The summary menu link carries sbNo in its query string so TFrmStockProgress opens on
            // the same order.
            header.addLeftMenu("TFrmStockProgress" + "?sbNo=" + sbNo, "商品汇总");
            header.setPageTitle("扫描及装箱");

            String scanStatus = jspPage.getValue(buff, "scanStatus");
            // When scanStatus equals "4" the add-box form is not built at all; scanBCEnroll uses
            // the same value 4 to decide whether to load its scan input.
            if (!"4".equals(scanStatus)) {
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction("TFrmPacking.appendScan");
                // The hidden sbNo and scanStatus fields are posted to appendScan so its success
                // redirect can bring both values back here.
                search.addHidden("sbNo", sbNo);
                search.addHidden("scanStatus", scanStatus);
                // 生成下拉列表
                List<String> items;
                // getArreaCode throws a RuntimeException carrying the service message; it is shown
                // and the page returns without the info panels or the box grid.
                try {
                    items = getArreaCode();
                } catch (Exception e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
                // Each option uses the area code as both value and label; appendBoxNo later
                // prefixes new box numbers with this code, so "A" produces numbers such as
                // "A-001".
                OptionField fdSite = new OptionField(search, "备货区域", "Site_");
                for (String item : items) {
                    fdSite.put(item, item);
                }
                StringField num = new StringField(search, "装箱数量", "Num_");
                num.setPlaceholder("请输入数字");
                // Quantity defaults to 1, which matches appendBoxNo's own fallback when Num_
                // arrives empty.
                search.current().setValue(num.getField(), 1);

                new ButtonField(search.getButtons(), "增加箱号", "submit", "search");
                search.readAll();
            }

            // Search_TranSN3 returns the order header in the head and one record per existing box;
            // the same call is used by appendBoxNo and scanning to enumerate boxes.
            LocalService svr = new LocalService(this, "TAppTranScanBC.Search_TranSN3");
            svr.dataIn().head().setValue("SBNo", sbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 备货单抬头
            DataRow headOut = svr.dataOut().head();
            // 备货信息
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.setCaption("备货信息");
            section1.addLine("备货单号：%s", headOut.getString("TBNo_"));
            section1.addLine("物流公司：%s", headOut.getString("Logistics_"));
            section1.addLine("出货备注：%s", headOut.getString("Remark_"));
            section1.addLine("重量合计：%s", headOut.getDouble("TotalWight_"));

            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption("客户信息");
            section2.addLine("客户简称：%s", headOut.getString("ShortName_"));
            section2.addLine("联络人：%s", headOut.getString("Contact_"));
            section2.addLine("手机号码：%s", headOut.getString("Mobile_"));
            section2.addLine("联系电话：%s", headOut.getString("Tel1_"));
            section2.addLine("客户全称：%s", headOut.getString("Name_"));
            section2.addLine("客户地址：%s", headOut.getString("Address_"));

            UISheetUrl section3 = new UISheetUrl(toolbar);
            UrlRecord url2 = section3.addUrl();
            url2.setName("批次打印");
            // The batch print link submits form2 with sbNo as its second argument; sendPrintALL
            // reads the order number from the "opera" parameter and the ticked box numbers from
            // "checkboxName".
            url2.setSite(String.format("javascript:submitForm('form2','%s','TFrmPacking.sendPrintALL')", sbNo));

            // The Excel export link is only offered for this one corporation code; it names the
            // export service and passes the search service's export key so export224005 can queue
            // the export.
            if ("224005".equals(this.getCorpNo())) {
                UISheetExportUrl section4 = new UISheetExportUrl(toolbar);

                UrlRecord url3 = section4.addUrl();
                url3.setName("导出到XLS");
                url3.setSite("TFrmPacking.export224005");
                url3.putParam("service","TAppTranScanBC.export224005");
                url3.putParam("exportKey", svr.getExportKey());
            }

            // 装箱清单
            DataSet dataOut = svr.dataOut();
            buff.setValue("packingScan", dataOut.json());
            UIForm aform = new UIForm(jspPage.getContent());
            // The id "form2" is the form that the batch print link above submits, so the
            // checkboxes must live inside it.
            aform.setId("form2");

            DataGrid grid = jspPage.createGrid(aform, dataOut);


            // Each checkbox carries the row's BoxNo_ as its value, which is the only box identity
            // sendPrintALL receives.
            AbstractField select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
            select.createText((row, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkboxName\" value=\"%s\"/>", row.getString("BoxNo_"));
            });

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "包装箱号", "BoxNo_", 4);
            col1.setShortName("");

            DoubleField col2 = new DoubleField(grid, "总件数", "TNum_", 4);


            // Weight is the only editable grid column; its edited values are what the footer save
            // posts to updateWight.
            AbstractField col3 = new DoubleField(grid, "重量", "Wight_", 4).setReadonly(false);

            StringField col4 = new StringField(grid, "打包人员", "WightUser_", 4);
            StringField col5 = new StringField(grid, "备货人员", "ScanUser_", 4);

            StringField col6 = new StringField(grid, "备货时间", "ScanDate_", 6);
            col6.setAlign("center");

            OperaField opera1 = new OperaField(grid);
            opera1.setValue("装箱扫描");
            // The scan link sends sbNo and the row's boxNo to scanBCEnroll, which resolves both
            // through getValue before downloading the box.
            opera1.createUrl((record, url) -> {
                url.setSite("TFrmPacking.scanBCEnroll");
                url.putParam("sbNo", sbNo);
                url.putParam("boxNo", record.getString("BoxNo_"));
            });

            OperaField opera2 = new OperaField(grid);
            opera2.setValue("打印明细");
            // The print URL is assembled on a separate UrlRecord and its full text set as the
            // site, so all four parameters travel; lastUrl tells the print page to return to this
            // list.
            opera2.createUrl((record, url) -> {
                UrlRecord url1 = new UrlRecord();
                url1.setSite("TFrmPacking.sendPrint");
                url1.putParam("sbNo", sbNo);
                url1.putParam("boxNo", record.getString("BoxNo_"));
                url1.putParam("printClassName", "TRptScanBCList");
                url1.putParam("lastUrl", "TFrmPacking");
                url.setSite(url1.getUrl());
            });

            OperaField opera3 = new OperaField(grid);
            opera3.setValue("删除");
            opera3.setShortName("");
            opera3.createUrl((record, url) -> {
                // A box with TNum_ above zero only gets a client-side alert instead of a delete
                // link; for example TNum_ 3 blocks deletion and TNum_ 0 links to deleteScan.
                if (record.getDouble("TNum_") > 0) {
                    url.setSite("javascript:showMsg('已存在扫描明细，不允许删除箱号，请先删除扫描明细在删除箱号！');");
                } else {
                    url.setSite("TFrmPacking.deleteScan");
                    // Only BoxNo_ is passed; deleteScan takes the order number from the
                    // "TFrmPacking" buffer, and its TNum_ falls back to 0 because this link does
                    // not send one.
                    url.putParam("BoxNo_", record.getString("BoxNo_"));
                }
            });

            // On phones the columns are regrouped into four lines; on other clients no lines are
            // added here.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera3);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(opera1, opera2).setTable(true);
            }

            // The message is shown once and then blanked, so a refresh of this page does not
            // repeat it.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 增加备货箱执行方法
    public IPage appendScan() throws DataValidateException {
        // Adds one box to the order from the list page's form and redirects back to the list with
        // a message stored in the "TFrmPacking" buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking")) {
            String site1 = getRequest().getParameter("Site_");
            String sbNo = getRequest().getParameter("sbNo");
            String num = getRequest().getParameter("Num_");
            String scanStatus = getRequest().getParameter("scanStatus");

            // A non-numeric quantity aborts before any box is created; the redirect keeps sbNo and
            // scanStatus so the list reopens on the same order.
            if (Utils.isNotNumeric(num)) {
                buff.setValue("msg", "请输入数字格式");
                return new RedirectPage(this, "TFrmPacking")
                        .put("sbNo", sbNo).put("scanStatus", scanStatus);
            }
            // The chosen area is written to the buffer before it is checked, so the value is
            // stored even when it turns out to be empty.
            buff.setValue("Site_", site1);
            // A missing area redirects without the sbNo and scanStatus parameters that the other
            // two branches append.
            if (site1 == null || "".equals(site1)) {
                buff.setValue("msg", "请先选择扫描区域！");
                return new RedirectPage(this, "TFrmPacking");
            }
            // 自动生成箱号
            appendBoxNo(sbNo, site1);

            // Reaching this line means appendBoxNo returned without throwing; a
            // DataValidateException from it propagates out of this method instead of becoming a
            // buffer message.
            buff.setValue("msg", "添加成功！");
            return new RedirectPage(this, "TFrmPacking").put("sbNo", sbNo).put("scanStatus", scanStatus);
        }
    }

    // 增加备货箱并直接返回到新增备货箱明细页面
    public IPage appendScanAndModify() throws DataValidateException {
        // Creates a box in the posted area from the scan page's "new box" link and opens the scan
        // page on that new box; messages go to the scan page's buffer so they show there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            // 所选的区域
            String site1 = getRequest().getParameter("Site_");
            String sbNo = getRequest().getParameter("sbNo");
            buff.setValue("Site_", site1);
            if (site1 == null || "".equals(site1)) {
                buff.setValue("msg", "请先选择扫描区域！");
                return new RedirectPage(this, "TFrmPacking.scanBCEnroll");
            }

            // 自动生成箱号并调用保存
            String boxNo = appendBoxNo(sbNo, site1);
            // The new number is put in the URL; for sbNo "S1" and box "A-003" the target is
            // "TFrmPacking.scanBCEnroll?sbNo=S1&boxNo=A-003".
            String url = String.format("TFrmPacking.scanBCEnroll?sbNo=%s&boxNo=%s", sbNo, boxNo);
            // 成功后页面弹出成功提示
            buff.setValue("msg", "新增成功！");
            return new RedirectPage(this, url);
        }
    }

    /**
     * Deletes one box through DeleteScanList, using the posted BoxNo_ and the order number held in
     * the "TFrmPacking" buffer. Success or the service message is stored as the one-shot message,
     * and both outcomes redirect to the list page.
     */
    public IPage deleteScan() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking")) {
            String boxNo = getRequest().getParameter("BoxNo_");
            // strToDoubleDef yields 0 when TNum_ is absent or not a number.
            double tnum = Utils.strToDoubleDef(getRequest().getParameter("TNum_"), 0);
            if (boxNo == null || "".equals(boxNo)) {
                buff.setValue("msg", "箱号不允许为空！");
                return new RedirectPage(this, "TFrmPacking");
            }

            // 删除箱号
            LocalService svr = new LocalService(this, "TAppTranScanBC.DeleteScanList");
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("SBNo_", buff.getString("sbNo"));
            headIn.setValue("BoxNo_", boxNo);
            headIn.setValue("TNum_", tnum);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", String.format("箱号【%s】删除成功！", boxNo));
            }
            return new RedirectPage(this, "TFrmPacking");
        }
    }

    /**
     * JSON endpoint for the scan page's save button. The posted "data" JSON carries the box fields
     * in its head and the detail rows, with It_ and CartonNo_, in its body. After validation it
     * optionally renames the box, downloads it fresh, overlays the form values and writes head
     * plus detail back through modify. Every failure returns a ResultMessage whose result stays
     * false.
     */
    public IPage saveData() {
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            String sbNo = buff.getString("sbNo");

            // The order number comes from the scan page's buffer, not the request; an empty value
            // stops before any service is called.
            if ("".equals(sbNo)) {
                rm.setMessage("单号不能为空");
                return new JsonPage(this).setData(rm);
            }
            // 页面提交的箱号
            String boxNo = dataSet.head().getString("BoxNo_");
            String wight = dataSet.head().getString("Wight_");
            String newBoxNo = dataSet.head().getString("NewBoxNo_");
            String remark = dataSet.head().getString("Remark_");
            String wightUser = dataSet.head().getString("WightUser_");
            String netWeight = dataSet.head().getString("NetWeight_");
            String grossWeight = dataSet.head().getString("GrossWeight_");
            String length = dataSet.head().getString("Length_");
            String width = dataSet.head().getString("Width_");
            String height = dataSet.head().getString("Height_");
            String pNum = dataSet.head().getString("PNum_");

            // Checks run in a fixed order (new box number, numeric weight, same area, remark,
            // packer), and only the first failing one is reported.
            if (newBoxNo == null || "".equals(newBoxNo)) {
                rm.setMessage("请输入正确的包装箱号！");
                return new JsonPage(this).setData(rm);
            }
            if (wight == null || "".equals(wight) || Utils.isNotNumeric(wight)) {
                rm.setMessage("请输入正确的重量！");
                return new JsonPage(this).setData(rm);
            }
            // Box numbers start with their area code, so the first characters must match: renaming
            // "A-002" to "A-005" passes, renaming it to "B-002" is rejected.
            if (!newBoxNo.substring(0, 1).equals(boxNo.substring(0, 1))) {
                rm.setMessage("您输入的包装箱号与当前的包装箱号不处于同一备货区域!");
                return new JsonPage(this).setData(rm);
            }
            if (remark == null || "".equals(remark)) {
                rm.setMessage("备注说明不允许为空！");
                return new JsonPage(this).setData(rm);
            }
            if (wightUser == null || "".equals(wightUser)) {
                rm.setMessage("打包人员不允许为空！");
                return new JsonPage(this).setData(rm);
            }
            // 修改箱号
            if (!newBoxNo.equals(boxNo)) {
                // 修改箱号
                LocalService svr1 = new LocalService(this, "TAppTranScanBC.ModifyScanBoxNo");
                DataRow headIn1 = svr1.dataIn().head();
                headIn1.setValue("SBNo_", sbNo);
                headIn1.setValue("BoxNo_", boxNo);
                headIn1.setValue("NewBoxNo_", newBoxNo);
                if (!svr1.exec()) {
                    rm.setMessage(svr1.message());
                    return new JsonPage(this).setData(rm);
                }
            }

            // 获取最新的头和明细
            LocalService svr2 = new LocalService(this, "TAppTranScanBC.download");
            DataRow headIn2 = svr2.dataIn().head();
            headIn2.setValue("SBNo_", sbNo);
            headIn2.setValue("BoxNo_", newBoxNo);
            if (!svr2.exec()) {
                rm.setMessage(svr2.message());
                return new JsonPage(this).setData(rm);
            }

            // 开始修改包装箱信息
            LocalService svr3 = new LocalService(this, "TAppTranScanBC.modify");
            DataRow record = svr3.dataIn().head();
            // Server values are copied first and then selected fields are overwritten from the
            // form, so head fields the form does not send keep their stored values.
            record.copyValues(svr2.dataOut().head());
            record.setValue("ScanSite_", dataSet.head().getString("ScanSite_"));
            record.setValue("Wight_", wight);
            record.setValue("WightUser_", wightUser);
            record.setValue("ScanUser_", dataSet.head().getString("ScanUser_"));
            record.setValue("Remark_", remark);
            // IsList_ is set from whether the posted head contains the field at all, not from its
            // value.
            record.setValue("IsList_", dataSet.head().exists("IsList_"));
            // The extra weight, size and package fields are written only for these two corporation
            // codes, the same codes for which scanBCEnroll renders them.
            if ("194008".equals(this.getCorpNo()) || "222019".equals(this.getCorpNo())) {
                record.setValue("NetWeight_", netWeight);
                record.setValue("GrossWeight_", grossWeight);
                record.setValue("Length_", length);
                record.setValue("Width_", width);
                record.setValue("Height_", height);
                record.setValue("PNum_", pNum);
            }
            // Each posted row's CartonNo_ is copied onto the downloaded row with the same It_; a
            // posted row whose It_ is not found changes nothing.
            while (dataSet.fetch()) {
                if (svr2.dataOut().locate("It_", dataSet.getString("It_"))) {
                    svr2.dataOut().setValue("CartonNo_", dataSet.getString("CartonNo_"));
                }
            }
            // 拷贝最新头和明细
            svr3.dataIn().appendDataSet(svr2.dataOut());
            if (!svr3.exec()) {
                rm.setMessage(svr3.message());
                return new JsonPage(this).setData(rm);
            }
            rm.setResult(true);
            rm.setMessage("保存成功！");
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Renders the scanning page for one box. It downloads the box by sbNo and boxNo, binds its
     * head to an editable form whose save goes to saveData, and lists its detail rows. It adds
     * print and navigation links and replays the messages and sound flags left by scanGoods and
     * the other actions.
     */
    public IPage scanBCEnroll() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSN", "备货单");
        header.addLeftMenu("TFrmTranSN.modify", "备货单内容");
        header.addLeftMenu("TFrmStockProgress", "商品汇总");
        header.addLeftMenu("TFrmPacking", "扫描及装箱");
        header.setPageTitle("装箱扫描作业");

        // The "TFrmPacking.scanBCEnroll" buffer is shared with saveData, scanGoods, withoutScan,
        // appendBody, updateNum, getNotScanProduct and both packing helpers.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            jspPage.addScriptFile("js/stock/sn/TFrmPacking-3.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                html.println("trPosition();");
                // initTran receives the auto-save interval that TranAutoSave reports for this
                // form.
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("asyncSacn('footer form');");
            });

            // The buffer lives 60 * 60 * 12 = 43200 seconds, twelve hours, so a long packing shift
            // keeps its order and box context.
            buff.setExpires(60 * 60 * 12);

            String barcode = jspPage.getValue(buff, "barcode");
            String sbNo = jspPage.getValue(buff, "sbNo");
            LocalService svr1 = new LocalService(this, "TAppTranScanBC.download");
            DataRow headIn1 = svr1.dataIn().head();
            headIn1.setValue("SBNo_", sbNo);
            headIn1.setValue("BoxNo_", jspPage.getValue(buff, "boxNo"));
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataSet dataOut = svr1.dataOut();
            // 判断当前的扫描状态
            if (dataOut.head().getInt("ScanStatus") != 4) {
                // 提交后禁止继续扫描
                String num = jspPage.getValue(buff, "num");
                String scanSite = dataOut.head().getString("ScanSite_");
                Gson gson = new Gson();
                jspPage.addScriptCode(html -> html.print("loadBottom(%s,%s,%s);", gson.toJson(num),
                        gson.toJson(scanSite), gson.toJson(barcode)));
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            // The form edits the downloaded head directly; NewBoxNo_ is seeded with the current
            // BoxNo_ so saveData sees equal values and skips the rename unless the user changes
            // it.
            search.setRecord(dataOut.head());

            String boxNo = search.current().getString("BoxNo_");
            search.current().setValue("NewBoxNo_", boxNo);

            new StringField(search, "销售单号", "SBNo_").setReadonly(true);
            new StringField(search, "备货人员", "ScanUser_");
            new StringField(search, "备货时间", "ScanDate_").setReadonly(true);
            new StringField(search, "备货区域", "ScanSite_").setReadonly(true);
            // The hidden BoxNo_ field keeps the original number for saveData's comparison and for
            // deleteScan when the delete button submits this form.
            new StringField(search, "包装箱号", "BoxNo_").setHidden(true);
            new StringField(search, "包装箱号", "NewBoxNo_");
            new StringField(search, "件数", "TNum_").setReadonly(true);
            new StringField(search, "重量", "Wight_");
            AbstractField fdWightUser = new StringField(search, "打包人员", "WightUser_");
            fdWightUser.setDialog("selectWightUserNet");
            // 如打包人员未指定时，默认为当前用户
            if (Utils.isEmpty(dataOut.head().getString("WightUser_"))) {
                search.current().setValue(fdWightUser.getField(), getSession().getUserName());
            }
            new StringField(search, "备注说明", "Remark_");
            new BooleanField(search, "附清单", "IsList_");
            // These six fields appear only for the same two corporation codes that saveData writes
            // them for.
            if ("194008".equals(this.getCorpNo()) || "222019".equals(this.getCorpNo())) {
                new StringField(search, "净重", "NetWeight_");
                new StringField(search, "毛重", "GrossWeight_");
                new StringField(search, "长", "Length_");
                new StringField(search, "宽", "Width_");
                new StringField(search, "高", "Height_");
                new StringField(search, "大包数量", "PNum_");
            }

            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            // Type "button" keeps the click from submitting the form; saveTranNet posts to
            // saveData and the JSON reply is handled on the client.
            bt0.setType("button").setOnclick("saveTranNet('TFrmPacking.saveData',this)");

            // 当明细为空时，允许删除箱号
            if (svr1.dataOut().eof()) {
                ButtonField bt1 = new ButtonField(search.getButtons(), "删除", "status", "delete");
                String delete = String.format("submitForm('%s','delete','TFrmPacking.deleteScan')", search.getId());
                bt1.setType("button").setOnclick(delete);
            }

            search.readAll();

            UIForm acForm = new UIForm(jspPage.getContent());

            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps a box's detail rows on a single page for box sizes up to
            // that count.
            grid.getPages().setPageSize(10000);

            // 生成明细网格
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");

            StringField col1 = new StringField(grid, "品牌", "Brand_", 5);
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");

            DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
            // The carton number column is editable only for these two corporation codes; saveData
            // copies the edited values onto the detail rows by It_.
            if ("194008".equals(this.getCorpNo()) || "222019".equals(this.getCorpNo())) {
                StringField col5 = new StringField(grid, "箱号", "CartonNo_", 3);
                col5.setReadonly(false);
            }
            StringField col4 = new StringField(grid, "单位", "Unit_", 3);
            OperaField opera;
            // These two corporation codes get no quantity-edit link; they and 204017 are routed to
            // serial-number scanning in scanGoods.
            if ("171005".equals(this.getCorpNo()) || "201006".equals(this.getCorpNo())) {
                opera = null;
            } else {
                opera = new OperaField(grid);
                opera.setWidth(5);
                opera.setField("opera");
                opera.setShortName("");
                // The link hands the row's current Num_ and PartCode_ to client-side updateNum;
                // the server's updateNum turns old and new quantity into a difference for
                // packingBox.
                opera.createText((record, html) -> {
                    html.print(String.format("<a href=\"javascript:updateNum(%s,'%s')\">修改数量</a>",
                            record.getDouble("Num_"), record.getString("PartCode_")));
                });
            }

            OperaField opera2 = null;
            // Only corporation 204017 gets a link opening the stock progress details for the item
            // in a new tab.
            if ("204017".equals(this.getCorpNo())) {
                opera2 = new OperaField(grid);
                opera2.setField("opera2").setShortName("").setValue("修改出货数量");
                opera2.createUrl((record, url) -> {
                    // 跳转到 TFrmStockProgress 的详情
                    url.setSite("TFrmStockProgress.details");
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.putParam("sbNo", sbNo);
                    url.setTarget("_blank");
                });
            }
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera, opera2);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine("装箱扫描作业");
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setName("只显示未扫描商品").setSite("javascript:getNotScanProduct()");
            section.addUrl().setName("销售单").setSite("TFrmTranBC");
            section.addUrl().setName("商品汇总及扫描").setSite("TFrmStockProgress");
            section.addUrl().setName("备货单内容").setSite("TFrmTranSN.modify")
                    .putParam("sbNo", sbNo);

            UISheetUrl section6 = new UISheetUrl(toolbar);
            section6.setCaption("打印报表");
            UrlRecord url4 = section6.addUrl();
            url4.setName("打印内部条码");
            url4.setSite("TFrmTranSN.printPartBarCode");
            url4.putParam("sbNo", sbNo);
            url4.setTarget("_blank");
            UrlRecord url1 = new UrlRecord();
            url1.setName("打印装箱明细");
            url1.setSite("TFrmPacking.sendPrint");
            url1.putParam("sbNo", sbNo);
            // The print link targets the box currently shown, and lastUrl returns the print page
            // to this scanning page.
            url1.putParam("boxNo", dataOut.head().getString("BoxNo_"));
            url1.putParam("printClassName", "TRptScanBCList");
            url1.putParam("lastUrl", "TFrmPacking.scanBCEnroll");
            section6.addUrl(url1);
            UrlRecord url5 = section6.addUrl();
            url5.setName("新增箱号");
            url5.setSite("TFrmPacking.appendScanAndModify");
            url5.putParam("sbNo", sbNo);
            // Passing the current box's area makes appendScanAndModify create the next box in the
            // same area.
            url5.putParam("Site_", dataOut.head().getString("ScanSite_"));

            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // scanGoods sets warn or success; each flag plays its sound once and is reset so a
            // reload stays silent.
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> {
                    html.print("playWarnVoice();");
                });
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> {
                    html.print("playSuccessVoice();");
                });
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    /**
     * Handles one scan from the scan page and always redirects back to it. The quantity defaults
     * to 1, and a negative quantity removes items from the box. Outcomes are reported only through
     * the buffer's message and the warn or success flag.
     */
    public IPage scanGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            try {
                String barcode = jspPage.getValue(buff, "barcode");
                if (barcode == null || "".equals(barcode)) {
                    throw new DataValidateException("条码不允许为空！");
                }

                // These three corporation codes treat the barcode as a serial number; every other
                // code uses the part or box barcode path.
                if ("171005".equals(this.getCorpNo()) || "201006".equals(getCorpNo()) || "204017".equals(getCorpNo())) {
                    packingBoxSerialNumber(barcode, num);
                } else {
                    packingBox(barcode, num);
                }

                // The success text depends on the sign: a positive quantity reports packing, and
                // zero or a negative one reports removal.
                buff.setValue("msg", num > 0 ? "装箱成功！" : "退箱成功！");
                buff.setValue("success", true);
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
                buff.setValue("warn", true);
            }
        }
        return new RedirectPage(this, "TFrmPacking.scanBCEnroll");
    }

    /**
     * Lists the order's items returned by Search_TranWithoutScan so they can be packed or removed
     * in bulk without scanning. Each row's checkbox carries "IDCode`quantity", and the form posts
     * the ticked values to appendBody.
     */
    public IPage withoutScan() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSN", "备货单");
        header.addLeftMenu("TFrmTranSN.modify", "备货单内容");
        header.addLeftMenu("TFrmStockProgress", "商品汇总");
        header.addLeftMenu("TFrmPacking", "扫描及装箱");
        header.addLeftMenu("TFrmPacking.scanBCEnroll", "装箱扫描作业");
        header.setPageTitle("免扫描商品");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("idCode");

        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine("免扫描商品");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            jspPage.addScriptFile("js/stock/sn/TFrmPacking-3.js");
            // updateIDCode rewrites the row's checkbox value when the wait quantity is edited; for
            // code "X1" edited to 3 the value becomes "X1`3", so appendBody uses the edited
            // amount.
            jspPage.addScriptFunction(html -> {
                html.println("function updateIDCode(self){");
                html.println("  var row = new GridRow($(self).closest('tr'));");
                html.println("  var value = '{0}`{1}'.format(row.get('IDCode_'),$(self).val());");
                html.println("  row.getCell('select').find('input').val(value);");
                html.println("}");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, "备货单号", "sbNo").setReadonly(true);
            new StringField(search, "备货区域", "scanSite").setReadonly(true);
            // getButtons is called but nothing is added to it.
            search.getButtons();
            search.readAll();

            LocalService svr = new LocalService(this, "TAppTranB1H.Search_TranWithoutScan");
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("SBNo_", buff.getString("sbNo"));
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("TFrmPacking.appendBody");
            // The second submitForm argument, 'true' or 'false', reaches appendBody as the "opera"
            // parameter and chooses packing or removal.
            footer.addButton("装箱", String.format("javascript:submitForm('%s','true')", form.getId()));
            footer.addButton("退箱", String.format("javascript:submitForm('%s','false')", form.getId()));

            DataGrid grid = jspPage.createGrid(form, dataOut);
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                // The initial checkbox value pairs the barcode with the remaining quantity, so
                // ticking a row without editing packs everything still waiting.
                html.print("<input type=\"checkbox\" name=\"idCode\" value=\"%s`%s\"/>",
                        record.getString("IDCode_"), record.getDouble("WaitNum_"));
            }).setField("select");


            ItField it = new ItField(grid);
            StringField col7 = new StringField(grid, "箱号", "BoxNo_", 3);

            StringField col1 = new StringField(grid, "条码", "IDCode_", 4);
            AbstractField col2 = new StringField(grid, "品牌", "Brand_", 4);

            AbstractField col3 = new DescSpecField(grid, "品名规格", "descSpec");
            col3.setShortName("");

            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 2);
            DoubleField col8 = new DoubleField(grid, "待扫数量", "WaitNum_", 2);
            col8.setReadonly(false);
            col8.getEditor().setOnUpdate("updateIDCode(self)");
            AbstractField col5 = new StringField(grid, "单位", "Unit_", 2).setAlign("center");
            AbstractField col6 = new StringField(grid, "商品类别", "Class1_", 8);
            // Class levels are joined with dashes and empty ones are skipped; class1 "A", empty
            // class2 and class3 "C" print "A-C".
            col6.createText(((record, html) -> {
                if (!"".equals(record.getString("class1_"))) {
                    html.print(record.getString("class1_"));
                }
                if (!"".equals(record.getString("class2_"))) {
                    html.print("-" + record.getString("class2_"));
                }
                if (!"".equals(record.getString("class3_"))) {
                    html.print("-" + record.getString("class3_"));
                }
            }));

            if (this.getClient().isPhone()) {
                // On phones the wait quantity becomes a plain text input; its data attribute holds
                // the row's IDCode_ as JSON and updateIDCode_phone handles its changes.
                col8.createText(((record, html) -> {
                    String input = "<input type='text' role='WaitNum_' value='%s' data-wait_num_='%s' style='width: 5em' onclick='this.select()' oninput='updateIDCode_phone(this)')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("IDCode_", record.getString("IDCode_"));
                    html.println(input, record.getDouble(col8.getField()), new Gson().toJson(map));
                }));
                grid.addLine().addItem(fdSelect, it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col8).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }

            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Packs or removes each ticked "IDCode`quantity" item through packingBox (never the serial
     * path), continuing past failures. Failed items' messages are collected and shown together on
     * the scan page.
     */
    public IPage appendBody() {
        String[] idCodes = this.getRequest().getParameterValues("idCode");
        boolean type = Boolean.parseBoolean(this.getRequest().getParameter("opera"));
        StringBuilder msg = new StringBuilder();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            // Nothing ticked sends the user back to the list with a message; no packing is
            // attempted.
            if (idCodes == null || idCodes.length == 0) {
                buff.setValue("msg", "请选择商品！");
                return new RedirectPage(this, "TFrmPacking.withoutScan");
            }
            for (String item : idCodes) {
                try {
                    // A value without a backtick makes items[1] throw; the catch records that like
                    // any other failure and the loop moves on.
                    String[] items = item.split("`");
                    double num = Utils.strToDoubleDef(items[1], 0);
                    // For removal the quantity is negated, so waiting quantity 4 becomes -4 and
                    // packingBox subtracts it.
                    if (!type) {
                        num = -num;
                    }
                    packingBox(items[0], num);
                    // The last successful barcode is kept so the scan page's input shows it after
                    // the redirect.
                    buff.setValue("barcode", items[0]);
                } catch (Exception e) {
                    msg.append("<br/>").append(e.getMessage());
                }
            }
            if ("".equals(msg.toString())) {
                buff.setValue("msg", type ? "装箱成功！" : "退箱成功！");
            } else {
                // Every error is appended after "<br/>", and substring(5) drops the leading
                // five-character tag: "<br/>E1<br/>E2" becomes "E1<br/>E2".
                buff.setValue("msg", msg.substring(5));
            }
        }
        return new RedirectPage(this, "TFrmPacking.scanBCEnroll");
    }

    /**
     * Clears scanning results for an order from the order edit page. It resets each box's weight
     * to 0 through download and modify, then removes the order's barcode bindings. The first
     * failing call stops the loop, leaving boxes processed earlier already updated.
     */
    public IPage cleanRecord() {
        String sbNo = getRequest().getParameter("sbNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSN.modify")) {
            if (sbNo == null || "".equals(sbNo)) {
                buff.setValue("msg", "备货单号不允许为空！");
                return new RedirectPage(this, "TFrmTranSN.modify");
            }

            LocalService svr1 = new LocalService(this, "TAppTranScanBC.Search_TranSN3");
            // exec with a key and value passes SBNo directly; its dataset rows are the boxes that
            // the loop below visits.
            if (!svr1.exec("SBNo", sbNo)) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranSN.modify");
            }
            DataSet dataOut = svr1.dataOut();
            while (dataOut.fetch()) {
                // 获取最新的头和明细
                LocalService svr2 = new LocalService(this, "TAppTranScanBC.download");
                DataRow headIn2 = svr2.dataIn().head();
                headIn2.setValue("SBNo_", sbNo);
                headIn2.setValue("BoxNo_", dataOut.getString("BoxNo_"));
                if (!svr2.exec()) {
                    buff.setValue("msg", svr2.message());
                    return new RedirectPage(this, "TFrmTranSN.modify");
                }
                LocalService svr3 = new LocalService(this, "TAppTranScanBC.modify");
                DataRow headIn3 = svr3.dataIn().head();
                // Only the downloaded head, with its weight set to 0, is sent to modify here; no
                // detail rows are appended.
                headIn3.copyValues(svr2.dataOut().head());
                headIn3.setValue("Wight_", 0);
                if (!svr3.exec()) {
                    buff.setValue("msg", svr3.message());
                    return new RedirectPage(this, "TFrmTranSN.modify");
                }
            }

            // 清除条码操作
            ServiceSign svr4 = CustomServices.TApp171005Barcode.deleteBarcode.callLocal(this, DataRow.of("TBNo_", sbNo));
            if (svr4.isFail()) {
                buff.setValue("msg", svr4.message());
                return new RedirectPage(this, "TFrmTranSN.modify");
            }

            buff.setValue("msg", "清除所有扫描记录成功！");
            return new RedirectPage(this, "TFrmTranSN.modify");
        }
    }

    /**
     * Changes the packed quantity of one part in the current box. It passes the difference between
     * the new and old quantity to packingBox, so old 5 and new 3 remove 2 and old 2 and new 6 add
     * 4. Non-numeric values count as 0.
     */
    public IPage updateNum() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            String partCode = getRequest().getParameter("partCode");
            String oldNum = getRequest().getParameter("oldNum");
            String newNum = getRequest().getParameter("newNum");
            if (partCode == null || "".equals(partCode)) {
                buff.setValue("msg", "商品编号不允许为空！");
                return new RedirectPage(this, "TFrmPacking.scanBCEnroll");
            }

            if (oldNum == null || "".equals(oldNum)) {
                buff.setValue("msg", "旧数量不允许为空！");
                return new RedirectPage(this, "TFrmPacking.scanBCEnroll");
            }

            if (newNum == null || "".equals(newNum)) {
                buff.setValue("msg", "数量不允许为空！");
                return new RedirectPage(this, "TFrmPacking.scanBCEnroll");
            }

            double num = Utils.strToDoubleDef(newNum, 0) - Utils.strToDoubleDef(oldNum, 0);

            try {
                packingBox(partCode, num);
                buff.setValue("msg", "数量修改成功！");
            } catch (DataValidateException e) {
                buff.setValue("msg", e.getMessage());
            }

            return new RedirectPage(this, "TFrmPacking.scanBCEnroll");
        }
    }

    /**
     * JSON endpoint for the list page's save button. For each posted row it downloads the box,
     * sets the posted weight and writes head plus detail back. Failures are collected per box and
     * the remaining rows are still processed. The result ends false if any box failed.
     */
    public IPage updateWight() {
        ResultMessage rm = new ResultMessage();
        rm.setResult(true);

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking")) {
            // The order number comes from the "TFrmPacking" buffer, which execute and scanning
            // fill.
            String sbNo = buff.getString("sbNo");
            StringBuilder strBuffer = new StringBuilder();
            while (dataSet.fetch()) {
                String boxNo = dataSet.getString("BoxNo_");
                // 获取最新的头和明细
                LocalService svr1 = new LocalService(this, "TAppTranScanBC.download");
                DataRow headIn2 = svr1.dataIn().head();
                headIn2.setValue("SBNo_", sbNo);
                headIn2.setValue("BoxNo_", boxNo);

                if (svr1.exec()) {
                    // 开始修改包装箱信息
                    LocalService svr2 = new LocalService(this, "TAppTranScanBC.modify");
                    DataRow record = svr2.dataIn().head();
                    record.copyValues(svr1.dataOut().head());
                    // getDouble converts the posted weight, so every box is written with a numeric
                    // weight.
                    record.setValue("Wight_", dataSet.getDouble("Wight_"));
                    // 拷贝最新头和明细
                    svr2.dataIn().appendDataSet(svr1.dataOut());
                    if (!svr2.exec()) {
                        rm.setResult(false);
                        strBuffer.append(String.format("箱号 %s 重量更新失败，原因：%s<br/>", boxNo, svr2.message()));
                    }
                } else {
                    rm.setResult(false);
                    strBuffer.append(svr1.message()).append("<br/>");
                }
            }
            // One failure is enough to replace the success message with the full list of collected
            // errors.
            if (rm.isResult()) {
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(strBuffer.toString());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Entry point from the order edit page. It requires at least one preparation area and copies
     * sbNo into the list and summary buffers. It opens the first existing box, or creates box 001
     * in the first area when the order has none. It then redirects to the page named by the "url"
     * parameter with sbNo and boxNo appended.
     */
    public IPage scanning() throws DataValidateException {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSN.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking");
             MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmStockProgress")) {
            // 获取所有的备货区域
            List<String> items = getArreaCode();
            // An empty area list stops here with a message linking to area setup, because
            // appendBoxNo needs an area to build a number.
            if (items.size() == 0) {
                buff1.setValue("msg", "操作失败，备货区域为空，请设置<a href='TFrmTranScanBCSite'>备货区域</a>再进行操作！");
                return new RedirectPage(this, "TFrmTranSN.modify");
            }

            // 获取所扫描的单号
            String sbNo = buff1.getString("sbNo");

            buff2.setValue("sbNo", sbNo);                                   // 给箱号扫描页赋值单号
            // scanStatus is copied from the request so the list page can decide whether to show
            // the add-box form.
            buff2.setValue("scanStatus", getRequest().getParameter("scanStatus"));

            buff3.setValue("sbNo", sbNo);                                   // 给商品汇总页赋值单号
            LocalService svr = new LocalService(this, "TAppTranScanBC.Search_TranSN3");
            svr.dataIn().head().setValue("SBNo", sbNo);
            if (!svr.exec()) {
                buff1.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranSN.modify");
            }

            // 提示信息
            String msg = "";
            // 定义新增箱号变量
            String boxNo;
            // 判断是否已存在箱号
            if (svr.dataOut().eof()) {
                // 启用自动生产箱号的功能
                boxNo = appendBoxNo(sbNo, items.get(0));
            } else {
                // 如果已经存在时，直接取第一条箱号
                boxNo = svr.dataOut().getString("BoxNo_");
            }
            if (boxNo == null) {
                // 跳转前的提示信息
                buff1.setValue("msg", msg);
                return new RedirectPage(this, "TFrmTranSN.modify");
            }

            String target = getRequest().getParameter("url");
            if (target != null && !isLocalUrl(target)) {
                buff1.setValue("msg", "跳转页面无效！");
                return new RedirectPage(this, "TFrmTranSN.modify");
            }
            // The target gets a query string appended, so it should not already contain one.
            String url = String.format("%s?sbNo=%s&boxNo=%s", target, sbNo, boxNo);

            // 跳转到请求指定的页面
            return new RedirectPage(this, url);
        }
    }

    /**
     * JSON endpoint behind the scan page's "show only unscanned" link. It returns the order's
     * detail from ModifyByBC_dg1, with a descSpec HTML link to the part page added to each row. On
     * service failure only the message is set and the result stays false.
     */
    public IPage getNotScanProduct() {
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            LocalService svr = new LocalService(this, "TAppTranSN.ModifyByBC_dg1");
            if (!svr.exec("SBNo_", buff.getString("sbNo"))) {
                rm.setMessage(svr.message());
            } else {
                DataSet dataOut = svr.dataOut();
                while (dataOut.fetch()) {
                    String descSpec = String.format("<a href='PartInfo?code=%s' target='_blank'>%s,%s</a>",
                            dataOut.getString("PartCode_"),
                            dataOut.getString("Desc_"),
                            dataOut.getString("Spec_")
                    );
                    dataOut.setValue("descSpec", descSpec);
                }
                rm.setData(dataOut.json());
                rm.setResult(true);
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * 装箱扫描
     *
     * @exception DataValidateException 扫描异常
     */
    private void packingBox(String barcode, double num) throws DataValidateException {
        // Applies one scan of a part or box barcode to the current box, with the order and box
        // taken from the scan page's buffer. It resolves the barcode to a part and checks that the
        // part is on the order. It scales box barcodes by their pack size and caps the running
        // total at the order quantity. Then it updates or appends the box's detail row, drops rows
        // at zero or below, and writes everything back through modify. Any rule violation throws
        // DataValidateException before modify runs.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            // 判断条码是否存在及获取数据的方法
            LocalService svr1 = new LocalService(this, "TAppTranScanBC.Search_ScanBCEnroll");
            // Search_ScanBCEnroll resolves the barcode to a record whose Code_ is the part code
            // and whose BoxCode_ and BoxNum_ describe the part's box barcode.
            svr1.dataIn().head().setValue("Code_", barcode);
            if (!svr1.exec()) {
                throw new DataValidateException(svr1.message());
            }

            DataSet dsBCEnroll = svr1.dataOut();
            // 判断条码在本单中是否存在
            LocalService svr2 = new LocalService(this, "TAppTranScanBC.Search_ScanBCUtils");
            DataRow headIn2 = svr2.dataIn().head();
            headIn2.setValue("SBNo_", buff.getString("sbNo"));
            headIn2.setValue("BoxNo_", buff.getString("boxNo"));
            if (!svr2.exec()) {
                throw new DataValidateException(svr2.message());
            }
            DataSet dsBCUtils = svr2.dataOut();
            // 判断条码在本单中是否存在,如果不存在无法进行扫描
            if (!dsBCUtils.locate("PartCode_", dsBCEnroll.getString("Code_"))) {
                throw new DataValidateException(String.format("商品【%s,%s】的条码 %s 不在当前销售单中！",
                        dsBCEnroll.getString("Desc_"),
                        dsBCEnroll.getString("Spec_"),
                        barcode)
                );
            }

            // 判断所扫描的条码是单个的还是整箱的
            if (barcode.equals(dsBCEnroll.getString("BoxCode_"))) {
                num *= dsBCEnroll.getDouble("BoxNum_");
            }

            // 本次扫描后最大数量
            double maxNum = dsBCUtils.getDouble("Num_");

            // 获取商品汇总的明细
            LocalService svr3 = new LocalService(this, "TAppTranScanBC.download");
            DataRow headIn3 = svr3.dataIn().head();
            headIn3.setValue("SBNo_", buff.getString("sbNo"));
            headIn3.setValue("BoxNo_", buff.getString("boxNo"));
            if (!svr3.exec()) {
                throw new DataValidateException(svr3.message());
            }

            DataSet dataOut3 = svr3.dataOut();

            // When the part is already in the box, the new total is checked before it is stored;
            // with 8 already packed, 12 more and an order quantity of 18, the total of 20 is
            // rejected.
            if (dataOut3.locate("PartCode_", dsBCEnroll.getString("Code_"))) {
                // 如果可以定位，则按汇总扫描箱号判断扫描数量
                String msg = String.format("条码 %s 的扫描数量已经大于销售单的数量，无法继续扫描！", barcode);
                num += dataOut3.getDouble("Num_");
                DataValidateException.stopRun(msg, num > maxNum);
                dataOut3.setValue("Num_", num);
            } else {
                // 首次扫描
                // 当扫描数量小于0时，报错
                String msg = String.format("条码 %s 在扫描清单中不存在,不得进行退箱扫描作业！", barcode);
                // A first entry may not start negative, because there is nothing in the box to
                // remove.
                DataValidateException.stopRun(msg, num < 0);
                msg = String.format("条码 %s 的扫描数量已经大于销售单的数量，无法继续扫描！", barcode);
                DataValidateException.stopRun(msg, num > maxNum);

                dataOut3.append();
                dataOut3.copyRecord(dsBCEnroll.current(), new String[]{"Brand_", "Desc_", "Spec_", "Unit_"});
                dataOut3.setValue("PartCode_", dsBCEnroll.getString("Code_"));
                dataOut3.setValue("CorpNo_", getCorpNo());
                dataOut3.setValue("SBNo_", buff.getString("sbNo"));
                // The appended row's position in the dataset becomes its It_ line number.
                dataOut3.setValue("It_", dataOut3.recNo());
                dataOut3.setValue("Num_", num);
                dataOut3.setValue("BoxNo_", buff.getString("boxNo"));
                dataOut3.setValue("UpdateKey_", Utils.newGuid());
                dataOut3.setValue("Final_", false);
                dataOut3.post();
            }

            // A total of zero or less removes the row; 2 packed and a scan of -2 leaves 0, and the
            // line disappears from the box.
            if (dataOut3.getDouble("Num_") <= 0) {
                dataOut3.delete();
            }

            // 修改备货单明细的扫描信息
            LocalService svr4 = new LocalService(this, "TAppTranScanBC.modify");
            DataRow headIn4 = svr4.dataIn().head();
            // The download head is copied and the whole detail set is appended, so modify receives
            // the complete box state and not just the changed line.
            headIn4.copyValues(dataOut3.head());
            svr4.dataIn().appendDataSet(dataOut3);
            if (!svr4.exec()) {
                throw new DataValidateException(svr4.message());
            }
        }
    }

    /**
     * 装箱扫描
     *
     * @exception DataValidateException 扫描提示
     */
    private void packingBoxSerialNumber(String barcode, double num) throws DataValidateException {
        // Serial-number variant of packingBox. The barcode is first resolved to a part through the
        // serial-number service and checked for an existing binding. The same order-quantity rules
        // then update the box detail. The serial is bound to the box line when packing and unbound
        // when removing. Box barcodes are not scaled here, since each serial counts as the posted
        // quantity.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking.scanBCEnroll")) {
            // 先判断条码是否存在,并查询条码的商品
            ServiceSign svr5 = CustomServices.TApp171005Barcode.searchSerialNumber.callLocal(this,
                    DataRow.of("Barcode_", barcode));
            // For corporation 204017 an unknown serial falls back to ordinary packingBox with the
            // same barcode and quantity; other codes get the service's error.
            if (svr5.isFail()) {
                if ("204017".equals(this.getCorpNo())) {
                    packingBox(barcode, num);
                    return;
                }
                throw new DataValidateException(svr5.message());
            }
            String partCode = svr5.dataOut().getString("PartCode_");
            // oldNum keeps the signed quantity of this scan before it is added to the existing
            // total, and it decides both the binding checks and bind versus unbind at the end.
            double oldNum = num;

            // 判断条码是否存在及获取商品信息的方法
            LocalService svr1 = new LocalService(this, "TAppTranScanBC.Search_ScanBCEnroll");
            svr1.dataIn().head().setValue("Code_", partCode);
            if (!svr1.exec()) {
                throw new DataValidateException(svr1.message());
            }

            DataSet dsBCEnroll = svr1.dataOut();

            String despSpec = String.format("商品【%s,%s】的",
                    dsBCEnroll.getString("Desc_"),
                    dsBCEnroll.getString("Spec_")
            );
            // 先判断条码是否已经绑定
            ServiceSign svr6 = CustomServices.TApp171005Barcode.inspectBarcode.callLocal(this,
                    DataRow.of("Barcode_", barcode));
            // When inspectBarcode fails, packing is blocked with its message. When it succeeds,
            // removal is blocked because the serial has no scan record. So packing needs the check
            // to pass and removal needs it to fail; a zero quantity passes both branches.
            if (svr6.isFail()) {
                if (oldNum > 0) {
                    // 直接提示错误信息
                    throw new DataValidateException(svr6.message());
                }
            } else {
                if (oldNum < 0) {
                    throw new DataValidateException(String.format("%s条码 %s 没有扫描记录，不允许退箱操作！",
                            despSpec, barcode));
                }
            }

            // 判断条码在本单中是否存在
            LocalService svr2 = new LocalService(this, "TAppTranScanBC.Search_ScanBCUtils");
            DataRow headIn2 = svr2.dataIn().head();
            headIn2.setValue("SBNo_", buff.getString("sbNo"));
            headIn2.setValue("BoxNo_", buff.getString("boxNo"));
            if (!svr2.exec()) {
                throw new DataValidateException(svr2.message());
            }
            DataSet dsBCUtils = svr2.dataOut();

            // 这里要判断条码在本单中是否存在,如果不存在无法进行扫描
            if (!dsBCUtils.locate("PartCode_", dsBCEnroll.getString("Code_"))) {
                throw new DataValidateException(String.format("%s条码 %s 不在当前销售单中！",
                        despSpec, barcode));
            }

            // 本次扫描后最大数量
            double maxNum = dsBCUtils.getDouble("Num_");

            // 获取该商品的扫描数量
            LocalService svr3 = new LocalService(this, "TAppTranScanBC.download");

            DataRow headIn3 = svr3.dataIn().head();
            headIn3.setValue("SBNo_", buff.getString("sbNo"));
            headIn3.setValue("BoxNo_", buff.getString("boxNo"));
            if (!svr3.exec()) {
                throw new DataValidateException(svr3.message());
            }

            DataSet dataOut3 = svr3.dataOut();
            // Same accumulate-and-cap rule as packingBox: the existing quantity plus this scan
            // must not exceed the order line's Num_.
            if (dataOut3.locate("PartCode_", dsBCEnroll.getString("Code_"))) {
                // 如果可以定位，则按汇总扫描箱号判断扫描数量
                String msg = String.format("%s条码 %s 的扫描数量已经大于销售单的数量，无法继续扫描！", despSpec, barcode);
                num += dataOut3.getDouble("Num_");

                DataValidateException.stopRun(msg, num > maxNum);

                dataOut3.setValue("Num_", num);
            } else {
                // 当扫描数量小于0时，报错
                String msg = String.format("%s条码 %s 在扫描清单中不存在,不得进行退箱扫描作业！", despSpec, barcode);
                DataValidateException.stopRun(msg, num < 0);

                msg = String.format("%s条码 %s 的扫描数量已经大于销售单的数量，无法继续扫描！", despSpec, barcode);
                DataValidateException.stopRun(msg, num > maxNum);

                // 首次扫描
                dataOut3.append();
                dataOut3.copyRecord(dsBCEnroll.current(), new String[]{"Brand_", "Desc_", "Spec_", "Unit_"});
                dataOut3.setValue("PartCode_", dsBCEnroll.getString("Code_"));
                dataOut3.setValue("CorpNo_", getCorpNo());
                dataOut3.setValue("SBNo_", buff.getString("sbNo"));

                dataOut3.setValue("It_", dataOut3.recNo());
                dataOut3.setValue("Num_", num);
                dataOut3.setValue("BoxNo_", buff.getString("boxNo"));
                dataOut3.setValue("UpdateKey_", Utils.newGuid());
                dataOut3.setValue("Final_", false);
                dataOut3.post();
            }

            // It_ is read before a possible delete, so unbinding still receives the line number of
            // a row that was just removed.
            int it = dataOut3.getInt("It_");
            if(dataOut3.getInt("Num_") <= 0){
                it = dataOut3.getInt("It_");
                dataOut3.delete();
            }

            // 修改备货单明细的扫描信息
            LocalService svr4 = new LocalService(this, "TAppTranScanBC.modify");

            DataRow headIn4 = svr4.dataIn().head();
            headIn4.copyValues(dataOut3.head());
            svr4.dataIn().appendDataSet(dataOut3);

            if (!svr4.exec()) {
                throw new DataValidateException(svr4.message());
            }
            // The order number sent to the barcode service is taken from the downloaded head's
            // SBNo_.
            String tbNo = dataOut3.head().getString("SBNo_");

            ServiceSign svr7 = null;
            // 装箱时绑定条码，退箱时解除绑定
            if(oldNum > 0){
                svr7 = CustomServices.TApp171005Barcode.saveBarcode.callLocal(this,
                        DataRow.of("Barcode_", barcode, "TBNo_", tbNo, "It_", it, "BoxNo_", buff.getString("boxNo")));
            } else {
                svr7 = CustomServices.TApp171005Barcode.deleteBarcode.callLocal(this,
                        DataRow.of("Barcode_", barcode, "TBNo_", tbNo, "It_", it, "BoxNo_", buff.getString("boxNo")));
            }
            if (svr7.isFail()) {
                throw new DataValidateException(svr7.message());
            }
        }
    }

    // 判断跳转地址是否为本站内的相对地址
    private boolean isLocalUrl(String url) {
        // Relative addresses have neither a scheme nor an authority; text that java.net.URI cannot
        // parse, such as a string with spaces, counts as not local.
        try {
            URI uri = new URI(url);
            return uri.getScheme() == null && uri.getRawAuthority() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    // 获取所有的备货区域
    private List<String> getArreaCode() throws RuntimeException {
        // Returns one preparation area code per Get_Code record, in the service's order; the list
        // is empty when none are set up, and a service failure throws a RuntimeException with its
        // message.
        List<String> items = new ArrayList<>();
        LocalService svr = new LocalService(this, "TAppTranScanBC.Get_Code");
        if (!svr.exec()) {
            throw new RuntimeException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        while (dataOut.fetch()) {
            items.add(dataOut.getString("Code_"));
        }
        return items;
    }

    /**
     * Creates the next box number for an area and saves it as an empty box through
     * AppendOrUpdate_ScanList. It returns the number, for example "A-008" when "A-007" is the
     * highest existing box in area "A". A quantity posted as Num_ in the current request overrides
     * the default "1".
     */
    private String appendBoxNo(String sbNo, String site1) throws DataValidateException {
        // 默认数量
        String num = "1";
        if (!Utils.isEmpty(getRequest().getParameter("Num_"))) num = getRequest().getParameter("Num_");
        // 获取已经存在的包装箱
        // 获取箱号的最大序列
        String newBoxNo = "000";
        int no = 0;
        LocalService svr1 = new LocalService(this, "TAppTranScanBC.Search_TranSN3");
        svr1.dataIn().head().setValue("SBNo", sbNo);
        if (!svr1.exec()) {
            throw new DataValidateException(svr1.message());
        }

        DataSet dataSet = svr1.dataOut();
        while (dataSet.fetch()) {
            String boxNo = dataSet.getString("BoxNo_");
            // Only the first character of an existing box number is compared with the area, so a
            // multi-character area code never matches and its numbering starts again at 001.
            if (!"".equals(boxNo) && boxNo.substring(0, 1).equals(site1)) {
                // The numeric part starts at index 2, after the area character and the dash; a
                // suffix that is not a number counts as 1.
                if (Utils.strToIntDef(boxNo.substring(2), 1) > no) {
                    no = Utils.strToIntDef(boxNo.substring(2), 1);
                }
            }
        }

        // 生产新的箱号
        newBoxNo = newBoxNo + (no + 1);
        newBoxNo = String.format("%s-%s", site1, newBoxNo.substring(newBoxNo.length() - 3));
        LocalService svr2 = new LocalService(this, "TAppTranScanBC.AppendOrUpdate_ScanList");
        DataRow record = svr2.dataIn().head();
        record.setValue("Num_", num);
        record.setValue("SBNo_", sbNo);
        record.setValue("CorpNo_", getCorpNo());
        record.setValue("BoxNo_", newBoxNo);
        record.setValue("ScanSite_", site1);
        record.setValue("ScanUser_", getSession().getUserName());
        record.setValue("ScanDate_", new Datetime());
        record.setValue("Wight_", 0);
        record.setValue("TNum_", 0);
        record.setValue("Final_", false);
        record.setValue("IsList_", false);
        // mode "Append" asks the service to insert a new box, and the zero weight and count mark
        // it as empty.
        record.setValue("mode", "Append");

        if (!svr2.exec()) {
            throw new DataValidateException(svr2.message());
        }
        return newBoxNo;
    }

    /**
     * Writes a PDF packing slip for one box directly to the HTTP response. The detail is padded to
     * at least 14 lines for a fixed layout. When the report query fails, a PDF containing only the
     * error message is written instead.
     */
    public void printBoxPdf() throws IOException, DocumentException {
        String sbNo = getRequest().getParameter("sbNo");
        String boxNo = getRequest().getParameter("boxNo");
        LocalService svr = new LocalService(this, "TAppTranSN.getReportData");
        if (svr.exec("SBNo_", sbNo, "BoxNo_", boxNo)) {
            PrintSNBoxReport export = new PrintSNBoxReport(this.getResponse());
            int size = svr.dataOut().size();
            svr.dataOut().head().setValue("TotalSize", size);
            // 明细不足14行时补充空行
            if (size < 14) {
                // Blank lines carry ShowNull true and consecutive It_ values continuing after the
                // real lines; an order with 14 or more lines gets no padding.
                for (int i = (size + 1); i <= 14; i++) {
                    svr.dataOut().append();
                    svr.dataOut().setValue("It_", i);
                    svr.dataOut().setValue("Desc_", "");
                    svr.dataOut().setValue("Spec_", "");
                    svr.dataOut().setValue("Num_", "");
                    svr.dataOut().setValue("ShowNull", true);
                }
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public IPage sendPrint() {
        // Passes one box to the shared print page through the "FrmSendPrint" buffer; tbNo combines
        // box and order as "boxNo`sbNo", and lastUrl says where printing returns to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint"))  {
            String sbNo = getRequest().getParameter("sbNo");
            String boxNo = getRequest().getParameter("boxNo");
            buff.setValue("sbNo", sbNo);
            buff.setValue("boxNo", boxNo);
            buff.setValue("tbNo", boxNo + "`" + sbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.SN.name());
            buff.setValue("tableName", "TranB1H");
            buff.setValue("lastUrl", getRequest().getParameter("lastUrl"));
        }

        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Sends several ticked boxes to the shared print page using the same "box`order" key format as
     * sendPrint, joined by commas.
     */
    public IPage sendPrintALL() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buffP = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPacking")) {
            String[] items = this.getRequest().getParameterValues("checkboxName");
            String sbNo = this.getRequest().getParameter("opera");
            // With nothing ticked the list page shows a message and the print page is not opened.
            if (items == null || items.length == 0) {
                buffP.setValue("msg", "请勾选需要打印的明细");
                return new RedirectPage(this, "TFrmPacking");
            }
            String sbNos = "";
            for (String item : items) {
                // Each item is prefixed with a comma and substring(1) drops the first one: boxes
                // "A-001" and "A-002" of order "S" give "A-001`S,A-002`S".
                sbNos = sbNos + "," + item + "`" + sbNo;
            }
            buff.setValue("tbNo", sbNos.substring(1));
            buff.setValue("printClassName", "TRptScanBCList");
            buff.setValue("tb", TBType.SN.name());
            buff.setValue("tableName", "TranB1H");
            buff.setValue("lastUrl", "TFrmPacking");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Queues the Excel export linked from execute; the queue is given this page and the export
     * action's name.
     */
    public IPage export224005() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPacking", "TFrmPacking.export224005");
    }

    /**
     * Dispatches a function id to the form's default handler.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
