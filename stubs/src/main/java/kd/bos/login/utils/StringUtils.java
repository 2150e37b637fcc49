// Stand-in for the platform's kd.bos.login.utils.StringUtils; hands on to kd.bos.util.StringUtils.
package kd.bos.login.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return kd.bos.util.StringUtils.isEmpty(s);
    }
}
