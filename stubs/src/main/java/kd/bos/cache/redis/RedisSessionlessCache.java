// Stand-in for the platform's RedisSessionlessCache: the distributed cache a region is, with plain values kept as text
// (numbers by incrBy). A time to live is not kept here: the stand-in's values last as long as the JVM.
package kd.bos.cache.redis;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.DistributeSessionlessCache;

public class RedisSessionlessCache extends DistributeSessionlessCache {
    public void put(String key, String value, int timeout, TimeUnit unit) {
        put(key, value);
    }

    public synchronized void remove(String[] keys) {
        for (String key : keys) {
            remove(key);
        }
    }

    public boolean contains(String key) {
        return get(key) != null;
    }

    /** Adds to the number kept under the key (0 when there is none) and gives the sum. */
    public synchronized long incrBy(String key, int delta) {
        String value = get(key);
        long sum = (value == null ? 0L : Long.parseLong(value)) + delta;
        put(key, String.valueOf(sum));
        return sum;
    }
}
