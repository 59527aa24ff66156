package site.obvoro.common.utils;

import cn.cerc.db.core.DataRow;
import site.obvoro.common.ui.TBLinkField;

/** Pieces of HTML the phone templates (VuiChunk) show in their slots. */
public class SsrTemplateUtils {

    /** The document number of the field as a link to its document (see TBLinkField). */
    public static String getTBlinkField(DataRow row, String field) {
        return new TBLinkField(null, "", field).getText(row);
    }

}
