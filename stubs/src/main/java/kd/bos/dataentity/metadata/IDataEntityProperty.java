// Stand-in for the platform's IDataEntityProperty.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataEntityProperty {
    String getName();

    /** The column the property is kept in. */
    String getAlias();

    /** The type (entity or entry) the property belongs to. */
    IDataEntityType getParent();

    /** Sets the property's value on a data entity. */
    default void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(getName(), value);
    }
}
