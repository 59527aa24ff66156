// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;

/** Single values kept in Redis by key. */
public class Redis {

    /** The value of the key, or null when there is none. */
    public static String getValue(String key) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            return jedis.get(key);
        }
    }

    /** Keeps the value under the key for that many seconds. */
    public static void setValue(String key, Object value, int seconds) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.setex(key, seconds, String.valueOf(value));
        }
    }

}
