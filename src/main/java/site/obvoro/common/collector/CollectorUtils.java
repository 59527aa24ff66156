// A plain stand-in (see README): the data collectors (采集器) are handheld devices outside this
// program, so there is no task for them to scan a code of.
package site.obvoro.common.collector;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.obvoro.common.collector.entity.CollectorProjectEntity;
import site.obvoro.common.ui.parts.UISheetUrl;

/** The links of the data collectors on a document's page. */
public class CollectorUtils {

    /** Where the code a collector scans to take up the document would be offered; none is, with no collectors. */
    public static void buildCollectorQRCode(IHandle handle, UISheetUrl section, DataSet dataOut,
            CollectorProjectEntity.CollectorTypeEnum type, CollectorProjectEntity.CollectorObjTypeEnum objType,
            String url) {
    }

}
