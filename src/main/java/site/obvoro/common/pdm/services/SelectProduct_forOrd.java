package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;

/** The prices of products chosen for an order. */
public class SelectProduct_forOrd {

    /**
     * The range of a price among the options of a product of several options (Classify_ 1), whose
     * Option_ holds them as a DataSet in JSON, each with its prices: "min~max", the price alone when
     * all are equal, empty when there are none.
     */
    public static String buildRangePrice(String option, String field) {
        if (Utils.isEmpty(option))
            return "";
        DataSet items = new DataSet().setJson(option);
        Double min = null;
        Double max = null;
        for (DataRow item : items.records()) {
            double value = item.getDouble(field);
            min = min == null ? value : Math.min(min, value);
            max = max == null ? value : Math.max(max, value);
        }
        if (min == null)
            return "";
        String low = DataRow.asText(Utils.roundTo(min, -4));
        return min.equals(max) ? low : low + "~" + DataRow.asText(Utils.roundTo(max, -4));
    }

}
