// Stand-in for the platform's PermissionServiceHelper: the permissions users lack are a setting,
// bos.perm.denied, a comma-separated list of <entity>:<permission item>; everything else is allowed.
package kd.bos.servicehelper.permission;

import java.util.Arrays;

public class PermissionServiceHelper {
    public static Boolean hasNewPermission(long userId, String appId, String entityNum) {
        return checkPermission(userId, entityNum, "new");
    }

    public static Boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItem) {
        return checkPermission(userId, entityNum, permItem);
    }

    public static boolean checkPermission(long userId, String entityNum, String permItem) {
        return !Arrays.asList(System.getProperty("bos.perm.denied", "").split("\\s*,\\s*")).contains(entityNum + ":" + permItem);
    }
}
