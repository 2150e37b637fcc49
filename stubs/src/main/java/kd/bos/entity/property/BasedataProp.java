// Stand-in for the platform's BasedataProp: a reference to a row of another (base-data) entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty implements IComplexProperty {
    private DynamicObjectType complexType;
    private DynamicSimpleProperty refIdProp;
    private String refIdPropName;
    private boolean dbIgnore;

    public BasedataProp(String name, String alias, String kind, String refEntity, DynamicObjectType itemType) {
        super(name, alias, kind, refEntity, itemType);
    }

    /** The primary key property of the referenced entity. */
    public IDataEntityProperty getRefIdProp() {
        return refIdProp != null ? refIdProp : EntityMetadataCache.getDataEntityType(getRefEntity()).getPrimaryKey();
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

    /** The type of the referenced rows. */
    @Override
    public DynamicObjectType getComplexType() {
        return complexType != null ? complexType : EntityMetadataCache.getDataEntityType(getRefEntity());
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    /** Whether the reference is not a column of its own (only its key is). */
    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }
}
