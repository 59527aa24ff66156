// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.redis;

import cn.cerc.mis.core.Application;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * Connections to the Redis server named by the settings redis.host and redis.port, in its database
 * redis.database (0 when not set).
 */
public class JedisFactory {
    private static JedisPool pool;

    public static synchronized Jedis getJedis() {
        if (pool == null)
            pool = new JedisPool(new JedisPoolConfig(), Application.getProperty("redis.host", "127.0.0.1"),
                    Integer.parseInt(Application.getProperty("redis.port", "6379")), Protocol.DEFAULT_TIMEOUT, null,
                    Integer.parseInt(Application.getProperty("redis.database", "0")));
        return pool.getResource();
    }

}
