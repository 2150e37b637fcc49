// Stand-in for the platform's LocaleString: the stand-in has one language, so the text is its value.
package kd.bos.dataentity.entity;

public class LocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    /** The text of the stand-in's one language: the first value of the map. */
    public static LocaleString fromMap(java.util.Map<String, String> values) {
        return new LocaleString(values.isEmpty() ? null : values.values().iterator().next());
    }

    @Override
    public String toString() {
        return value;
    }

    public String getLocaleValue_en() {
        return value;
    }

    public String getLocaleValue_zh_CN() {
        return value;
    }

    public String getLocaleValue_zh_TW() {
        return value;
    }
}
