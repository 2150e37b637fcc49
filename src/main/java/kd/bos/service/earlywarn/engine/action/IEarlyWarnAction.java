package kd.bos.service.earlywarn.engine.action;

import kd.bos.entity.earlywarn.EarlyWarnContext;

/**
 * 预警动作: what a run of a warn schedule does with the rows it found.
 */
public interface IEarlyWarnAction {
    /**
     * MessageAction writes its start and end lines to the log passed in here.
     */
    void execute(EarlyWarnContext context, EngineLog log);
}
