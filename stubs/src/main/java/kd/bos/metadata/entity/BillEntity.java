// Stand-in for the platform's BillEntity metadata: the main entity of a form, with its key column and key type
// (0 text, 1 number).
package kd.bos.metadata.entity;

public class BillEntity extends Entity<Object, Object> {
    private final String pkFieldName;
    private final int pkType;

    public BillEntity(String tableName, String pkFieldName, int pkType) {
        super(tableName);
        this.pkFieldName = pkFieldName;
        this.pkType = pkType;
    }

    public String getPkFieldName() {
        return pkFieldName;
    }

    public int getPkType() {
        return pkType;
    }
}
