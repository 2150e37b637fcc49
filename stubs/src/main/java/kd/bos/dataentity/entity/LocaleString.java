// Stand-in for the platform's LocaleString: the stand-in has one language, so the text is its value.
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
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
