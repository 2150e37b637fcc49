/*
 * Passes the id check through to EarlyWarnMetaServicHelper and returns its answer unchanged.
 */
package kd.bos.metadata.earlywarn.warn;

import kd.bos.servicehelper.earlywarn.EarlyWarnMetaServicHelper;

public class EarlyWarnReader {
    public static boolean idExists(String id) {
        return EarlyWarnMetaServicHelper.idExists(id);
    }
}
