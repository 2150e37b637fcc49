// Stand-in for the platform's FieldEdit: the edit control of a field; in an entry it can be disabled row by row.
package kd.bos.form.field;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private final Set<Integer> disabledRows = new TreeSet<>();

    public void setEnable(String key, boolean enable, int... rows) {
        for (int row : rows) {
            if (enable) {
                disabledRows.remove(row);
            } else {
                disabledRows.add(row);
            }
        }
    }

    /** The rows where the field is disabled now. */
    public Set<Integer> getDisabledRows() {
        return disabledRows;
    }
}
