/*
 * Holds the schedule settings of a warning job and converts them between three forms: the platform
 * RunCycle, a flat string-keyed map, and a readable description. The settings are the date range,
 * period type and repeat, chosen period values, run time in seconds, cron text, execute type and
 * which-number. Either constructor fills the fields, setters let callers adjust them, and
 * checkData reports whether enough is filled in. getDescription builds localized text from the
 * fields and then appends up to ten upcoming fire times. To get those times it turns the fields
 * into a RunCycle without description, builds a plan from it and evaluates the resulting cron
 * expression with Quartz; convertToRunCycle embeds that description, so each call runs this
 * computation.
 */
package kd.bos.designer.earlywarn.schedule.bo;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.earlywarn.kit.CollectionKit;
import kd.bos.designer.earlywarn.kit.JobKit;
import kd.bos.designer.earlywarn.kit.StringKit;
import kd.bos.entity.earlywarn.warnschedule.RunCycle;
import kd.bos.entity.earlywarn.warnschedule.runcycle.RunCycleNumberEnum;
import kd.bos.entity.earlywarn.warnschedule.runcycle.RunCyclePeriod;
import kd.bos.entity.earlywarn.warnschedule.runcycle.RunCyclePeriodType;
import kd.bos.entity.earlywarn.warnschedule.runcycle.RunCycleRangeType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.server.schedulecreator.ScheduleCreator;
import kd.bos.service.KDDateUtils;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

public class WSPeriodBo implements Serializable {
    private static final Log log = LogFactory.getLog(WSPeriodBo.class);

    /**
     * These keys name the entries that the map constructor reads and convertToMap writes, so both
     * sides must keep the same spelling for a map to round-trip.
     */
    private static final String PARAM_RANGE_TYPE = "rangeType";
    private static final String PARAM_START_DATE = "startDate";
    private static final String PARAM_END_DATE = "endDate";
    private static final String PARAM_PERIOD_TYPE = "periodType";
    private static final String PARAM_PERIOD_VALUE = "periodValue";
    private static final String PARAM_RUNTIME = "runTime";
    private static final String PARAM_CRON = "periodCron";
    private static final String PARAM_REPEAT = "periodRepeat";
    private static final String MONTH_TAG = "month";
    /**
     * Start and end dates are stored, parsed and formatted with this date-only pattern, so any
     * time of day on them is dropped; the time to run comes from runTime instead.
     */
    private static final String FORMAT_DATE = "yyyy-MM-dd";
    private static final String EXECUTE_TYPE = "execute_type";
    private static final String WHICH_WEEK = "which_week";
    private static final String PERIOD_SINGLE_WEEK = "period_single_week";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String BOS_EARLYWARN = "bos-earlywarn";

    private static final long serialVersionUID = -4337833272334494318L;

    /**
     * 范围类型
     */
    private RunCycleRangeType rangeType;

    /**
     * 开始执行日期
     */
    private Date startDate;

    /**
     * 结束执行日期
     */
    private Date endDate;

    /**
     * 周期类型
     * <p>
     * 周期范围：分，时，天，周，月，年
     */
    private RunCyclePeriodType periodType;

    /**
     * 周期值集合
     */
    private List<RunCyclePeriod> periodValues;

    /**
     * 执行时间 秒
     */
    private Integer runTime;

    /* 循环周期 */
    private int period = 1;

    /* 定时表达式 */
    private String cronExpr;

    /* 按日/按周期 */
    private String executeType;

    /* 第几个周期 */
    private String whichNumber;

    /**
     * 初始化
     */
    public WSPeriodBo() {
        // Defaults mean an open-ended schedule starting now, every minute, with no period values
        // and no run time; checkData stays false until a run time is set, and executeType and
        // whichNumber stay null.
        this.rangeType = RunCycleRangeType.FromStartDate;
        this.startDate = KDDateUtils.now();
        this.periodType = RunCyclePeriodType.Minute;
        this.periodValues = new ArrayList<>();
        this.runTime = null;
    }

    public WSPeriodBo(RunCycle runCycle) {
        this.rangeType = runCycle.getRunCycleRangeType();
        this.startDate = runCycle.getStartDateObj();
        // A missing start or end date becomes the current time so formatting and descriptions
        // never see null; the end date is filled even when the range type does not use it.
        this.startDate = startDate == null ? KDDateUtils.now() : startDate;
        this.endDate = runCycle.getEndDateObj();
        this.endDate = endDate == null ? KDDateUtils.now() : endDate;
        this.periodType = RunCyclePeriodType.getByValue(runCycle.getPeriodType());
        this.periodValues = runCycle.getPeriodValues();
        this.runTime = runCycle.getRunTime();
        this.cronExpr = runCycle.getCronExpr();
        this.period = runCycle.getPeriod();
        String executeType = runCycle.getExecuteType();
        // A blank execute type from the cycle falls back to "by_day".
        this.executeType = StringUtils.isBlank(executeType) ? "by_day" : executeType;
        this.whichNumber = runCycle.getWhichNumber();

    }

    /**
     * 初始化
     */
    public WSPeriodBo(Map<String, Object> data) {
        // With a null map the method returns early, leaving every reference field null and period
        // at 1; getDescription then returns an empty string and checkData returns false.
        if (null == data) {
            return;
        }
        String rangeTypeName = (String) data.get(PARAM_RANGE_TYPE);
        this.rangeType = RunCycleRangeType.getByName(rangeTypeName);

        String startDateText = StringKit.toSafeString(data.get(PARAM_START_DATE));
        // When the text yields no date, the current time is used instead, as in the RunCycle
        // constructor.
        this.startDate = StringKit.strToDate(startDateText, FORMAT_DATE);
        this.startDate = startDate == null ? KDDateUtils.now() : startDate;

        String endDateText = StringKit.toSafeString(data.get(PARAM_END_DATE));
        this.endDate = StringKit.strToDate(endDateText, FORMAT_DATE);
        this.endDate = endDate == null ? KDDateUtils.now() : endDate;

        String periodTypeValue = (String) data.get(PARAM_PERIOD_TYPE);
        this.periodType = RunCyclePeriodType.getByValue(periodTypeValue);

        String periodValue = (String) data.get(PARAM_PERIOD_VALUE);
        // This is the same joined string that getPeriodValueStr writes into the map, parsed back
        // into a list.
        this.periodValues = RunCyclePeriod.getList(periodValue);

        // The entry must be an Integer or absent; absent leaves runTime null, which makes
        // checkData fail.
        this.runTime = (Integer) data.get(PARAM_RUNTIME);

        Object periodData = data.get(PARAM_REPEAT);
        // The repeat entry must be an Integer when present; absent means every single period,
        // which also hides the count in the description.
        this.period = null == periodData ? 1 : (int) periodData;

        Object cron = data.get(PARAM_CRON);
        // An absent cron entry becomes an empty string rather than null.
        this.cronExpr = null == cron ? "" : (String) cron;

    }

    /**
     * 获得描述内容
     */
    public String getDescription() {
        // Without a start date there is nothing to describe, so the description is empty.
        if (null == startDate) {
            return "";
        }
        StringBuilder description = new StringBuilder();
        String startDateStr = getStartDateStr();
        String endDateStr = getEndDateStr();
        // For minute and hour periods the time of day is attached to the start and end dates
        // instead of being placed before the final run word.
        boolean isMinuteOrHour = (RunCyclePeriodType.Minute == periodType || RunCyclePeriodType.Hour == periodType);

        if (isMinuteOrHour) {
            startDateStr = startDateStr + " " + this.getRunTimeStr();
        }
        // 从xxxx开始
        description.append(String.format(
                ResManager.loadKDString("从%s开始", "WSPeriodBo_1", BOS_EARLYWARN),
                startDateStr)).append("，");
        // Only a DateRange schedule shows an end date; a FromStartDate schedule runs on with no
        // end in the text.
        if (RunCycleRangeType.DateRange == rangeType) {

            if (isMinuteOrHour) {
                endDateStr = endDateStr + " " + this.getRunTimeStr();
            }
            //至xxx止
            description.append(String.format(
                    ResManager.loadKDString("至%s止 ", "WSPeriodBo_2", BOS_EARLYWARN),
                    endDateStr));
        }

        //执行的时间
        String count = period == 1 ? "" : String.valueOf(period);
        // The count is blank for period 1, so the text reads like "every day"; period 3 inserts
        // "3". Week, Month and Year types with no period values match no branch below, so no
        // period phrase is added.
        if (RunCyclePeriodType.Day == periodType) {
            //每几天
            description.append(String.format(
                    ResManager.loadKDString("每%s天", "WSPeriodBo_4", BOS_EARLYWARN),
                    count));
        } else if (RunCyclePeriodType.Week == periodType && CollectionKit.isNotEmpty(periodValues)) {
            //每几周
            description.append(String.format(
                    ResManager.loadKDString("每%s周", "WSPeriodBo_5", BOS_EARLYWARN),
                    count));
            // The chosen weekday names follow the weekly phrase, joined by StringKit.join.
            description.append(getPeriodNameStr());
        } else if (RunCyclePeriodType.Month == periodType && CollectionKit.isNotEmpty(periodValues)) {
            //每几月
            description.append(String.format(
                    ResManager.loadKDString("每%s月", "WSPeriodBo_6", BOS_EARLYWARN),
                    count));

            // For monthly schedules the which-number description goes before the period names,
            // e.g. which occurrence of the chosen weekday.
            String desc = RunCycleNumberEnum.getDesc(this.getWhichNumber());
            description.append(desc).append(getPeriodNameStr());
        } else if (RunCyclePeriodType.Year == periodType && CollectionKit.isNotEmpty(periodValues)) {
            description.append(String.format(
                    ResManager.loadKDString("每%s年", "WSPeriodBo_8", BOS_EARLYWARN),
                    count));
            // Yearly values are split into month names and day or weekday names, so the text can
            // read as months, a connector, the which-number, then the days.
            Map<String, String> periodDesc = getYearPeriodDesc();

            String desc = RunCycleNumberEnum.getDesc(this.getWhichNumber());
            description.append(periodDesc.get(MONTH_TAG)).append(ResManager.loadKDString("的", "WSPeriodBo_11", BOS_EARLYWARN))
                    .append(desc).append(periodDesc.get("dayOrWeek"));
        } else if (RunCyclePeriodType.Hour == periodType) {
            description.append(String.format(
                    ResManager.loadKDString("每%s小时", "WSPeriodBo_9", BOS_EARLYWARN),
                    count));
        } else if (RunCyclePeriodType.Minute == periodType) {
            description.append(String.format(
                    ResManager.loadKDString("每%s分钟", "WSPeriodBo_10", BOS_EARLYWARN),
                    count));
        }

        // Day and longer periods get the run time here; minute and hour periods already carry it
        // on the dates, so an empty string is added.
        description
                .append(" ")
                .append(isMinuteOrHour ? "" : this.getRunTimeStr())
                .append(ResManager
                        .loadKDString("执行", "WSPeriodBo_7", BOS_DESIGNER_PLUGIN));

        // The fire-time list goes on a new line and is left out entirely when it could not be
        // computed.
        String nextTimeDesc = this.getNextTimeDesc();
        if (StringUtils.isNotBlank(nextTimeDesc)) {
            description.append("\r\n").append(nextTimeDesc);
        }
        return description.toString();
    }

    private String getNextTimeDesc() {
        // A RunCycle without description is used because convertToRunCycle calls getDescription,
        // which calls back into this method and would recurse without end.
        PlanInfo planInfo = JobKit.createPlanInfo(this.convertToRunCycleForPlanInfo());
        try {
            ScheduleCreator scheduleCreator = new ScheduleCreator();
            Map<String, Object> objectMap = scheduleCreator.create(planInfo);
            // The creator's result holds the cron expression under the "fplan" key, and that
            // expression drives the fire-time computation.
            String cron = (String) objectMap.get("fplan");
            Date startTime = planInfo.getStartTime().getTime();

            // 如果当前时间大于注册时间，则以当前时间来计算下一次执行时间
            Calendar now = Calendar.getInstance();
            // A start time in the past is moved to now so only future runs are listed; e.g. a plan
            // starting last month lists times from this moment on.
            if (now.getTime().after(startTime)) {
                startTime = now.getTime();
            }

            // Ten fire times are requested, matching the heading text loaded below.
            String fireTimesDesc = computeFireTimes(cron, startTime, 10);

            if (StringUtils.isBlank(fireTimesDesc)) {
                return "";
            }

            String desc = ResManager.loadKDString("预计最近十次的执行时间：\r\n", "WarnSchedulePeriodDialogPlugin_8", "bos-earlywarn");

            return desc + fireTimesDesc;
        } catch (Exception e) {
            log.error(e);
        }
        return "";
    }

    private String computeFireTimes(String cronExp, Date startDate, int numTimes) {
        // A new formatter per call keeps the non-thread-safe SimpleDateFormat local to this
        // computation.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            cronTriggerImpl.setCronExpression(cronExp);
            cronTriggerImpl.setStartTime(startDate);
            // A null calendar means no excluded dates; Quartz returns at most numTimes dates, and
            // fewer when the trigger has no more fire times.
            List<Date> dateList = TriggerUtils.computeFireTimes(cronTriggerImpl, null, numTimes);

            List<String> dateStr = new ArrayList<>(10);
            for (Date date : dateList) {
                dateStr.add(dateFormat.format(date));
            }
            return dateStr.stream().collect(Collectors.joining("\r\n"));
        } catch (ParseException e) {
            log.error(e);
        }
        return "";
    }

    public RunCycleRangeType getRangeType() {
        return rangeType;
    }

    public void setRangeType(RunCycleRangeType rangeType) {
        this.rangeType = rangeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Formatted with the date-only pattern; the same text goes into RunCycle and the map.
     */
    public String getStartDateStr() {
        return StringKit.formatDate(startDate, FORMAT_DATE);
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getEndDateStr() {
        return StringKit.formatDate(endDate, FORMAT_DATE);
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public RunCyclePeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(RunCyclePeriodType periodType) {
        this.periodType = periodType;
    }

    public List<RunCyclePeriod> getPeriodValues() {
        return periodValues;
    }

    public void setPeriodValues(List<RunCyclePeriod> periodValues) {
        this.periodValues = periodValues;
    }

    /**
     * Joins the raw period values; an empty or null list gives an empty string, and the map
     * constructor parses this string back with RunCyclePeriod.getList.
     */
    public String getPeriodValueStr() {
        if (CollectionKit.isEmpty(periodValues)) {
            return "";
        }
        List<String> values = periodValues.stream().map(d -> d.getValue()).collect(Collectors.toList());
        return StringKit.join(values);
    }

    /**
     * Splits raw values by whether they end in "month": such values go under the month key, all
     * others under "dayOrWeek". A null or empty list gives an empty map.
     */
    public Map<String, String> getPeriodValueStrMap() {
        Map<String, String> stringMap = new HashMap<>(2);
        if (CollectionKit.isEmpty(periodValues)) {
            return stringMap;
        }
        List<String> months = new ArrayList<>(16);
        List<String> days = new ArrayList<>(16);
        String value;
        for (RunCyclePeriod periodValue : periodValues) {
            value = periodValue.getValue();
            if (value.endsWith(MONTH_TAG)) {
                months.add(value);
            } else {
                days.add(value);
            }
        }
        stringMap.put(MONTH_TAG, StringKit.join(months));
        stringMap.put("dayOrWeek", StringKit.join(days));
        return stringMap;
    }

    /**
     * 处理页面展示方式
     */
    public Map<String, String> getYearPeriodDesc() {
        // Uses the same month-suffix test on values as getPeriodValueStrMap but collects display
        // names, joined with the Chinese enumeration comma for the yearly description.
        Map<String, String> stringMap = new HashMap<>(2);
        if (CollectionKit.isEmpty(periodValues)) {
            return stringMap;
        }
        List<String> months = new ArrayList<>(16);
        List<String> days = new ArrayList<>(16);
        String value;
        for (RunCyclePeriod periodValue : periodValues) {
            value = periodValue.getValue();
            if (value.endsWith(MONTH_TAG)) {
                months.add(periodValue.getName());
            } else {
                days.add(periodValue.getName());
            }
        }
        stringMap.put(MONTH_TAG, String.join("、", months));
        stringMap.put("dayOrWeek", String.join("、", days));
        return stringMap;
    }

    /**
     * Display names rather than raw values, used for the weekly and monthly phrases of the
     * description.
     */
    public String getPeriodNameStr() {
        if (CollectionKit.isEmpty(periodValues)) {
            return "";
        }
        List<String> names = periodValues.stream().map(d -> d.getName()).collect(Collectors.toList());
        return StringKit.join(names);
    }

    public String getRunTimeStr() {
        // With no run time the description simply omits the time of day.
        if (null == runTime) {
            return "";
        }
        return StringKit.secondToTime(runTime);
    }

    public Integer getRunTime() {
        return runTime;
    }

    public void setRunTime(Integer runTime) {
        this.runTime = runTime;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getCronExpr() {
        return cronExpr;
    }

    public void setCronExpr(String cronExpr) {
        this.cronExpr = cronExpr;
    }

    public String getExecuteType() {
        return executeType;
    }

    public void setExecuteType(String executeType) {
        this.executeType = executeType;
    }

    public String getWhichNumber() {
        return whichNumber;
    }

    public void setWhichNumber(String whichNumber) {
        this.whichNumber = whichNumber;
    }

    /**
     * 转换成map
     */
    public Map<String, Object> convertToMap() {
        // rangeType and periodType must be non-null here, since their names or values are read
        // directly; executeType and whichNumber are not written, and the map constructor does not
        // read them either.
        Map<String, Object> data = new HashMap<>();
        data.put(PARAM_RANGE_TYPE, this.rangeType.getName());
        data.put(PARAM_START_DATE, StringKit.formatDate(startDate, FORMAT_DATE));
        data.put(PARAM_END_DATE, StringKit.formatDate(endDate, FORMAT_DATE));
        data.put(PARAM_PERIOD_TYPE, this.periodType.getValue());
        data.put(PARAM_PERIOD_VALUE, this.getPeriodValueStr());
        data.put(PARAM_RUNTIME, this.runTime);
        data.put(PARAM_CRON, this.getCronExpr());
        data.put(PARAM_REPEAT, this.getPeriod());
        return data;
    }

    /**
     * 转换为报警调度使用的周期对象
     */
    public RunCycle convertToRunCycle() {
        // The description is computed eagerly, so this call also builds a plan and evaluates the
        // cron for fire times; rangeType and periodType must be non-null.
        RunCycle cycle = new RunCycle();
        cycle.setStartDate(this.getStartDateStr());
        cycle.setEndDate(this.getEndDateStr());
        cycle.setRangeType(this.getRangeType().getName());
        cycle.setPeriodType(this.getPeriodType().getValue());
        cycle.setRunTime(this.getRunTime());
        cycle.setDescription(new LocaleString(this.getDescription()));
        cycle.setPeriodValues(this.getPeriodValues());
        cycle.setCronExpr(this.getCronExpr());
        cycle.setPeriod(this.getPeriod());
        cycle.setExecuteType(this.getExecuteType());
        cycle.setWhichNumber(this.getWhichNumber());
        return cycle;
    }

    /**
     * 转换为注册定时任务使用的周期对象
     */
    private RunCycle convertToRunCycleForPlanInfo() {
        RunCycle cycle = new RunCycle();
        cycle.setStartDate(this.getStartDateStr());
        cycle.setEndDate(this.getEndDateStr());
        cycle.setRangeType(this.getRangeType().getName());
        cycle.setPeriodType(this.getPeriodType().getValue());
        cycle.setRunTime(this.getRunTime());
        cycle.setPeriodValues(this.getPeriodValues());
        cycle.setCronExpr(this.getCronExpr());
        cycle.setPeriod(this.getPeriod());
        cycle.setExecuteType(this.getExecuteType());
        cycle.setWhichNumber(this.getWhichNumber());
        return cycle;
    }

    /**
     * 检查数据是否填写完整
     */
    public boolean checkData() {
        // A schedule needs a range type, start date, period type and run time; a DateRange
        // schedule also needs an end date.
        if (null == rangeType
                || null == startDate
                || null == periodType
                || null == runTime) {
            return false;
        }

        if (RunCycleRangeType.DateRange == rangeType && null == endDate) {
            return false;
        }

        // 类型天不需要选择周期值
        if (RunCyclePeriodType.Day == periodType) {
            // Daily schedules need no period values, while every other type must have at least one
            // chosen value.
            return true;
        }

        // 其他类型必须要选择周期值
        return !periodValues.isEmpty();
    }

}
