// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The fields declared on a record. */
public class FieldDefs {
    private final Map<String, FieldMeta> items = new LinkedHashMap<>();

    public FieldMeta add(String code, FieldMeta.FieldKind kind) {
        return items.computeIfAbsent(code, FieldMeta::new);
    }

    public FieldMeta add(String code) {
        return items.computeIfAbsent(code, FieldMeta::new);
    }

    public boolean exists(String code) {
        return items.containsKey(code);
    }

    /** The codes of the fields, in order. */
    public Set<String> names() {
        return items.keySet();
    }

    public FieldMeta get(String code) {
        return items.get(code);
    }

}
