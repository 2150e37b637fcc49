// Stand-in for the platform's Search: a search box; what a user enters goes to its listeners (their suggestions for
// it are shown first, sorted).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import java.util.TreeSet;
import kd.bos.standin.Screen;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** A user enters text and presses Enter. */
    public void enter(String text) {
        for (SearchEnterListener listener : listeners) {
            List<String> suggestions = listener.getSearchList(new SearchEnterEvent(this, text));
            if (suggestions != null) {
                Screen.show("suggest " + key + ": " + new TreeSet<>(suggestions));
            }
        }
        for (SearchEnterListener listener : listeners) {
            listener.search(new SearchEnterEvent(this, text));
        }
    }

    /** A user enters conditions on the search box's fields and presses Enter. */
    public void enter(List<Map<String, Object>> searchFields) {
        for (SearchEnterListener listener : listeners) {
            listener.search(new SearchEnterEvent(this, null, searchFields));
        }
    }
}
