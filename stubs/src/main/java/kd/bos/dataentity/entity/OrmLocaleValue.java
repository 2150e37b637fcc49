// Stand-in for the platform's OrmLocaleValue: a multi-language text as a form's model gives it, language to text.
// The stand-in has one language; a blank text has none.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class OrmLocaleValue extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;
    public static final String LANGUAGE = "zh_CN";

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String text) {
        if (text != null && !text.trim().isEmpty()) {
            put(LANGUAGE, text);
        }
    }

    @Override
    public String toString() {
        return getOrDefault(LANGUAGE, "");
    }
}
