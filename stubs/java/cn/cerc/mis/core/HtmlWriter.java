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

    /** Writes String.format(format, args); the args are put in as given, not escaped. */
    public HtmlWriter print(String format, Object... args) {
        return print(String.format(format, args));
    }

    /** Writes String.format(format, args) and a line end; the args are put in as given. */
    public HtmlWriter println(String format, Object... args) {
        return println(String.format(format, args));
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
