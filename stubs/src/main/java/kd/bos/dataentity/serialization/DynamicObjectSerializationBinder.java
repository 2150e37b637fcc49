// Stand-in for the platform's DynamicObjectSerializationBinder: which properties of a type the serializer writes.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {
    private final DynamicObjectType type;
    private boolean serializeDefaultValue;

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getType() {
        return type;
    }

    /** Every property of a stand-in type is kept in a column, so this changes nothing that is written. */
    public void setOnlyDbProperty(boolean onlyDbProperty) {
    }

    public void setSerializeDefaultValue(boolean serializeDefaultValue) {
        this.serializeDefaultValue = serializeDefaultValue;
    }

    public boolean isSerializeDefaultValue() {
        return serializeDefaultValue;
    }
}
