// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.mis.core.HtmlWriter;

/** Runs /forms/Form[.handler] for the signed-in user, and lists the forms at /. */
@Controller
public class FormDispatcher {
    private final ApplicationContext context;

    public FormDispatcher(ApplicationContext context) {
        this.context = context;
    }

    @RequestMapping("/forms/{path:.+}")
    public void form(@PathVariable String path, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        WebSession session = LoginController.getSession(request);
        if (session == null) {
            response.sendRedirect("/login");
            return;
        }
        String[] parts = path.split("\\.", 2);
        String beanName = Application.findBeanName(parts[0], AbstractForm.class);
        if (beanName == null) {
            response.sendError(404, "form not found: " + parts[0]);
            return;
        }
        AbstractForm form = (AbstractForm) context.getBean(beanName);
        form.setSession(session);
        form.setRequest(request);
        form.setResponse(response);
        response.setContentType("text/html;charset=UTF-8");
        try {
            form.checkPermission(form.getClass().getAnnotation(Permission.class));
            form._call(parts.length > 1 ? parts[1] : "execute");
        } catch (NoSuchMethodException e) {
            response.sendError(404, "handler not found: " + path);
        } catch (Exception e) {
            if (!response.isCommitted()) {
                response.resetBuffer();
                response.setStatus(e instanceof SecurityException ? 403 : 500);
            }
            response.getWriter().print(simplePage("出错了", "<p class=\"message\">"
                    + HtmlWriter.escape(e.getMessage() != null ? e.getMessage() : e.toString()) + "</p>"));
        }
    }

    @RequestMapping("/")
    public void index(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (LoginController.getSession(request) == null) {
            response.sendRedirect("/login");
            return;
        }
        List<Class<?>> forms = new ArrayList<>();
        for (String name : context.getBeanNamesForType(AbstractForm.class)) {
            Class<?> type = context.getType(name);
            if (type != null && type.isAnnotationPresent(Webform.class))
                forms.add(type);
        }
        forms.sort(Comparator.comparing((Class<?> c) -> c.getAnnotation(Webform.class).module())
                .thenComparing(c -> c.getAnnotation(Webform.class).group())
                .thenComparing(c -> c.getAnnotation(Webform.class).name()));
        StringBuilder body = new StringBuilder("<ul>\n");
        for (Class<?> type : forms) {
            Webform info = type.getAnnotation(Webform.class);
            body.append(String.format("<li>%s / %s / <a href=\"/forms/%s\">%s</a></li>\n", info.module(),
                    info.group(), type.getSimpleName(), HtmlWriter.escape(info.name())));
        }
        body.append("</ul>");
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().print(simplePage("菜单", body.toString()));
    }

    static String simplePage(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + HtmlWriter.escape(title)
                + "</title></head>\n<body>\n<h1>" + HtmlWriter.escape(title) + "</h1>\n" + body
                + "\n</body></html>\n";
    }

}
