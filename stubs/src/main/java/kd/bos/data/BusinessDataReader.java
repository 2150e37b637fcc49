// Stand-in for the platform's BusinessDataReader. The stand-in's DynamicObject loads a reference when it is read,
// so nothing needs loading ahead.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static void loadRefence(DynamicObject[] objs, DynamicObjectType type) {
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, MainEntityType type) {
        return BusinessDataServiceHelper.loadFromCache(pks, type.getName());
    }
}
