// Stand-in for the platform's MainEntityType: the type of an entity read from its metadata file.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String alias) {
        super(name, alias);
    }

    /** A type made in code, without a table. */
    public MainEntityType() {
        this(null, null);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }
}
