// Stand-in for the platform's org service: one org structure, each bos_org row under its parent (any org function).
package kd.bos.org.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class OrgServiceImpl implements IOrgService {
    @Override
    public List<Long> getAllSubordinateOrgs(long orgFuncId, List<Long> orgIds, boolean includeSelf) {
        List<Long> result = new ArrayList<>(includeSelf ? orgIds : new ArrayList<>());
        List<Long> parents = new ArrayList<>(orgIds);
        while (!parents.isEmpty()) {
            List<Long> children = new ArrayList<>();
            for (DynamicObject org : Store.load("bos_org", new QFilter[] {new QFilter("parent", "in", parents)})) {
                Long id = (Long) org.getPkValue();
                if (!result.contains(id)) {
                    result.add(id);
                    children.add(id);
                }
            }
            parents = children;
        }
        return result;
    }
}
