// Stand-in for the platform's MainEntityType: the type of an entity read from its metadata file.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MainOrgProp;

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

    /** Every route leads to the one stand-in database. */
    public String getDBRouteKey() {
        return "basedata";
    }

    /** The name of the main org field, or null. */
    public String getMainOrg() {
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof MainOrgProp) {
                return p.getName();
            }
        }
        return null;
    }
}
