// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.redis;

import cn.cerc.mis.core.Application;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/** Connections to the Redis server named by the settings redis.host and redis.port. */
public class JedisFactory {
    private static JedisPool pool;

    public static synchronized Jedis getJedis() {
        if (pool == null)
            pool = new JedisPool(Application.getProperty("redis.host", "127.0.0.1"),
                    Integer.parseInt(Application.getProperty("redis.port", "6379")));
        return pool.getResource();
    }

}
