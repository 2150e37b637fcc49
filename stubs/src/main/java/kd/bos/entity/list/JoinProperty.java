// Stand-in for the platform's JoinProperty: the rows of another entity joined to a list's entity.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class JoinProperty implements ICollectionProperty {
    private final String name;
    private final DynamicObjectType itemType;

    public JoinProperty(String name, DynamicObjectType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return itemType.getAlias();
    }

    /** A joined entity belongs to no type of the list's. */
    @Override
    public IDataEntityType getParent() {
        return null;
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
