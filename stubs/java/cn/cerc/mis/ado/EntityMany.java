// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.ado;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.EntityTables;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

/** The records of an entity in the signed-in corp that meet the conditions. */
public class EntityMany<T extends CustomEntity> implements Iterable<T> {
    private final IHandle handle;
    private final Class<T> clazz;
    private final SqlQuery query;

    private EntityMany(IHandle handle, Class<T> clazz, SqlQuery query) {
        this.handle = handle;
        this.clazz = clazz;
        this.query = query;
    }

    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz) {
        return open(handle, clazz, where -> {
        });
    }

    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> consumer) {
        return new EntityMany<>(handle, clazz, (SqlQuery) EntityOne.query(handle, clazz, consumer).open());
    }

    /** The records whose key fields (after the corp) hold the values. */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, String... values) {
        List<String> keys = EntityTables.keyFields(clazz);
        return open(handle, clazz, where -> {
            for (int i = 0; i < values.length; i++)
                where.eq(keys.get(i), values[i]);
        });
    }

    public SqlQuery dataSet() {
        return query;
    }

    public boolean isEmpty() {
        return query.eof();
    }

    public boolean isPresent() {
        return !isEmpty();
    }

    public Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    /** A new entity filled by action, inserted and added to these. */
    public T insert(Consumer<T> action) {
        return EntityOne.insert(handle, clazz, query, action);
    }

    /** Inserts the entities, made by the caller, and adds them to these. */
    public EntityMany<T> insert(List<T> items) {
        for (T item : items)
            EntityOne.insert(handle, clazz, query, entity -> {
                for (Field field : EntityTables.fields(clazz)) {
                    try {
                        if (field.get(item) != null)
                            field.set(entity, field.get(item));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                }
            });
        return this;
    }

    public <X extends Throwable> EntityMany<T> isPresentThrow(Supplier<X> error) throws X {
        if (!isEmpty())
            throw error.get();
        return this;
    }

    @Override
    public Iterator<T> iterator() {
        List<T> items = new ArrayList<>();
        for (DataRow row : query.records()) {
            T entity = EntityTables.toEntity(row, clazz);
            entity.bind(handle, query, row);
            items.add(entity);
        }
        return items.iterator();
    }

    /** Changes every entity by action and writes each. */
    public EntityMany<T> updateAll(Consumer<T> action) {
        for (T entity : this) {
            action.accept(entity);
            entity.post();
        }
        return this;
    }

    /** The records the statement selects. */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, SqlText sql) {
        SqlQuery query = new SqlQuery(handle);
        query.sql().add(sql.text()).addParams(sql.params());
        return new EntityMany<>(handle, clazz, (SqlQuery) query.open());
    }

    /** The entity of the record at index (0 first). */
    public T get(int index) {
        DataRow row = query.records().get(index);
        T entity = EntityTables.toEntity(row, clazz);
        entity.bind(handle, query, row);
        return entity;
    }

    /** Deletes every record of these. */
    public void deleteAll() {
        while (!query.eof())
            query.delete();
    }

    public <X extends Throwable> EntityMany<T> isEmptyThrow(Supplier<X> error) throws X {
        if (isEmpty())
            throw error.get();
        return this;
    }

    /** Writes the entity, one of these, back to its record. */
    public void post(T entity) {
        entity.post();
    }

}
