// Stand-in for the platform's EntryGrid: the grid of an entry; when the view is updated it shows its visible column
// headers, its rows (values that are set) and the cells disabled row by row.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.BindingContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.field.FieldEdit;
import kd.bos.standin.Screen;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.standin.FormModel;

public class EntryGrid extends AbstractGrid {
    private final Map<String, Map<String, Object>> columns = new LinkedHashMap<>();

    public void setColumnProperty(String column, String property, Object value) {
        columns.computeIfAbsent(column, k -> new LinkedHashMap<>()).put(property, value);
    }

    /** Shows the columns with a header that are not hidden, then the rows. */
    public void render(DynamicObjectCollection rows) {
        List<String> headers = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> c : columns.entrySet()) {
            Object header = c.getValue().get("header");
            if (header != null && !Boolean.FALSE.equals(c.getValue().get("visible"))) {
                headers.add(c.getKey() + " " + (header instanceof Map ? ((Map<?, ?>) header).values().iterator().next() : header));
            }
        }
        Screen.show("grid " + key + " columns: " + String.join(", ", headers));
        List<String> disabled = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            StringBuilder sb = new StringBuilder("grid " + key + " row " + i + ":");
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                Object v = row.get(p.getName());
                if (v != null && !"".equals(v) && !Boolean.FALSE.equals(v) && !"seq".equals(p.getName())) {
                    sb.append(' ').append(p.getName()).append('=').append(v);
                }
                if (i == 0 && view.getControl(p.getName()) instanceof FieldEdit) {
                    FieldEdit edit = view.getControl(p.getName());
                    if (!edit.getDisabledRows().isEmpty()) {
                        disabled.add(p.getName() + " " + edit.getDisabledRows());
                        edit.getDisabledRows().clear();
                    }
                }
            }
            Screen.show(sb.toString());
        }
        if (!disabled.isEmpty()) {
            Screen.show("grid " + key + " disabled rows: " + String.join(", ", disabled));
        }
    }

    private DynamicObjectType itemType() {
        return view.getModel().getDataEntityType().getProperty(key).getItemType();
    }

    /** The position of each field of the entry in a row's values. */
    public Map<String, Integer> getDataIndex() {
        Map<String, Integer> index = new LinkedHashMap<>();
        for (IDataEntityProperty p : itemType().getProperties()) {
            index.put(p.getName(), index.size());
        }
        return index;
    }

    /** A row's values in the order of the data index. */
    public List<Object> getRowBindValue(BindingContext context) {
        DynamicObject row = (DynamicObject) context.getDataEntity();
        List<Object> values = new ArrayList<>();
        for (String field : getDataIndex().keySet()) {
            values.add(row.get(field));
        }
        return values;
    }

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
