package kd.bos.entity.earlywarn.warn;

/**
 * What an early-warn object reads: the rows of a bill or of base data, or what its data-source plug-in gives.
 */
public enum EarlyWarnDataSourceType {
    BILL, BASEDATA, CUSTOM
}
