// Stand-in for the platform's OperateLog: times the steps of an operation and logs them (info) when it is on.
package kd.bos.entity.operate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OperateLog {
    private static final Log LOG = LogFactory.getLog(OperateLog.class);
    private final boolean on;
    private long start;

    private OperateLog(boolean on) {
        this.on = on;
    }

    public static OperateLog get(boolean on) {
        return new OperateLog(on);
    }

    public void beginMothed(String method, String message) {
        start = System.currentTimeMillis();
        if (on) {
            LOG.info("begin " + method + (message == null ? "" : ": " + message));
        }
    }

    public void endMothed(String method, String message) {
        if (on) {
            LOG.info("end " + method + " after " + (System.currentTimeMillis() - start) + " ms" + (message == null ? "" : ": " + message));
        }
    }
}
