// Stand-in for the platform's EntityMetadata: the entities of a form's metadata file, its main entity first, then its
// entries.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.VarcharProp;

public class EntityMetadata {
    private final MainEntityType type;

    public EntityMetadata(MainEntityType type) {
        this.type = type;
    }

    public String getDBRouteKey() {
        return type.getDBRouteKey();
    }

    public List<Entity<?, ?>> getEntitys() {
        List<Entity<?, ?>> entities = new ArrayList<>();
        entities.add(new BillEntity(type.getAlias(), type.getPrimaryKey().getAlias(), type.getPrimaryKey() instanceof VarcharProp ? 0 : 1));
        for (IDataEntityProperty p : type.getProperties()) {
            if (((DynamicProperty) p).isEntry()) {
                entities.add(new Entity<Object, Object>(((DynamicProperty) p).getItemType().getAlias()));
            }
        }
        return entities;
    }
}
