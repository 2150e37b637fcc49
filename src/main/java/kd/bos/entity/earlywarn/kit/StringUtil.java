/*
 * Static string helpers: a blank test that trims first, a null-to-empty conversion, and a comma
 * join of longs.
 */
package kd.bos.entity.earlywarn.kit;

import java.util.List;
import java.util.stream.Collectors;

public class StringUtil {
    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static String toSafeString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Joins with no spaces, e.g. [1, 22] gives "1,22"; an empty list gives "".
     */
    public static String join(List<Long> values) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
