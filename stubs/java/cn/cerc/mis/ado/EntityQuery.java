// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.ado;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.EntityTables;
import cn.cerc.db.core.IHandle;

/** Reads entities of the signed-in corp. */
public class EntityQuery {

    public static <T extends CustomEntity> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        return new BatchCache<>(handle, clazz);
    }

    public static <T extends CustomEntity> Optional<T> findOne(IHandle handle, Class<T> clazz, String... values) {
        return Optional.ofNullable(EntityOne.open(handle, clazz, values).get());
    }

    public static <T extends CustomEntity> Set<T> findMany(IHandle handle, Class<T> clazz) {
        Set<T> result = new LinkedHashSet<>();
        for (DataRow row : EntityMany.open(handle, clazz).dataSet().records())
            result.add(EntityTables.toEntity(row, clazz));
        return result;
    }

}
