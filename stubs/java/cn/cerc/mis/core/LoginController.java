// Part of the replacement for the cn.cerc framework (see README, stubs/): the sign-in stand-in.
// No password, token or sign-in service is rebuilt: a corp number and a user code found in the
// table UserInfo sign the user in, and the session keeps them.
package cn.cerc.mis.core;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.HtmlWriter;

@Controller
public class LoginController {

    public static WebSession getSession(HttpServletRequest request) {
        return (WebSession) request.getSession().getAttribute(WebSession.class.getName());
    }

    @GetMapping("/login")
    public void show(HttpServletResponse response) throws IOException {
        write(response, "");
    }

    @PostMapping("/login")
    public void login(@RequestParam(defaultValue = "") String corpNo, @RequestParam(defaultValue = "") String userCode,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        BuildQuery f = new BuildQuery(new Handle());
        f.add("select Name_ from UserInfo");
        f.byField("CorpNo_", corpNo);
        f.byField("Code_", userCode);
        MysqlQuery ds = f.open();
        if (ds.eof()) {
            write(response, "帐号不存在：" + corpNo + " " + userCode);
            return;
        }
        request.getSession().setAttribute(WebSession.class.getName(),
                new WebSession(corpNo, userCode, ds.getString("Name_"), request.getSession().getId()));
        response.sendRedirect("/");
    }

    private static void write(HttpServletResponse response, String message) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().print(FormDispatcher.simplePage("登录", "<p class=\"message\">"
                + HtmlWriter.escape(message) + "</p>\n<form method=\"post\" action=\"/login\">"
                + "帐套 <input name=\"corpNo\"/> 用户 <input name=\"userCode\"/> <button type=\"submit\">登录</button></form>"));
    }

}
