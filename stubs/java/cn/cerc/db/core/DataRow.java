// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

/** One record: field names to values, in the order they were set. */
public class DataRow {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final Map<String, Object> items = new LinkedHashMap<>();
    private FieldDefs fields;
    private DataSet dataSet;

    public static DataRow of(Object... args) {
        DataRow row = new DataRow();
        for (int i = 0; i + 1 < args.length; i += 2)
            row.setValue((String) args[i], args[i + 1]);
        return row;
    }

    public DataRow setValue(String field, Object value) {
        items.put(field, value);
        return this;
    }

    /** The data set the record belongs to, or null. */
    public DataSet dataSet() {
        return dataSet;
    }

    DataRow setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public Object getValue(String field) {
        return items.get(field);
    }

    /** The count of fields set. */
    public int size() {
        return items.size();
    }

    public Map<String, Object> items() {
        return items;
    }

    /** The field was set, whatever its value. */
    public boolean exists(String field) {
        return items.containsKey(field);
    }

    /** The field was set to something other than null or an empty text. */
    public boolean hasValue(String field) {
        Object value = items.get(field);
        return value != null && !"".equals(asText(value));
    }

    public String getString(String field) {
        return asText(items.get(field));
    }

    public boolean getBoolean(String field) {
        Object value = items.get(field);
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        String text = asText(value);
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    public int getInt(String field) {
        Object value = items.get(field);
        if (value instanceof Number)
            return ((Number) value).intValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        String text = asText(value).trim();
        return text.isEmpty() ? 0 : new BigDecimal(text).intValue();
    }

    public double getDouble(String field) {
        Object value = items.get(field);
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        String text = asText(value).trim();
        return text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    /** The number rounded half up; scale -4 keeps four decimals (see Utils.roundTo). */
    public double getDouble(String field, int scale) {
        return Utils.roundTo(getDouble(field), scale);
    }

    /** The value as a point in time; an empty one (isEmpty()) when the field holds none. */
    public Datetime getDatetime(String field) {
        Object value = items.get(field);
        return value == null || "".equals(value) ? new Datetime(Datetime.EMPTY) : new Datetime(Datetime.of(value));
    }

    public FastDate getFastDate(String field) {
        return getDatetime(field).toFastDate();
    }

    /** The enum constant whose ordinal the field holds (or whose name, when it holds a text). */
    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        Object value = items.get(field);
        if (clazz.isInstance(value))
            return clazz.cast(value);
        String text = asText(value).trim();
        if (!text.isEmpty() && !text.chars().allMatch(Character::isDigit) && !text.startsWith("-"))
            return Enum.valueOf(clazz, text);
        return clazz.getEnumConstants()[getInt(field)];
    }

    public FieldDefs fields() {
        if (fields == null)
            fields = new FieldDefs();
        return fields;
    }

    public void clear() {
        items.clear();
    }

    public static String asText(Object value) {
        if (value == null)
            return "";
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
        if (value instanceof Timestamp)
            return ((Timestamp) value).toLocalDateTime().format(FORMAT);
        if (value instanceof LocalDateTime)
            return ((LocalDateTime) value).format(FORMAT);
        if (value instanceof Enum)
            return String.valueOf(((Enum<?>) value).ordinal());
        return value.toString();
    }

    public DataRow copyValues(DataRow source) {
        items.putAll(source.items);
        return this;
    }

    /** Copies the named fields of source. */
    public DataRow copyValues(DataRow source, String[] fields) {
        for (String field : fields)
            items.put(field, source.getValue(field));
        return this;
    }

    /** {"field":value,...}; times are written as text. */
    public String json() {
        return DataSet.writeRow(this).toString();
    }

    @Override
    public String toString() {
        return items.toString();
    }

    /** Takes the values of the entity's fields. */
    public DataRow loadFromEntity(Object entity) {
        EntityTables.toRow(entity, this);
        return this;
    }

}
