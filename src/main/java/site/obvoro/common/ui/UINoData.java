package site.obvoro.common.ui;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Says that there is nothing to show. */
public class UINoData extends UIComponent {

    public UINoData(UIComponent owner) {
        super(owner);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<p class=\"noData\">暂无数据</p>");
    }

}
