// Stand-in for the platform's CacheFactory: the distributed caches are in-process maps, one a region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.redis.RedisSessionlessCache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, RedisSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public RedisSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return regions.computeIfAbsent(region, r -> new RedisSessionlessCache());
    }
}
