// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.block;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;

/** Makes the slots of a chunk's lines; each reads the chunk's current record. */
public class SsrBlockStyleDefault {

    /** The record's number. */
    public SsrSlot getIt() {
        return new SsrSlot("", dataSet -> String.valueOf(dataSet.recNo()));
    }

    public SsrSlot getRowString2(String title, String field) {
        return new SsrSlot(title, dataSet -> HtmlWriter.escape(dataSet.getString(field)));
    }

    public SsrSlot getString2(String title, String field) {
        return getRowString2(title, field);
    }

    /** A number, a link when url is given. */
    public NumberSlot getNumber(String title, String field) {
        return new NumberSlot(title, field);
    }

    public SsrSlot getBoolean(String title, String field) {
        return getRowBoolean(title, field);
    }

    /** 是 or 否. */
    public SsrSlot getRowBoolean(String title, String field) {
        return new SsrSlot(title, dataSet -> dataSet.getBoolean(field) ? "是" : "否");
    }

    /** A number, or the caption it indexes once toList is given. */
    public NumberSlot getRowNumber(String title, String field) {
        return new NumberSlot(title, field);
    }

    /** A link to the address the supplier gives for the current record. */
    public OperaSlot getOpera(Supplier<String> url) {
        return new OperaSlot(url);
    }

    /** A checkbox of that name posting the supplier's value, and the record's number. */
    public SsrSlot getCheckboxIt(String name, Supplier<String> value) {
        return new SsrSlot("", dataSet -> String.format("<input type=\"checkbox\" name=\"%s\" value=\"%s\"/> %d",
                HtmlWriter.escape(name), HtmlWriter.escape(value.get()), dataSet.recNo()));
    }

    public static class NumberSlot extends SsrSlot {
        private final String field;
        private final List<String> captions = new ArrayList<>();
        private Supplier<String> url;

        NumberSlot(String title, String field) {
            super(title);
            this.field = field;
        }

        /** The captions of the numbers 0, 1, 2...; a number outside them is shown as it is. */
        public NumberSlot toList(List<String> captions) {
            this.captions.addAll(captions);
            return this;
        }

        /** The number links to the address the supplier gives for the current record. */
        public NumberSlot url(Supplier<String> url) {
            this.url = url;
            return this;
        }

        @Override
        protected String html(DataSet dataSet) {
            String value = dataSet.getString(field);
            if (url != null)
                return String.format("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.get()), HtmlWriter.escape(value));
            if (!captions.isEmpty() && !value.isEmpty()) {
                int index = dataSet.getInt(field);
                if (index >= 0 && index < captions.size())
                    return HtmlWriter.escape(captions.get(index));
            }
            return HtmlWriter.escape(value);
        }
    }

    public static class OperaSlot extends SsrSlot {
        private final Supplier<String> url;
        private String text = "内容";

        OperaSlot(Supplier<String> url) {
            super("");
            this.url = url;
        }

        /** The link's text, 内容 unless set. */
        public OperaSlot text(String text) {
            this.text = text;
            return this;
        }

        @Override
        protected String html(DataSet dataSet) {
            return String.format("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.get()), HtmlWriter.escape(text));
        }
    }

}
