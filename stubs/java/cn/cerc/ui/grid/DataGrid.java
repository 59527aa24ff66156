// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.lines.AbstractGridLine;

/** A table with a row a record; the fields made on it are its columns. */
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
        html.println("<table class=\"dbgrid\" border=\"1\">");
        if (lines.isEmpty()) {
            html.print("<tr>");
            for (AbstractField field : columns)
                html.print("<th>" + HtmlWriter.escape(field.getName()) + "</th>");
            html.println("</tr>");
        }
        dataSet.first();
        while (dataSet.fetch()) {
            if (lines.isEmpty()) {
                html.print("<tr>");
                for (AbstractField field : columns)
                    html.print(field.openCell() + field.getText(dataSet.current()) + "</td>");
                html.println("</tr>");
                continue;
            }
            for (AbstractGridLine line : lines) {
                html.print("<tr><td>");
                for (AbstractField field : line.getFields())
                    html.print((line.isTable() ? HtmlWriter.escape(field.getName()) + "：" : "")
                            + field.getText(dataSet.current()) + " ");
                html.println("</td></tr>");
            }
        }
        html.println("</table>");
    }

}
