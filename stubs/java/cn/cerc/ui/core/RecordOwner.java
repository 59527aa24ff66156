// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.core;

import cn.cerc.db.core.DataRow;

/** A component whose fields show, as inputs, the values of one record. */
public interface RecordOwner {

    DataRow current();

}
