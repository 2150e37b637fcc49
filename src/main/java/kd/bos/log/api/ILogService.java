package kd.bos.log.api;

import java.util.List;

/**
 * 日志服务: records application logs.
 */
public interface ILogService {
    void addLog(AppLogInfo appLogInfo);

    /**
     * Records a whole list of logs in one call.
     */
    void addBatchLog(List<AppLogInfo> appLogInfoList);
}
