// Stand-in for the platform's BusinessDataServiceHelper: entity rows from the stand-in ORM.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Store.type(entityName));
    }

    /** The stand-in has no cache of its own: every field of the row is read. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return Store.loadSingle(entityName, pk);
    }
}
