// Stand-in for the platform's BillEntityType: the type of a bill, an entity whose metadata names its main org field.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MainOrgProp;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, String alias) {
        super(name, alias);
    }

    public MainOrgProp getMainOrgProperty() {
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof MainOrgProp) {
                return (MainOrgProp) p;
            }
        }
        return null;
    }
}
