// Stand-in for the platform's BooleanProp: a check box.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    public BooleanProp(String name, String alias, String kind, String refEntity, DynamicObjectType itemType) {
        super(name, alias, kind, refEntity, itemType);
    }
}
