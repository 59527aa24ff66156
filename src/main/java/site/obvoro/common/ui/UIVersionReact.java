package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The place of a view that the page's script draws (see AuiConfig): a div of the given id whose
 * data-view names the view and whose data-props holds its properties as JSON.
 */
public class UIVersionReact extends UIComponent {
    private String view = "";
    private DataRow props = new DataRow();

    public UIVersionReact(UIComponent owner, String id) {
        super(owner);
        setId(id);
    }

    public UIVersionReact addReact(String view, DataRow props) {
        this.view = view;
        this.props = props;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println(String.format("<div id=\"%s\" data-view=\"%s\" data-props=\"%s\"></div>", HtmlWriter.escape(getId()),
                HtmlWriter.escape(view), HtmlWriter.escape(props.json())));
    }

}
