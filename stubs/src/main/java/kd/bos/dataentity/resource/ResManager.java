// Stand-in for the platform's ResManager: the stand-in has one language, so the text given is the text shown.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    /** The text with %1, %2 ... replaced by the arguments in order. */
    public static String loadResFormat(String text, String resId, String project, Object... args) {
        for (int i = args.length; i > 0; i--) {
            text = text.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return text;
    }
}
