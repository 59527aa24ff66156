// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.page;

import com.google.gson.Gson;

/** The answer of a handler called by a script, written as {"result":..,"message":..,"data":..}. */
public class ResultMessage {
    private boolean result;
    private String message = "";
    private Object data;

    public ResultMessage setResult(boolean result) {
        this.result = result;
        return this;
    }

    public ResultMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ResultMessage setData(Object data) {
        this.data = data;
        return this;
    }

    public boolean isResult() {
        return result;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
