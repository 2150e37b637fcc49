package kd.bos.designer.earlywarn.kit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.earlywarn.warnschedule.RunCycle;
import kd.bos.entity.earlywarn.warnschedule.runcycle.RunCyclePeriod;
import kd.bos.entity.earlywarn.warnschedule.runcycle.RunCycleRangeType;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;
import kd.bos.schedule.api.JobClient;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.service.earlywarn.EarlyWarnTask;

/**
 * A warn schedule in the scheduling centre: a job that runs it, and the plan of its run cycle.
 */
public class JobKit {
    /** Hands the schedule's job and plan to the scheduling centre, which replaces what it had for the schedule. */
    public static void sync(WarnScheduleMetadata meta) {
        JobInfo job = new JobInfo();
        // Job and plan are both named by the schedule number, and the job carries the schedule id.
        job.setName(meta.getNumber());
        job.setTaskClassname(EarlyWarnTask.class.getName());
        Map<String, Object> params = new HashMap<>();
        params.put("warnScheduleId", meta.getId());
        job.setParams(params);
        PlanInfo plan = createPlanInfo(meta.getWarnSchedule().getRunCycle());
        plan.setName(meta.getNumber());
        JobClient.schedule(job, plan);
    }

    /** The plan of a run cycle: it starts on the start date at the run time, and ends with the end date of a range. */
    public static PlanInfo createPlanInfo(RunCycle cycle) {
        PlanInfo plan = new PlanInfo();
        // Without a run time, the plan starts at midnight of the start date.
        plan.setStartTime(at(cycle.getStartDateObj(), cycle.getRunTime() == null ? 0 : cycle.getRunTime()));
        // Only a date range with an end date gets an end time; other cycles have none set.
        if (RunCycleRangeType.DateRange == cycle.getRunCycleRangeType() && cycle.getEndDateObj() != null) {
            // 86399 seconds is 23:59:59, so the plan still runs on the end date itself.
            plan.setEndTime(at(cycle.getEndDateObj(), 24 * 3600 - 1));
        }
        plan.setRepeatMode(cycle.getPeriodType());
        plan.setCycleNum(cycle.getPeriod());
        List<String> values = new ArrayList<>();
        for (RunCyclePeriod period : cycle.getPeriodValues()) {
            values.add(period.getValue());
        }
        plan.setPeriodValues(values);
        plan.setWhichNumber(cycle.getWhichNumber());
        plan.setCronExpression(cycle.getCronExpr());
        return plan;
    }

    /**
     * Sets the day's time to seconds from midnight in the default time zone, with milliseconds
     * zeroed; for example 3725 gives 01:02:05.
     */
    private static Calendar at(java.util.Date day, int seconds) {
        Calendar time = Calendar.getInstance();
        time.setTime(day);
        time.set(Calendar.HOUR_OF_DAY, seconds / 3600);
        time.set(Calendar.MINUTE, seconds / 60 % 60);
        time.set(Calendar.SECOND, seconds % 60);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }
}
