// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A list for phones: each record of the data set written as the lines (blocks) made on it. */
public class VuiChunk extends UIComponent {
    private DataSet dataSet;

    public VuiChunk(UIComponent owner) {
        super(owner);
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    /** Kept for the callers: the chunk has no field definitions to hold its slots to. */
    public VuiChunk strict(boolean strict) {
        return this;
    }

    public SsrBlockStyleDefault defaultStyle() {
        return new SsrBlockStyleDefault();
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"chunk\">");
        dataSet.first();
        while (dataSet.fetch()) {
            html.println("<div class=\"record\">");
            for (UIComponent item : getComponents())
                if (item instanceof VuiBlock)
                    ((VuiBlock) item).outputLine(html, dataSet);
            html.println("</div>");
        }
        html.println("</div>");
    }

}
