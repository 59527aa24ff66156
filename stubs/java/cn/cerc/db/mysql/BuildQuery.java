// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.mysql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.cerc.db.core.IHandle;

/** Builds a select from text parts and where conditions; values are sent as parameters. */
public class BuildQuery {
    private final IHandle handle;
    private final List<String> parts = new ArrayList<>();
    private final List<String> conditions = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();
    private String orderText;
    private String groupText;
    private int maximum = -1;
    private final MysqlQuery dataSet;

    public BuildQuery(IHandle handle) {
        this.handle = handle;
        this.dataSet = new MysqlQuery(handle);
    }

    public BuildQuery add(String text, Object... args) {
        parts.add(args.length == 0 ? text : String.format(text, args));
        return this;
    }

    /**
     * The field holds the value; a text ending in * is a beginning the field starts with, and an
     * empty text sets no condition (a filter left empty).
     */
    public BuildQuery byField(String field, Object value) {
        if (value instanceof String && ((String) value).isEmpty())
            return this;
        if (value instanceof String && ((String) value).endsWith("*")) {
            String text = (String) value;
            conditions.add(field + " like ?");
            params.add(text.substring(0, text.length() - 1) + "%");
            return this;
        }
        conditions.add(field + "=?");
        params.add(value);
        return this;
    }

    /** The field holds one of the values. */
    public BuildQuery byRange(String field, String[] values) {
        conditions.add(field + " in (" + String.join(",", Collections.nCopies(values.length, "?")) + ")");
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** The field lies between the two values, both included. */
    public BuildQuery byBetween(String field, Object from, Object to) {
        conditions.add(field + " between ? and ?");
        params.add(from);
        params.add(to);
        return this;
    }

    public BuildQuery byParam(String text) {
        conditions.add("(" + text + ")");
        return this;
    }

    /** A condition whose ? marks take the values. */
    public BuildQuery byParam(String text, Object... values) {
        byParam(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Any of the fields contains the text. */
    public BuildQuery byLink(String[] fields, String text) {
        List<String> items = new ArrayList<>();
        for (String field : fields) {
            items.add(field + " like ?");
            params.add("%" + text + "%");
        }
        conditions.add("(" + String.join(" or ", items) + ")");
        return this;
    }

    /** The "group by ..." text, written after the conditions and before the order. */
    public BuildQuery setGroup(String groupText) {
        this.groupText = groupText;
        return this;
    }

    /** The "order by ..." text. */
    public BuildQuery setOrder(String orderText) {
        return setOrderText(orderText);
    }

    public BuildQuery setOrderText(String orderText) {
        this.orderText = orderText;
        return this;
    }

    public BuildQuery setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    public MysqlQuery open() {
        dataSet.clear();
        dataSet.add(String.join(" ", parts));
        if (!conditions.isEmpty())
            dataSet.add("where " + String.join(" and ", conditions));
        if (groupText != null)
            dataSet.add(groupText);
        if (orderText != null)
            dataSet.add(orderText);
        dataSet.sql().addParams(params).setMaximum(maximum);
        return dataSet.open();
    }

    public MysqlQuery openReadonly() {
        return open();
    }

    /** The query that open() fills. */
    public MysqlQuery dataSet() {
        return dataSet;
    }

}
