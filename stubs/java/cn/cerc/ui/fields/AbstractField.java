// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.fields;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.BuildText;
import cn.cerc.ui.core.BuildUrl;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.RecordOwner;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIUrl;

/**
 * A field: on a grid a column (its caption, the field it shows and how its cell is written), on a
 * form (a RecordOwner) a labelled input holding the form's current value.
 */
public abstract class AbstractField extends UIComponent {
    private String name;
    private String field;
    private int width;
    private String align;
    private BuildText buildText;
    private BuildUrl buildUrl;
    private String value;
    private Boolean readonly;
    private boolean required;
    private boolean hidden;
    private boolean autofocus;
    private String pattern;
    private String placeholder;
    private String dialog;
    private UIComponent mark;
    private String onclick;
    private String oninput;
    private Editor editor;
    private String shortName;
    private String htmType;

    public AbstractField(UIComponent owner, String name, String field, int width) {
        super(owner);
        this.name = name;
        this.field = field;
        this.width = width;
    }

    public String getName() {
        return name;
    }

    public AbstractField setName(String name) {
        this.name = name;
        return this;
    }

    public String getField() {
        return field;
    }

    public AbstractField setField(String field) {
        this.field = field;
        return this;
    }

    /** The caption of the field on the stacked lines of phones. */
    public AbstractField setShortName(String shortName) {
        this.shortName = shortName;
        return this;
    }

    /** The caption on phones: the short name when one is set, else the name. */
    public String getShortName() {
        return shortName != null ? shortName : name;
    }

    /** The width of the column, in em; 0 leaves the column out. */
    public AbstractField setWidth(int width) {
        this.width = width;
        return this;
    }

    /** Kept for the callers: a role names a column for style sheets, which the pages do not carry. */
    public AbstractField setRole(String role) {
        return this;
    }

    /** A note shown after the input on a form. */
    public AbstractField setMark(UIComponent mark) {
        this.mark = mark;
        return this;
    }

    public AbstractField setAlign(String align) {
        this.align = align;
        return this;
    }

    /** Kept for the callers; the pages carry no style sheets, so a phone class has no effect. */
    public AbstractField setCSSClass_phone(String cssClass) {
        return this;
    }

    public AbstractField createText(BuildText buildText) {
        this.buildText = buildText;
        return this;
    }

    /** Makes the cell a link, built for each record of the grid. */
    public AbstractField createUrl(BuildUrl buildUrl) {
        this.buildUrl = buildUrl;
        return this;
    }

    /** A fixed text shown in every cell instead of the record's value. */
    public AbstractField setValue(String value) {
        this.value = value;
        return this;
    }

    /**
     * On a form the input cannot be changed; on a grid, false makes the cell an input, and true,
     * in a grid inside a form, keeps the value in a hidden input that the form posts.
     */
    public AbstractField setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public boolean isReadonly() {
        return Boolean.TRUE.equals(readonly);
    }

    public AbstractField setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public boolean isHidden() {
        return hidden || width == 0;
    }

    /**
     * On a form the value is posted back but not shown; on a grid the column is left out, its value
     * kept in a hidden input of the row when the grid's cells are inputs.
     */
    public AbstractField setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public AbstractField setAutofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public AbstractField setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public AbstractField setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    /** The dialog (a name in DialogConfig) that fills the input, opened by a button beside it. */
    public AbstractField setDialog(String dialog) {
        this.dialog = dialog;
        return this;
    }

    /** The value the form's current record holds for this field. */
    public String getString() {
        return getOwner() instanceof RecordOwner ? ((RecordOwner) getOwner()).current().getString(field) : "";
    }

    /** The script run when the input is clicked. */
    public AbstractField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    /** The script run as the input's value is typed. */
    public AbstractField setOninput(String oninput) {
        this.oninput = oninput;
        return this;
    }

    /** How the field's input in a grid is edited. */
    public Editor getEditor() {
        if (editor == null)
            editor = new Editor();
        return editor;
    }

    /** The script run when a grid input's value changes, and the fields its row carries for it. */
    public static class Editor {
        private final List<String> dataField = new ArrayList<>();
        private String onUpdate;

        public List<String> getDataField() {
            return dataField;
        }

        public Editor setOnUpdate(String onUpdate) {
            this.onUpdate = onUpdate;
            return this;
        }
    }

    /** The value the form's current record holds, as a day (empty when it holds none). */
    public FastDate getDate() {
        DataRow record = getOwner() instanceof RecordOwner ? ((RecordOwner) getOwner()).current() : new DataRow();
        return record.getFastDate(field);
    }

    /** The value the form's current record holds, as a whole number, or def when it holds none. */
    public int getInt(int def) {
        return Utils.strToIntDef(getString(), def);
    }

    /** The cell's HTML for one record. */
    public String getText(DataRow record) {
        if (buildText != null) {
            HtmlWriter html = new HtmlWriter();
            buildText.outputText(record, html);
            return html.toString();
        }
        // the link is built first: building it may set the text the row shows (setValue)
        UIUrl url = null;
        if (buildUrl != null && record.dataSet() != null) {
            url = new UIUrl(null);
            buildUrl.buildUrl(record.dataSet(), url);
        }
        String text = HtmlWriter.escape(value != null ? value : getValue(record));
        if (url != null && url.getHref() != null)
            return String.format("<a href=\"%s\"%s>%s</a>", HtmlWriter.escape(url.getHref()),
                    attribute("target", url.getTarget()), text);
        return text;
    }

    protected String getValue(DataRow record) {
        return record.getString(field);
    }

    /** The td tag that opens this field's cell. */
    public String openCell() {
        return String.format("<td style=\"width:%dem\"%s%s>", width, align == null ? "" : " align=\"" + align + "\"",
                attribute("data-field", field));
    }

    /** On a grid: the cell is an input, since the field was set not read-only. */
    public boolean isEditable() {
        return Boolean.FALSE.equals(readonly);
    }

    /**
     * The cell's HTML in a grid whose rows a script posts back: an input where the field is
     * editable, else the text with the value in a hidden input.
     */
    public String getInputCell(DataRow record) {
        if (field == null || field.isEmpty())
            return getText(record);
        if (isEditable()) {
            HtmlWriter html = new HtmlWriter();
            outputInput(html, record, null);
            return html.toString();
        }
        return getText(record) + String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>",
                HtmlWriter.escape(field), HtmlWriter.escape(record.getString(field)));
    }

    /** On a form: the caption and the input with the form's current value. */
    @Override
    public void output(HtmlWriter html) {
        if (!(getOwner() instanceof RecordOwner))
            return;
        DataRow record = ((RecordOwner) getOwner()).current();
        if (hidden) {
            html.println(String.format("<input type=\"hidden\" name=\"%s\" id=\"%s\" value=\"%s\"/>",
                    HtmlWriter.escape(field), HtmlWriter.escape(field), HtmlWriter.escape(record.getString(field))));
            return;
        }
        html.print(String.format("<div><label for=\"%s\">%s</label> ", HtmlWriter.escape(field), HtmlWriter.escape(name)));
        if (buildText != null)
            html.print(getText(record));
        else
            outputInput(html, record, field);
        if (dialog != null)
            html.print(" " + dialogButton(dialog, field));
        if (mark != null)
            mark.output(html);
        html.println("</div>");
    }

    /** Writes the input of the record's value; id is left out when null. */
    protected void outputInput(HtmlWriter html, DataRow record, String id) {
        if (htmType != null) {
            html.print(String.format("<input type=\"%s\" name=\"%s\"%s value=\"%s\"%s%s/>", HtmlWriter.escape(htmType),
                    HtmlWriter.escape(field), attribute("id", id), HtmlWriter.escape(value),
                    value != null && value.equals(record.getString(field)) ? " checked" : "", attributes()));
            return;
        }
        html.print(String.format("<input type=\"%s\" name=\"%s\"%s value=\"%s\"%s/>", inputType(),
                HtmlWriter.escape(field), attribute("id", id), HtmlWriter.escape(record.getString(field)), attributes()));
    }

    protected String inputType() {
        return "text";
    }

    /** The attributes of the input that the setters asked for. */
    protected String attributes() {
        return (isReadonly() ? " readonly" : "") + (required ? " required" : "") + (autofocus ? " autofocus" : "")
                + attribute("pattern", pattern) + attribute("placeholder", placeholder) + attribute("onclick", onclick)
                + attribute("oninput", oninput)
                + attribute("onchange", editor == null ? null : "var self = this; " + editor.onUpdate);
    }

    protected boolean isRequired() {
        return required;
    }

    protected boolean isAutofocus() {
        return autofocus;
    }

    /** name="value" with a leading space, or nothing when the value is null. */
    public static String attribute(String name, String value) {
        return value == null ? "" : String.format(" %s=\"%s\"", name, HtmlWriter.escape(value));
    }

    /** The button that opens a dialog to fill the input of that id (see openDialog in js/common.js). */
    public static String dialogButton(String dialog, String target) {
        return String.format("<button type=\"button\"%s%s onclick=\"openDialog(this)\">选择</button>",
                attribute("data-dialog", dialog), attribute("data-target", target));
    }

    /** The fixed text set by setValue, or null. */
    public String getValue() {
        return value;
    }

    /** The dialog with the values it is opened with; the prompt that stands in for it takes none. */
    public AbstractField setDialog(String dialog, String... params) {
        return setDialog(dialog);
    }

    /** On a form, the input's type (such as radio) with the fixed value set by setValue. */
    public AbstractField setHtmType(String htmType) {
        this.htmType = htmType;
        return this;
    }

}
