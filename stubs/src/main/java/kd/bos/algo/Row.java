// Stand-in for the platform's Row: one row of a DataSet, read by position from 0 or by name ignoring case.
package kd.bos.algo;

public class Row {
    private final Object[] values;
    protected final RowMeta meta;

    public Row(Object[] values) {
        this(null, values);
    }

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(int index) {
        Object v = values[index];
        return v == null ? null : v.toString();
    }

    /** A field by its name, ignoring case. */
    public Object get(String name) {
        int index = meta == null ? -1 : meta.indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("the row has no field " + name);
        }
        return values[index];
    }

    public Long getLong(int index) {
        Object v = values[index];
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Integer getInteger(int index) {
        Long v = getLong(index);
        return v == null ? null : v.intValue();
    }

    Object[] values() {
        return values;
    }
}
