package kd.bos.service.earlywarn.engine.action;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.earlywarn.log.WarnScheduleOperationType;
import kd.bos.entity.earlywarn.log.WarnScheduleStatus;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 执行日志: the log of one run of a warn schedule, a row of T_EW_ENGINELOG (schedule, how it was started, state)
 * and its lines in T_EW_ENGINELOGENTRY.
 */
public class EngineLog {
    /**
     * All reads and writes of the run log and its lines go through this one route.
     */
    private static final DBRoute ROUTE = DBRoute.basedata;
    private final String logId;

    private EngineLog(String logId) {
        this.logId = logId;
    }

    /** Starts the log of a new run. */
    public static EngineLog getInstance(String warnScheduleId, WarnScheduleOperationType operationType) {
        // The id is made before the insert, and its decimal string is the log id that a later
        // getInstance(logId) gets back.
        long id = DBServiceHelper.genGlobalLongId();
        DB.update(ROUTE, "INSERT INTO T_EW_ENGINELOG (FID, FSCHEDULEID, FOPTYPE, FSTATUS, FSTARTTIME) VALUES (?, ?, ?, ?, ?)",
                new Object[] {id, warnScheduleId, operationType.name(), WarnScheduleStatus.Running.name(), new Date()});
        return new EngineLog(String.valueOf(id));
    }

    /** The log of a run already started, by the id its starter passed on. */
    public static EngineLog getInstance(String logId) {
        return new EngineLog(logId);
    }

    public String getEarlyWarnLogId() {
        return logId;
    }

    /** Writes a line of the log. */
    public void logNow(String tag, String message) {
        int seq = 1;
        try (DataSet ds = DB.queryDataSet("enginelog", ROUTE, "SELECT COUNT(*) FROM T_EW_ENGINELOGENTRY WHERE FID = ?",
                new Object[] {Long.valueOf(logId)})) {
            // Lines are numbered from 1, one more than the lines already written: a log holding 3
            // lines gets sequence 4.
            seq += ((Number) ds.next().get(0)).intValue();
        }
        DB.update(ROUTE, "INSERT INTO T_EW_ENGINELOGENTRY (FENTRYID, FID, FSEQ, FTAG, FMSG) VALUES (?, ?, ?, ?, ?)",
                new Object[] {DBServiceHelper.genGlobalLongId(), Long.valueOf(logId), seq, tag, message});
    }

    /** Writes a line of the engine's work; the lines are written as they come. */
    public void logBatch(String tag, String message) {
        logNow(tag, message);
    }

    /** Ends the run with its state. */
    public void end(WarnScheduleStatus status) {
        DB.update(ROUTE, "UPDATE T_EW_ENGINELOG SET FSTATUS = ?, FENDTIME = ? WHERE FID = ?",
                new Object[] {status.name(), new Date(), Long.valueOf(logId)});
    }
}
