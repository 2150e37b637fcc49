package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

import kd.bos.form.control.WebOffice;

/**
 * The editor of a WebOffice control has closed. A listener that cancels it keeps it from the listeners after it.
 */
public class WebOfficeAfterClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Starts false, so every close listener runs until one of them sets it.
     */
    private boolean cancel;

    public WebOfficeAfterClosedEvent(WebOffice source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
