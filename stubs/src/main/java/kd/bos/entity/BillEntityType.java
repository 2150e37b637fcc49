// Stand-in for the platform's BillEntityType: the type of a bill, an entity whose metadata names its main org field,
// numbered by its bill number field.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MainOrgProp;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, String alias) {
        super(name, alias);
    }

    public String getBillNo() {
        return "billno";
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
