package kd.bos.entity.earlywarn.warnschedule.runcycle;

/**
 * Which week day of a month a run cycle runs on: the first to the fourth, or the last.
 */
public enum RunCycleNumberEnum {
    First("1", "第一个"), Second("2", "第二个"), Third("3", "第三个"), Fourth("4", "第四个"), Last("L", "最后一个");

    private final String value;
    private final String desc;

    RunCycleNumberEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /** The text of a value; empty for none. */
    public static String getDesc(String value) {
        // Values match whichNumber in RunCycle: "1" to "4" or "L". Anything else, null included,
        // gives the empty text.
        for (RunCycleNumberEnum number : values()) {
            if (number.value.equals(value)) {
                return number.desc;
            }
        }
        return "";
    }
}
