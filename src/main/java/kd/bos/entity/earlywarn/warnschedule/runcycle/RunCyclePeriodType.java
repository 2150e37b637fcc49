/*
 * Names the units a run cycle repeats in, each paired with the lower-case string it is stored as.
 */
package kd.bos.entity.earlywarn.warnschedule.runcycle;

/**
 * The unit a run cycle repeats in.
 */
public enum RunCyclePeriodType {
    Minute("minute"), Hour("hour"), Day("day"), Week("week"), Month("month"), Year("year");

    private final String value;

    RunCyclePeriodType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The match is exact and case-sensitive, so "Day" or an unknown unit gives null rather than an
     * exception.
     */
    public static RunCyclePeriodType getByValue(String value) {
        for (RunCyclePeriodType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
