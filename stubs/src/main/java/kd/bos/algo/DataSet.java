// Stand-in for the platform's DataSet: the rows of a query, read whole.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.dataset.RowFactory;

public class DataSet implements AutoCloseable, Iterable<Row> {
    private final Iterator<Object[]> rows;
    private final boolean empty;
    private final RowMeta meta;
    private final List<Object[]> all;

    public DataSet(List<Object[]> rows) {
        this(null, rows);
    }

    /** Rows whose fields the meta names, so that they can be read by name. */
    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.all = rows;
        this.rows = rows.iterator();
        this.empty = rows.isEmpty();
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return meta == null ? new Row(rows.next()) : RowFactory.createRow(meta, rows.next());
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** The rows ordered by the fields, each "name [asc|desc]"; an empty value comes first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        java.util.Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            String[] words = field.trim().split("\\s+");
            int i = meta.indexOf(words[0]);
            java.util.Comparator<Object[]> by = java.util.Comparator.comparing(a -> (Comparable) a[i],
                    java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? by.reversed() : by);
        }
        List<Object[]> rows = new ArrayList<>(all);
        rows.sort(order);
        return new DataSet(meta, rows);
    }

    /** At most length rows from start (all from start when length is below 0). */
    public DataSet range(int start, int length) {
        int from = Math.min(start, all.size());
        return new DataSet(meta, new ArrayList<>(all.subList(from, length < 0 ? all.size() : Math.min(from + length, all.size()))));
    }

    /** All rows of this data set, then those of the other, under this one's fields. */
    public DataSet union(DataSet other) {
        List<Object[]> rows = new ArrayList<>(all);
        rows.addAll(other.all);
        return new DataSet(meta, rows);
    }
}
