// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

/**
 * A lock in Redis on a key of a group, held until close(), so that one request at a time does a
 * piece of work; a lock left behind expires after a minute.
 */
public class Locker implements AutoCloseable {
    private static final long EXPIRE_MILLIS = 60000;
    private final String key;
    private String message = "";
    private boolean locked;

    public Locker(String group, String key) {
        this.key = "Locker." + group + "." + key;
    }

    /** Waits up to timeout milliseconds for the lock; on failure message() names who holds it. */
    public boolean requestLock(String flag, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        try (Jedis jedis = JedisFactory.getJedis()) {
            while (true) {
                if ("OK".equals(jedis.set(key, flag, SetParams.setParams().nx().px(EXPIRE_MILLIS)))) {
                    locked = true;
                    return true;
                }
                if (System.currentTimeMillis() >= end) {
                    message = String.format("%s正在进行中，请稍后再试！", jedis.get(key));
                    return false;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    message = "等待锁定时被中断";
                    return false;
                }
            }
        }
    }

    public String message() {
        return message;
    }

    @Override
    public void close() {
        if (!locked)
            return;
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del(key);
        }
        locked = false;
    }

}
