package kd.bos.log.business.historylog;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * Helpers of the history-log upgrade; what LogUpdateTask already does is handed on to it.
 */
public class HistoryLogUpgradeUtils {
    /** A running upgrade beats at least once a window; a heartbeat older than this is a run that died. */
    private static final long HEARTBEAT_SECONDS = 600L;

    /**
     * The heartbeat is read as epoch seconds. A missing heartbeat means no run, and a heartbeat
     * younger than HEARTBEAT_SECONDS means a live run.
     */
    public static boolean isUpgradeThreadExist() {
        Long heartBeat = HistoryLogUpgradeHelpService.getHeartBeatTime();
        // A heartbeat stamped ahead of this server's clock gives a negative age and still counts
        // as live.
        return heartBeat != null && System.currentTimeMillis() / 1000L - heartBeat < HEARTBEAT_SECONDS;
    }

    public static String calcWriteRecordSql(String[] columns, String table) {
        return HistoryLogUpgradeHelpService.TASK.calcWriteRecordSql(columns, table);
    }

    /** Epoch seconds as "yyyy-MM-dd HH:mm:ss" in the server's zone, for a {ts'...'} literal. */
    public static String formatTime(long epochSeconds) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public static Object getName(Map<Integer, Object> map, Object id, Object localeId) {
        return HistoryLogUpgradeHelpService.TASK.getName(map, id, localeId);
    }

    public static boolean isObjectEmpty(Object obj) {
        return HistoryLogUpgradeHelpService.TASK.isObjectEmpty(obj);
    }
}
