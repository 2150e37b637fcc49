// Stand-in for the platform's kd.bos.dataentity.utils.StringUtils.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

public class StringUtils {
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Splits at any of the separator characters, as commons-lang does. */
    public static String[] split(String value, String separatorChars) {
        return org.apache.commons.lang3.StringUtils.split(value, separatorChars);
    }

    public static String[] split(String value, String separatorChars, int max) {
        return org.apache.commons.lang3.StringUtils.split(value, separatorChars, max);
    }

    public static String join(Object[] values, char separator) {
        return join(values, String.valueOf(separator));
    }

    public static String join(Object[] values, String separator) {
        return join(Arrays.asList(values), separator);
    }

    public static String join(Collection<?> values, String separator) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
