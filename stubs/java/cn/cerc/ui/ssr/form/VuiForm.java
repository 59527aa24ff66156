// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.form;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.ssr.core.SsrBlock;

/**
 * A search form: its blocks' inputs hold the values of its row. readAll fills the row from the
 * request, and keeps the values in the buffer, so that a search survives a reload.
 */
public class VuiForm extends UIComponent {
    private final List<SsrBlock> blocks = new ArrayList<>();
    private DataRow dataRow = new DataRow();
    private MemoryBuffer buffer;
    private String action;
    private String submitName = "submit";

    public VuiForm(UIComponent owner) {
        super(owner);
        setId("search");
    }

    /** The address the form posts to, such as Form.handler. */
    public VuiForm action(String action) {
        this.action = action;
        return this;
    }

    public VuiForm buffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    /** The row the inputs show and readAll fills; values set before readAll are its defaults. */
    public VuiForm dataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    /** Kept for the callers: the form has no field definitions to hold its fields to. */
    public VuiForm strict(boolean strict) {
        return this;
    }

    /** Kept for the callers: the layouts a user saves under a template are not kept here. */
    public VuiForm templateId(String templateId) {
        return this;
    }

    /** Kept for the callers: there is no saved layout to load, so the blocks show as added. */
    public void loadConfig(IHandle handle) {
    }

    public SsrFormStyleDefault defaultStyle() {
        return new SsrFormStyleDefault();
    }

    public SsrBlock addBlock(SsrBlock block) {
        blocks.add(block);
        return block;
    }

    /**
     * Fills the row, and tells whether the form was submitted (the request carries one of the
     * submitNames, the first being the name its button posts). When it was, every field
     * takes the posted value, an absent one (a box not ticked) reading empty; otherwise a field
     * takes the request's value when there is one, else the buffer's. Values taken from the request
     * are kept in the buffer.
     */
    public boolean readAll(HttpServletRequest request, String... submitNames) {
        this.submitName = submitNames[0];
        boolean submitted = false;
        for (String name : submitNames)
            submitted = submitted || request.getParameter(name) != null;
        for (SsrBlock block : blocks) {
            for (String field : block.fields()) {
                String value = request.getParameter(field);
                if (value == null && submitted)
                    value = "";
                if (value != null) {
                    dataRow.setValue(field, value);
                    if (buffer != null)
                        buffer.setValue(field, value);
                } else if (buffer != null && !buffer.getString(field).isEmpty()) {
                    dataRow.setValue(field, buffer.getString(field));
                }
            }
        }
        return submitted;
    }

    /** The blocks in order; those shown 默认隐藏 are folded away under 更多条件. */
    @Override
    public void output(HtmlWriter html) {
        html.print("<form method=\"post\" id=\"" + HtmlWriter.escape(getId()) + "\"");
        if (action != null)
            html.print(" action=\"" + HtmlWriter.escape(action) + "\"");
        html.println(">");
        List<SsrBlock> folded = new ArrayList<>();
        for (SsrBlock block : blocks) {
            if (block.getDisplay() == ViewDisplay.默认隐藏.ordinal())
                folded.add(block);
            else
                outputBlock(html, block);
        }
        if (!folded.isEmpty()) {
            html.println("<details><summary>更多条件</summary>");
            for (SsrBlock block : folded)
                outputBlock(html, block);
            html.println("</details>");
        }
        html.println("</form>");
    }

    private void outputBlock(HtmlWriter html, SsrBlock block) {
        html.print("<div>");
        String submitField = block.getOption("_submitField");
        block.output(html, dataRow, submitField != null ? submitField : submitName);
        html.println("</div>");
    }

    public MemoryBuffer buffer() {
        return buffer;
    }

}
