/*
 * Holds a warehouse's code and name for a choice list, plus a selected flag. Code and name can't
 * change after construction, and the no-argument constructor leaves both null.
 */
package site.obvoro.common.stock;

/** A warehouse in a choice list. */
public class CWCode_Recoder {
    private String code;
    private String name;
    private boolean selected;

    public CWCode_Recoder() {
    }

    public CWCode_Recoder(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Only the selection changes once the entry is built.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
