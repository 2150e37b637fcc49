// Stand-in for the platform's user service: the users of an organisation are the rows of T_SEC_USERPOSITION.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class UserServiceStandIn implements IUserService {
    @Override
    public Map<String, List<Long>> getPersonByCondition(List<Map<String, Object>> conditions) {
        Map<String, List<Long>> persons = new HashMap<>();
        for (Map<String, Object> condition : conditions) {
            Object orgId = condition.get("orgId");
            List<Long> users = new ArrayList<>();
            try (DataSet ds = DB.queryDataSet("userservice", DBRoute.basedata,
                    "SELECT FUSERID FROM T_SEC_USERPOSITION WHERE FDPTID = ? ORDER BY FUSERID", new Object[] {orgId})) {
                for (Row row : ds) {
                    users.add(((Number) row.get(0)).longValue());
                }
            }
            persons.put(String.valueOf(orgId), users);
        }
        return persons;
    }
}
