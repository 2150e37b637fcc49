// Stand-in for the platform's PermRoleHelper: the users of enabled roles, from T_PERM_ROLE and T_PERM_USERROLE.
package kd.bos.permission.cache.helper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermRoleHelper {
    public static Set<Long> getEnableUserIds(Set<String> roleIds) {
        Set<Long> users = new LinkedHashSet<>();
        if (roleIds == null || roleIds.isEmpty()) {
            return users;
        }
        String marks = String.join(", ", Collections.nCopies(roleIds.size(), "?"));
        try (DataSet ds = DB.queryDataSet("permrole", DBRoute.basedata, "SELECT DISTINCT ur.FUSERID FROM T_PERM_USERROLE ur "
                + "JOIN T_PERM_ROLE r ON r.FID = ur.FROLEID WHERE r.FENABLE = '1' AND ur.FROLEID IN (" + marks + ") "
                + "ORDER BY ur.FUSERID", roleIds.toArray())) {
            for (Row row : ds) {
                users.add(((Number) row.get(0)).longValue());
            }
        }
        return users;
    }
}
