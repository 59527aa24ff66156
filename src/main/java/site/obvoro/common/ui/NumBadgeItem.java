package site.obvoro.common.ui;

import cn.cerc.ui.core.UrlRecord;
import site.obvoro.common.core.other.FrmUploadFile;

/** A link that shows, after its name, how many files the document has attached. */
public class NumBadgeItem {

    /** The link to site (a screen's uploadFile) for document tbNo, named with its count of files. */
    public static UrlRecord get(UICustomPage page, String name, String site, String tbNo) {
        String formId = site.split("\\.")[0];
        int count = FrmUploadFile.count((CustomForm) page.getForm(), formId, tbNo);
        UrlRecord url = new UrlRecord();
        url.setName(count > 0 ? String.format("%s(%d)", name, count) : name);
        url.setSite(site);
        url.putParam("tbNo", tbNo);
        return url;
    }

}
