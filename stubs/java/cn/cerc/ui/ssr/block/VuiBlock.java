// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A line of a chunk's record, made of slots. */
public abstract class VuiBlock extends UIComponent {
    private final SsrSlot[] slots;

    protected VuiBlock(VuiChunk chunk, int size) {
        super(chunk);
        this.slots = new SsrSlot[size];
    }

    protected void setSlot(int index, SsrSlot slot) {
        slots[index] = slot;
    }

    /** Kept for the callers: the widths of the slots are left to the browser. */
    public VuiBlock ratio(int... shares) {
        return this;
    }

    /** Writes the line for the data set's current record. */
    public void outputLine(HtmlWriter html, DataSet dataSet) {
        html.print("<div>");
        for (SsrSlot slot : slots) {
            if (slot != null) {
                slot.output(html, dataSet);
                html.print(" ");
            }
        }
        html.println("</div>");
    }

}
