// Stand-in for the platform's CacheFactory: local memory caches by region and type, distributed caches by region
// (null is the default region) and the temp-file cache, all kept in this process.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final TempFileCache TEMP_FILES = new TempFileCache();
    private final Map<String, LocalMemoryCache> locals = new ConcurrentHashMap<>();
    private final Map<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return locals.computeIfAbsent(region + "\u0000" + type, k -> new LocalMemoryCache(config));
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return distributed.computeIfAbsent(region == null ? "" : region, k -> new DistributeSessionlessCache());
    }

    public TempFileCache getTempFileCache() {
        return TEMP_FILES;
    }
}
