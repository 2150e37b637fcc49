// Stand-in for the platform's MainEntityType: the type of an entity read from its metadata file.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String alias) {
        super(name, alias);
    }
}
