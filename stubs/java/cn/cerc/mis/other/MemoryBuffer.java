// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.other;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

/** Values kept in a Redis hash under the buffer type and keys; written back on close. */
public class MemoryBuffer implements AutoCloseable {
    private static final int EXPIRE_SECONDS = 3600;
    private final String key;
    private final Map<String, String> values = new HashMap<>();
    private boolean modified;
    private int expires = EXPIRE_SECONDS;

    public MemoryBuffer(Enum<?> bufferType, String... keys) {
        this.key = buildKey(bufferType, keys);
        try (Jedis jedis = JedisFactory.getJedis()) {
            values.putAll(jedis.hgetAll(key));
        }
    }

    /** The Redis key of the buffer of that type and keys. */
    public static String buildKey(Enum<?> bufferType, String... keys) {
        return bufferType.name() + "." + String.join(".", keys);
    }

    /** A Redis key for the objects of a class, by version. */
    public static String buildObjectKey(Class<?> clazz, int version) {
        return clazz.getName() + "." + version;
    }

    public String getString(String field) {
        return values.getOrDefault(field, "");
    }

    public MemoryBuffer setValue(String field, Object value) {
        values.put(field, DataRow.asText(value));
        modified = true;
        return this;
    }

    @Override
    public void close() {
        if (!modified)
            return;
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del(key);
            if (!values.isEmpty())
                jedis.hset(key, values);
            jedis.expire(key, expires);
        }
    }

    /** Empties the buffer. */
    public void clear() {
        values.clear();
        modified = true;
    }

    public boolean getBoolean(String field) {
        return "true".equals(getString(field)) || "1".equals(getString(field));
    }

    /** Keeps the buffer that many seconds after its last change (an hour unless set). */
    public MemoryBuffer setExpires(int seconds) {
        this.expires = seconds;
        modified = true;
        return this;
    }

}
