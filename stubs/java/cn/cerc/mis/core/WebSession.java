// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import cn.cerc.db.core.ISession;

/** The signed-in user, kept in the HTTP session by the sign-in stand-in (/login). */
public class WebSession implements ISession {
    private final String corpNo;
    private final String userCode;
    private final String userName;
    private final String token;

    public WebSession(String corpNo, String userCode, String userName, String token) {
        this.corpNo = corpNo;
        this.userCode = userCode;
        this.userName = userName;
        this.token = token;
    }

    @Override
    public String getCorpNo() {
        return corpNo;
    }

    @Override
    public String getUserCode() {
        return userCode;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getToken() {
        return token;
    }

}
