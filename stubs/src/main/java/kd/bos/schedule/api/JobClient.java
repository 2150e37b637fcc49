// Stand-in for the platform's scheduling centre: it records the jobs it is given and prints them; it runs none.
package kd.bos.schedule.api;

import java.util.ArrayList;
import java.util.List;

public class JobClient {
    private static final List<JobInfo> JOBS = new ArrayList<>();

    /** Registers (or replaces) the plan of a job: the centre prints it and the cron the plan gives. */
    public static String schedule(JobInfo jobInfo, PlanInfo planInfo) {
        Object cron = new kd.bos.schedule.server.schedulecreator.ScheduleCreator().create(planInfo).get("fplan");
        System.out.println("  [scheduler] plan " + planInfo.getName() + " \"" + cron + "\" from "
                + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(planInfo.getStartTime().getTime())
                + ": job " + jobInfo.getName() + " " + jobInfo.getTaskClassname() + " " + jobInfo.getParams());
        return planInfo.getName();
    }

    public static String dispatch(JobInfo jobInfo) {
        JOBS.add(jobInfo);
        String id = String.valueOf(JOBS.size());
        System.out.println("  [scheduler] job " + id + " " + jobInfo.getName() + ": " + jobInfo.getTaskClassname()
                + " " + jobInfo.getParams());
        return id;
    }
}
