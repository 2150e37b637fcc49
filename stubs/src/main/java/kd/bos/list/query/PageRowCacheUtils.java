// Stand-in for the platform's PageRowCacheUtils: the page whose list rows are being read. The stand-in keeps no
// cache of list rows, so there is nothing to mark.
package kd.bos.list.query;

import kd.bos.standin.Screen;

public class PageRowCacheUtils {
    public static String getPageId() {
        return Screen.current().getPageId();
    }

    public static void touchFlag() {
    }
}
