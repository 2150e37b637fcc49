package kd.bos.designer.earlywarn.schedule.widget;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quartz.CronExpression;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.earlywarn.kit.StringKit;
import kd.bos.designer.earlywarn.schedule.bo.WSPeriodBo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.earlywarn.warnschedule.RunCycle;
import kd.bos.entity.earlywarn.warnschedule.runcycle.RunCyclePeriod;
import kd.bos.entity.earlywarn.warnschedule.runcycle.RunCyclePeriodType;
import kd.bos.entity.earlywarn.warnschedule.runcycle.RunCycleRangeType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;

/**
 * The run cycle panel of the warn schedule editor. In a cycle from a start date the start is monitor_start_time;
 * in a date range it is start_date to end_date. monitor_period shows the cycle's description.
 */
public class WSPeriodDialogViewHolder {
    private static final String BOS_EARLYWARN = "bos-earlywarn";
    private static final String FORMAT_DATE = "yyyy-MM-dd";
    private static final List<String> FIELDS = Arrays.asList("range_type", "start_date", "end_date", "monitor_start_time",
            "period_type", "period_repeat", "period_value", "run_time", "period_cron");
    private static final String CACHE_WHICH_NUMBER = "period_which_number";
    private static final String CACHE_EXECUTE_TYPE = "period_execute_type";
    private final IFormView view;
    private final IDataModel model;

    public WSPeriodDialogViewHolder(IFormView view, IDataModel model) {
        this.view = view;
        this.model = model;
    }

    public void init(WarnScheduleMetadata meta) {
        RunCycle cycle = meta.getWarnSchedule().getRunCycle();
        // A schedule with no run cycle starts from a default WSPeriodBo.
        WSPeriodBo period = cycle == null ? new WSPeriodBo() : new WSPeriodBo(cycle);
        Map<String, Object> values = period.convertToMap();
        // The fields are set on the data entity directly, unlike write, which sets them through
        // the model as a user would.
        for (Map.Entry<String, Object> value : fieldValues(values).entrySet()) {
            model.getDataEntity().set(value.getKey(), value.getValue());
        }
        // Which week of the month and the execute type have no field of their own. They are kept
        // in the page so that read can restore them.
        keep(view.getPageCache(), period);
        model.getDataEntity().set("monitor_period", describe(period));
        // A date range shows the start and end date fields; any other range type shows only the
        // start time.
        boolean range = RunCycleRangeType.DateRange == period.getRangeType();
        view.setVisible(range, "monitor_time_range");
        view.setVisible(!range, "monitor_start_time");
    }

    public void assemble(WarnScheduleMetadata meta) {
        meta.getWarnSchedule().setRunCycle(read(model, view.getPageCache()).convertToRunCycle());
    }

    public boolean checkData() {
        if (!read(model, view.getPageCache()).checkData()) {
            view.showTipNotification(ResManager.loadKDString("请完整设置执行周期：开始日期、重复周期和执行时间，按周、月、年重复时的周期值，日期范围的结束日期。",
                    "WSPeriodDialogViewHolder_0", BOS_EARLYWARN));
            return false;
        }
        // The cron expression is checked only after the rest of the cycle passes. A blank
        // expression counts as valid.
        return checkCron((String) model.getValue("period_cron"));
    }

    /** A field of the cycle changed: the description follows. */
    public void propertyChange(IDataEntityProperty property, ChangeData changeData) {
        // Only the fields in FIELDS refresh the description; other fields leave it as it is.
        if (FIELDS.contains(property.getName())) {
            model.getDataEntity().set("monitor_period", describe(read(model, view.getPageCache())));
        }
    }

    public boolean checkCron(String cron) {
        if (StringKit.isBlank(cron) || CronExpression.isValidExpression(cron)) {
            return true;
        }
        view.showTipNotification(String.format(ResManager.loadKDString("Cron表达式“%s”不正确。", "WSPeriodDialogViewHolder_1", BOS_EARLYWARN), cron));
        return false;
    }

    private static String describe(WSPeriodBo period) {
        // The description stays empty until both a range type and a period type are chosen.
        return period.getRangeType() == null || period.getPeriodType() == null ? "" : period.getDescription();
    }

    /** The cycle the fields of the panel give, with what they don't hold (which week of the month, execute type) kept in the page. */
    static WSPeriodBo read(IDataModel model, IPageCache cache) {
        WSPeriodBo period = new WSPeriodBo();
        RunCycleRangeType range = RunCycleRangeType.getByName((String) model.getValue("range_type"));
        period.setRangeType(range);
        // In a date range the start comes from start_date; otherwise it comes from
        // monitor_start_time, and the end is null.
        period.setStartDate(toDate(model.getValue(RunCycleRangeType.DateRange == range ? "start_date" : "monitor_start_time")));
        period.setEndDate(RunCycleRangeType.DateRange == range ? toDate(model.getValue("end_date")) : null);
        period.setPeriodType(RunCyclePeriodType.getByValue((String) model.getValue("period_type")));
        Object repeat = model.getValue("period_repeat");
        // A repeat that is not a positive Integer is read as 1; for example, null or 0 gives 1.
        period.setPeriod(repeat instanceof Integer && (Integer) repeat > 0 ? (Integer) repeat : 1);
        period.setPeriodValues(RunCyclePeriod.getList((String) model.getValue("period_value")));
        period.setRunTime(toSeconds((String) model.getValue("run_time")));
        period.setCronExpr((String) model.getValue("period_cron"));
        // These two values come from the page cache, where keep stored them.
        period.setWhichNumber(cache.get(CACHE_WHICH_NUMBER));
        period.setExecuteType(cache.get(CACHE_EXECUTE_TYPE));
        return period;
    }

    /**
     * Sets the fields of the panel as a user would, to the cycle of a map of WSPeriodBo. A repeat no greater than the
     * current one fits the current period type, a greater one the new type: it is set before or after the type, so
     * that no cap comes between two valid cycles.
     */
    static void write(IDataModel model, IPageCache cache, Map<String, Object> values) {
        // The page values are kept first, so a read triggered by the field changes below already
        // sees them.
        keep(cache, new WSPeriodBo(values));
        Object repeat = values.get("periodRepeat");
        // Example: with the current repeat at 3, a new repeat of 2 is set here, before the type
        // changes, and set again in the loop. A new repeat of 5 is set only in the loop, after
        // period_type.
        if (repeat instanceof Integer && (Integer) repeat <= model.getDataEntity().getInt("period_repeat")) {
            model.setValue("period_repeat", repeat);
        }
        for (Map.Entry<String, Object> value : fieldValues(values).entrySet()) {
            model.setValue(value.getKey(), value.getValue());
        }
    }

    private static void keep(IPageCache cache, WSPeriodBo period) {
        cache.put(CACHE_WHICH_NUMBER, period.getWhichNumber());
        cache.put(CACHE_EXECUTE_TYPE, period.getExecuteType());
    }

    /** The field values of a map of WSPeriodBo, the range type first: it decides which fields hold the dates. */
    private static Map<String, Object> fieldValues(Map<String, Object> values) {
        // The insertion order of the LinkedHashMap is the order write sets the fields: range type,
        // dates, period value, period type, repeat, run time and cron.
        Map<String, Object> fields = new LinkedHashMap<>();
        String range = (String) values.get("rangeType");
        fields.put("range_type", range);
        if (RunCycleRangeType.DateRange.getName().equals(range)) {
            fields.put("start_date", values.get("startDate"));
            fields.put("end_date", values.get("endDate"));
        } else {
            fields.put("monitor_start_time", values.get("startDate"));
        }
        fields.put("period_value", values.get("periodValue"));
        fields.put("period_type", values.get("periodType"));
        fields.put("period_repeat", values.get("periodRepeat"));
        // runTime must be an Integer number of seconds or null; any other type throws
        // ClassCastException.
        fields.put("run_time", StringKit.secondToTime((Integer) values.get("runTime")));
        fields.put("period_cron", values.get("periodCron"));
        return fields;
    }

    /** HH:mm:ss as seconds from midnight; null for a blank or unreadable time. */
    private static Integer toSeconds(String time) {
        if (StringKit.isBlank(time)) {
            return null;
        }
        // Missing parts count as 0, and parts past the third are ignored. For example, "08:30"
        // gives 8*3600 + 30*60 = 30600, and "8:30:15" gives 30615.
        String[] parts = time.trim().split(":");
        int seconds = 0;
        try {
            for (int i = 0; i < 3; i++) {
                seconds = seconds * 60 + (i < parts.length ? Integer.parseInt(parts[i].trim()) : 0);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return seconds;
    }

    private static Date toDate(Object value) {
        // A Date is used as it is; any other value is parsed as yyyy-MM-dd text.
        return value instanceof Date ? (Date) value : StringKit.strToDate(StringKit.toSafeString(value), FORMAT_DATE);
    }
}
