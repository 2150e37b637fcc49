package kd.bos.entity.earlywarn.log;

/**
 * How a run of a warn schedule was started: by a user, or by the scheduling centre.
 */
public enum WarnScheduleOperationType {
    Manual, Schedule
}
