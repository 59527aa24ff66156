// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import java.io.IOException;

import cn.cerc.ui.core.UrlRecord;

/** Answers 302 to the given url (relative to /forms/ when it names a form). */
public class RedirectPage implements IPage {
    private final AbstractForm form;
    private final UrlRecord url;

    public RedirectPage(AbstractForm form, String url) {
        this.form = form;
        this.url = new UrlRecord().setSite(url);
    }

    /** Adds a parameter to the url. */
    public RedirectPage put(String key, String value) {
        url.putParam(key, value);
        return this;
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().sendRedirect(url.getUrl());
        return null;
    }

}
