// Stand-in for the platform's service registry: services.properties maps a service or a queue to its class.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class Registry {
    private static final Properties ENTRIES = new Properties();
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    static {
        try {
            Enumeration<URL> files = Registry.class.getClassLoader().getResources("services.properties");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    ENTRIES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private Registry() {
    }

    /** The one instance of the class registered under the key, or null when nothing is registered. */
    public static Object lookup(String key) {
        String className = ENTRIES.getProperty(key);
        if (className == null) {
            return null;
        }
        return INSTANCES.computeIfAbsent(key, k -> {
            try {
                return Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + className + " for " + key, e);
            }
        });
    }
}
