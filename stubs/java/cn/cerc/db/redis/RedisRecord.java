// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.redis;

/** How long cached values stay in Redis, in seconds. */
public class RedisRecord {
    public static final int TIMEOUT = 3600;
}
