// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.excel.input;

/** A cell of an imported sheet that its column refuses: the sheet's row (from 1) and column (from 0). */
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
