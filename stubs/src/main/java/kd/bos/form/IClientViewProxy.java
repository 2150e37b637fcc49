// Stand-in for the platform's IClientViewProxy: what the server tells the client to show.
package kd.bos.form;

import kd.bos.form.control.AbstractGrid;

public interface IClientViewProxy {
    void setEntryFieldValue(AbstractGrid grid, String fieldKey, int row, Object value);
}
