// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.excel.input;

/** A cell of an imported sheet that its column refuses: its row and column, both counted from 0 (the first row names the columns). */
public class ColumnValidateException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final int col;

    public ColumnValidateException(int row, int col, String message) {
        super(message);
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

}
