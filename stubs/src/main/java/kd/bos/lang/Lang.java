// Stand-in for the platform's Lang: the stand-in has one language.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
