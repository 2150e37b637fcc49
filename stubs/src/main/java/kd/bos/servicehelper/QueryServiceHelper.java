// Stand-in for the platform's QueryServiceHelper: flat rows of the selected fields, a reference as its key and a
// dotted field as the value it reaches.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class QueryServiceHelper {
    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.load(entityName, filters).isEmpty();
    }

    /**
     * The platform's query reads the selected fields from the database with a SQL query. This stub
     * instead loads whole entities through Store.load and copies each selected field into a new
     * row, so the field list does not narrow what is read.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType type = new DynamicObjectType(entityName, null);
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                type.getProperties().add(new DynamicProperty(field.trim(), null, "value", null, null));
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject entity : Store.load(entityName, filters)) {
            DynamicObject row = new DynamicObject(type);
            for (Object p : type.getProperties()) {
                String name = ((DynamicProperty) p).getName();
                Object value = name.contains(".") ? entity.get(name) : entity.getRaw(name);
                row.set(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
