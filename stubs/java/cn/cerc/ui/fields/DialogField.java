// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.fields;

/** A dialog (a name in DialogConfig) that fills an input, opened by a link (see openDialogFor in js/common.js). */
public class DialogField {
    private final String dialog;
    private String inputId;

    public DialogField(String dialog) {
        this.dialog = dialog;
    }

    public DialogField setInputId(String inputId) {
        this.inputId = inputId;
        return this;
    }

    public String getUrl() {
        return String.format("javascript:openDialogFor('%s','%s')", dialog, inputId);
    }

}
