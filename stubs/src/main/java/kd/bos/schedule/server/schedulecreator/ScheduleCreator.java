// Stand-in for the platform's ScheduleCreator: the scheduling centre's cron expression ("fplan") of a plan.
package kd.bos.schedule.server.schedulecreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.schedule.api.PlanInfo;

public class ScheduleCreator {
    private static final List<String> WEEK_DAYS = Arrays.asList("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT");

    public Map<String, Object> create(PlanInfo plan) {
        Map<String, Object> schedule = new HashMap<>();
        schedule.put("fplan", cron(plan));
        schedule.put("fstarttime", plan.getStartTime() == null ? null : plan.getStartTime().getTime());
        schedule.put("fendtime", plan.getEndTime() == null ? null : plan.getEndTime().getTime());
        return schedule;
    }

    private static String cron(PlanInfo plan) {
        if (plan.getCronExpression() != null && !plan.getCronExpression().trim().isEmpty()) {
            return plan.getCronExpression().trim();
        }
        Calendar start = plan.getStartTime();
        String time = start.get(Calendar.SECOND) + " " + start.get(Calendar.MINUTE) + " ";
        String hour = String.valueOf(start.get(Calendar.HOUR_OF_DAY));
        int n = Math.max(1, plan.getCycleNum());
        List<String> days = new ArrayList<>();
        List<String> months = new ArrayList<>();
        for (String value : plan.getPeriodValues()) {
            if (value.endsWith("month")) {
                months.add(value.substring(0, value.length() - "month".length()));
            } else {
                days.add(value);
            }
        }
        switch (plan.getRepeatMode()) {
            case "minute":
                return start.get(Calendar.SECOND) + " 0/" + n + " * * * ?";
            case "hour":
                return time + "0/" + n + " * * ?";
            case "day":
                return time + hour + (n > 1 ? " " + start.get(Calendar.DAY_OF_MONTH) + "/" + n : " *") + " * ?";
            case "week":
                return time + hour + " ? * " + String.join(",", days);
            case "month":
                return time + hour + " " + dayFields(days, plan.getWhichNumber(), (n > 1 ? start.get(Calendar.MONTH) + 1 : 1) + "/" + n);
            case "year":
                return time + hour + " " + dayFields(days, plan.getWhichNumber(), String.join(",", months));
            default:
                throw new IllegalArgumentException("repeat mode " + plan.getRepeatMode() + " is not supported");
        }
    }

    /** Day of month, month and day of week: days of the month, or the nth (or last) of a week day. */
    private static String dayFields(List<String> days, String whichNumber, String months) {
        if (!days.isEmpty() && WEEK_DAYS.contains(days.get(0))) {
            String day = days.get(0);
            return "? " + months + " " + ("L".equals(whichNumber) ? (WEEK_DAYS.indexOf(day) + 1) + "L"
                    : day + "#" + (whichNumber == null ? "1" : whichNumber));
        }
        return String.join(",", days) + " " + months + " ?";
    }
}
