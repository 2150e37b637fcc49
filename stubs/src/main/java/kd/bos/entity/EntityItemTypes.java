// Stand-in for the platform's EntityItemTypes: copies a property of a type, so that another type can hold it.
package kd.bos.entity;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class EntityItemTypes {
    public static Object clone(Object item) {
        if (!(item instanceof DynamicProperty)) {
            return item;
        }
        DynamicProperty p = (DynamicProperty) item;
        Object value = p.defaultValue();
        Class<?> type = item instanceof ISimpleProperty ? ((ISimpleProperty) item).getPropertyType()
                : value == null ? Object.class : value.getClass();
        return new DynamicSimpleProperty(p.getName(), type, value);
    }
}
