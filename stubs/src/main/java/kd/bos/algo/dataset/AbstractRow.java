// Stand-in for the platform's AbstractRow: a row that knows its fields.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow extends Row {
    protected AbstractRow(RowMeta meta, Object[] values) {
        super(meta, values);
    }

    public RowMeta getRowMeta() {
        return meta;
    }
}
