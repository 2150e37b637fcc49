// Stand-in for the platform's RedisSessionlessCache: a region of the distributed cache, kept in a map. A time to
// live is not kept: the stand-in's values last as long as the JVM.
package kd.bos.cache.redis;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class RedisSessionlessCache {
    private final Map<String, String> values = new TreeMap<>();

    public synchronized String get(String key) {
        return values.get(key);
    }

    public synchronized void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        put(key, value);
    }

    public synchronized void remove(String[] keys) {
        for (String key : keys) {
            values.remove(key);
        }
    }

    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    /** Adds to the number kept under the key (0 when there is none) and gives the sum. */
    public synchronized long incrBy(String key, int delta) {
        long sum = Long.parseLong(values.getOrDefault(key, "0")) + delta;
        values.put(key, String.valueOf(sum));
        return sum;
    }

    /** The stand-in's view of the region, for the runner. */
    public synchronized Map<String, String> entries() {
        return new TreeMap<>(values);
    }
}
