// Stands in for the program's product choice of 增加 (选择商品), see README: a plain list of the
// products found, to tick, with one quantity for those ticked.
package site.obvoro.common.ui;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.page.JspPageDialog;

/**
 * Products to tick, with a quantity, for the document the screen (a ShoppingForm) is editing: the
 * products are found by TAppPartStock.SelectProduct; those posted (products, num) go into the
 * document by the screen's appendBody, and the user goes back to the document.
 */
public class SelectPage {
    private final AbstractForm form;
    private final String action;
    private final String formId;

    public SelectPage(AbstractForm form, String action) {
        this.form = form;
        this.action = action;
        this.formId = action.substring(0, action.indexOf('.'));
    }

    /** The page of the document being edited, whose buffer holds the document's values. */
    public String getOwnerPage() {
        return formId + ".modify";
    }

    /** The page; params are pairs of field and value given to the product search. */
    public IPage exec(Object... params) {
        UICustomPage page = new UICustomPage(form);
        String[] products = form.getRequest().getParameterValues("products");
        String numText = form.getRequest().getParameter("num");
        if (products != null && (numText == null || numText.trim().isEmpty()))
            page.setMessage("请输入数量");
        else if (products != null) {
            List<ShopRecord> items = new ArrayList<>();
            double num = Double.parseDouble(numText);
            for (String partCode : products)
                items.add(new ShopRecord(partCode, num, false));
            ShoppingHandle sh = new ShoppingHandle();
            try {
                ((ShoppingForm) form).appendBody(new JspPageDialog(form), sh, items);
            } catch (Exception e) {
                sh.addMessage(e.getMessage());
            }
            if (sh.isResult()) {
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), getOwnerPage())) {
                    buff.setValue("msg", sh.getMsg());
                }
                return new RedirectPage(form, getOwnerPage());
            }
            page.setMessage(sh.getMsg());
        }
        page.getHeader().addLeftMenu(getOwnerPage(), "修改单据");
        page.getHeader().setPageTitle("选择商品");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), action)) {
            DataRow search = new DataRow().setValue("MaxRecord_", 500);
            VuiForm searchForm = new VuiForm(page.getContent()).action(action).buffer(buff).dataRow(search);
            searchForm.addBlock(searchForm.defaultStyle().getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            searchForm.readAll(form.getRequest(), "submit");
            for (int i = 0; i + 1 < params.length; i += 2)
                search.setValue((String) params[i], params[i + 1]);
            ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(form, search);
            if (svr.isFail())
                return page.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();
            UIForm choose = new UIForm(page.getContent());
            choose.setAction(action);
            DataGrid grid = page.createGrid(choose, dataOut);
            new CustomField(grid, "选择", 2).createText((row, html) -> html.print(
                    "<input type=\"checkbox\" name=\"products\" value=\"%s\"/>", HtmlWriter.escape(row.getString("Code_"))));
            new ItField(grid);
            new StringField(grid, "商品编号", "Code_", 6);
            new DescSpecField(grid, "品名规格", "Code_");
            new StringField(grid, "单位", "Unit_", 3);
            new DoubleField(grid, "库存", "Stock_", 4);
            new UIText(choose).setText("数量：<input type=\"number\" name=\"num\" value=\"1\" step=\"any\"/>"
                    + " <button type=\"submit\">加入单据</button>");
        }
        return page;
    }

}
