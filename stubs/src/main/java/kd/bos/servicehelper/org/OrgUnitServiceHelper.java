// Stand-in for the platform's OrgUnitServiceHelper: the root org and an org's superiors, from bos_org_structure.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class OrgUnitServiceHelper {
    /** The first org that has no parent in the org structure; 0 when there is none. */
    public static long getRootOrgId() {
        for (DynamicObject row : Store.load("bos_org_structure", null)) {
            if (OrgViewServiceHelper.parentOf(row) == 0) {
                return Long.parseLong(row.getRaw("org").toString());
            }
        }
        return 0L;
    }

    /** The direct superiors of the org in the view. */
    public static List<Long> getSuperiorOrgs(String viewType, long orgId) {
        List<Long> superiors = new ArrayList<>();
        for (DynamicObject row : Store.load("bos_org_structure",
                new QFilter[] {new QFilter("view.number", "=", viewType), new QFilter("org", "=", orgId)})) {
            if (OrgViewServiceHelper.parentOf(row) != 0) {
                superiors.add(OrgViewServiceHelper.parentOf(row));
            }
        }
        return superiors;
    }
}
