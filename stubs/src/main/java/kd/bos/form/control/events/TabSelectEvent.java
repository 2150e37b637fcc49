// Stand-in for the platform's TabSelectEvent: a tab page was selected.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public TabSelectEvent(Object source, String tabKey) {
        // tabKey is dropped here, so there is no getTabKey as on the platform's event.
        super(source);
    }
}
