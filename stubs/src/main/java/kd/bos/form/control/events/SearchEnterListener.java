// Stand-in for the platform's SearchEnterListener.
package kd.bos.form.control.events;

import java.util.List;

public interface SearchEnterListener {
    default void search(SearchEnterEvent e) {
    }

    /** The suggestions for the text typed so far; null for none. */
    default List<String> getSearchList(SearchEnterEvent e) {
        return null;
    }
}
