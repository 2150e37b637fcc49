// Stand-in for the platform's PlanInfo: when a job of the scheduling centre runs - its start, its end and its cycle.
package kd.bos.schedule.api;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PlanInfo {
    private String name;
    private Calendar startTime;
    private Calendar endTime;
    /** minute, hour, day, week, month, year. */
    private String repeatMode;
    private int cycleNum = 1;
    /** Week days (MON...SUN), days of a month (1...31, L) and months (1month...12month). */
    private List<String> periodValues = new ArrayList<>();
    private String whichNumber;
    private String cronExpression;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public String getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(String repeatMode) {
        this.repeatMode = repeatMode;
    }

    public int getCycleNum() {
        return cycleNum;
    }

    public void setCycleNum(int cycleNum) {
        this.cycleNum = cycleNum;
    }

    public List<String> getPeriodValues() {
        return periodValues;
    }

    public void setPeriodValues(List<String> periodValues) {
        this.periodValues = periodValues;
    }

    public String getWhichNumber() {
        return whichNumber;
    }

    public void setWhichNumber(String whichNumber) {
        this.whichNumber = whichNumber;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }
}
