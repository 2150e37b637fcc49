package kd.bos.log.service;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.business.etl.ArchiveJobService;
import kd.bos.log.service.dto.LogSetting;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The one archive setting (archiving on or off, after how many days, into which table), kept in
 * T_LOG_ARCHIVESETTING. Without a stored setting it is off, after 180 days, into t_log_archive.
 */
public class ArchiveLogSettingService implements LogSettingService {
    private static final int DEFAULT_DAYS = 180;
    private static final String DEFAULT_TABLE = "t_log_archive";

    @Override
    public LogSetting getLogSetting() {
        // Defaults are set first, so an empty table still yields a complete setting. Only the
        // first row read is used.
        LogSetting setting = new LogSetting();
        setting.setStatus("false");
        setting.setDay(DEFAULT_DAYS);
        setting.setTableName(DEFAULT_TABLE);
        try (DataSet ds = DB.queryDataSet(getClass().getName(), DBRoute.log,
                "SELECT FSTATUS, FDAY, FTABLENAME FROM T_LOG_ARCHIVESETTING")) {
            if (ds.hasNext()) {
                Row row = ds.next();
                // A stored row replaces all three defaults, and no single column falls back to its
                // default.
                setting.setStatus(row.getString(0));
                setting.setDay(row.getInteger(1));
                setting.setTableName(row.getString(2));
            }
        }
        return setting;
    }

    @Override
    public boolean hasSetting() {
        try (DataSet ds = DB.queryDataSet(getClass().getName(), DBRoute.log, "SELECT FID FROM T_LOG_ARCHIVESETTING")) {
            return !ds.isEmpty();
        }
    }

    @Override
    public void updateLogSetting(LogSetting setting) {
        // This order must match the placeholders in both statements: status, day, table name.
        Object[] values = {setting.getStatus(), setting.getDay(), setting.getTableName()};
        // The first save inserts the row with FID 1. Later saves update every row in the table,
        // with no filter by FID.
        if (hasSetting()) {
            DB.update(DBRoute.log, "UPDATE T_LOG_ARCHIVESETTING SET FSTATUS = ?, FDAY = ?, FTABLENAME = ?", values);
        } else {
            DB.update(DBRoute.log, "INSERT INTO T_LOG_ARCHIVESETTING (FID, FSTATUS, FDAY, FTABLENAME) VALUES (1, ?, ?, ?)", values);
        }
    }

    /** Whether an archive run is under way: a run is recorded and has not ended. */
    public boolean exists() {
        return QueryServiceHelper.exists(ArchiveJobService.ENTITY_ARCHIVE_JOB,
                new QFilter[] {new QFilter("status", "=", ArchiveJobService.STATUS_RUNNING)});
    }
}
