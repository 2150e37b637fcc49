// Stand-in for the platform's BusinessDataReader. The stand-in's DynamicObject loads a reference when it is read,
// so nothing needs loading ahead.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    public static void loadRefence(DynamicObject[] objs, DynamicObjectType type) {
    }
}
