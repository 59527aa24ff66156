// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.cache;

import cn.cerc.db.core.IHandle;

/** A cache kept per corp that can be dropped when its source data change. */
public interface ICookieCache {

    void flush(IHandle handle);

}
