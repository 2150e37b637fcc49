package kd.bos.entity.earlywarn.warnschedule.runcycle;

/**
 * Whether a run cycle runs from its start date on, or between its start and end dates.
 */
public enum RunCycleRangeType {
    FromStartDate("from_start_date"), DateRange("date_range");

    private final String name;

    RunCycleRangeType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Looks up by the stored value (e.g. "date_range"), not the constant name. Null when nothing
     * matches.
     */
    public static RunCycleRangeType getByName(String name) {
        for (RunCycleRangeType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
