/*
 * Routes one data report from a WebOffice editor to the control's data listeners. The report's
 * "event" value picks a listener method from a fixed table, and one event wrapping the whole
 * report is built. That method is then called on each listener in the order getDataListeners
 * returns them. A name with no entry is logged and dropped before any event is made.
 */
package kd.bos.form.control.events.webOffice;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.webOffice.event.WebOfficeDataEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Hands the data an editor reports to the data listeners of its WebOffice control, by the request it answers.
 */
public class WebOfficeEventDispatcher {

    private static final Log log = LogFactory.getLog(WebOfficeEventDispatcher.class);

    /**
     * Filled once in the static block and only read afterwards; each key is a report name and each
     * value is the listener method it calls.
     */
    private static final Map<String, BiConsumer<WebOfficeDataListener, WebOfficeDataEvent>> CALLS = new HashMap<>();

    static {
        CALLS.put("sendAllField", WebOfficeDataListener::allFields);
        CALLS.put("sendFieldExist", WebOfficeDataListener::fieldExists);
        CALLS.put("sendIsDocChange", WebOfficeDataListener::docChanged);
        CALLS.put("sendTextByField", WebOfficeDataListener::textOfField);
        CALLS.put("sendAllCheckBox", WebOfficeDataListener::allCheckBoxes);
        CALLS.put("sendIsFieldRevise", WebOfficeDataListener::fieldRevised);
        CALLS.put("sendOpenStatus", WebOfficeDataListener::openStatus);
    }

    public static void dispatch(Map<String, Object> data, WebOffice webOffice) {
        // String.valueOf turns a missing "event" into the text "null", which no key matches, so
        // such a report is logged and ignored rather than throwing.
        BiConsumer<WebOfficeDataListener, WebOfficeDataEvent> call = CALLS.get(String.valueOf(data.get("event")));
        if (call == null) {
            log.info("weboffice reported data of no known event: " + data.get("event"));
            return;
        }
        // One event serves every listener, so all of them see the same data map through getData.
        WebOfficeDataEvent event = new WebOfficeDataEvent(webOffice, data);
        for (WebOfficeDataListener listener : webOffice.getDataListeners()) {
            call.accept(listener, event);
        }
    }
}
