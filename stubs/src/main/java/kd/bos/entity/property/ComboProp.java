// Stand-in for the platform's ComboProp: a drop-down field. The stand-in's metadata gives no captions, so an item
// shows its value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    public ComboProp(String name, String alias, String kind, String refEntity, DynamicObjectType itemType) {
        super(name, alias, kind, refEntity, itemType);
    }

    public String getItemByName(String value) {
        return value;
    }
}
