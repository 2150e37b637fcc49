// Stand-in for the platform's scheduling centre: it records the jobs it is given and prints them; it runs none.
package kd.bos.schedule.api;

import java.util.ArrayList;
import java.util.List;

public class JobClient {
    private static final List<JobInfo> JOBS = new ArrayList<>();

    public static String dispatch(JobInfo jobInfo) {
        JOBS.add(jobInfo);
        String id = String.valueOf(JOBS.size());
        System.out.println("  [scheduler] job " + id + " " + jobInfo.getName() + ": " + jobInfo.getTaskClassname()
                + " " + jobInfo.getParams());
        return id;
    }
}
