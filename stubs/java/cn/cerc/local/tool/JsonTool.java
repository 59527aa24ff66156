// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.local.tool;

import com.google.gson.Gson;

public class JsonTool {

    public static String toJson(Object value) {
        return new Gson().toJson(value);
    }

}
