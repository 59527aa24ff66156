// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.vcl.UIForm;

/**
 * A table with a row a record; the fields made on it are its columns, further lines (getLine) are
 * further rows of the record, and the expender's fields a row shown by the ExpendField's link.
 * When lines are added (phones), a record's lines are stacked in its row instead. When a field is
 * editable, every cell carries its value in an input, and each row the values of the hidden (or
 * zero-width) columns in hidden inputs, so that a script can read and post the rows back.
 * Row ids are tr{record}_{line}, which displaySwitchID (js/common.js) shows and hides.
 */
public class DataGrid extends UIComponent {
    public static final String EXPENDER = "exp";
    private DataSet dataSet;
    private final List<PhoneLine> lines = new ArrayList<>();
    private final List<AbstractGridLine> moreLines = new ArrayList<>();
    private AbstractGridLine expender;
    private final AbstractGridLine masterLine = new AbstractGridLine(null) {
        @Override
        public List<AbstractField> getFields() {
            return columns();
        }
    };
    private Consumer<AbstractGridLine> beforeOutput;
    private final Pages pages = new Pages();

    public DataGrid(UIComponent owner) {
        super(owner);
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    /** A stacked line of each record (phones). */
    public PhoneLine addLine() {
        PhoneLine line = new PhoneLine(this);
        lines.add(line);
        return line;
    }

    /** The record's row of columns (0), or a further row under it (1, 2...). */
    public AbstractGridLine getLine(int index) {
        if (index == 0)
            return masterLine;
        while (moreLines.size() < index)
            moreLines.add(new AbstractGridLine(this));
        return moreLines.get(index - 1);
    }

    public AbstractGridLine getMasterLine() {
        return masterLine;
    }

    /** Called with each further row before it is written for a record; it may hide it. */
    public void setBeforeOutput(Consumer<AbstractGridLine> beforeOutput) {
        this.beforeOutput = beforeOutput;
    }

    /** The owner of the fields shown under a record by the ExpendField's link. */
    public AbstractGridLine getExpender() {
        if (expender == null)
            expender = new AbstractGridLine(this);
        return expender;
    }

    public String rowId(int recNo, Object line) {
        return "tr" + recNo + "_" + line;
    }

    private List<AbstractField> columns() {
        List<AbstractField> columns = new ArrayList<>();
        for (UIComponent item : getComponents())
            if (item instanceof AbstractField && !((AbstractField) item).isHidden())
                columns.add((AbstractField) item);
        return columns;
    }

    @Override
    public void output(HtmlWriter html) {
        List<AbstractField> columns = columns();
        boolean inputs = columns.stream().anyMatch(AbstractField::isEditable);
        html.println("<table class=\"dbgrid\" border=\"1\"" + AbstractField.attribute("id", getId()) + ">");
        if (lines.isEmpty()) {
            html.print("<tr>");
            for (AbstractField field : columns)
                html.print("<th>" + field.getName() + "</th>");
            html.println("</tr>");
        }
        dataSet.first();
        while (dataSet.fetch()) {
            DataRow record = dataSet.current();
            int recNo = dataSet.recNo();
            if (!lines.isEmpty()) {
                // The lines of a record share one row, so a row holds the whole record.
                html.print("<tr><td>");
                boolean folded = false;
                for (AbstractGridLine line : lines) {
                    // the lines of the expender stand together, hidden until its link is used
                    if (line.getExpender() != null && !folded) {
                        html.print("<div id=\"" + rowId(recNo, EXPENDER) + "\" style=\"display:none\">");
                        folded = true;
                    } else if (line.getExpender() == null && folded) {
                        html.print("</div>");
                        folded = false;
                    }
                    html.print("<div>");
                    for (AbstractField field : line.getFields())
                        html.print((line.isTable() ? field.getShortName() + "：" : "")
                                + cell(field, record, inputs) + " ");
                    html.print("</div>");
                }
                if (folded)
                    html.print("</div>");
                html.println("</td></tr>");
                continue;
            }
            html.print("<tr id=\"" + rowId(recNo, 0) + "\">");
            for (AbstractField field : columns)
                html.print(field.openCell() + (inputs && field == columns.get(0) ? hiddenInputs(record, columns) : "")
                        + cell(field, record, inputs) + "</td>");
            html.println("</tr>");
            for (int i = 0; i < moreLines.size(); i++) {
                AbstractGridLine line = moreLines.get(i);
                line.setVisible(true);
                if (beforeOutput != null)
                    beforeOutput.accept(line);
                // a line not shown stays in the page, hidden, for displaySwitchID to show
                html.print("<tr id=\"" + rowId(recNo, i + 1) + "\"" + (line.isVisible() ? "" : " style=\"display:none\"")
                        + ">");
                List<AbstractField> fields = line.getFields();
                for (int j = 0; j < fields.size(); j++)
                    html.print("<td colspan=\"" + line.getCell(j).getColSpan() + "\">" + cell(fields.get(j), record, inputs)
                            + "</td>");
                html.println("</tr>");
            }
            if (expender != null) {
                html.print("<tr id=\"" + rowId(recNo, EXPENDER) + "\" style=\"display:none\"><td colspan=\""
                        + columns.size() + "\">");
                for (AbstractField field : expender.getFields())
                    html.print(field.getName() + "：" + cell(field, record, inputs) + " ");
                html.println("</td></tr>");
            }
        }
        html.println("</table>");
    }

    /** A read-only field of a grid inside a form carries its value too, so that the form posts it. */
    private String cell(AbstractField field, DataRow record, boolean inputs) {
        return inputs || field.isReadonly() && inForm() ? field.getInputCell(record) : field.getText(record);
    }

    private boolean inForm() {
        for (UIComponent item = getOwner(); item != null; item = item.getOwner())
            if (item instanceof UIForm)
                return true;
        return false;
    }

    /** The values of the hidden columns, in the row for the scripts that read and post it. */
    private String hiddenInputs(DataRow record, List<AbstractField> columns) {
        StringBuilder result = new StringBuilder();
        for (UIComponent item : getComponents())
            if (item instanceof AbstractField && ((AbstractField) item).isHidden()) {
                String field = ((AbstractField) item).getField();
                if (field != null && !field.isEmpty() && columns.stream().noneMatch(c -> field.equals(c.getField())))
                    result.append(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>",
                            HtmlWriter.escape(field), HtmlWriter.escape(record.getString(field))));
            }
        return result.toString();
    }

    /** The paging of the grid. */
    public Pages getPages() {
        return pages;
    }

    /** The rows a page shows; the grid writes all its rows on one page, so the size is kept for the callers. */
    public static class Pages {
        private int pageSize;

        public Pages setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public int getPageSize() {
            return pageSize;
        }
    }

}
