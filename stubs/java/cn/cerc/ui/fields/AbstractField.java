// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.BuildText;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A column of a grid: its caption, the field it shows and how its cell is written. */
public abstract class AbstractField extends UIComponent {
    private final String name;
    private final String field;
    private final int width;
    private String align;
    private BuildText buildText;

    public AbstractField(UIComponent owner, String name, String field, int width) {
        super(owner);
        this.name = name;
        this.field = field;
        this.width = width;
    }

    public String getName() {
        return name;
    }

    public String getField() {
        return field;
    }

    public AbstractField setShortName(String shortName) {
        return this;
    }

    public AbstractField setAlign(String align) {
        this.align = align;
        return this;
    }

    public AbstractField createText(BuildText buildText) {
        this.buildText = buildText;
        return this;
    }

    /** The cell's HTML for one record. */
    public String getText(DataRow record) {
        if (buildText != null) {
            HtmlWriter html = new HtmlWriter();
            buildText.outputText(record, html);
            return html.toString();
        }
        return HtmlWriter.escape(getValue(record));
    }

    protected String getValue(DataRow record) {
        return record.getString(field);
    }

    /** The td tag that opens this field's cell. */
    public String openCell() {
        return String.format("<td style=\"width:%dem\"%s>", width, align == null ? "" : " align=\"" + align + "\"");
    }

}
