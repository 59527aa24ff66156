// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.other;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataSet;

/** The totals of some fields over every record of a data set. */
public class SumRecord {
    private final DataSet dataSet;
    private final Map<String, Double> totals = new LinkedHashMap<>();

    public SumRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public SumRecord addField(String... fields) {
        for (String field : fields)
            totals.put(field, 0d);
        return this;
    }

    public SumRecord run() {
        totals.replaceAll((field, total) -> dataSet.records().stream().mapToDouble(row -> row.getDouble(field)).sum());
        return this;
    }

    public double getDouble(String field) {
        return totals.getOrDefault(field, 0d);
    }

}
