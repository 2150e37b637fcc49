// Stand-in for the platform's KDDateUtils: the server's clock.
package kd.bos.service;

import java.util.Date;

public class KDDateUtils {
    public static Date now() {
        return new Date();
    }
}
