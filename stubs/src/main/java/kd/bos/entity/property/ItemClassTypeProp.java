// Stand-in for the platform's ItemClassTypeProp: the field that names the entity of an ItemClassProp.
package kd.bos.entity.property;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ItemClassTypeProp extends DynamicSimpleProperty {
    private final Map<Object, Object> itemTypes = new HashMap<>();

    public ItemClassTypeProp() {
        super(null, String.class, null);
    }

    public Map<Object, Object> getItemTypes() {
        return itemTypes;
    }
}
