// Stand-in for the platform's DeleteServiceHelper: deletes rows (and their entry rows) from their entity's table.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : Store.load(entityName, filters)) {
            pks.add(row.getPkValue());
        }
        return Store.delete(entityName, pks.toArray());
    }

    public static int delete(MainEntityType type, Object[] pks) {
        return Store.delete(type.getName(), pks);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return Store.delete(type.getName(), pks);
    }
}
