// Stand-in for the platform's MainEntityType: the type of an entity read from its metadata file.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class MainEntityType extends EntityType {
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
}
