package kd.bos.log.business.historylog;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.formplugin.LogUpdateTask;

/**
 * The state of the history-log upgrade, kept in the settings row of T_LOG_APPSETTING as the log-data upgrade
 * (LogUpdateTask) keeps its own: the status (FUPGRADESTATUS, "1" when done), the start time in epoch seconds
 * (FDUMPEDCOUNT), the heartbeat of a running upgrade, the step and each step's window cursor; and the name maps the
 * copied rows take their names from. What LogUpdateTask already does is handed on to it.
 */
public class HistoryLogUpgradeHelpService {
    static final LogUpdateTask TASK = new LogUpdateTask();

    public static String getUpgradeStatus() {
        Object status = get("FUPGRADESTATUS");
        // This is null when the table has no row or the column is empty. Any other value comes
        // back as its string form.
        return status == null ? null : status.toString();
    }

    /** The run is over: its status is kept and its heartbeat cleared. */
    public static void saveUpgradeFinalStatus(String status) {
        set("FUPGRADESTATUS", status);
        set("FHEARTBEATTIME", null);
    }

    /** Keeps the time of the first start, as LogUpdateTask does. */
    public static void saveUpgradeStartTime() {
        TASK.saveUpgradeStartTime();
    }

    public static Long getUpgradeStartTime() {
        // The start time lives in this column as epoch seconds.
        return number("FDUMPEDCOUNT");
    }

    /**
     * This uses epoch seconds, the same unit as the start time and the window cursors.
     */
    public static void updateHeartBeatTime() {
        set("FHEARTBEATTIME", System.currentTimeMillis() / 1000L);
    }

    public static Long getHeartBeatTime() {
        return number("FHEARTBEATTIME");
    }

    public static String getUpgradeCurrentStep() {
        Object step = get("FUPGRADESTEP");
        return step == null ? null : step.toString();
    }

    public static void saveUpgradeCurrentStep(String step) {
        set("FUPGRADESTEP", step);
    }

    /** Where the step's next window ends, in epoch seconds: the upgrade's start time when the step has not begun. */
    public static Long getDataSearchStartTime(String column) {
        Long time = number(column);
        return time == null ? getUpgradeStartTime() : time;
    }

    public static void saveDataSearchStartTime(Long time, String column) {
        set(column, time);
    }

    public static Map<Integer, Object> getUserMap() {
        // User and org names are read from the base route, app and object names from the meta
        // route.
        return TASK.dataSetToMap(LogUpdateTask.USER_NAME_SQL, DBRoute.base);
    }

    public static Map<Integer, Object> getOrgMap() {
        return TASK.dataSetToMap(LogUpdateTask.ORG_NAME_SQL, DBRoute.base);
    }

    public static Map<Integer, Object> getAppMap() {
        return TASK.dataSetToMap(LogUpdateTask.APP_NAME_SQL, DBRoute.meta);
    }

    public static Map<Integer, Object> getObjMap() {
        return TASK.dataSetToMap(LogUpdateTask.OBJ_NAME_SQL, DBRoute.meta);
    }

    private static Object get(String column) {
        try (DataSet ds = DB.queryDataSet(HistoryLogUpgradeHelpService.class.getName(), DBRoute.log,
                "SELECT " + column + " FROM T_LOG_APPSETTING")) {
            // Only the first row is read. With no row the value is null.
            return ds.hasNext() ? ds.next().get(0) : null;
        }
    }

    private static Long number(String column) {
        Object value = get(column);
        // The value is parsed from its string form, so a non-numeric stored value throws
        // NumberFormatException.
        return value == null ? null : Long.valueOf(value.toString());
    }

    /** The table holds one settings row, made by saveUpgradeStartTime. */
    private static void set(String column, Object value) {
        // There is no WHERE clause, so every row is updated. With no row yet, nothing is written.
        DB.update(DBRoute.log, "UPDATE T_LOG_APPSETTING SET " + column + " = ?", new Object[] {value});
    }
}
