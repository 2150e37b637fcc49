// Stand-in for the platform's ListField: a column of a list, over a field of the list's entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.SortType;

public class ListField {
    private final String fieldName;
    private final boolean seq;
    private IDataEntityProperty fieldProp;
    private IDataEntityProperty srcFieldProp;

    public ListField(String fieldName, boolean seq) {
        this.fieldName = fieldName;
        this.seq = seq;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getListFieldKey() {
        return fieldName;
    }

    public boolean isSeq() {
        return seq;
    }

    /** The kind of total the column shows; the stand-in's columns show none. */
    public int getSummary() {
        return 0;
    }

    /** The stand-in's columns keep the list's order. */
    public SortType getSortType() {
        return SortType.NotOrder;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public void setFieldProp(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }
}
