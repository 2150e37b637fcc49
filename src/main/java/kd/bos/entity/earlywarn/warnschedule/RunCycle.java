/*
 * Holds a schedule's run cycle as strings and numbers bound to JSON, with derived getters marked
 * serialize=false so they add no keys to the JSON. Start and end dates are kept as text and parsed
 * into Date on each read, and the range type is looked up by its stored name on each read. Only
 * the raw fields are written out and read back.
 */
package kd.bos.entity.earlywarn.warnschedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.earlywarn.warnschedule.runcycle.RunCyclePeriod;
import kd.bos.entity.earlywarn.warnschedule.runcycle.RunCycleRangeType;

/**
 * 执行周期: when a warn schedule runs - from a start date (to an end date), every n minutes, hours, days, weeks,
 * months or years, at a time of day.
 */
public class RunCycle {
    /**
     * Year, month and day joined by dashes; startDate and endDate must use it to be parsed.
     */
    private static final String FORMAT_DATE = "yyyy-MM-dd";
    private String rangeType;
    private String startDate;
    private String endDate;
    private String periodType;
    /**
     * Starts empty; the getter returns the stored list and the setter replaces it.
     */
    private List<RunCyclePeriod> periodValues = new ArrayList<>();
    /**
     * An Integer, so it is null until set, unlike period.
     */
    private Integer runTime;
    private LocaleString description;
    private String cronExpr;
    /**
     * Defaults to 1, so a cycle whose period was never set runs every period.
     */
    private int period = 1;
    private String executeType;
    private String whichNumber;

    public String getRangeType() {
        return rangeType;
    }

    public void setRangeType(String rangeType) {
        this.rangeType = rangeType;
    }

    @JSONField(serialize = false)
    public RunCycleRangeType getRunCycleRangeType() {
        // Looked up from the stored name on every call; the name string, not the enum, is what
        // gets serialized.
        return RunCycleRangeType.getByName(rangeType);
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    @JSONField(serialize = false)
    public Date getStartDateObj() {
        return toDate(startDate);
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    @JSONField(serialize = false)
    public Date getEndDateObj() {
        return toDate(endDate);
    }

    /**
     * Null or empty text gives null, and text that fails to parse also gives null rather than an
     * exception, so a bad date reads the same as no date. A new formatter is built on each call,
     * so no parser state is shared between calls; it is lenient by default, so a month of 13 rolls
     * into the next year instead of failing.
     */
    private static Date toDate(String value) {
        try {
            return value == null || value.isEmpty() ? null : new SimpleDateFormat(FORMAT_DATE).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public String getPeriodType() {
        return periodType;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    public List<RunCyclePeriod> getPeriodValues() {
        return periodValues;
    }

    public void setPeriodValues(List<RunCyclePeriod> periodValues) {
        this.periodValues = periodValues;
    }

    /** The time of day, in seconds from midnight. */
    public Integer getRunTime() {
        // Example: 9:30 in the morning is 9 × 3600 + 30 × 60 = 34200.
        return runTime;
    }

    public void setRunTime(Integer runTime) {
        this.runTime = runTime;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getCronExpr() {
        return cronExpr;
    }

    public void setCronExpr(String cronExpr) {
        this.cronExpr = cronExpr;
    }

    /** Every how many periods the schedule runs. */
    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getExecuteType() {
        return executeType;
    }

    public void setExecuteType(String executeType) {
        this.executeType = executeType;
    }

    /** Which week day of the month (1 to 4, L the last) for the month and year cycles by week. */
    public String getWhichNumber() {
        return whichNumber;
    }

    public void setWhichNumber(String whichNumber) {
        this.whichNumber = whichNumber;
    }
}
