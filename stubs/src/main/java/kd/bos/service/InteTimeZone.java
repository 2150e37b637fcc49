// Stand-in for the platform's InteTimeZone: the stand-in's server runs in the JVM's time zone.
package kd.bos.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class InteTimeZone {
    private final TimeZone timeZone;

    public InteTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /** The time zone a user sees times in; the stand-in's users all see the server's. */
    public static InteTimeZone getUserTimeZone(long userId) {
        return new InteTimeZone(TimeZone.getDefault());
    }

    public String format(Date date, SimpleDateFormat format) {
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
