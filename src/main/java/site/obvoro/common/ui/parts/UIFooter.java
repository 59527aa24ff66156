package site.obvoro.common.ui.parts;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.RecordOwner;
import cn.cerc.ui.core.UIComponent;

/**
 * The buttons under the content, after what is placed on it (a field is an empty input, such as
 * a quick entry that the page's script reads), and a box that ticks every checkbox of one name.
 */
public class UIFooter extends UIComponent implements RecordOwner {
    private final Map<String, String> buttons = new LinkedHashMap<>();
    private final DataRow record = new DataRow();
    private String checkAllTargetId;

    public UIFooter() {
        super(null);
    }

    @Override
    public DataRow current() {
        return record;
    }

    public void setCheckAllTargetId(String checkAllTargetId) {
        this.checkAllTargetId = checkAllTargetId;
    }

    public void addButton(String caption, String url) {
        buttons.put(caption, url);
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<footer>");
        if (checkAllTargetId != null)
            html.print(String.format("<label><input type=\"checkbox\" onclick=\"document.getElementsByName('%s')"
                    + ".forEach(function (box) { box.checked = this.checked; }, this)\"/>全选</label> ",
                    HtmlWriter.escape(checkAllTargetId)));
        super.output(html);
        for (Map.Entry<String, String> item : buttons.entrySet())
            html.print(String.format("<a href=\"%s\">%s</a> ", HtmlWriter.escape(item.getValue()),
                    HtmlWriter.escape(item.getKey())));
        for (FooterButton item : moreButtons)
            html.print(String.format("<a href=\"%s\">%s</a> ", HtmlWriter.escape(item.url),
                    HtmlWriter.escape(item.caption)));
        html.println("</footer>");
    }

    private final java.util.List<FooterButton> moreButtons = new java.util.ArrayList<>();

    /** A new button; its caption and link are set on it. */
    public FooterButton addButton() {
        FooterButton button = new FooterButton();
        moreButtons.add(button);
        return button;
    }

    /** A button of the footer: a link with a caption. */
    public static class FooterButton {
        private String caption = "";
        private String url = "";

        public FooterButton setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public FooterButton setUrl(String url) {
            this.url = url;
            return this;
        }
    }

}
