// Stand-in for the platform's kd.bos.login.utils.SystemPropertyUtils; hands on to kd.bos.session.SystemPropertyUtils.
package kd.bos.login.utils;

public class SystemPropertyUtils {
    public static String getProptyByTenant(String key, String tenantId) {
        return kd.bos.session.SystemPropertyUtils.getProptyByTenant(key, tenantId);
    }
}
