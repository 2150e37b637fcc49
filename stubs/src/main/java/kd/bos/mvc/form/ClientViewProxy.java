// Stand-in for the platform's ClientViewProxy: what the server tells the client to show; the rows an entry grid is
// given are shown, one line a row, its values named by the grid's data index.
package kd.bos.mvc.form;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.standin.Screen;

public class ClientViewProxy implements IClientViewProxy {
    private final IClientViewProxy cells;

    public ClientViewProxy(IClientViewProxy cells) {
        this.cells = cells;
    }

    @Override
    public void setEntryFieldValue(AbstractGrid grid, String fieldKey, int row, Object value) {
        cells.setEntryFieldValue(grid, fieldKey, row, value);
    }

    /** For "data" the value is {rows: [[value, ...], ...], dataindex: {field: position}}. */
    public void setEntryProperty(String key, String property, Object value) {
        Map<?, ?> data = (Map<?, ?>) value;
        List<?> rows = (List<?>) data.get("rows");
        Screen.show("grid " + key + " " + property + ": " + rows.size() + " row(s)");
        Map<?, ?> index = (Map<?, ?>) data.get("dataindex");
        for (int i = 0; i < rows.size(); i++) {
            List<?> values = (List<?>) rows.get(i);
            StringBuilder sb = new StringBuilder("grid " + key + " row " + i + ":");
            for (Map.Entry<?, ?> field : index.entrySet()) {
                Object v = values.get((Integer) field.getValue());
                if (v != null && !"".equals(v) && !"id".equals(field.getKey()) && !"seq".equals(field.getKey())) {
                    sb.append(' ').append(field.getKey()).append('=')
                            .append(v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) : v);
                }
            }
            Screen.show(sb.toString());
        }
    }
}
