/*
 * Renders a customer column for a form: getValue uses the row's name field when it has a value.
 * Otherwise it queries cusinfo for ShortName_, keyed by the corp of the form that holds this field
 * and the code in the row. It falls back to the raw code. A row without a name costs one query
 * each time it is rendered.
 */
package site.obvoro.common.crm.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import site.obvoro.common.ui.UICustomPage;

/** A customer: the record's name field, or the short name of the customer whose code the record holds. */
public class CusField extends AbstractField {
    private final String nameField;

    public CusField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField, 6);
        this.nameField = nameField;
    }

    @Override
    protected String getValue(DataRow record) {
        if (record.hasValue(nameField))
            return record.getString(nameField);
        // The query handle comes from the field's form, so the field must sit inside a
        // UICustomPage form when rendered.
        BuildQuery f = new BuildQuery(new Handle(UICustomPage.formOf(this)));
        f.add("select ShortName_ from %s", "cusinfo");
        f.byField("CorpNo_", UICustomPage.formOf(this).getCorpNo());
        f.byField("Code_", record.getString(getField()));
        MysqlQuery ds = f.open();
        // An unknown code shows as itself; for example, code C001 with no cusinfo row displays
        // C001.
        return ds.eof() ? record.getString(getField()) : ds.getString("ShortName_");
    }

}
