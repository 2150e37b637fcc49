// Stand-in for the platform's OrgServiceHelper: an org's full name, its superiors' names and its own joined by '_'.
package kd.bos.servicehelper.org;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgServiceHelper {
    public static String getOrgFullName(String viewType, long orgId) {
        List<String> names = new LinkedList<>();
        for (long id = orgId; id != 0 && names.size() < 100; ) {
            DynamicObject org = kd.bos.standin.Store.loadSingle("bos_org", id);
            if (org == null) {
                break;
            }
            names.add(0, org.getString("name"));
            List<Long> superiors = OrgUnitServiceHelper.getSuperiorOrgs(viewType, id);
            id = superiors.isEmpty() ? 0 : superiors.get(0);
        }
        return String.join("_", names);
    }
}
