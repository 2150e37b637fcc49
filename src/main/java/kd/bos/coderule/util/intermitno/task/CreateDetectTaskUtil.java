/*
 * Dispatches one scheduling-centre job per code rule id; each job runs IntermitNoDetectTask with
 * its rule id stored under PARAM_CODERULE_ID.
 */
package kd.bos.coderule.util.intermitno.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.api.JobClient;
import kd.bos.schedule.api.JobInfo;

/**
 * 创建断号自动检测任务: hands the scheduling centre one detection job per rule.
 */
public class CreateDetectTaskUtil {
    public static void createTask(String[] codeRuleIds) {
        for (String codeRuleId : codeRuleIds) {
            JobInfo jobInfo = new JobInfo();
            // The rule id goes into the job name, so the jobs of different rules can be told
            // apart.
            jobInfo.setName(ResManager.loadKDString("断号自动检测-%s", "CreateDetectTaskUtil_0", "bos-coderule", codeRuleId));
            jobInfo.setTaskClassname(IntermitNoDetectTask.class.getName());
            Map<String, Object> params = new HashMap<>();
            // This key must match the one IntermitNoDetectTask.execute reads, or the task gets no
            // rule id.
            params.put(IntermitNoDetectTask.PARAM_CODERULE_ID, codeRuleId);
            jobInfo.setParams(params);
            JobClient.dispatch(jobInfo);
        }
    }
}
