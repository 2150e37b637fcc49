// Stand-in for the platform's OrgViewServiceHelper: the orgs below an org in a view of the org structure
// (bos_org_structure); an org without a parent hangs below the virtual org 0.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class OrgViewServiceHelper {
    /** Every org below the org, in long-number order: id, parentid, name, longnumber, isleaf ("1" or "0"). */
    public static List<Map<String, Object>> getAllChildrenData(String orgId, String viewType) {
        List<DynamicObject> view = Store.load("bos_org_structure", new QFilter[] {new QFilter("view.number", "=", viewType)});
        view.sort((a, b) -> a.getString("longnumber").compareTo(b.getString("longnumber")));
        List<Map<String, Object>> children = new ArrayList<>();
        List<Long> parents = new ArrayList<>();
        parents.add(Long.parseLong(orgId));
        for (int i = 0; i < parents.size(); i++) {
            for (DynamicObject row : view) {
                if (parentOf(row) == parents.get(i)) {
                    long id = Long.parseLong(row.getRaw("org").toString());
                    Map<String, Object> org = new HashMap<>();
                    org.put("id", id);
                    org.put("parentid", parents.get(i));
                    org.put("name", row.getString("org.name"));
                    org.put("longnumber", row.getString("longnumber"));
                    org.put("isleaf", view.stream().anyMatch(r -> parentOf(r) == id) ? "0" : "1");
                    children.add(org);
                    parents.add(id);
                }
            }
        }
        children.sort((a, b) -> a.get("longnumber").toString().compareTo(b.get("longnumber").toString()));
        return children;
    }

    static long parentOf(DynamicObject row) {
        Object parent = row.getRaw("parent");
        return parent == null ? 0L : Long.parseLong(parent.toString());
    }
}
