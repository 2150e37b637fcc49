// Stand-in for the platform's ThreadCache: values kept for the current request on its thread. The runner starts each
// step as a new request.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    /** The value kept under the key, else what the supplier gives, which is then kept. */
    public static Object get(String key, Supplier<Object> supplier) {
        Map<String, Object> values = VALUES.get();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        Object value = supplier.get();
        values.put(key, value);
        return value;
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }

    /** The request ends: nothing is kept. */
    public static void clear() {
        VALUES.get().clear();
    }
}
