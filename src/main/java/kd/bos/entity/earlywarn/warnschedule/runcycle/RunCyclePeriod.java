package kd.bos.entity.earlywarn.warnschedule.runcycle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A value a run cycle runs on: a week day (MON ... SUN), a day of the month (1 ... 31, L the last) or a month
 * (1month ... 12month).
 */
public class RunCyclePeriod {
    private static final List<String> WEEK_DAYS = Arrays.asList("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN");
    private static final String[] WEEK_DAY_NAMES = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
    private String value;

    public RunCyclePeriod() {
    }

    public RunCyclePeriod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        // Week days map by index, so WEEK_DAYS and WEEK_DAY_NAMES must keep the same order and
        // length.
        if (WEEK_DAYS.contains(value)) {
            return WEEK_DAY_NAMES[WEEK_DAYS.indexOf(value)];
        }
        // E.g. "3month" gives "3月".
        if (value.endsWith("month")) {
            return value.substring(0, value.length() - "month".length()) + "月";
        }
        // "L" is the last day. Any other value, e.g. "15", is read as a day of the month and gives
        // "15日".
        return "L".equals(value) ? "最后一天" : value + "日";
    }

    /** The values of a comma-separated list; none for a blank one. */
    public static List<RunCyclePeriod> getList(String values) {
        List<RunCyclePeriod> list = new ArrayList<>();
        if (values != null) {
            // Items are trimmed and blanks dropped, e.g. "MON, ,FRI" gives MON and FRI. Duplicates
            // are kept.
            for (String value : values.split(",")) {
                if (!value.trim().isEmpty()) {
                    list.add(new RunCyclePeriod(value.trim()));
                }
            }
        }
        return list;
    }
}
