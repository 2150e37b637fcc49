package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.WebOffice;

/**
 * Data the editor of a WebOffice control reports: "event" names the request it answers, "data" holds the answer.
 */
public class WebOfficeDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a serialized event does not carry the map, and a deserialized one holds null
     * here.
     */
    private final transient Map<String, Object> data;

    public WebOfficeDataEvent(WebOffice source, Map<String, Object> data) {
        super(source);
        this.data = data;
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public Map<String, Object> getData() {
        return data;
    }
}
