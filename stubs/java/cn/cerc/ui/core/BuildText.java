// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.core;

import cn.cerc.mis.core.HtmlWriter;

import cn.cerc.db.core.DataRow;

/** Writes the HTML of a cell for one record. */
public interface BuildText {

    void outputText(DataRow record, HtmlWriter html);

}
