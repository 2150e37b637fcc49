package kd.bos.param;

import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The debug log of the parameter cache.
 */
public class ParameterLog {
    private static final Log LOG = LogFactory.getLog(ParameterLog.class);

    public static void info(String message) {
        LOG.info(message);
    }

    /** The message, the parameters' address when there is one, then the value. */
    public static void info(String message, AppParam appParam, Object value) {
        // A null appParam omits the bracketed address. The value follows with no separator.
        LOG.info(message + (appParam == null ? "" : "[" + appParam.getAppId() + " " + ParameterCache.genAppInnerKey(appParam) + "]") + value);
    }
}
