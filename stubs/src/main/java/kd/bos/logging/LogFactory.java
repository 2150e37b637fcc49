// Stand-in for the platform's LogFactory: errors go to stderr, info only when the setting bos.log.info is true.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        String name = cls.getSimpleName();
        return new Log() {
            @Override
            public void info(String msg) {
                if (Boolean.getBoolean("bos.log.info")) {
                    System.err.println("[info] " + name + ": " + msg);
                }
            }

            @Override
            public void info(String format, Object... args) {
                info(fill(format, args));
            }

            @Override
            public void warn(String msg) {
                System.err.println("[warn] " + name + ": " + msg);
            }

            @Override
            public void warn(String format, Object... args) {
                warn(fill(format, args));
            }

            @Override
            public void error(String msg, Throwable t) {
                System.err.println("[error] " + name + ": " + msg + (t == null ? "" : " - " + t));
            }

            @Override
            public void error(String format, Object... args) {
                error(fill(format, args), (Throwable) null);
            }

            @Override
            public void error(Throwable t) {
                error("", t);
            }
        };
    }

    private static String fill(String format, Object... args) {
        StringBuilder sb = new StringBuilder(format);
        for (Object arg : args) {
            int at = sb.indexOf("{}");
            if (at < 0) {
                break;
            }
            sb.replace(at, at + 2, String.valueOf(arg));
        }
        return sb.toString();
    }
}
