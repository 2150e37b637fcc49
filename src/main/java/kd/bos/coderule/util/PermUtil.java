/*
 * Each method asks the platform permission service whether the user holds one fixed item on the
 * bos_coderule entity, and returns that answer as is.
 */
package kd.bos.coderule.util;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 编码规则权限: whether the user may add, delete, enable or modify code rules.
 */
public class PermUtil {
    private static final String ENTITY_CODERULE = "bos_coderule";

    /**
     * Saving a rule checks the "new" item; changes to an existing rule go through
     * validateForUpdate and "modify".
     */
    public static boolean validateForSave(long userId) {
        return PermissionServiceHelper.checkPermission(userId, ENTITY_CODERULE, "new");
    }

    public static boolean validateForDelete(long userId) {
        return PermissionServiceHelper.checkPermission(userId, ENTITY_CODERULE, "delete");
    }

    public static boolean validateForEnable(long userId) {
        return PermissionServiceHelper.checkPermission(userId, ENTITY_CODERULE, "enable");
    }

    public static boolean validateForUpdate(long userId) {
        return PermissionServiceHelper.checkPermission(userId, ENTITY_CODERULE, "modify");
    }
}
