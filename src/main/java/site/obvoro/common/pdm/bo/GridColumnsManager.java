package site.obvoro.common.pdm.bo;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

/**
 * The columns of a page's grid that a user may hide (表格自定义, CustomGridPage), kept per user and
 * page in t_user_grid_columns.
 */
public class GridColumnsManager {
    private final IHandle handle;
    private final DataGrid grid;

    public GridColumnsManager(IHandle handle, DataGrid grid) {
        this.handle = handle;
        this.grid = grid;
    }

    /**
     * Hides the items the user chose to hide on that page; with register, the items not offered yet
     * are offered on the user's custom page, shown. Without items (none or an empty list), every
     * column of the grid that shows a field is one.
     */
    public void loadFromMongo(String pageCode, List<AbstractField> items, boolean register) {
        if (items == null || items.isEmpty())
            items = grid.getMasterLine().getFields().stream().filter(item -> !item.getField().isEmpty())
                    .collect(java.util.stream.Collectors.toList());
        MysqlQuery ds = open(handle, pageCode);
        for (AbstractField item : items) {
            if (ds.locate("Field_", item.getField())) {
                item.setHidden(!ds.getBoolean("Visible_"));
            } else if (register) {
                ds.append();
                ds.setValue("CorpNo_", handle.getCorpNo());
                ds.setValue("UserCode_", handle.getUserCode());
                ds.setValue("PageCode_", pageCode);
                ds.setValue("Field_", item.getField());
                ds.setValue("Name_", item.getName());
                ds.setValue("Visible_", true);
                ds.post();
            }
        }
    }

    /** The columns the user may hide on that page, in the order they were offered. */
    static MysqlQuery open(IHandle handle, String pageCode) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "t_user_grid_columns");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode()).eq("PageCode_", pageCode)
                .build();
        ds.add("order by UID_");
        return ds.open();
    }

}
