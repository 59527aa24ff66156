// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.ado;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import cn.cerc.db.core.IHandle;

/** Entities found by key values, each read once. */
public class BatchCache<T extends CustomEntity> {
    private final IHandle handle;
    private final Class<T> clazz;
    private final Map<String, Optional<T>> items = new HashMap<>();

    public BatchCache(IHandle handle, Class<T> clazz) {
        this.handle = handle;
        this.clazz = clazz;
    }

    public Optional<T> get(String... values) {
        return items.computeIfAbsent(String.join("\t", values),
                key -> Optional.ofNullable(EntityOne.open(handle, clazz, values).get()));
    }

    /** The entity's value by getter, or the first key value when there is no such entity. */
    public String getOrDefault(Function<T, String> getter, String value) {
        return get(value).map(getter).orElse(value);
    }

}
