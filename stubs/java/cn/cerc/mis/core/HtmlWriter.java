// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

/** Collects the HTML of a page. */
public class HtmlWriter {
    private final StringBuilder builder = new StringBuilder();

    public HtmlWriter print(String text) {
        builder.append(text);
        return this;
    }

    public HtmlWriter println(String text) {
        builder.append(text).append("\n");
        return this;
    }

    /** Text escaped for use in an element or an attribute. */
    public static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public String toString() {
        return builder.toString();
    }

}
