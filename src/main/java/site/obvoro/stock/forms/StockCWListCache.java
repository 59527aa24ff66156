/*
 * Answers whether a storage location code exists for the current corporation. It uses a Redis hash
 * per corporation as a hit-only cache in front of the `GetDfPartCWList` stock service, and `flush`
 * deletes that hash.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.cache.ICookieCache;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.stock.StockServices;

@Component
public class StockCWListCache implements ICookieCache {
	/**
	 * Base key; each corporation gets its own hash under `CACHE_KEY.corpNo`.
	 */
	private static final String CACHE_KEY = MemoryBuffer.buildObjectKey(StockCWListCache.class, 10);

	// 检测仓位在系统中是否存在
	public boolean hasCWCode(IHandle handle, String cwcode) throws WorkingException {
		String key = String.format("%s.%s", CACHE_KEY, handle.getCorpNo());
		try (Jedis redis = JedisFactory.getJedis()) {
			String result = redis.hget(key, cwcode);
			if (!Utils.isEmpty(result)) {
				return true;
			}
		}
		
		// On a cache miss the full location list is fetched and searched, and a service failure
		// becomes a `WorkingException`.
		ServiceSign svr = StockServices.TAppPartStock.GetDfPartCWList.callLocal(handle, new DataRow());
		if (svr.isFail()) {
			throw new WorkingException(svr.dataOut().message());
		}
		// Only hits are stored, each with the value true and with the hash expiry reset to
		// `RedisRecord.TIMEOUT`. A code that is not found is never cached, so each miss calls the
		// service again.
		boolean located = svr.dataOut().locate("CWCode_", cwcode);
		if (located) {
			try (Jedis redis = JedisFactory.getJedis()) {
				redis.hset(key, cwcode, "true");
				redis.expire(key, RedisRecord.TIMEOUT);
			}
		}
		return located;
	}

	// 清除当前帐套的仓位缓存
	public void flush(IHandle handle) {
		try (Jedis redis = JedisFactory.getJedis()) {
			redis.del(String.format("%s.%s", CACHE_KEY, handle.getCorpNo()));
		}
	}

}
