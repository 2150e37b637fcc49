// Stand-in for the platform's PermissionServiceHelper: the permissions users lack are a setting,
// bos.perm.denied, a comma-separated list of <entity>:<permission item>; everything else is allowed. Administrators
// are a setting too, bos.perm.admins, a comma-separated list of <userId>:<admin type>.
package kd.bos.servicehelper.permission;

import java.util.Arrays;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String entityNum, String permItem) {
        return !Arrays.asList(System.getProperty("bos.perm.denied", "").split("\\s*,\\s*")).contains(entityNum + ":" + permItem);
    }

    public static boolean isAdminUser(long userId, kd.bos.permission.model.AdminType type) {
        return isAdminUser(userId, type.name());
    }

    public static boolean isAdminUser(long userId, String adminType) {
        return Arrays.asList(System.getProperty("bos.perm.admins", "").split("\\s*,\\s*")).contains(userId + ":" + adminType);
    }
}
