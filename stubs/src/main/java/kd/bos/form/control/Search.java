// Stand-in for the platform's Search: a search box; typing shows its listeners' suggestions, enter searches.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.standin.Screen;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** A user types the text (the suggestions are shown, sorted) and presses enter. */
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
}
