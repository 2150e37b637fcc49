// Stand-in for the platform's BasedataProp: a reference to a row of another (base-data) entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String alias, String kind, String refEntity, DynamicObjectType itemType) {
        super(name, alias, kind, refEntity, itemType);
    }

    /** The primary key property of the referenced entity. */
    public IDataEntityProperty getRefIdProp() {
        return EntityMetadataCache.getDataEntityType(getRefEntity()).getPrimaryKey();
    }

    /** What the field shows of the referenced row: its name, else its number, else its key. */
    public Object getDisplayValue(Object value) {
        if (!(value instanceof DynamicObject)) {
            return value;
        }
        DynamicObject row = (DynamicObject) value;
        for (String field : new String[] {"name", "number"}) {
            if (row.getDataEntityType().getProperty(field) != null) {
                return row.get(field);
            }
        }
        return row.getPkValue();
    }
}
