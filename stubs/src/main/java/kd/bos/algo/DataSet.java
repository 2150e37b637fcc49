// Stand-in for the platform's DataSet: the rows of a query, read whole.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements AutoCloseable, Iterable<Row> {
    private final List<String> labels;
    private final Iterator<Object[]> rows;
    private final boolean empty;

    public DataSet(List<String> labels, List<Object[]> rows) {
        this.labels = labels;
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
        return new Row(labels, rows.next());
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
