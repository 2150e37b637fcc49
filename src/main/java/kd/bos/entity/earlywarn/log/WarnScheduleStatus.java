package kd.bos.entity.earlywarn.log;

/**
 * The state of a run of a warn schedule.
 */
public enum WarnScheduleStatus {
    Running, Success, Failure
}
