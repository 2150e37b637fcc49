// Stand-in for the platform's DataSet: the rows of a query, read whole.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements AutoCloseable, Iterable<Row> {
    private final Iterator<Object[]> rows;
    private final boolean empty;

    public DataSet(List<Object[]> rows) {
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
        return new Row(rows.next());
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
}
