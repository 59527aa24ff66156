// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.EntityTables;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;

/** A record of a table as an object; post() writes it back to the row it was read from. */
public abstract class CustomEntity {
    private transient IHandle handle;
    private transient SqlQuery query;
    private transient DataRow row;

    void bind(IHandle handle, SqlQuery query, DataRow row) {
        this.handle = handle;
        this.query = query;
        this.row = row;
    }

    /** The entity was read from (or written to) a record. */
    boolean isBound() {
        return row != null;
    }

    /** Called before a new record is written; entities fill their own creation fields. */
    protected void onInsertPost(IHandle handle) {
    }

    /** Called before a changed record is written. */
    protected void onUpdatePost(IHandle handle) {
    }

    public void post() {
        onUpdatePost(handle);
        EntityTables.toRow(this, row);
        query.post(row);
    }

}
