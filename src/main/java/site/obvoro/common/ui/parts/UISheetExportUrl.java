package site.obvoro.common.ui.parts;

/** The toolbar's links that export the page's data to files. */
public class UISheetExportUrl extends UISheetUrl {

    public UISheetExportUrl(UIToolbar owner) {
        super(owner);
        setCaption("数据导出");
    }

}
