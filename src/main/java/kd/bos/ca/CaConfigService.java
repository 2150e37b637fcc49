/*
 * Builds a new map of the CA settings from JVM system properties on every call; getCaConfig gives
 * the same as getCaParameter.
 */
package kd.bos.ca;

import java.util.HashMap;
import java.util.Map;

/**
 * CA 配置：验签服务类名与 CA 提供方，取自设置 bos.ca.service 与 bos.ca.provider（1 CFCA，2 固定签发者，其他 TopESA）。
 */
public class CaConfigService {

    private CaConfigService() {
    }

    public static Map<String, Object> getCaConfig() {
        return getCaParameter();
    }

    public static Map<String, Object> getCaParameter() {
        Map<String, Object> parameter = new HashMap<>(4);
        String service = System.getProperty("bos.ca.service");
        // An unset or empty service name leaves the key out.
        if (service != null && !service.isEmpty()) {
            parameter.put("CAServiceName", service);
        }
        // Integer.getInteger gives null when the property is unset or not an integer, and then
        // caProvider is left out.
        Integer provider = Integer.getInteger("bos.ca.provider");
        if (provider != null) {
            parameter.put("caProvider", provider);
        }
        return parameter;
    }
}
