// Stand-in for the platform's SaveServiceHelper: saves the objects in their entity's table.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class SaveServiceHelper {
    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
        return dataEntities;
    }

    /** Plain Java entities (OrmUtils' types): a new one gets its key, then its row is written. */
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        for (Object obj : dataEntities) {
            try {
                ((DataEntityType) type).save(obj);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.toString(), e);
            }
        }
        return dataEntities;
    }
}
