// Stand-in for the platform's kd.bos.orm.util.StringUtils: hands on to kd.bos.dataentity.utils.StringUtils.
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return kd.bos.dataentity.utils.StringUtils.isEmpty(value);
    }
}
