// Stand-in for the platform's SearchEnterEvent: text was entered in a search box.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String text;
    private final transient List<Map<String, Object>> searchFields;

    public SearchEnterEvent(Object source, String text) {
        this(source, text, null);
    }

    /** The search box's conditions: each names its fields ("fieldName") and the values looked for ("value"). */
    public SearchEnterEvent(Object source, String text, List<Map<String, Object>> searchFields) {
        super(source);
        this.text = text;
        this.searchFields = searchFields;
    }

    public String getText() {
        return text;
    }

    public List<Map<String, Object>> getSearchFields() {
        return searchFields;
    }
}
