package site.obvoro.common.mall;

import org.springframework.stereotype.Component;

import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.mvc.IMenuBar;
import site.obvoro.common.trade.purchase.ShoppingRecord;

/** The bar of the documents the user is filling: a link to each, with its count of lines. */
@Component
public class ShoppingMenuBar implements IMenuBar {

    @Override
    public String buildMenusBar(IForm form) {
        StringBuilder html = new StringBuilder();
        for (ShoppingRecord item : Application.getBean(form, ShoppingImpl.class).list()) {
            // the screen of the kind: TFrmTran<TB>, or FrmTran<TB> where that one is (AO, BO...)
            String screen = "TFrmTran" + item.getTb();
            if (Application.findBeanName(screen, Object.class) == null)
                screen = "FrmTran" + item.getTb();
            String url = new UrlRecord().setSite(screen + ".modify").putParam("tbNo", item.getTbNo()).getUrl();
            html.append(String.format("<a href=\"%s\">%s(%d)</a> ", HtmlWriter.escape(url),
                    HtmlWriter.escape(item.getTbNo()), item.getCount()));
        }
        return html.toString();
    }

}
