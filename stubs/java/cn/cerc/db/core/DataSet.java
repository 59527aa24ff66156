// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A head record and a list of body records with a cursor. After first() the cursor stands on the
 * first record, and fetch() visits every record from there.
 */
public class DataSet implements Iterable<DataRow> {
    private final DataRow head = new DataRow();
    protected final List<DataRow> records = new ArrayList<>();
    private int recNo = 0;
    private int fetchNo = 0;
    private int state = 0;
    private String message = "";
    private boolean storage = true;
    private final FieldDefs fields = new FieldDefs();

    /** This data set, for the callers that reach a record's data set through it. */
    public DataSet dataSet() {
        return this;
    }

    public DataRow head() {
        return head;
    }

    public List<DataRow> records() {
        return records;
    }

    /** The records, in order. */
    @Override
    public java.util.Iterator<DataRow> iterator() {
        return records.iterator();
    }

    public int size() {
        return records.size();
    }

    public int recNo() {
        return recNo;
    }

    public boolean eof() {
        return records.isEmpty() || recNo > records.size();
    }

    public DataRow current() {
        if (recNo < 1 || recNo > records.size())
            throw new IllegalStateException("no current record");
        return records.get(recNo - 1);
    }

    public void first() {
        recNo = records.isEmpty() ? 0 : 1;
        fetchNo = 0;
    }

    public boolean fetch() {
        if (fetchNo >= records.size())
            return false;
        fetchNo++;
        recNo = fetchNo;
        return true;
    }

    /** Moves to the next record; eof() tells when the last one is passed. */
    public boolean next() {
        if (recNo <= records.size())
            recNo++;
        fetchNo = recNo;
        return recNo <= records.size();
    }

    public void clear() {
        records.clear();
        head.clear();
        recNo = 0;
        fetchNo = 0;
    }

    /** Removes the current record. */
    public void delete() {
        removeCurrent();
    }

    /** Ends the change of the current record; a DataSet held in memory keeps it as it is. */
    public void post() {
    }

    /** Kept for the callers that mark a record before changing it; any record may be changed. */
    public void edit() {
    }

    /** The records are not written back to a table: the set is an answer only. */
    public DataSet disableStorage() {
        storage = false;
        return this;
    }

    boolean isStorage() {
        return storage;
    }

    /** The fields declared on the records, and those the records hold. */
    public FieldDefs fields() {
        for (DataRow row : records)
            row.items().keySet().forEach(fields::add);
        return fields;
    }

    /** Kept for the callers: an answer carries no definitions of its fields, only their values. */
    public DataSet buildMeta() {
        return this;
    }

    /** Kept for the callers (see buildMeta). */
    public DataSet setMeta(boolean meta) {
        return this;
    }

    public DataSet setState(int state) {
        this.state = state;
        return this;
    }

    public DataSet setOk() {
        state = 1;
        return this;
    }

    public int state() {
        return state;
    }

    public DataSet setMessage(String message) {
        this.message = message;
        return this;
    }

    public String message() {
        return message;
    }

    public DataSet append() {
        records.add(newRecord());
        moveTo(records.size());
        return this;
    }

    protected DataRow newRecord() {
        return new DataRow().setDataSet(this);
    }

    protected void moveTo(int recNo) {
        this.recNo = recNo;
        this.fetchNo = recNo;
    }

    /** Removes the current record; the cursor and fetch() go on with the record after it. */
    protected void removeCurrent() {
        records.remove(recNo - 1);
        // the next fetch() visits the record after the last one fetched, or the one that took its place
        if (recNo <= fetchNo)
            fetchNo--;
        if (recNo > records.size())
            recNo = records.size();
    }

    /** Sets the field of the current record; a set with no record yet takes a new one. */
    public DataSet setValue(String field, Object value) {
        if (records.isEmpty())
            append();
        current().setValue(field, value);
        return this;
    }

    public String getString(String field) {
        return current().getString(field);
    }

    public boolean getBoolean(String field) {
        return current().getBoolean(field);
    }

    public int getInt(String field) {
        return current().getInt(field);
    }

    public double getDouble(String field) {
        return current().getDouble(field);
    }

    public double getDouble(String field, int scale) {
        return current().getDouble(field, scale);
    }

    public Object getValue(String field) {
        return current().getValue(field);
    }

    public Datetime getDatetime(String field) {
        return current().getDatetime(field);
    }

    public FastDate getFastDate(String field) {
        return current().getFastDate(field);
    }

    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        return current().getEnum(field, clazz);
    }

    /** Copies the fields of defs from source into the current record. */
    public DataSet copyRecord(DataRow source, FieldDefs defs) {
        return copyRecord(source, defs.names().toArray(new String[0]));
    }

    /** Copies each source field of source into the target field at the same place. */
    public DataSet copyRecord(DataRow source, String[] sourceFields, String[] targetFields) {
        for (int i = 0; i < sourceFields.length; i++)
            current().setValue(targetFields[i], source.getValue(sourceFields[i]));
        return this;
    }

    /**
     * Copies the named fields that source has into the current record; every field when none is
     * named.
     */
    public DataSet copyRecord(DataRow source, String... fields) {
        if (fields.length == 0)
            current().copyValues(source);
        for (String field : fields)
            if (source.exists(field))
                current().setValue(field, source.getValue(field));
        return this;
    }

    /** Every record's keyField text to its valueField text. */
    public Map<String, String> toMap(String keyField, String valueField) {
        Map<String, String> map = new LinkedHashMap<>();
        for (DataRow row : records)
            map.put(row.getString(keyField), row.getString(valueField));
        return map;
    }

    /** Reads {"head":{...},"body":[{...},...]}, as written by json(); no text (null) gives none. */
    public DataSet setJson(String json) {
        clear();
        if (json == null || json.isEmpty())
            return this;
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (root.has("head"))
            readRow(root.getAsJsonObject("head"), head);
        if (root.has("body"))
            for (JsonElement item : root.getAsJsonArray("body")) {
                append();
                readRow(item.getAsJsonObject(), current());
            }
        first();
        return this;
    }

    private static void readRow(JsonObject json, DataRow row) {
        for (Map.Entry<String, JsonElement> item : json.entrySet()) {
            JsonElement value = item.getValue();
            if (value.isJsonNull())
                row.setValue(item.getKey(), null);
            else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean())
                row.setValue(item.getKey(), value.getAsBoolean());
            else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber())
                row.setValue(item.getKey(), value.getAsBigDecimal());
            else
                row.setValue(item.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
    }

    /** {"head":{...},"body":[{...},...]}; times are written as text. */
    public String json() {
        JsonObject root = new JsonObject();
        root.add("head", writeRow(head));
        JsonArray body = new JsonArray();
        for (DataRow row : records)
            body.add(writeRow(row));
        root.add("body", body);
        return root.toString();
    }

    static JsonObject writeRow(DataRow row) {
        JsonObject json = new JsonObject();
        row.items().forEach((key, value) -> {
            if (value == null)
                json.add(key, JsonNull.INSTANCE);
            else if (value instanceof Number)
                json.addProperty(key, (Number) value);
            else if (value instanceof Boolean)
                json.addProperty(key, (Boolean) value);
            else
                json.addProperty(key, DataRow.asText(value));
        });
        return json;
    }

    /**
     * Moves to the first record whose fields (joined by ;) hold the given values; fetch() goes on
     * from where it was.
     */
    public boolean locate(String fields, Object... values) {
        String[] names = fields.split(";");
        for (int i = 0; i < records.size(); i++) {
            DataRow row = records.get(i);
            boolean found = true;
            for (int j = 0; j < names.length && found; j++)
                found = row.getString(names[j]).equals(DataRow.asText(values[j]));
            if (found) {
                recNo = i + 1;
                return true;
            }
        }
        return false;
    }

    /** Sorts by fields joined by , each optionally followed by DESC, then stands on the first. */
    public DataSet setSort(String... fields) {
        Comparator<DataRow> order = (a, b) -> 0;
        for (String item : String.join(",", fields).split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<DataRow> one = (a, b) -> compare(a.getValue(parts[0]), b.getValue(parts[0]));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one);
        }
        records.sort(order);
        first();
        return this;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && a.getClass() == b.getClass())
            return ((Comparable) a).compareTo(b);
        return DataRow.asText(a).compareTo(DataRow.asText(b));
    }

    /** Appends a copy of every record of source, and of its head when withHead. */
    public DataSet appendDataSet(DataSet source, boolean withHead) {
        if (withHead)
            head.copyValues(source.head);
        return appendDataSet(source);
    }

    /**
     * Appends a copy of every record of source; the cursor stands on the last, and fetch() goes on
     * from where it was (on an empty data set: from the first record).
     */
    public DataSet appendDataSet(DataSet source) {
        int fetched = fetchNo;
        for (DataRow row : source.records) {
            append();
            current().copyValues(row);
        }
        fetchNo = fetched;
        return this;
    }

    /** Moves to the last record. */
    public void last() {
        setRecNo(records.size());
    }

    /** Moves to the record of that number (from 1); fetch() goes on after it. */
    public void setRecNo(int recNo) {
        this.recNo = recNo;
        this.fetchNo = recNo;
    }

}
