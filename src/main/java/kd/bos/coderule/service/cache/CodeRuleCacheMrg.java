/*
 * Keeps the code-rule caches in this JVM's memory as a map of regions, each a concurrent map from
 * key to value. A region is made on its first put, and entries leave only by exact key or by key
 * prefix.
 */
package kd.bos.coderule.service.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 编码规则缓存管理: the code-rule caches, one region a type, each keyed by text that begins with the rule id.
 */
public class CodeRuleCacheMrg {
    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    public static String getType4CodeRule() {
        return "coderule";
    }

    public static String getType4EntityCodeRules() {
        return "entitycoderules";
    }

    public static String getType4BreakNumber() {
        return "breaknumber";
    }

    public static String getType4SerialNumber() {
        return "serialnumber";
    }

    public static String getType4MaxSerialNumber() {
        return "maxserialnumber";
    }

    public static void put(String type, String key, Object value) {
        // computeIfAbsent creates a region at most once, even when first puts race.
        REGIONS.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static void clearCache(String type, String key) {
        Map<String, Object> region = REGIONS.get(type);
        if (region != null) {
            region.remove(key);
        }
    }

    public static void clearCacheWithPrefix(String type, String prefix) {
        Map<String, Object> region = REGIONS.get(type);
        if (region != null) {
            // Removes every key that begins with the prefix; e.g. prefix "12" drops both "12a" and
            // "123".
            region.keySet().removeIf(key -> key.startsWith(prefix));
        }
    }
}
