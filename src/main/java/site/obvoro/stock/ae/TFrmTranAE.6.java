package site.obvoro.stock.ae;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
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
import cn.cerc.ui.fields.DialogField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UIUrl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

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
     * 根据不同条件批量生成盘点单据
     *
     * @return jspPage page
     * @throws ParseException 日期转换异常
     */
    public IPage batchAppend() throws ParseException {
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

        // There are two buffers. buff holds this form's own values. buffAE is keyed to the
        // TFrmTranAE page that the success path redirects to, and only receives the success
        // message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.append"});
             MemoryBuffer buffAE = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "TFrmTranAE"})) {
            // No input on this form carries deptCode or CWCode. They reach the service only
            // through this lookup.
            String deptCode = jspPage.getValue(buff, "deptCode");
            String CWCode = jspPage.getValue(buff, "CWCode");
            String date = jspPage.getValue(buff, "date");
            String brand = jspPage.getValue(buff, "brand");
            String AEMode = jspPage.getValue(buff, "AEMode");
            String submit = this.getRequest().getParameter("submit");
            // The default keeps one radio checked on first display. It must match a model passed
            // to setFormLabel.
            if (AEMode == null || AEMode.trim().isEmpty()) {
                //默认值，当前库别库存不等于零
                AEMode = "CWCodeStock";
            }
            if (date.trim().isEmpty())
                date = new Datetime().getDate();
            buff.setValue("priorPage", "TFrmTranAE.batchAppendStep2");
            jspPage.add("priorPage", buff.getString("priorPage"));
            UIDiv frame = new UIDiv(jspPage.getContent());
            UIForm form = new UIForm(frame);
            form.setId("form");
            form.setMethod("post");
            new UIDiv(form).setText("请选择批次生成的方式:").setCssClass("title");
            setFormLabel(AEMode, form, "CWCodeStock", "当前库别库存不等于零");
            setFormLabel(AEMode, form, "ALLStock", "总仓库存不等于零");
            // These two radios are built by hand because each carries an extra input. Unlike
            // setFormLabel, they are never pre-checked from AEMode.
            UIDiv partNo = new UIDiv(form);
            partNo.setCssClass("partNo");
            UIInput partBrand = new UIInput(partNo);
            // All five radios share the name AEMode, so they form one group and exactly one mode
            // is posted.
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
            url.setHref(new DialogField(DialogConfig.showBrandDialog()).setInputId("brand").getUrl());
            UIImage brandPic = new UIImage(url);
            brandPic.setSrc(ImageConfig.SELECT_PIC());
            UIDiv dateBox = new UIDiv(form);
            dateBox.setCssClass("dateBox");
            UIInput NotAEPart = new UIInput(dateBox);
            NotAEPart.setName("AEMode").setValue("NotAEPart").setId("NotAEPart");
            NotAEPart.setInputType("radio");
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
            setFormLabel(AEMode, form, "DefaultCWCode", String.format("默认仓别为 %s 的所有商品", CWCode));
            UIButton submitButton = new UIButton(form);
            submitButton.setName("submit");
            submitButton.setValue("confirm");
            submitButton.setText("确认生成");
            // Generation runs only when the button posts submit=confirm. Any other request only
            // redraws the form.
            if (submit != null && "confirm".equals(submit)) {
                DataRow headIn = new DataRow();
                headIn.setValue("CWCode_", CWCode);
                headIn.setValue("DeptCode_", deptCode);
                // CWCode_ and DeptCode_ are always sent. Only NotAEPart adds TBDate_, only
                // PartBrand adds PartBrand_, and every other mode sends AEMode_ alone.
                if ("NotAEPart".equals(AEMode)) {
                    if (date.trim().isEmpty()) {
                        jspPage.setMessage("当前方式下，日期不允许为空！");
                        return jspPage;
                    }
                    headIn.setValue("TBDate_", new Datetime(date));
                    headIn.setValue("AEMode_", "NotAEPart");
                } else {
                    if ("PartBrand".equals(AEMode)) {
                        headIn.setValue("PartBrand_", brand);
                        headIn.setValue("AEMode_", AEMode);
                    } else
                        headIn.setValue("AEMode_", AEMode);
                }
                // On failure the same page is returned with the service message, so the entered
                // choices stay on screen.
                ServiceSign svr = StockServices.TAppTranAE.AppendWHCodeAE.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                buffAE.setValue("msg","批次生成盘点单成功！");
                return new RedirectPage(this, "TFrmTranAE");

            }
        }
        return jspPage;
    }

    /**
     * 仓别选择
     *
     * @return page
     */
    public IPage selectStockCW() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetUrl section = new UISheetUrl(toolbar);
        UrlRecord url1 = section.addUrl();
        url1.setName("商品库别维护");
        url1.setSite("TFrmStockCW");

        // The title and the link target for the "选择" column both come from this buffer, so the
        // calling page must fill them before redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.selectStockCW"})) {
            header.setPageTitle(buff.getString("selectTitle"));

            UIFormHorizontal search = jspPage.createSearch(buff);
            // 设置查询地址
            search.setAction("TFrmTranAE.selectStockCW");
            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            DataRow headIn = search.current();
            headIn.setValue("OnlyEnabled", true);
            ServiceSign svr = StockServices.TAppStockCW.Download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField col1 = new StringField(grid, "排序", "It_", 2).setShortName("").setAlign("center");
            String selectTarget = buff.getString("selectTarget");
            AbstractField opera = (new OperaField(grid)).setShortName("");
            // The warehouse code is URL-encoded as UTF-8, so codes with spaces or non-ASCII
            // characters reach the target page intact.
            opera.createText((record, html) -> {
                String CWCode = record.getString("CWCode_");
                html.print("<a href=\"%s?CWCode=%s\">选择</a>", selectTarget, Utils.encode(CWCode, StandardCharsets.UTF_8.name()));
            });
            AbstractField col2 = new StringField(grid, "仓别", "CWCode_", 10);
            AbstractField col3 = (new BooleanField(grid, "默认仓别", "Default_", 4));
            RadioField col4 = new RadioField(grid, "负数管控", "StockState_", 6);
            col4.add("同总库别", "不允许为负数", "允许为负数");
            AbstractField col5 = (new BooleanField(grid, "停用否", "Disable_", 4));
            AbstractField col6 = (new BooleanField(grid, "免扫描", "NotScan_", 4));
            // 当前设备是否为mobile
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{col1, col2, opera});
                grid.addLine().addItem(new AbstractField[]{col3, col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col5, col6}).setTable(true);
            }
            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once, then cleared in the buffer so a reload does not repeat
            // it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * The model string is used as the radio's id, its posted value and its label's target. The
     * radio is checked only when the model equals the current AEMode; a null AEMode just leaves it
     * unchecked.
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
        // This is the same as setExecuteCustomGrid, but it adds the modify step to the menu path
        // and is owned by TFrmTranAE.modify.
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
     * This method returns null because the PDF, or the error rendered as a PDF, is written
     * straight to the response.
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

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmSendPrint"})) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAE.modify?tbNo=%s", tbNo);
            // A status of "0" makes printing go through the checks below; any other value, or
            // none, goes straight to building the print request.
            if ("0".equals(status)) {
                // Refusals are written under "msg" in the buffer keyed to TFrmTranAE.modify, and
                // the user is sent back to the modify page for the same tbNo.
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranAE.modify"})) {
                    // With report security on, printing is refused outright and the option service
                    // is never asked.
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                    // Otherwise the per-type option for AE decides, through AllowDraftPrint_; a
                    // failed call also blocks printing.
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
            // The whole print request is left in the FrmSendPrint buffer for that page to read
            // after the redirect.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AE.name());
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl", url);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name is used as a JSON key with an empty value, not as a value.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

}
