// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import cn.cerc.db.core.IHandle;

/** A screen, as its plug-ins see it. */
public interface IForm extends IHandle {

    /** The screen's name: its class name. */
    String getId();

}
