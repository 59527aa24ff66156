// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import java.io.IOException;

import com.google.gson.Gson;

/** Answers the data as JSON (a ResultMessage or any object Gson can write). */
public class JsonPage implements IPage {
    private final AbstractForm form;
    private Object data;

    public JsonPage(AbstractForm form) {
        this.form = form;
    }

    public JsonPage setData(Object data) {
        this.data = data;
        return this;
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().setContentType("application/json;charset=utf-8");
        form.getResponse().getWriter().print(new Gson().toJson(data));
        return null;
    }

}
