package kd.bos.designer.earlywarn.utils;

import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class LogUtils {
    /** Writes the application log of an operation on a form; the application is that of the log's object. */
    public static void addLog(IFormView view, AppLogInfo logInfo) {
        // An application already set on the log is kept. Otherwise it is looked up from the form
        // number of the log's object.
        if (logInfo.getBizAppID() == null) {
            logInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(logInfo.getBizObjID()));
        }
        ServiceFactory.getService(ILogService.class).addLog(logInfo);
    }
}
