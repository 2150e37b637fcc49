package kd.bos.form.control.events.webOffice;

import kd.bos.form.control.events.webOffice.event.WebOfficeAfterClosedEvent;

/**
 * Hears that the editor of a WebOffice control has closed.
 */
public interface WebOfficeCloseListener {

    /**
     * Called after the editor has closed; the event's cancel flag decides whether later close
     * listeners hear it.
     */
    void afterClosed(WebOfficeAfterClosedEvent e);
}
