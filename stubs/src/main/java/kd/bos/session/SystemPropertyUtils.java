// Stand-in for the platform's SystemPropertyUtils: tenant properties are settings (system properties).
package kd.bos.session;

public class SystemPropertyUtils {
    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }
}
