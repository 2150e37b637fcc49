// Stand-in for the platform's Log.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String format, Object... args);

    void error(String msg, Throwable t);

    void error(String format, Object... args);

    void error(Throwable t);

    void warn(String msg);

    void warn(String format, Object... args);
}
