// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.print;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.Column;

/**
 * The layout of a printed document: its file name, page margins (points) and the columns of its
 * table, and the data set (head and lines) it prints. The page is A4.
 */
public class PrintTemplate {
    private final List<Column> columns = new ArrayList<>();
    private DataSet dataSet;
    private String fileName;
    private int marginTop = 36;
    private int marginBottom = 36;
    private int marginLeft = 36;
    private int marginRight = 36;
    private int pageWidth;
    private int pageHeight;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    public int getPageWidth() {
        return pageWidth;
    }

    /** The page's width in millimetres; 0 keeps A4. */
    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    /** The page's height in millimetres; 0 keeps A4. */
    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

}
