/*
 * Scheduled job for one warn schedule: it opens a new run log of type Schedule and runs
 * EarlyWarnService with that log's id, so both write to one row.
 */
package kd.bos.service.earlywarn;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.earlywarn.log.WarnScheduleOperationType;
import kd.bos.entity.earlywarn.log.WarnScheduleStatus;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.earlywarn.engine.action.EngineLog;

/**
 * The job the scheduling centre runs by a warn schedule's plan: one run of the schedule (params: warnScheduleId).
 */
public class EarlyWarnTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        String warnScheduleId = (String) params.get("warnScheduleId");
        EngineLog log = EngineLog.getInstance(warnScheduleId, WarnScheduleOperationType.Schedule);
        EarlyWarnServiceResult result = new EarlyWarnService().execute(warnScheduleId,
                WarnScheduleOperationType.Schedule.name(), log.getEarlyWarnLogId());
        // The service never ends the log itself, so this call is what moves the row out of
        // Running, to Success or Failure by the result's status.
        log.end(result.getStatus() == EarlyWarnServiceResult.Status.SUCCESS ? WarnScheduleStatus.Success : WarnScheduleStatus.Failure);
    }
}
