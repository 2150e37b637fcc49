// Stand-in for the platform's BusinessDataServiceHelper: entity rows from the stand-in ORM. The stand-in has no
// cache of its own, and always reads every field of a row.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Store.type(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    /** The rows of these keys that exist, by key. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = Store.loadSingle(entityName, pk);
            if (row != null) {
                rows.put(pk, row);
            }
        }
        return rows;
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** The rows of these keys that exist, read again from the database. */
    public static DynamicObject[] load(Object[] pks, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    /** The rows that pass the filters, by key, in the order of one field ("number asc" or "number desc"). */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        java.util.List<DynamicObject> rows = Store.load(entityName, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            java.util.Comparator<DynamicObject> byField = java.util.Comparator.comparing(
                    (DynamicObject row) -> String.valueOf(row.get(order[0])));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
        }
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            result.put(row.getPkValue(), row);
        }
        return result;
    }

    /** The first row that passes the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        java.util.List<DynamicObject> rows = Store.load(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingleFromCache(entityName, "", filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, "", filters);
    }
}
