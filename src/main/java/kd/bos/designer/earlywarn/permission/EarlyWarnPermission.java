package kd.bos.designer.earlywarn.permission;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The functional permissions of the early-warning forms.
 */
public class EarlyWarnPermission {
    /** Whether the user has the permission item on the entity of the application. */
    public static boolean permissionVerification(EarlyWarnPermissionEnum permission, long userId, String appNumber, String entity) {
        // Returns the platform's answer for this user, the given entity and the enum's item
        // string.
        return PermissionServiceHelper.checkPermission(userId, entity, permission.getPermItem());
    }
}
