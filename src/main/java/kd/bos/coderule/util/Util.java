/*
 * Turns an exception into text: its whole stack trace, as printStackTrace writes it.
 */
package kd.bos.coderule.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Util {
    /** The exception's stack trace as text. */
    public static String exInfoToStr(Exception e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
