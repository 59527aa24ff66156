// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.lines.AbstractGridLine;

/**
 * A table with a row a record; the fields made on it are its columns, or, when lines are added
 * (phones), the lines of a record stacked in its row. When a field is editable, every cell carries
 * its value in an input, so that a script can post the rows back.
 */
public class DataGrid extends UIComponent {
    private DataSet dataSet;
    private final List<AbstractGridLine> lines = new ArrayList<>();

    public DataGrid(UIComponent owner) {
        super(owner);
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public AbstractGridLine addLine() {
        AbstractGridLine line = new AbstractGridLine();
        lines.add(line);
        return line;
    }

    @Override
    public void output(HtmlWriter html) {
        List<AbstractField> columns = new ArrayList<>();
        for (UIComponent item : getComponents())
            if (item instanceof AbstractField)
                columns.add((AbstractField) item);
        boolean inputs = columns.stream().anyMatch(AbstractField::isEditable);
        html.print("<table class=\"dbgrid\" border=\"1\"");
        if (getId() != null)
            html.print(" id=\"" + HtmlWriter.escape(getId()) + "\"");
        html.println(">");
        if (lines.isEmpty()) {
            html.print("<tr>");
            for (AbstractField field : columns)
                html.print("<th>" + HtmlWriter.escape(field.getName()) + "</th>");
            html.println("</tr>");
        }
        dataSet.first();
        while (dataSet.fetch()) {
            DataRow record = dataSet.current();
            if (lines.isEmpty()) {
                html.print("<tr>");
                for (AbstractField field : columns)
                    html.print(field.openCell() + cell(field, record, inputs) + "</td>");
                html.println("</tr>");
                continue;
            }
            // The lines of a record share one row, so a row holds the whole record.
            html.print("<tr><td>");
            for (AbstractGridLine line : lines) {
                html.print("<div>");
                for (AbstractField field : line.getFields())
                    html.print((line.isTable() ? HtmlWriter.escape(field.getName()) + "：" : "")
                            + cell(field, record, inputs) + " ");
                html.print("</div>");
            }
            html.println("</td></tr>");
        }
        html.println("</table>");
    }

    private static String cell(AbstractField field, DataRow record, boolean inputs) {
        return inputs ? field.getInputCell(record) : field.getText(record);
    }

}
