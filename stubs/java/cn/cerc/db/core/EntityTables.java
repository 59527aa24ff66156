// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Table;

/** Maps entity classes to tables: @Table names the table, @EntityKey the key, fields the columns. */
public class EntityTables {

    public static String table(Class<?> clazz) {
        Table table = clazz.getAnnotation(Table.class);
        return table != null ? table.name() : clazz.getSimpleName();
    }

    public static String corpField(Class<?> clazz) {
        EntityKey key = clazz.getAnnotation(EntityKey.class);
        return key != null && key.corpNo() ? key.fields()[0] : null;
    }

    /** The key fields other than the corp. */
    public static List<String> keyFields(Class<?> clazz) {
        EntityKey key = clazz.getAnnotation(EntityKey.class);
        List<String> fields = new ArrayList<>(Arrays.asList(key.fields()));
        if (key.corpNo())
            fields.remove(0);
        return fields;
    }

    public static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass())
            for (Field field : c.getDeclaredFields())
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    result.add(field);
                }
        return result;
    }

    /** A new entity holding the record's values, converted to the fields' types. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> T toEntity(DataRow row, Class<T> clazz) {
        try {
            T entity = clazz.getDeclaredConstructor().newInstance();
            for (Field field : fields(clazz)) {
                String name = field.getName();
                if (!row.exists(name))
                    continue;
                Class<?> type = field.getType();
                Object value = row.getValue(name);
                if (type == FastDate.class)
                    value = row.getFastDate(name);
                else if (type == Datetime.class)
                    value = row.getDatetime(name);
                else if (value != null) {
                    if (type == String.class)
                        value = row.getString(name);
                    else if (type == Integer.class || type == int.class)
                        value = row.getInt(name);
                    else if (type == Long.class || type == long.class)
                        value = (long) row.getDouble(name);
                    else if (type == Double.class || type == double.class)
                        value = row.getDouble(name);
                    else if (type == Boolean.class || type == boolean.class)
                        value = row.getBoolean(name);
                    else if (type.isEnum())
                        value = row.getEnum(name, (Class) type);
                }
                if (value != null || !type.isPrimitive())
                    field.set(entity, value);
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Writes the entity's fields into the record. */
    public static void toRow(Object entity, DataRow row) {
        try {
            for (Field field : fields(entity.getClass()))
                row.setValue(field.getName(), field.get(entity));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

}
