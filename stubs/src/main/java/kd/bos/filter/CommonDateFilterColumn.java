// Stand-in for the platform's CommonDateFilterColumn: a date field of the common filter, with its preset ranges.
// The stand-in offers no preset range; the runner's filter line gives the range.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonDateFilterColumn extends FilterColumn {
    private final List<ComboItem> comboItems = new ArrayList<>();

    public CommonDateFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
