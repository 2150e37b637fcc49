// Stand-in for the platform's PagerClickEvent: a page of a list was chosen.
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public PagerClickEvent(Object source) {
        super(source);
    }
}
