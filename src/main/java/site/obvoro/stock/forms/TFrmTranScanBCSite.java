/*
 * Maintains the list of stock-preparation areas (备货区域) through the TAppTranScanBC services. The
 * default action lists every area, append creates one, modify edits one area's remark, and delete
 * removes one; each action builds its own UICustomPage and shows the service message when a call
 * fails. execute, modify and delete open the same per-user MemoryBuffer, keyed by the user code
 * and the form name. Through it they share the selected "code" and a one-shot "msg" that a later
 * request displays and then blanks. This is how results survive the redirects that follow a
 * successful save or delete.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Prototype scope makes the container build a new form instance on each lookup instead of sharing
 * one, so per-request state set on the form is not shared between requests.
 */
@Webform(module = "TStock", group = MenuGroupEnum.选购菜单, name = "设置备货区域")
@Permission("sell.stock.out.scanner")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-14")
public class TFrmTranScanBCSite extends CustomForm {

    /**
     * Lists the areas from SearchScanBCSite, which is called with no input row, as a card chunk on
     * phones or as a grid elsewhere. Both layouts link each row to modify with that row's Code_ as
     * the code parameter.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("设置备货区域");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "TFrmTranScanBCSite.append");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("设置备货区域");

        // This buffer key matches the one used in modify and delete, so a message they store
        // before redirecting here is found by the read at the end of this block.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                new String[] {getUserCode(), "TFrmTranScanBCSite"})) {

            // On failure the page is returned with only its header, footer and help line plus the
            // service message; no list is built.
            ServiceSign svr = StockServices.TAppTranScanBC.SearchScanBCSite.callLocal(this);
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
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getRowString2("备货区域", "Code_"));
                // The supplier reads Code_ from dataOut's current row when it is called, not from
                // a value captured now, so each link carries whichever row is current at render
                // time.
                block.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranScanBCSite.modify");
                    url.putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }));

                VuiBlock2101 userBlock = new VuiBlock2101(chunk);
                userBlock.slot0(commonStyle
                        .getUserField("更新人员", "UpdateUser_", "UpdateName_")
                        .row());
                userBlock.slot1(commonStyle
                        .getUserField("建档人员", "AppUser_", "AppName_")
                        .row());

                VuiBlock1101 updateDateBlock = new VuiBlock1101(chunk);
                updateDateBlock.slot0(chunkStyle.getRowString2("更新日期", "UpdateDate_"));

                VuiBlock1101 appDateBlock = new VuiBlock1101(chunk);
                appDateBlock.slot0(chunkStyle.getRowString2("建档日期", "AppDate_"));

                VuiBlock1101 remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "备货区域", "Code_", 4);
                new StringField(grid, "备注", "Remark_", 12);
                new UserField(grid, "更新人员", "UpdateUser_", "UpdateName_");
                new StringField(grid, "更新日期", "UpdateDate_", 6);
                new UserField(grid, "建档人员", "AppUser_", "AppName_");
                new StringField(grid, "建档日期", "AppDate_", 6);
                OperaField opera = new OperaField(grid);
                // Unlike the phone branch, the grid hands each row to the callback as record, so
                // the code comes from that row directly.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranScanBCSite.modify");
                    url.putParam("code", record.getString("Code_"));
                });
            }

            // Showing the message once and then storing an empty string keeps a page refresh from
            // repeating a result such as "已删除" from an earlier delete.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Shows an empty entry form that posts back to this same action, and on a submitted request
     * passes the entered row to AppendScanBCSite. After a success the row is cleared so the form
     * is ready for the next area, and the page stays here instead of redirecting.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranScanBCSite", "设置备货区域");
        header.setPageTitle("新增备货区域");

        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setAction("TFrmTranScanBCSite.append");
        search.setId("append");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section0 = new UISheetHelp(toolbar);
        section0.addLine("备货区域不允许为空");
        section0.addLine("备货区域只允许为一个字母 A-Z");

        // Only the required flag is set on the field; the one-letter A-Z rule shown in the help is
        // not checked in this method, and the row goes to the service as entered.
        StringField fdCode = new StringField(search, "备货区域", "Code_");
        fdCode.setRequired(true);
        fdCode.setAutofocus(true);
        fdCode.setPlaceholder("备货区域不允许为空");
        new StringField(search, "备注信息", "Remark_");

        // 载入数据
        search.readAll();
        // Only a request with a non-empty opera parameter is treated as a save; on a first visit
        // it is null and just the empty form is rendered.
        String submit = getRequest().getParameter("opera");

        if (submit != null && !"".equals(submit)) {
            ServiceSign svr = StockServices.TAppTranScanBC.AppendScanBCSite.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The success message is formatted before the row is cleared, so it still holds the
            // code just saved, e.g. "备货区域【B】添加成功！".
            jspPage.setMessage(String.format("备货区域【%s】添加成功！", fdCode.getString()));
            search.current().clear();
        }

        return jspPage;
    }

    /**
     * Loads one area by code, shows it with Code_ read-only, and on a submitted request sends the
     * edited row to ModifyScanBCSite. A successful save redirects back here instead of
     * re-rendering.
     */
    public IPage modify() {

        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranScanBCSite", "设置备货区域");
        header.setPageTitle("修改备货区域");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section0 = new UISheetHelp(toolbar);
        section0.addLine("备货区域不允许为空");
        section0.addLine("备货区域只允许为一个字母 A-Z");

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                new String[] {getUserCode(), "TFrmTranScanBCSite"})) {
            // 获取传入的参数
            String code = jspPage.getValue(buff, "code");
            // With no code, nothing is looked up and only the message is shown.
            if ("".equals(code)) {
                jspPage.setMessage("备货区域不允许为空");
                return jspPage;
            }
            ServiceSign searchSvr = StockServices.TAppTranScanBC.SearchScanBCSite
                    .callLocal(this, DataRow.of("Code_", code));
            if (searchSvr.isFail()) {
                jspPage.setMessage(searchSvr.message());
                return jspPage;
            }
            DataSet dataOut = searchSvr.dataOut();

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranScanBCSite.modify");
            search.setId("modify");
            // The stored record is copied into the form before the fields are added and readAll
            // runs, so the form starts from the saved values.
            search.current().copyValues(dataOut.current());

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));

            // The delete link carries no code parameter; delete looks the code up through the same
            // buffer with getValue.
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName("删除备货区域");
            url1.setSite("TFrmTranScanBCSite.delete");

            // 载入数据
            new StringField(search, "备货区域", "Code_").setReadonly(true);
            new StringField(search, "备注信息", "Remark_");

            search.readAll();
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                ServiceSign modifySvr = StockServices.TAppTranScanBC.ModifyScanBCSite
                        .callLocal(this, search.current());
                if (modifySvr.isFail()) {
                    jspPage.setMessage(modifySvr.message());
                    return jspPage;
                }
                // Storing the message and redirecting means a browser refresh reloads the page
                // instead of resubmitting; the message is picked up by the read a few lines below
                // on the next request.
                buff.setValue("msg", String.format("备货区域 %s 修改成功", code));
                return new RedirectPage(this, "TFrmTranScanBCSite.modify");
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
     * Deletes the area identified by the code from the buffer. On failure it stores the service
     * message and redirects to modify, so the area is shown again with the error; on success it
     * stores a confirmation and returns to the list.
     */
    public IPage delete() {

        UICustomPage jspPage = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                new String[] {getUserCode(), "TFrmTranScanBCSite"})) {
            // 获取传入的参数
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage("备货区域不允许为空");
                return jspPage;
            }
            ServiceSign svr = StockServices.TAppTranScanBC.DeleteScanBCSite.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranScanBCSite.modify");
            }
            // The buffer closes as the try block ends, before the redirect at the end of the
            // method is returned.
            buff.setValue("msg", String.format("备货区域 %s 已删除", code));
        }
        return new RedirectPage(this, "TFrmTranScanBCSite");
    }

    /**
     * Routes the requested function code through CustomForm's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
