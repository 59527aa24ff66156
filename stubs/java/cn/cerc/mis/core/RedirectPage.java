// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import java.io.IOException;

/** Answers 302 to the given url (relative to /forms/ when it names a form). */
public class RedirectPage implements IPage {
    private final AbstractForm form;
    private final String url;

    public RedirectPage(AbstractForm form, String url) {
        this.form = form;
        this.url = url;
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().sendRedirect(url);
        return null;
    }

}
