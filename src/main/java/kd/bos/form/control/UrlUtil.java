package kd.bos.form.control;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads the query of a URL.
 */
public class UrlUtil {

    /**
     * The decoded value of a query parameter of the url ("" when it has no value), or null when the url has no
     * such parameter.
     */
    public static String getParam(String url, String name) {
        int start = url == null ? -1 : url.indexOf('?');
        if (start < 0 || name == null) {
            return null;
        }
        // The fragment is cut off first, so "?id=5#top" gives "5" for id. Names are compared
        // undecoded, and the first match wins.
        int end = url.indexOf('#', start);
        String query = end < 0 ? url.substring(start + 1) : url.substring(start + 1, end);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (name.equals(eq < 0 ? pair : pair.substring(0, eq))) {
                try {
                    // A bare name such as "b" in "a=1&b" yields "". UTF-8 is always supported by
                    // the platform, so this catch is not reached in practice.
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        }
        return null;
    }
}
