// Stands in for the admin module's department choice (see README): the shortest page that lets a
// stock screen go on with the department the user picks.
package site.obvoro.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;

/**
 * The corp's departments, each a link to the page that asked (selectTarget in the user's
 * SelectDeptInfo buffer) with deptCode; the title and the page to go back to stand there too.
 */
@Component
@Scope("prototype")
public class SelectDeptInfo extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            page.getHeader().addLeftMenu(buff.getString("proirPage"), "返回");
            page.getHeader().setPageTitle(buff.getString("selectTitle"));
            String target = buff.getString("selectTarget");
            BuildQuery f = new BuildQuery(this);
            f.add("select Code_,Name_ from %s", "Dept");
            f.byField("CorpNo_", getCorpNo());
            f.setOrderText("order by Code_");
            DataGrid grid = page.createGrid(page.getContent(), f.open());
            new ItField(grid);
            new StringField(grid, "部门代码", "Code_", 6);
            new StringField(grid, "部门名称", "Name_", 10);
            new OperaField(grid).setValue("选择")
                    .createUrl((ds, url) -> url.setSite(target).putParam("deptCode", ds.getString("Code_")));
        }
        return page;
    }

}
