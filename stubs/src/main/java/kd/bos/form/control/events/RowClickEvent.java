// Stand-in for the platform's RowClickEvent: a row of a grid was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public RowClickEvent(Object source) {
        super(source);
    }
}
