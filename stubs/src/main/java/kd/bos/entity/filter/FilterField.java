// Stand-in for the platform's FilterField: a field of an entity that a filter can name, by its (dotted) key.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class FilterField {
    private final String fullFieldName;
    private final IDataEntityProperty fieldProp;

    private FilterField(String fullFieldName, IDataEntityProperty fieldProp) {
        this.fullFieldName = fullFieldName;
        this.fieldProp = fieldProp;
    }

    /** The field a key reaches through references and entries; null when the entity has none. */
    public static FilterField create(MainEntityType type, String key) {
        DynamicObjectType current = type;
        DynamicProperty p = null;
        for (String part : key.split("\\.")) {
            if (current == null || (p = current.getProperty(part)) == null) {
                return null;
            }
            current = p.isEntry() ? p.getItemType() : p.isRef() ? EntityMetadataCache.getDataEntityType(p.getRefEntity()) : null;
        }
        return new FilterField(key, p);
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public static String buildPropORMFullName(IComplexProperty property) {
        return property.getName();
    }
}
