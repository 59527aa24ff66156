package site.obvoro.common.cache;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.LoginController;
import cn.cerc.mis.core.WebSession;

/** Names of users by code, in the corp of the user this thread answers. */
public class UserList {

    /** The user's name, or empty when the code is empty or no user of the corp has it. */
    public static String getName(String userCode) {
        if (userCode == null || userCode.isEmpty())
            return "";
        BuildQuery f = new BuildQuery(new Handle());
        f.add("select Name_ from %s", "UserInfo");
        f.byField("CorpNo_", getCorpNo());
        f.byField("Code_", userCode);
        MysqlQuery ds = f.open();
        return ds.eof() ? "" : ds.getString("Name_");
    }

    /** The corp of the signed-in user of this thread's request; empty outside a request (any corp). */
    private static String getCorpNo() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (!(attributes instanceof ServletRequestAttributes))
            return "";
        WebSession session = LoginController.getSession(((ServletRequestAttributes) attributes).getRequest());
        return session == null ? "" : session.getCorpNo();
    }

}
