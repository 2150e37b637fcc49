// Stand-in for the platform's BillEntityType: a bill entity, numbered by its bill number field.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, String alias) {
        super(name, alias);
    }

    public String getBillNo() {
        return "billno";
    }
}
