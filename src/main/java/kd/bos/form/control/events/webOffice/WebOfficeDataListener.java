package kd.bos.form.control.events.webOffice;

import kd.bos.form.control.events.webOffice.event.WebOfficeDataEvent;

/**
 * Hears the data the editor of a WebOffice control reports, one method for each request the control sends.
 */
public interface WebOfficeDataListener {

    /** The answer to "sendAllField": the document's bookmarks. */
    default void allFields(WebOfficeDataEvent e) {
    }

    /** The answer to "sendFieldExist": whether a bookmark exists. */
    default void fieldExists(WebOfficeDataEvent e) {
    }

    /** The answer to "sendIsDocChange": whether the document has changed. */
    default void docChanged(WebOfficeDataEvent e) {
    }

    /** The answer to "sendTextByField": the text of a bookmark. */
    default void textOfField(WebOfficeDataEvent e) {
    }

    /** The answer to "sendAllCheckBox": the document's check boxes. */
    default void allCheckBoxes(WebOfficeDataEvent e) {
    }

    /** The answer to "sendIsFieldRevise": whether a bookmark holds revisions. */
    default void fieldRevised(WebOfficeDataEvent e) {
    }

    /** The answer to "sendOpenStatus": whether the document has opened. */
    default void openStatus(WebOfficeDataEvent e) {
    }
}
