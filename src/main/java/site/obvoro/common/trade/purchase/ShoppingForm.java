package site.obvoro.common.trade.purchase;

import java.io.IOException;
import java.util.List;

import site.obvoro.common.ui.page.JspPageDialog;

/** A document screen that takes chosen products into the document its user is filling. */
public interface ShoppingForm {

    void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException;

}
