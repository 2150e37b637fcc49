// Stand-in for the platform's Lang: the languages, named as the language tables keep them (FLOCALEID).
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The language of the current request. */
    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }
}
