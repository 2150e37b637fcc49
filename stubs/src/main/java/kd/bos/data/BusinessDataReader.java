// Stand-in for the platform's BusinessDataReader: entity rows by filter or key, from the stand-in ORM (no cache).
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, MainEntityType type) {
        return BusinessDataServiceHelper.loadFromCache(pks, type.getName());
    }
}
