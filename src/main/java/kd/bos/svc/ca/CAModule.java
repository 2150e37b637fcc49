/*
 * Holds the resource project name bos-ca, returned by a static getter.
 */
package kd.bos.svc.ca;

/**
 * CA 模块：资源所在的工程名。
 */
public class CAModule {

    private CAModule() {
    }

    public static String getModuleName() {
        return "bos-ca";
    }
}
