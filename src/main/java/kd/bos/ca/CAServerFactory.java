/*
 * Keeps one ICAService per class name in a ConcurrentHashMap; computeIfAbsent loads the class and
 * calls its no-argument constructor on the first request only, and later calls get that same
 * instance.
 */
package kd.bos.ca;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按类名创建验签服务，每个类一个实例。
 */
public class CAServerFactory {
    private static final Map<String, ICAService> SERVICES = new ConcurrentHashMap<>();

    private CAServerFactory() {
    }

    public static ICAService getService(String className) {
        return SERVICES.computeIfAbsent(className, name -> {
            try {
                return (ICAService) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // A failed load puts nothing in the map, so the next call tries again.
                throw new IllegalStateException("CA service " + name + ": " + e, e);
            }
        });
    }
}
