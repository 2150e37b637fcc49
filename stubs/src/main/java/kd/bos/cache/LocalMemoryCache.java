// Stand-in for the platform's LocalMemoryCache: an in-process map of one region and type, with expiry and a bound.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {
    private final CacheConfigInfo config;
    private final Map<String, Object[]> entries;

    LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
        this.entries = new LinkedHashMap<String, Object[]>() {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return config.getMaxMemSize() > 0 && size() > config.getMaxMemSize();
            }
        };
    }

    public synchronized Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry != null && entry[1] != null && (Long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry == null ? null : entry[0];
    }

    public synchronized void put(String key, Object value) {
        Long expiry = config.getTimeout() > 0 ? System.currentTimeMillis() + config.getTimeout() * 1000L : null;
        entries.put(key, new Object[] {value, expiry});
    }

    public synchronized void remove(String key) {
        entries.remove(key);
    }
}
