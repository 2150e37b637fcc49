// Stand-in for the platform's DynamicCollectionProperty: a property that holds rows (an entry, a multi-select).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty extends DynamicProperty {
    public DynamicCollectionProperty(String name, String alias, String kind, String refEntity, DynamicObjectType itemType) {
        super(name, alias, kind, refEntity, itemType);
    }

    public IDataEntityType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }
}
