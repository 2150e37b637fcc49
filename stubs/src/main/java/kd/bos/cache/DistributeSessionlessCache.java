// Stand-in for the platform's DistributeSessionlessCache: one region of the distributed cache, kept in process.
// A name holds a value (put(key, value)) or a hash of keys (put(type, key, value)); get(name) shows either.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class DistributeSessionlessCache {
    private final Map<String, Object> names = new LinkedHashMap<>();
    private final Map<String, Long> expiries = new LinkedHashMap<>();

    /** The value of a name, or the hash kept under it as a map. */
    public synchronized Object get(String name) {
        expire(name);
        Object v = names.get(name);
        return v instanceof Map ? new LinkedHashMap<>((Map<?, ?>) v) : v;
    }

    public synchronized void put(String name, String value) {
        names.put(name, value);
        expiries.remove(name);
    }

    public synchronized String get(String type, String key) {
        expire(type);
        Object hash = names.get(type);
        return hash instanceof Map ? (String) ((Map<?, ?>) hash).get(key) : null;
    }

    @SuppressWarnings("unchecked")
    public synchronized void put(String type, String key, String value) {
        expire(type);
        Object hash = names.get(type);
        if (!(hash instanceof Map)) {
            hash = new LinkedHashMap<String, String>();
            names.put(type, hash);
        }
        ((Map<String, String>) hash).put(key, value);
    }

    /** As put(type, key, value); the whole hash expires after timeout seconds. */
    public synchronized void put(String type, String key, String value, int timeout) {
        put(type, key, value);
        expiries.put(type, System.currentTimeMillis() + timeout * 1000L);
    }

    public synchronized void remove(String name) {
        names.remove(name);
        expiries.remove(name);
    }

    public synchronized void remove(String type, String key) {
        Object hash = names.get(type);
        if (hash instanceof Map) {
            ((Map<?, ?>) hash).remove(key);
        }
    }

    private void expire(String name) {
        Long at = expiries.get(name);
        if (at != null && at < System.currentTimeMillis()) {
            remove(name);
        }
    }
}
