// Stand-in for the platform's IUserService: the users of organisations.
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;

public interface IUserService {
    /** For each condition (orgId, ...), the ids of the users in that organisation, by the organisation's id. */
    Map<String, List<Long>> getPersonByCondition(List<Map<String, Object>> conditions);
}
