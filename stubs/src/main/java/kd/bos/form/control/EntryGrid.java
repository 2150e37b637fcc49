// Stand-in for the platform's EntryGrid: the grid of an entry, with the rows a user selected.
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.standin.FormModel;

public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];

    /** The runner clicks no grid rows, so the listeners are not kept. */
    public void addRowClickListener(RowClickEventListener listener) {
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
    }

    /** A user selects rows; the first becomes the entry's current row. */
    public void selectRows(int... rows) {
        selectRows = rows;
        if (rows.length > 0) {
            ((FormModel) view.getModel()).setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void clearEntryState() {
        selectRows = new int[0];
    }
}
