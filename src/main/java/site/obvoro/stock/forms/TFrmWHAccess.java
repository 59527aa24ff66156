/*
 * Grants or withdraws users' access to warehouse codes through the TAppWHAccess services. execute
 * lists access rows for one user (userCode) or one warehouse (cwCode) and renders a checkbox per
 * row whose value joins a user code and a warehouse code with a backtick. save splits the checked
 * values into UserCode_/CWCode_ rows, sets an append or delete flag on the head, and calls save.
 * It then redirects back to execute with the same filter, passing the result message through a
 * per-user MemoryBuffer "msg".
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TStock", group = MenuGroupEnum.基本设置, name = "库别权限设置")
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmWHAccess extends CustomForm {

    /**
     * Reads userCode, cwCode and isCsm from the request to choose the header, the service filter
     * and the checkbox layout. It then puts the filter into hidden form fields so save can return
     * to the same view.
     */
    @Override
    public IPage execute() {

        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmWHAccess" })) {

            jspPage.addScriptFile("js/base/warehouse/TFrmWHAccess_save.js");
            jspPage.addScriptCode(htmlWriter -> {
                htmlWriter.print("trCheck();");
            });

//          userCode：指定到某个用户
//          cwCode：查询条件
            String userCode = getRequest().getParameter("userCode");
            String cwCode = getRequest().getParameter("cwCode");
            String isCsm = getRequest().getParameter("isCsm");

            // A non-empty cwCode selects the warehouse-side header even if userCode is also given;
            // otherwise the account-side header is used.
            if (cwCode != null && !"".equals(cwCode)) {
                UIHeader header = jspPage.getHeader();
                header.addLeftMenu("TFrmStockCW", "商品库别维护");
                header.setPageTitle("库别权限管控登记");

                UISheetHelp section = new UISheetHelp(toolbar);

                section.addLine("库别权限管控登记");
                section.addLine("当前库别：" + escapeHtml(cwCode));
            } else {
                UIHeader header = jspPage.getHeader();
                header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
                header.addLeftMenu("TFrmSCMAccount.allSet", "帐号权限设置");
                header.setPageTitle("库别权限管控登记");

                UISheetHelp section = new UISheetHelp(toolbar);

                section.addLine("库别权限管控登记");
                section.addLine("当前帐号：" + escapeHtml(userCode));
            }

            // Empty codes are left out of the filter, and cwCode "*" also adds no CWCode_, so that
            // view lists rows for every warehouse. isCsm is passed as received and may be null.
            DataRow headIn = new DataRow();
            if (userCode != null && !"".equals(userCode)) {
                headIn.setValue("UserCode_", userCode);
            }
            if (cwCode != null && !"".equals(cwCode) && !"*".equals(cwCode)) {
                headIn.setValue("CWCode_", cwCode);
            }
            headIn.setValue("isCsm", isCsm);
            ServiceSign svr = StockServices.TAppWHAccess.download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet ds = svr.dataOut();

            // The hidden append and delete fields start empty; save treats a non-empty value in
            // either one as the requested operation.
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form");
            form.addHidden("append", "");
            form.addHidden("delete", "");
            form.addHidden("userCode", userCode);
            form.addHidden("cwCode", cwCode);
            form.addHidden("isCsm", isCsm);
            DataGrid grid = jspPage.createGrid(form, ds);

            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "选择", "sel", 2);
            col1.setShortName("").setAlign("center");
            // The checkbox value pairs codes differently per view. With cwCode "W1" a row for user
            // "U01" gives "U01`W1"; with userCode "U01" a row for warehouse "W1" gives the same.
            // If both parameters are set, each row gets two checkboxes.
            col1.createText((record, html) -> {
                if (cwCode != null && !"".equals(cwCode)) {
                    html.println(String.format("<input type='checkbox' name='chk' value='%s`%s'/>",
                            escapeHtml(record.getString("UserCode_")), escapeHtml(cwCode)));
                }
                if (userCode != null && !"".equals(userCode)) {
                    html.println(String.format("<input type='checkbox' name='chk' value='%s`%s'/>",
                            escapeHtml(userCode), escapeHtml(record.getString("CWCode_"))));
                }
            });

            UserField col2 = new UserField(grid, "用户姓名", "UserCode_", "UserName");
            StringField col3 = new StringField(grid, "仓别代码", "CWCode_", 4);
            StringField col4 = new StringField(grid, "备注", "Remark_", 6);

            RadioField col5 = new RadioField(grid, "负数管控", "StockState_", 4);
            col5.add("同总库别", "不允许为负数", "允许为负数");
            StringField col7 = new StringField(grid, "当前状态", "Status_", 4);
            col7.createText((record, html) -> {
                // Status_ is read as a boolean and shown as granted (已授权) or not granted (未授权)
                // text instead of the raw value.
                if (record.getBoolean("Status_")) {
                    html.println("已授权");
                } else {
                    html.println("未授权");
                }
            });

            // Check-all targets the checkboxes named chk, the same name save reads with
            // getParameterValues.
            footer.setCheckAllTargetId("chk");
            footer.addButton("授权", "javascript:save('append')");
            footer.addButton("取消授权", "javascript:save('delete')");

            // On phones the same columns are regrouped into three lines, with the last two
            // rendered as tables.
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[] { it, col1, col2 });
                grid.addLine().addItem(new AbstractField[] { col3, col4 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col5, col7 }).setTable(true);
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
     * Applies a grant or a revoke to every checked user/warehouse pair. The redirect target keeps
     * the user view when userCode is non-empty and otherwise returns to the warehouse view with
     * cwCode, and isCsm is always forwarded.
     */
    public IPage save() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, new String[] { getUserCode(), "TFrmWHAccess" })) {

            String UserCode = getRequest().getParameter("userCode");
            String CWCode = getRequest().getParameter("cwCode");
            String isCsm = getRequest().getParameter("isCsm");

            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite("TFrmWHAccess");
            if (UserCode != null && !"".equals(UserCode)) {
                urlRecord.putParam("userCode", UserCode);
            } else {
                urlRecord.putParam("cwCode", CWCode);
            }
            urlRecord.putParam("isCsm", isCsm);

            // With nothing checked no service call is made; the prompt is stored and the user is
            // sent back to the list.
            String[] dataSet = getRequest().getParameterValues("chk");
            if (dataSet == null || dataSet.length == 0) {
                buff.setValue("msg", "请先勾选需要设置的记录！");
                return new RedirectPage(this, urlRecord.getUrl());
            }

            String append = getRequest().getParameter("append");
            String delete = getRequest().getParameter("delete");

            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            // Both flags are set if both hidden fields arrive non-empty; the success message later
            // reports an add whenever append is non-empty.
            if (append != null && !"".equals(append)) {
                headIn.setValue("append", true);
            }
            if (delete != null && !"".equals(delete)) {
                headIn.setValue("delete", true);
            }

            // Each value is split on the backtick, e.g. "U01`W1" gives ["U01", "W1"]. Only the
            // first two parts are used, and a value without a backtick has no data[1], so the
            // index there throws.
            for (String datas : dataSet) {
                String[] data = datas.split("`");

                dataIn.append();
                dataIn.setValue("UserCode_", data[0]);
                dataIn.setValue("CWCode_", data[1]);
            }
            ServiceSign svr = StockServices.TAppWHAccess.save.callLocal(this, dataIn);
            // On failure the message is shown in the dialog page instead of redirecting, and no
            // message is stored in the buffer.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            buff.setValue("msg", (append != null && !"".equals(append)) ? "添加授权成功！" : "取消授权成功！");
            return new RedirectPage(this, urlRecord.getUrl());
        }
    }

    // 转义 HTML 属性值中的特殊字符
    private static String escapeHtml(String value) {
        // Null is returned unchanged, so a missing request parameter passes through without an
        // exception. Both quote styles are escaped, so the result fits inside single-quoted
        // attributes like the checkbox values as well as double-quoted ones, e.g. "A'1" becomes
        // "A&#39;1".
        if (value == null)
            return null;
        // The & is replaced first so the entities added next are not escaped again. Done last, "<"
        // would become "&amp;lt;" instead of "&lt;".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("'", "&#39;")
                .replace("\"", "&quot;");
    }

    /**
     * Routes the requested function code through CustomForm's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
