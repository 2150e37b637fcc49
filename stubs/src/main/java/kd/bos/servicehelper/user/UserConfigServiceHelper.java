// Stand-in for the platform's UserConfigServiceHelper: a user's settings, kept in T_BAS_USERSETTING.
package kd.bos.servicehelper.user;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class UserConfigServiceHelper {
    /** The user's setting of the key, or null when it was never set. */
    public static String getSetting(long userId, String key) {
        try (DataSet ds = DB.queryDataSet("usersetting", DBRoute.basedata,
                "SELECT FVALUE FROM T_BAS_USERSETTING WHERE FUSERID = ? AND FKEY = ?", new Object[] {userId, key})) {
            return ds.hasNext() ? ds.next().getString(0) : null;
        }
    }

    public static void setSetting(long userId, String key, String value) {
        DB.update(DBRoute.basedata, "DELETE FROM T_BAS_USERSETTING WHERE FUSERID = ? AND FKEY = ?", new Object[] {userId, key});
        DB.update(DBRoute.basedata, "INSERT INTO T_BAS_USERSETTING (FUSERID, FKEY, FVALUE) VALUES (?, ?, ?)",
                new Object[] {userId, key, value});
    }
}
