// Stand-in for the platform's HyperLinkClickEvent: the hyperlink of a grid cell was clicked.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public HyperLinkClickEvent(Object source) {
        super(source);
    }
}
