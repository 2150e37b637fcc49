// Stand-in for the platform's ChangeData: one changed value.
package kd.bos.entity.datamodel.events;

public class ChangeData {
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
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
