/*
 * A scheduled task that runs the gap check for the rule id in its params; the check saves the new
 * gaps itself, and its result is dropped.
 */
package kd.bos.coderule.util.intermitno.task;

import java.util.Map;

import kd.bos.coderule.util.intermitno.IntermitNoDetectUtil;
import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 断号自动检测任务: the scheduled check of one rule's gaps.
 */
public class IntermitNoDetectTask extends AbstractTask {
    /**
     * CreateDetectTaskUtil puts the rule id under this key.
     */
    public static final String PARAM_CODERULE_ID = "codeRuleId";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        IntermitNoDetectUtil.checkCodeRuleIntermitNo(params.get(PARAM_CODERULE_ID));
    }
}
