// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.ado;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.EntityTables;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

/** At most one record of an entity, found by its key values or by conditions. */
public class EntityOne<T extends CustomEntity> {
    private final IHandle handle;
    private final Class<T> clazz;
    private final SqlQuery query;

    private EntityOne(IHandle handle, Class<T> clazz, SqlQuery query) {
        this.handle = handle;
        this.clazz = clazz;
        this.query = query;
    }

    static <T extends CustomEntity> SqlQuery query(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        SqlQuery query = new SqlQuery(handle);
        SqlWhere where = SqlWhere.create(handle, clazz);
        consumer.accept(where);
        SqlText sql = where.build();
        query.sql().add(sql.text()).addParams(sql.params());
        return query;
    }

    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, String... values) {
        List<String> keys = EntityTables.keyFields(clazz);
        return open(handle, clazz, where -> {
            for (int i = 0; i < values.length; i++)
                where.eq(keys.get(i), values[i]);
        });
    }

    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> consumer) {
        return new EntityOne<>(handle, clazz, (SqlQuery) query(handle, clazz, consumer).open());
    }

    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, SqlText sql) {
        SqlQuery query = new SqlQuery(handle);
        query.sql().add(sql.text()).addParams(sql.params());
        return new EntityOne<>(handle, clazz, (SqlQuery) query.open());
    }

    public boolean isEmpty() {
        return query.eof();
    }

    public boolean isPresent() {
        return !query.eof();
    }

    /** The entity, or null when there is none. */
    public T get() {
        if (query.eof())
            return null;
        T entity = EntityTables.toEntity(query.records().get(0), clazz);
        entity.bind(handle, query, query.records().get(0));
        return entity;
    }

    public <X extends Throwable> T getElseThrow(Supplier<X> error) throws X {
        if (isEmpty())
            throw error.get();
        return get();
    }

    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<X> error) throws X {
        if (isEmpty())
            throw error.get();
        return this;
    }

    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<X> error) throws X {
        if (isPresent())
            throw error.get();
        return this;
    }

    /** The entity there is, or a new one filled by action and inserted. */
    public T orElseInsert(Consumer<T> action) {
        if (isPresent())
            return get();
        return insert(handle, clazz, query, action);
    }

    static <T extends CustomEntity> T insert(IHandle handle, Class<T> clazz, SqlQuery query, Consumer<T> action) {
        query.append();
        String corpField = EntityTables.corpField(clazz);
        if (corpField != null)
            query.current().setValue(corpField, handle.getCorpNo());
        T entity = EntityTables.toEntity(query.current(), clazz);
        action.accept(entity);
        return insertCurrent(handle, query, entity);
    }

    /** Writes the entity as the query's new current record. */
    private static <T extends CustomEntity> T insertCurrent(IHandle handle, SqlQuery query, T entity) {
        DataRow row = query.current();
        entity.bind(handle, query, row);
        entity.onInsertPost(handle);
        EntityTables.toRow(entity, row);
        row.items().values().removeIf(value -> value == null);
        query.post(row);
        // the entity learns the key its row was given, so that a later post() finds the row
        for (Field field : EntityTables.fields(entity.getClass()))
            if ("UID_".equals(field.getName()) && field.getType() == Long.class) {
                try {
                    field.set(entity, ((Number) row.getValue("UID_")).longValue());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        return entity;
    }

    /** Writes the entity: the one read back to its record, one made by the caller as a new record. */
    public void post(T entity) {
        if (entity.isBound()) {
            entity.post();
            return;
        }
        query.append();
        insertCurrent(handle, query, entity);
    }

    /** Changes the entity there is by action and writes it; nothing when there is none. */
    public EntityOne<T> update(Consumer<T> action) {
        if (isPresent()) {
            T entity = get();
            action.accept(entity);
            entity.post();
        }
        return this;
    }

    public void delete() {
        query.first();
        query.delete();
    }

    public SqlQuery dataSet() {
        return query;
    }

    /** The record of the entity read or inserted. */
    public DataRow current() {
        return query.current();
    }

}
