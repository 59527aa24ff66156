// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A head record and a list of body records with a cursor. After first() the cursor stands on the
 * first record, and fetch() visits every record from there.
 */
public class DataSet {
    private final DataRow head = new DataRow();
    protected final List<DataRow> records = new ArrayList<>();
    private int recNo = 0;
    private int fetchNo = 0;

    public DataRow head() {
        return head;
    }

    public List<DataRow> records() {
        return records;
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

    public DataSet append() {
        records.add(newRecord());
        moveTo(records.size());
        return this;
    }

    protected DataRow newRecord() {
        return new DataRow();
    }

    protected void moveTo(int recNo) {
        this.recNo = recNo;
        this.fetchNo = recNo;
    }

    protected void removeCurrent() {
        records.remove(recNo - 1);
        if (recNo > records.size())
            recNo = records.size();
        fetchNo = recNo - 1;
    }

    public DataSet setValue(String field, Object value) {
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

    /** Moves to the first record whose fields (joined by ;) hold the given values. */
    public boolean locate(String fields, Object... values) {
        String[] names = fields.split(";");
        for (int i = 0; i < records.size(); i++) {
            DataRow row = records.get(i);
            boolean found = true;
            for (int j = 0; j < names.length && found; j++)
                found = row.getString(names[j]).equals(DataRow.asText(values[j]));
            if (found) {
                moveTo(i + 1);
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

    /** Appends a copy of every record of source. */
    public DataSet appendDataSet(DataSet source) {
        for (DataRow row : source.records) {
            append();
            current().copyValues(row);
        }
        return this;
    }

}
