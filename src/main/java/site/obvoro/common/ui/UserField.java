package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import site.obvoro.common.cache.UserList;

/** Shows a user's name: the name field when filled, else the name found for the code. */
public class UserField extends AbstractField {
    private final String nameField;

    public UserField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField, 4);
        this.nameField = nameField;
    }

    @Override
    protected String getValue(DataRow record) {
        return getUserName(record, getField(), nameField);
    }

    /** The name field when filled, else the name found for the code, else the code. */
    public static String getUserName(DataRow record, String codeField, String nameField) {
        if (record.hasValue(nameField))
            return record.getString(nameField);
        String code = record.getString(codeField);
        String name = code.isEmpty() ? "" : UserList.getName(code);
        return name.isEmpty() ? code : name;
    }

}
