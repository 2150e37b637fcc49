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

    /** All rows of this data set, then those of the other, under this one's fields. */
    public DataSet union(DataSet other) {
        List<Object[]> rows = new ArrayList<>(all);
        rows.addAll(other.all);
        return new DataSet(meta, rows);
    }
}
