// Stand-in for the platform's IPageCache: values a form keeps while it is open.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    default void remove(String key) {
        put(key, null);
    }
}
