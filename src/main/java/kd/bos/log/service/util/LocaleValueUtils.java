package kd.bos.log.service.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads a (possibly multi-language) property in the current language.
 */
public class LocaleValueUtils {
    public static String getName(DynamicObject obj, String property) {
        // A null value gives null, and any other value gives its toString.
        Object value = obj.get(property);
        return value == null ? null : value.toString();
    }
}
