/*
 * Asks WarnScheduleMetaServiceHelper whether a stored schedule already has this id.
 */
package kd.bos.metadata.earlywarn.warnschedule;

import kd.bos.servicehelper.earlywarn.WarnScheduleMetaServiceHelper;

public class WarnScheduleReader {
    public static boolean idExists(String id) {
        return WarnScheduleMetaServiceHelper.idExists(id);
    }
}
