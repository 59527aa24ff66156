/*
 * Maintains the list of stock warehouses (库别) through local stock services: execute lists them,
 * append creates one, modify edits one, delete removes one, and getAllCW and searchBetCwCode
 * supply data to other callers. Pages hand messages to each other through per-user MemoryBuffers
 * rather than request state. The list page uses the buffer keyed by the class simple name, and the
 * edit page uses the same name plus ".modify". A save, delete or rejected action writes "msg" into
 * the buffer of the page it redirects to, and that page shows the message once and then clears it.
 * Every successful change flushes StockCWListCache before redirecting.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.local.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.corp.EnableWHManage;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.CWCode_Recoder;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.ContrastStockcwEntity;
import site.obvoro.common.stock.entity.StockCWListEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes Spring build a new instance each time the bean is requested. The
 * Permission annotation gates every entry point of this form behind base.product.manage.
 */
@Webform(module = "TStock", name = "商品库别维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-12-22")
public class TFrmStockCW extends CustomForm {

    /**
     * Builds the list page in this order: search form, Download service call, pending buffer
     * message, then rows as chunks on phones or as a grid elsewhere, and finally the toolbar
     * links. A failed Download returns early, so that page has no rows and no toolbar.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.add("actionForm", TFrmStockCW.class.getSimpleName());

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "TFrmStockCW.append");

        // This buffer is shared with append, which leaves a message here when multi-warehouse
        // management is off, and with delete, which leaves its success message here.
        // Try-with-resources closes it on every path, including the early return on service
        // failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmStockCW.class.getSimpleName())) {

            // The search form posts back to whatever actionForm the request carries, so the same
            // block works when this list is reached from another form.
            String actionForm = (String) getRequest().getAttribute("actionForm");
            // 创建关键字查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action(actionForm).buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_" + "execute" + "_" + "search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("searchText").autofocus(true));
            search.addBlock(formStyle.getString("选择状态", "onlyEnabled")
                    .toMap("true", "仅有效仓别")
                    .toMap("false", "全部仓别"));
            // The default is set before loadConfig and readAll, so a first visit with nothing
            // submitted lists only enabled warehouses. A submitted value then replaces it.
            dataIn.setValue("onlyEnabled", "true");
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            String temp = search.dataRow().getString("onlyEnabled");
            // Empty counts as enabled, so only an explicit non-"true" value widens the list. For
            // example "" gives true, "true" gives true, and "false" (全部仓别) gives false.
            boolean onlyEnabled = "".equals(temp) || "true".equals(temp);
            String searchText = search.dataRow().getString("searchText");
            DataRow headIn = new DataRow();
            // OnlyEnabled is sent only when true, and SearchText_ only when non-empty. The "all
            // warehouses" case therefore sends no flag at all instead of sending false.
            if (onlyEnabled) {
                headIn.setValue("OnlyEnabled", onlyEnabled);
            }
            if (!"".equals(searchText)) {
                headIn.setValue("SearchText_", searchText);
            }

            ServiceSign svr = StockServices.TAppStockCW.Download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The "no warehouses yet" hint needs both an empty result and an explicit submit, so a
            // first load with no data shows no message.
            if (svr.dataOut().size() == 0 && getRequest().getParameter("submit") != null) {
                jspPage.setMessage("您还没有建立任何库别资料！");
            }
            // 显示保存成功讯息
            if (!buff.getString("msg").trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }

            DataSet dataOut = svr.dataOut();
            // When selectTarget is present, this list acts as a picker. Each row links back to
            // that target with CWCode and is labelled 选择. Otherwise the row links to
            // TFrmStockCW.modify and is labelled 内容.
            Object selectTarget = getRequest().getAttribute("selectTarget");
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                VuiBlock310101 line1 = new VuiBlock310101(chunk);
                line1.slot0(style.getIt());
                line1.slot1(style.getRowString2("仓别", "CWCode_").hideTitle(true));
                line1.slot2(style.getOpera(() -> {
                    // The code is URL-encoded as UTF-8 so names with spaces, '&' or Chinese
                    // characters survive as one query parameter. The lambda reads dataOut's
                    // current record, so each row links to its own code.
                    String CWCode = Utils.encode(dataOut.getString("CWCode_"), StandardCharsets.UTF_8.name());
                    if (selectTarget != null)
                        return String.format("%s?CWCode=%s", selectTarget, CWCode);
                    else
                        return String.format("TFrmStockCW.modify?CWCode=%s", CWCode);
                }).text(selectTarget != null ? "选择" : "内容"));

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(style.getRowBoolean("默认仓别", "Default_"));
                // The list position is the stored number: 0 is 同总库别, 1 is 不允许为负数, and 2 is 允许为负数.
                // This matches the option keys that append and modify offer for StockState_.
                line2.slot1(style.getRowNumber("负数管控", "StockState_").
                        toList(List.of("同总库别", "不允许为负数", "允许为负数")));

                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowBoolean("停用否", "Disable_"));
                line3.slot1(style.getRowBoolean("免扫描", "NotScan_"));

                VuiBlock1101 line4 = new VuiBlock1101(chunk);
                line4.slot0(style.getRowString2("打印帐号", "CWAccount_"));
            } else {
                // The desktop grid shows more columns than the phone layout, including the
                // warehouse attribute and the cloud flag.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());

                new StringField(grid, "排序", "It_", 2).setShortName("").setAlign("center");
                new StringField(grid, "仓别", "CWCode_", 10).setShortName("");
                new BooleanField(grid, "默认仓别", "Default_", 4);
                RadioField col4 = new RadioField(grid, "负数管控", "StockState_", 6);
                col4.add(
                        "同总库别",
                        "不允许为负数",
                        "允许为负数");
                new BooleanField(grid, "停用否", "Disable_", 4);
                new BooleanField(grid, "免扫描", "NotScan_", 4);
                // These labels follow RepairedCW_ by position, 0 to 5. Index 4 (云仓) matches the
                // key 4 that modify shows, and append's option list leaves that key out.
                RadioField col12 = new RadioField(grid, "仓别属性", "RepairedCW_", 4);
                col12.add(
                        "标准仓",
                        "在途仓",
                        "维修仓",
                        "寄卖仓",
                        "云仓",
                        "委外仓");
                new StringField(grid, "打印帐号", "CWAccount_", 5);
                new BooleanField(grid, "云仓否", "IsCsm_", 4);
                AbstractField opera = new OperaField(grid).setShortName("");
                // This is the grid version of the phone link above, with the same
                // picker-versus-edit choice and the same encoding of CWCode_.
                opera.createText((record, html) -> {
                    String CWCode = Utils.encode(record.getString("CWCode_"), StandardCharsets.UTF_8.name());
                    if (selectTarget != null)
                        html.print("<a href=\"%s?CWCode=%s\">选择</a>", selectTarget, CWCode);
                    else
                        html.print("<a href=\"%s?CWCode=%s\">内容</a>", "TFrmStockCW.modify", CWCode);
                });
                opera.setCSSClass_phone("right");
            }

            // grid end
            UIToolbar toolbar = jspPage.getToolBar(this);
            // Attaches the help text registered for this form name to the toolbar, then adds links
            // to related pages.
            PageHelp.get(toolbar, TFrmStockCW.class.getSimpleName());
            UISheetUrl section;
            section = new UISheetUrl(toolbar);
            section.addUrl().setSite("TFrmPartStock").setName("商品库存管理");
            section.addUrl().setSite("TFrmMyInputMode").setName("设置我的喜好");
        }

        return jspPage;
    }

    /**
     * On a plain visit, shows an empty creation form. When "opera" is posted, it validates the
     * input, calls the Append service and redirects to the new warehouse's edit page. If
     * multi-warehouse management is disabled, it redirects to the list page before any form is
     * built.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmStockCW.class.getSimpleName(), "商品库别维护");
        header.setPageTitle("增加新库别");

        // The refusal message is written into the list page's buffer, because the redirect goes
        // there and execute prints the message once. The link inside the message opens the options
        // page for EnableWHManage in a new tab.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmStockCW.class.getSimpleName())) {
            if (!EnableWHManage.isOn(this)) {
                String url = new UrlRecord()
                        .setSite("TFrmVineOptions.modify")
                        .putParam("code", EnableWHManage.class.getSimpleName())
                        .setTarget(UrlRecord.Target._blank.name()).getUrl();
                buff.setValue("msg", String.format("您没有启用多仓别管理，若需要启用，请<a href='%s'>设置系统参数</a>", url));
                return new RedirectPage(this, TFrmStockCW.class.getSimpleName());
            }
        }

        UIFormVertical form = jspPage.createForm();


        UIFooter footer = jspPage.getFooter();
        // The save button submits the form with 'append'. Lines below treat any non-blank "opera"
        // parameter as a save request.
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

        // 放入表单信息
        form.setAction("TFrmStockCW.append");
        AbstractField col = new StringField(form, "仓别名称", "CWCode_");
        col.setRequired(true);
        new StringField(form, "备注", "Remark_");
        OptionField col3 = new OptionField(form, "负数管控", "StockState_");
        col3.put("0", "0.同总库别").put("1", "1.不允许为负数").put("2", "2.允许为负数");
        OptionField col10 = new OptionField(form, "仓别属性", "RepairedCW_");
        col10.put("0", "标准仓");
        col10.put("1", "在途仓");
        col10.put("2", "维修仓");
        col10.put("3", "寄卖仓");
        col10.put("5", "委外仓");
        new StringField(form, "仓别分组", "Group_");
        // The pattern accepts digits only, so a decimal or negative day count is rejected on the
        // page even though the field is a DoubleField.
        new DoubleField(form, "正常在途天数", "WayDays_").setPattern("^\\d+$").setPlaceholder("请输入正确的整数");
        new DoubleField(form, "最晚在途天数", "LatestWayDays_").setPattern("^\\d+$").setPlaceholder("请输入正确的整数");
        BooleanField col4 = new BooleanField(form, "属性", "Default_");
        col4.setName("设置为默认仓别");
        BooleanField col5 = new BooleanField(form, "属性", "NotScan_");
        col5.setName("设免扫描");

        // The cloud warehouse fields and their script exist only when checkCsmVerify passes. The
        // script binds change handlers to IsCsm_ and RepairedCW_, and calls changeCsmStatus once
        // so the initial state matches the checkbox.
        if (ObvoroCommon.checkCsmVerify(this)) {
            jspPage.addScriptFile("js/stock/TFrmStockCW.js");
            jspPage.addScriptCode(html -> {
                html.println("$('#IsCsm_').on('change', changeCsmStatus);");
                html.println("$('#RepairedCW_').on('change', clearContent);");
                html.println("changeCsmStatus();");
            });
            new BooleanField(form, "是否云仓", "IsCsm_");
            new CodeNameField(form, "云仓简称", "csm_corp_no_").setDialog("selectCsmCorpNo");
            new OptionField(form, "对照仓别", "net_cw_code_");
        }

        form.readAll();

        // A null or blank "opera" means a plain visit, so the form is only displayed.
        String submit = getRequest().getParameter("opera");
        // 回提资料保存指令
        if (submit != null && !submit.trim().isEmpty()) {
            String CWCode = getRequest().getParameter("CWCode_");
            String remark = getRequest().getParameter("Remark_");
            String stockState = getRequest().getParameter("StockState_");
            String notScanTemp = getRequest().getParameter("NotScan_");
            String defTemp = getRequest().getParameter("Default_");
            String repairedCW = getRequest().getParameter("RepairedCW_");
            String group = getRequest().getParameter("Group_");
            String wayDays = getRequest().getParameter("WayDays_");
            String latestWayDays = getRequest().getParameter("LatestWayDays_");
            // Checkbox parameters count as true only when they equal "1". A missing parameter, as
            // sent for an unchecked box, becomes false.
            boolean isCsm = "1".equals(getRequest().getParameter("IsCsm_"));
            String csmCorpNo = getRequest().getParameter("csm_corp_no_");
            String netCwCode = getRequest().getParameter("net_cw_code_");

            boolean notScan = "1".equals(notScanTemp);
            boolean def = "1".equals(defTemp);

            // The checks run in this order, and the first failure stops with a message on this
            // same page: name present, name at most 10 characters, remark at most 50, group at
            // most 20, and a cloud warehouse must name its cloud company. For example, an
            // 11-character name stops at the second check even if the remark is also too long.
            if (CWCode == null || CWCode.trim().isEmpty()) {
                jspPage.setMessage("库别名称不能为空！");
                return jspPage;
            } else {
                if (CWCode.length() > 10) {
                    jspPage.setMessage("【仓别名称】输入过长,请减少输入,最多允许输入10个字符");
                    return jspPage;
                }
                if (remark.length() > 50) {
                    jspPage.setMessage("【备注】输入过长,请减少输入,最多允许输入50个字符");
                    return jspPage;
                }
                if (group.length() > 20) {
                    jspPage.setMessage("【仓别分组】输入过长,请减少输入,最多允许输入20个字符");
                    return jspPage;
                }
                if (isCsm && Utils.isEmpty(csmCorpNo)) {
                    jspPage.setMessage("云仓企业不允许为空！");
                    return jspPage;
                }

                // This opens the edit page's buffer, not the list page's, because the success
                // message must be waiting where the redirect lands.
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmStockCW.class.getSimpleName() + ".modify")) {

                    DataRow headIn = new DataRow();
                    headIn.setValue("CWCode_", CWCode);
                    headIn.setValue("Remark_", remark);
                    headIn.setValue("NotScan_", notScan);
                    headIn.setValue("RepairedCW_", repairedCW);
                    headIn.setValue("Default_", def);
                    headIn.setValue("StockState_", stockState);
                    headIn.setValue("Group_", group);
                    headIn.setValue("WayDays_", wayDays);
                    headIn.setValue("LatestWayDays_", latestWayDays);
                    headIn.setValue("IsCsm_", isCsm);
                    headIn.setValue("csm_corp_no_", csmCorpNo);
                    headIn.setValue("net_cw_code_", netCwCode);

                    // All fields go to the service as posted apart from the converted booleans.
                    // The service does any further checks, and its failure message is shown on
                    // this page without a redirect.
                    ServiceSign svr = StockServices.TAppStockCW.Append.callLocal(this, headIn);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    Application.getBean(StockCWListCache.class).flush(this);
                    // The message and the redirect use the CWCode_ returned by the service, not
                    // the posted value, so both show the code the service actually stored.
                    String newCWCode = svr.dataOut().head().getString("CWCode_");
                    buff.setValue("msg", String.format("新增库别 %s 成功！", newCWCode));
                    newCWCode = Utils.encode(newCWCode, StandardCharsets.UTF_8.name());
                    return new RedirectPage(this, String.format("TFrmStockCW.modify?CWCode=%s", newCWCode));
                }
            }
        }
        // The toolbar is added only when the page is shown rather than redirected.
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, TFrmStockCW.class.getSimpleName() + ".append");
        UISheetUrl section;
        section = new UISheetUrl(toolbar);
        section.addUrl().setSite("TFrmVineOptions").setName("系统参数设置");
        return jspPage;
    }

    /**
     * Displays one warehouse, and on a post saves it and redirects back to itself with CWCode.
     * Validation failures also redirect, so every message reaches the user through the ".modify"
     * buffer and the else branch at the end.
     */
    public IPage modify() throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmStockCW.class.getSimpleName(), "商品库别维护");
        header.setPageTitle("修改商品库别");

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("修改商品库别信息，仓别属性待维修仓、寄卖仓、在途仓涉及商品是否参与总库存数量计算，故不允许修改，只能在新增仓别时确定仓别属性进行保存");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmStockCW.class.getSimpleName() + ".modify")) {
            // Redirects issued by this method put CWCode on the URL, so the same record reloads
            // after each save or rejected input.
            String cwCode = jspPage.getValue(buff, "CWCode");
            boolean enableSyncERP = EnableSyncERP.isOn(this);

            if (cwCode == null || cwCode.trim().isEmpty()) {
                jspPage.setMessage("库别名称不能为空！");
                return jspPage;
            }

            // Download is filtered by CWCode_. Exactly one row must come back: zero rows and
            // several rows both end in "找不到该库别的信息".
            ServiceSign svr = StockServices.TAppStockCW.Download.callLocal(this, DataRow.of("CWCode_", cwCode));

            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            if (dataOut.size() != 1) {
                jspPage.setMessage("找不到该库别的信息！");
                return jspPage;
            }

            // isYC is true only when the stored attribute is 云仓. It is used only to make the
            // Disable_ checkbox read-only, so a cloud warehouse cannot be switched off from this
            // form.
            boolean isYC = dataOut.getEnum("RepairedCW_", StockCWListEntity.RepairedCWEnum.class)
                    == StockCWListEntity.RepairedCWEnum.云仓;

            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption("基本资料");
            String updateUser = dataOut.getString("UpdateUser_");
            section.addLine("更新人员：%s，%s", UserList.getName(updateUser), dataOut.getDatetime("UpdateDate_"));
            String appUser = dataOut.getString("AppUser_");
            section.addLine("建档人员：%s，%s", UserList.getName(appUser), dataOut.getDatetime("AppDate_"));

            // The warehouse access link appears when either ERP sync or warehouse access control
            // is enabled for the corporation.
            if (enableSyncERP || CorpConfig.enableWHAccess(this)) {
                UISheetUrl section4 = new UISheetUrl(toolbar);
                UrlRecord url = section4.addUrl();
                url.setName("库别权限管控登记");
                url.setSite("TFrmWHAccess");
                url.putParam("cwCode", cwCode);
            }

            // 初始化表单信息
            UIFormVertical form = jspPage.createForm();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            // 放入表单信息
            form.setAction("TFrmStockCW.modify");
            AbstractField col = new StringField(form, "仓别名称", "CWCode_");
            // The name field is read-only, and the save below sends cwCode from the URL or buffer,
            // not a posted CWCode_. The warehouse code therefore cannot be renamed here.
            col.setRequired(true).setReadonly(true);
            form.current().setValue(col.getField(), cwCode);

            AbstractField col2 = new StringField(form, "序号", "It_");
            col2.setPlaceholder("请输入正确的整数");
            col2.setPattern("^\\d+$");
            form.current().setValue(col2.getField(), dataOut.getInt("It_"));
            AbstractField col3 = new StringField(form, "备注", "Remark_");
            form.current().setValue(col3.getField(), dataOut.getString("Remark_"));
            OptionField col4 = new OptionField(form, "负数管控", "StockState_");
            col4.put("0", "0.同总库别").put("1", "1.不允许为负数").put("2", "2.允许为负数");
            form.current().setValue(col4.getField(), dataOut.getInt("StockState_"));
            OptionField col13 = new OptionField(form, "仓别属性", "RepairedCW_");
            col13.put("0", "标准仓").put("1", "在途仓").put("2", "维修仓").put("3", "寄卖仓").put("4", "云仓").put("5", "委外仓");
            // The attribute is read-only, and the save's headIn leaves RepairedCW_ out. The value
            // chosen at creation stays, as the help text above explains.
            col13.setReadonly(true);
            form.current().setValue(col13.getField(), dataOut.getInt("RepairedCW_"));
            StringField col10 = new StringField(form, "仓别分组", "Group_");
            form.current().setValue(col10.getField(), dataOut.getString("Group_"));
            DoubleField col11 = new DoubleField(form, "正常在途天数", "WayDays_");
            col11.setPattern("^\\d+$").setPlaceholder("请输入正确的整数");
            form.current().setValue(col11.getField(), dataOut.getString("WayDays_"));
            DoubleField col12 = new DoubleField(form, "最晚在途天数", "LatestWayDays_");
            col12.setPattern("^\\d+$").setPlaceholder("请输入正确的整数");
            form.current().setValue(col12.getField(), dataOut.getString("LatestWayDays_"));
            StringField col9 = new StringField(form, "打印帐号", "CWAccount_");
            form.current().setValue(col9.getField(), dataOut.getString("CWAccount_"));

            BooleanField col5 = new BooleanField(form, "属性", "Disable_");
            col5.setName("停用此仓别").setReadonly(isYC);
            form.current().setValue(col5.getField(), dataOut.getBoolean("Disable_"));
            BooleanField col6 = new BooleanField(form, "属性", "NotScan_");
            col6.setName("设免扫描");
            form.current().setValue(col6.getField(), dataOut.getBoolean("NotScan_"));
            BooleanField col8 = new BooleanField(form, "属性", "Default_");
            col8.setName("设置为默认仓别");
            form.current().setValue(col8.getField(), dataOut.getBoolean("Default_"));
            BooleanField col14 = new BooleanField(form, "属性", "UseCost_");
            col14.setName("是否纳入成本");
            form.current().setValue(col14.getField(), dataOut.getBoolean("UseCost_"));

            // Cloud details are shown only for cloud warehouses and are all display-only. None of
            // them is sent to the Modify service.
            if (dataOut.getBoolean("IsCsm_")) {
                AbstractField col15 = new BooleanField(form, "是否云仓", "IsCsm_").setReadonly(true);
                form.current().setValue(col15.getField(), dataOut.getBoolean("IsCsm_"));

                CodeNameField col16 = new CodeNameField(form, "所属云仓", "csm_corp_no_");
                String csmCorp = dataOut.getString("csm_corp_no_");
                form.current().setValue(col16.getField(), csmCorp);
                String corpName = OurInfoList.getShortName(csmCorp);
                // The company code is stored in the field and its short name in the name part, so
                // the user sees a readable name next to the code.
                form.current().setValue(col16.getNameField(), corpName);

                AbstractField col17 = new StringField(form, "云仓仓别", "net_cw_code_").setReadonly(true);
                form.current().setValue(col17.getField(), dataOut.getString("net_cw_code_"));
            }
            form.readAll();

            String submit = getRequest().getParameter("opera");
            // 回提资料保存指令
            if (submit != null && !submit.trim().isEmpty()) {
                String remark = getRequest().getParameter("Remark_");
                String stockState = getRequest().getParameter("StockState_");
                String notScanTemp = getRequest().getParameter("NotScan_");
                String defTemp = getRequest().getParameter("Default_");
                String disableTemp = getRequest().getParameter("Disable_");
                String useCostTemp = getRequest().getParameter("UseCost_");
                String cwAccount = getRequest().getParameter("CWAccount_");
                String group = getRequest().getParameter("Group_");
                String wayDays = getRequest().getParameter("WayDays_");
                String latestWayDays = getRequest().getParameter("LatestWayDays_");
                // A blank or non-numeric order falls back to 0. For example, "abc" gives 0 and
                // "12" gives 12.
                int it = Utils.strToIntDef(getRequest().getParameter("It_"), 0);

                // Unlike append, rejected input here is stored in the buffer and the page
                // redirects to itself with CWCode. The reload shows the stored record again, not
                // the rejected input.
                if (remark.length() > 50) {
                    buff.setValue("msg", "【备注】输入过长,请减少输入,最多允许输入50个字符");
                    return new RedirectPage(this, TFrmStockCW.class.getSimpleName() + ".modify").put("CWCode", cwCode);
                }
                if (group.length() > 20) {
                    buff.setValue("msg", "【仓别分组】输入过长,请减少输入,最多允许输入20个字符");
                    return new RedirectPage(this, TFrmStockCW.class.getSimpleName() + ".modify").put("CWCode", cwCode);
                }

                // The print account limit is 10 characters, the same as the warehouse name limit
                // in append.
                if (cwAccount.length() > 10) {
                    buff.setValue("msg", "【打印帐号】输入过长,请减少输入,最多允许输入10个字符");
                    return new RedirectPage(this, TFrmStockCW.class.getSimpleName() + ".modify").put("CWCode", cwCode);
                }

                boolean notScan = "1".equals(notScanTemp);
                boolean def = "1".equals(defTemp);
                boolean disable = "1".equals(disableTemp);
                boolean useCost = "1".equals(useCostTemp);

                DataRow headIn = new DataRow();
                headIn.setValue("It_", it);
                headIn.setValue("CWCode_", cwCode);
                headIn.setValue("Remark_", remark);
                headIn.setValue("NotScan_", notScan);
                headIn.setValue("Default_", def);
                headIn.setValue("Disable_", disable);
                headIn.setValue("UseCost_", useCost);
                headIn.setValue("StockState_", stockState);
                headIn.setValue("CWAccount_", cwAccount);
                headIn.setValue("Group_", group);
                headIn.setValue("WayDays_", wayDays);
                headIn.setValue("LatestWayDays_", latestWayDays);

                // Only the editable fields are sent. A service failure is shown directly on this
                // response without a redirect.
                ServiceSign svr2 = StockServices.TAppStockCW.Modify.callLocal(this, headIn);

                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }

                // The success message is buffered before redirecting so the reloaded page can show
                // it through the else branch below.
                buff.setValue("msg", "仓库资料修改成功！");
                Application.getBean(StockCWListCache.class).flush(this);
                return new RedirectPage(this, TFrmStockCW.class.getSimpleName() + ".modify").put("CWCode", cwCode);
            } else {
                // Only a plain visit reaches this branch. It shows a message left by a redirect
                // and clears it so it appears once.
                String msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * 删除库别信息
     */
    public IPage delete() {
        // Opens both buffers because the outcome decides the destination. A failure is reported on
        // the edit page, while a success returns to the list page, since the deleted record can no
        // longer be edited.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmStockCW.class.getSimpleName());
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmStockCW.class.getSimpleName() + ".modify")) {
            String CWCode = getRequest().getParameter("CWCode");
            if (CWCode == null || CWCode.trim().isEmpty()) {
                buffModify.setValue("msg", "库别信息为空，无法删除！");
                // This redirect and the failure redirect below carry no CWCode, so the edit page
                // loads with whatever CWCode it resolves from its buffer.
                return new RedirectPage(this, TFrmStockCW.class.getSimpleName() + ".modify");
            }

            ServiceSign svr = StockServices.TAppStockCW.Delete.callLocal(this, DataRow.of("CWCode_", CWCode));
            if (svr.isFail()) {
                buffModify.setValue("msg", svr.message());
                return new RedirectPage(this, TFrmStockCW.class.getSimpleName() + ".modify");
            } else {
                // The success message names the deleted code, and the cache is flushed before the
                // list page loads.
                buff.setValue("msg", String.format("库别 %s 删除成功！", CWCode));
                Application.getBean(StockCWListCache.class).flush(this);
                return new RedirectPage(this, TFrmStockCW.class.getSimpleName());
            }
        }
    }

    /**
     * Returns one CWCode_Recoder per row of TAppStockCW.GetPartCWList, using the code as both
     * constructor arguments, and marks the row whose code equals cwCode as selected. For example,
     * rows A and B with cwCode "B" return A unselected and B selected. A null cwCode selects
     * nothing. A failed service call throws RuntimeException carrying the service message.
     */
    public static List<CWCode_Recoder> getAllCW(IHandle handle, String cwCode) {
        List<CWCode_Recoder> items = new ArrayList<>();
        CWCode_Recoder item = new CWCode_Recoder();
        LocalService svr = new LocalService(handle);
        svr.setService("TAppStockCW.GetPartCWList");
        if (!svr.exec()) {
            throw new RuntimeException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));

            if (ds.getString("CWCode_").equals(cwCode)) {
                item.setSelected(item.getCode().equals(cwCode));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Answers an in-page request with a ResultMessage printed to the response, listing cloud
     * warehouse codes of the given cloud company that are still free to be mapped. An empty
     * csmCorpNo returns only the error message without calling the remote service.
     */
    public void searchBetCwCode() throws IOException {
        ResultMessage rm = new ResultMessage();
        String csmCorp = getRequest().getParameter("csmCorpNo");
        String repairedCW = getRequest().getParameter("repairedCW");
        if ("".equals(csmCorp)) {
            rm.setMessage("云仓简称不允许为空！");
            getResponse().getWriter().print(rm);
            return;
        }
        // The call is remote to the cloud company named by csmCorpNo. It passes this corporation's
        // number and the requested warehouse attribute so the remote side can filter its
        // warehouses.
        ServiceSign svr = CsmServices.SvrStockCW.Download.callRemote(new RemoteToken(this, csmCorp),
                DataRow.of("net_corp_no_", getCorpNo(), "stockcw", true, "repaired_cw_", repairedCW));
        // On failure, the consumer copies the remote message into rm and result is never set true.
        // The response is printed either way.
        if (!svr.isFail(msg -> rm.setMessage(msg))) {
            // Codes already used as net_cw_code_ by any ContrastStockcwEntity are removed, leaving
            // only unmapped ones. For example, remote codes X, Y and Z with an existing mapping
            // for Y return the JSON keys X and Z.
            Map<String, String> map = svr.dataOut().toMap("csm_cw_code_", "csm_cw_code_");
            Set<ContrastStockcwEntity> set = EntityQuery.findMany(this, ContrastStockcwEntity.class);
            for (ContrastStockcwEntity item : set) {
                if (map.containsKey(item.getNet_cw_code_()))
                    map.remove(item.getNet_cw_code_());
            }
            rm.setData(JsonTool.toJson(map.keySet()));
            rm.setResult(true);
        }
        getResponse().getWriter().print(rm);
    }

    /**
     * Every funcId goes to the base class's default dispatch, and this override adds no routing of
     * its own.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
