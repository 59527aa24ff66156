package site.obvoro.common.ui.style;

import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.block.SsrSlot;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.pdm.ui.PartClassField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UserField;

/** The program's slots for the lines of a chunk (phones). */
public class SsrChunkStyleCommon {

    /** A user's name: the name field when filled, else the name found for the code. */
    public SsrSlot getUserField(String title, String codeField, String nameField) {
        return new SsrSlot(title, dataSet -> HtmlWriter.escape(UserField.getUserName(dataSet.current(), codeField, nameField)));
    }

    /** The description and specification of the part whose code the field holds. */
    public SsrSlot getDescSpecField(DataSet dataSet, String codeField) {
        return new SsrSlot("品名规格", ds -> HtmlWriter.escape(DescSpecField.getDescSpec(dataSet.current(), codeField)));
    }

    /** The description and specification of the part whose code the field holds, under the title when one is given. */
    public SsrSlot getDescSpecField(DataSet dataSet, String title, String field, String codeField) {
        return new SsrSlot(title, ds -> HtmlWriter.escape(DescSpecField.getDescSpec(dataSet.current(), codeField)));
    }

    /** The HTML the supplier gives for the current record. */
    public SsrSlot getCustomString(String title, String field, Supplier<String> html) {
        return new SsrSlot(title, dataSet -> html.get());
    }

    /** The document number, a link to the supplier's address, with its status (see TBNoField). */
    public SsrSlot getTBNo(DataSet dataSet, String title, String field, String statusField, Supplier<String> url) {
        return new SsrSlot(title, ds -> String.format("<a href=\"%s\">%s</a> %s", HtmlWriter.escape(url.get()),
                HtmlWriter.escape(ds.getString(field)), TBNoField.statusName(ds.getInt(statusField))));
    }

    /** A line of its own: the title and the text the supplier gives for the current record. */
    public SsrSlot getCustomRowString(String title, String field, Supplier<String> text) {
        return new SsrSlot(title, dataSet -> HtmlWriter.escape(text.get()));
    }

    /** The part's class path. */
    public SsrSlot getPartClassField() {
        return new SsrSlot("商品类别", dataSet -> HtmlWriter.escape(PartClassField.getClassPath(dataSet.current())));
    }

}
