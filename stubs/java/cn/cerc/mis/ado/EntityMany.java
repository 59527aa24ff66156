// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.ado;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.EntityTables;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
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

    public SqlQuery dataSet() {
        return query;
    }

    public boolean isEmpty() {
        return query.eof();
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

    public java.util.stream.Stream<T> stream() {
        return java.util.stream.StreamSupport.stream(spliterator(), false);
    }

    /** Changes every entity by action and writes each. */
    public EntityMany<T> updateAll(Consumer<T> action) {
        for (T entity : this) {
            action.accept(entity);
            entity.post();
        }
        return this;
    }

}
