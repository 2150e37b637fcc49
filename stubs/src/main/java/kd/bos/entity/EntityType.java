// Stand-in for the platform's EntityType: an entity type whose properties can be found by name.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name, String alias) {
        super(name, alias);
    }

    /** The property of a name, in the entity or in one of its entries; null when there is none. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperty(name);
        for (int i = 0; p == null && i < getProperties().size(); i++) {
            DynamicObjectType item = ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) getProperties().get(i)).getItemType();
            p = item == null ? null : item.getProperty(name);
        }
        return p;
    }
}
