// Stand-in for the platform's Row: one row of a DataSet, read by position from 0 or by name ignoring case.
package kd.bos.algo;

public class Row {
    private final Object[] values;

    public Row(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(int index) {
        Object v = values[index];
        return v == null ? null : v.toString();
    }
}
