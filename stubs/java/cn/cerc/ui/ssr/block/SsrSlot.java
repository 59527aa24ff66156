// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.block;

import java.util.function.Function;
import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;

/** What a slot of a chunk's line shows for the current record: its title, then the value's HTML. */
public class SsrSlot {
    private final String title;
    private final Function<DataSet, String> html;
    private boolean hideTitle;

    /** html gives the value's HTML (escaped already) for the data set's current record. */
    public SsrSlot(String title, Function<DataSet, String> html) {
        this.title = title;
        this.html = html;
    }

    /** For a slot that writes its value by overriding html(DataSet). */
    protected SsrSlot(String title) {
        this(title, null);
    }

    public SsrSlot hideTitle(boolean hideTitle) {
        this.hideTitle = hideTitle;
        return this;
    }

    public SsrSlot hideTitle() {
        return hideTitle(true);
    }

    /** The value links to the address the supplier gives for the current record. */
    public SsrSlot url(Supplier<String> url) {
        SsrSlot slot = this;
        return new SsrSlot(title, dataSet -> String.format("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.get()),
                slot.html(dataSet))).hideTitle(hideTitle);
    }

    /** Kept for the callers: the slot is not styled as a bar. */
    public SsrSlot popularBar() {
        return this;
    }

    /** Shown as a row: the title, then the value. */
    public SsrSlot row() {
        return hideTitle(false);
    }

    protected String html(DataSet dataSet) {
        return html.apply(dataSet);
    }

    public void output(HtmlWriter out, DataSet dataSet) {
        out.print("<span>");
        if (!hideTitle && title != null && !title.isEmpty())
            out.print(HtmlWriter.escape(title) + "：");
        out.print(html(dataSet));
        out.print("</span>");
    }

}
