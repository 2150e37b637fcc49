/*
 * Thin string and date helpers for the early-warning designer; blank tests go to StringUtil, and
 * dates are read and written with a format pattern.
 */
package kd.bos.designer.earlywarn.kit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.entity.earlywarn.kit.StringUtil;

public class StringKit {
    public static String toSafeString(Object value) {
        return StringUtil.toSafeString(value);
    }

    /**
     * Two nulls are equal, while null and any string are not.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isBlank(String value) {
        return !StringUtil.isNotBlank(value);
    }

    public static boolean isNotBlank(String value) {
        return StringUtil.isNotBlank(value);
    }

    /** The date a text gives in a format; null when it gives none. */
    public static Date strToDate(String value, String format) {
        try {
            // Each call creates its own SimpleDateFormat, since instances must not be shared
            // between threads. parse reads from the start of the text and may leave trailing text
            // unread.
            return isBlank(value) ? null : new SimpleDateFormat(format).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(Date date, String format) {
        return date == null ? "" : new SimpleDateFormat(format).format(date);
    }

    /** The values joined by commas (RunCyclePeriod.getList reads them back). */
    public static String join(List<String> values) {
        return String.join(",", values);
    }

    /** Seconds from midnight as HH:mm:ss. */
    public static String secondToTime(Integer seconds) {
        // Hours are not wrapped: 3725 gives 01:02:05 and 90000 gives 25:00:00.
        return seconds == null ? "" : String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
