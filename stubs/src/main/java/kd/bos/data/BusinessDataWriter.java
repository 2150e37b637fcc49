// Stand-in for the platform's BusinessDataWriter: writes entity rows through the stand-in ORM.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.Store;

public class BusinessDataWriter {
    public static void save(DynamicObjectType type, DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }

    public static void update(MainEntityType type, Object[] dataEntities) {
        for (Object obj : dataEntities) {
            Store.save(new DynamicObject[] {(DynamicObject) obj});
        }
    }
}
