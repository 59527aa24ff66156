package site.obvoro.kanban;

import java.util.Set;

import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

/**
 * The corps registered for a kanban (看板), by the kanban's name: a Redis set each, which the
 * kanban's scheduled refresh goes through.
 */
public class KanbanConfig {

    /** Registers the corp for the kanban; a corp registered already is kept once. */
    public static void extend(String name, String corpNo) {
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.sadd(key(name), corpNo);
        }
    }

    /** The corps registered for the kanban. */
    public static Set<String> load(String name) {
        try (Jedis redis = JedisFactory.getJedis()) {
            return redis.smembers(key(name));
        }
    }

    private static String key(String name) {
        return String.join(".", KanbanConfig.class.getSimpleName(), name);
    }

}
