// Stand-in for the platform's SearchEnterListener.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    default void search(SearchEnterEvent e) {
    }
}
