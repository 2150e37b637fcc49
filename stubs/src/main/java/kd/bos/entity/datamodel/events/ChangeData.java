// Stand-in for the platform's ChangeData: one changed value.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final Object oldValue;
    private final Object newValue;

    private DynamicObject dataEntity;

    public ChangeData(Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public ChangeData(DynamicObject dataEntity, Object oldValue, Object newValue) {
        this(oldValue, newValue);
        this.dataEntity = dataEntity;
    }

    /** The row whose value changed. */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    private int rowIndex;

    /** A value changed in a row of an entry. */
    public ChangeData(Object oldValue, Object newValue, int rowIndex) {
        this(oldValue, newValue);
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
