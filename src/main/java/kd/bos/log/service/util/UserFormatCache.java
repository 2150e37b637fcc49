package kd.bos.log.service.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

/**
 * 操作人显示格式: the bos_user fields joined by '+' that make an operator's display name, e.g. "name+number". It is
 * kept in T_LOG_APPSETTING.FOPUSERFORMAT and cached here; without a stored format the user's name is shown.
 */
public class UserFormatCache {
    private static final String DEFAULT_FORMAT = "name";
    private static volatile String userFormat;

    public static String getUserFormat() {
        // The volatile field is read once, so the value checked and the value returned are the
        // same.
        String format = userFormat;
        // On first use several threads may query at once. Each one stores what it read.
        if (format == null) {
            format = DEFAULT_FORMAT;
            try (DataSet dataSet = DB.queryDataSet(UserFormatCache.class.getName(), DBRoute.log,
                    "SELECT FOPUSERFORMAT FROM T_LOG_APPSETTING")) {
                // Only the first row is read. No row or a blank value keeps "name".
                if (dataSet.hasNext()) {
                    String stored = dataSet.next().getString(0);
                    if (StringUtils.isNotEmpty(stored) && !stored.trim().isEmpty()) {
                        format = stored.trim();
                    }
                }
            }
            // The default is cached as well, so the table is not queried again until
            // modifyUserFormat.
            userFormat = format;
        }
        return format;
    }

    /** Called after the new format has been stored, so that the cache follows the database. */
    public static void modifyUserFormat(String format) {
        // A null format makes the next getUserFormat read the database again.
        userFormat = format;
    }
}
