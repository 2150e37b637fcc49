// Stand-in for the platform's LogServiceHelper: hands an app log to the registered ILogService.
package kd.bos.servicehelper.log;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

public class LogServiceHelper {
    public static void addLog(AppLogInfo appLogInfo) {
        ServiceFactory.getService(ILogService.class).addLog(appLogInfo);
    }
}
