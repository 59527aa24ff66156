// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.redis;

import java.util.Map;

import redis.clients.jedis.Jedis;

/** The values of a Redis hash, read once (see MemoryBuffer.buildKey); how long cached values stay. */
public class RedisRecord {
    public static final int TIMEOUT = 3600;
    private final Map<String, String> values;

    public RedisRecord(String key) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            values = jedis.hgetAll(key);
        }
    }

    public String getString(String field) {
        return values.getOrDefault(field, "");
    }

}
