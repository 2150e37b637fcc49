package kd.bos.log.formplugin;

/**
 * How the operation-log indexes in Elasticsearch roll over, as t_log_index.fstrategy keeps it: not at all, by time,
 * by size, or by both (the tenant's index strategy settings name "time" and "capacity").
 */
public enum StrategyEnum {
    NO_ONE("0"),
    TIME("1"),
    CAPACITY("2"),
    TIMEWITHCAPACITY("3");

    /**
     * The code kept in t_log_index.fstrategy. It is set for each constant and is not taken from
     * the ordinal.
     */
    private final String value;

    StrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
