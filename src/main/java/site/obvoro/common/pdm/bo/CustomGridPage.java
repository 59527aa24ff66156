/*
 * Page where a user chooses which optional grid columns another page shows. The caller sets
 * ownerPage and action, then call loads the user's column rows through GridColumnsManager.open.
 * When the request posts save=true, call stores the ticks, and it then renders one checkbox per
 * column in a form that posts back to action.
 */
package site.obvoro.common.pdm.bo;

import java.util.Arrays;
import java.util.List;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;

/** 表格自定义: the user ticks which of the owner page's optional columns it shows (see GridColumnsManager). */
public class CustomGridPage extends UICustomPage {
    private final AbstractForm form;
    private String ownerPage;
    private String action;

    public CustomGridPage(AbstractForm form) {
        super(form);
        this.form = form;
    }

    public void addMenuPath(String url, String name) {
        getHeader().addLeftMenu(url, name);
    }

    public void setOwnerPage(String ownerPage) {
        this.ownerPage = ownerPage;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /** Saves the ticks posted (save=true), then shows the columns with their ticks. */
    public void call() {
        getHeader().setPageTitle("表格自定义");
        new UISheetHelp(getToolBar(form)).addLine("勾选要显示的栏位，再点击保存");
        MysqlQuery ds = GridColumnsManager.open(form, ownerPage);
        if ("true".equals(form.getRequest().getParameter("save"))) {
            String[] values = form.getRequest().getParameterValues("field");
            // An unticked box is absent from the posted field values, so its column is saved as
            // hidden. With no box ticked, getParameterValues gives null, the list is empty and
            // every column becomes hidden.
            List<String> shown = values == null ? List.of() : Arrays.asList(values);
            while (ds.fetch()) {
                ds.edit();
                ds.setValue("Visible_", shown.contains(ds.getString("Field_")));
                ds.post();
            }
            setMessage("保存成功！");
        }
        if (ds.eof()) {
            setMessage("该页面还没有可自定义的栏位，请先在该页面查询出资料");
            return;
        }
        UIForm edit = new UIForm(getContent());
        edit.setAction(action);
        // The hidden save=true makes the next request to this page store the ticks before it
        // renders them.
        edit.addHidden("save", "true");
        StringBuilder items = new StringBuilder();
        // Field_ and Name_ are HTML-escaped before going into the markup, and a box is ticked when
        // Visible_ is true.
        for (ds.first(); ds.fetch();)
            items.append(String.format("<div><label><input type=\"checkbox\" name=\"field\" value=\"%s\"%s/> %s</label></div>",
                    HtmlWriter.escape(ds.getString("Field_")), ds.getBoolean("Visible_") ? " checked" : "",
                    HtmlWriter.escape(ds.getString("Name_"))));
        new UIText(edit).setText(items + "<button type=\"submit\">保存</button>");
    }

}
