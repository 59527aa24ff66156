// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.client;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;

/** Keeps the input of a query under a new key, so that an export link can run the query again. */
public class ServiceExport {

    /** The new key; the input is kept as JSON in the field data of the user's ExportKey buffer. */
    public static String build(IHandle handle, DataSet dataIn) {
        String key = Utils.newGuid();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, handle.getUserCode(), key)) {
            buff.setValue("data", dataIn.json());
        }
        return key;
    }

}
