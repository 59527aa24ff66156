// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.core;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;

/** A block of a search form: the inputs of its fields, holding the values of the form's row. */
public abstract class SsrBlock {
    private int display;
    private final java.util.Map<String, String> options = new java.util.HashMap<>();

    /** How the block is shown: an ordinal of ViewDisplay (0, the default, shows it). */
    public SsrBlock display(int display) {
        this.display = display;
        return this;
    }

    /** Kept for the callers: a block that is not folded away is always shown. */
    public SsrBlock fixed(cn.cerc.ui.ssr.form.VuiForm form) {
        return this;
    }

    /** An item to choose; a block that offers none ignores it (see FormStringField). */
    public SsrBlock toMap(String key, String caption) {
        return this;
    }

    /** An option of the block: "_submitField" names what its submit button posts. */
    public SsrBlock option(String key, String value) {
        options.put(key, value);
        return this;
    }

    public String getOption(String key) {
        return options.get(key);
    }

    public int getDisplay() {
        return display;
    }

    /** The fields the block posts. */
    public abstract List<String> fields();

    /** Writes the block's inputs with the row's values; a submit button of it posts submitName. */
    public abstract void output(HtmlWriter html, DataRow row, String submitName);

}
