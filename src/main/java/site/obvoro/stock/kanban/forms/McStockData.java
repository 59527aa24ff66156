/*
 * Web form in the TStock module's management-report menu group, created per request, that inherits
 * all its behavior from KanbanForm except isManufacturing, which it fixes to true.
 */
package site.obvoro.stock.kanban.forms;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.KanbanForm;

@Webform(module = "TStock", name = "库存数据汇总", group = MenuGroupEnum.管理报表)
@Permission
@Component
@Scope("prototype")
public class McStockData extends KanbanForm {

    @Override
    protected boolean isManufacturing() {
        return true;
    }
}
