package kd.bos.designer.earlywarn.utils;

/**
 * Settings of the early-warning forms.
 */
public class ParamsUtils {
    /** Whether merged messages are edited in the new editor (head, table and end): the system property
     *  earlywarn_new_warn_scheme, true unless it is set to false. */
    public static boolean isUserNewWarnScheme() {
        // Only the text false, in any letter case, turns this off. An unset property or any other
        // value gives true.
        return !"false".equalsIgnoreCase(System.getProperty("earlywarn_new_warn_scheme"));
    }
}
