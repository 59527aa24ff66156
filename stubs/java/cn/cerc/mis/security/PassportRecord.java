// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.security;

import java.util.HashSet;
import java.util.Set;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The options (execute, append, finish, cancel, output, recycle) the signed-in user holds on a
 * right, read from the table UserRights; "*" stands for every right or every option.
 */
public class PassportRecord {
    private final Set<String> options = new HashSet<>();

    public PassportRecord(IHandle handle, String permission) {
        BuildQuery f = new BuildQuery(handle);
        f.add("select Permission_,Option_ from UserRights");
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("UserCode_", handle.getUserCode());
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            String right = ds.getString("Permission_");
            if (right.equals(permission) || "*".equals(right))
                options.add(ds.getString("Option_"));
        }
    }

    private boolean has(String option) {
        return options.contains(option) || options.contains("*");
    }

    public boolean isExecute() {
        return has("execute");
    }

    public boolean isAppend() {
        return has("append");
    }

    public boolean isFinish() {
        return has("finish");
    }

    public boolean isCancel() {
        return has("cancel");
    }

    public boolean isOutput() {
        return has("output");
    }

    public boolean isRecycle() {
        return has("recycle");
    }

}
