/*
 * Runs one archive pass. It first saves a job record marked running. Then, in a new transaction,
 * it copies the T_LOG_APP rows older than the configured days into the configured archive table
 * and deletes those same rows. Last, it saves the record again with its end time and outcome. Both
 * saves happen outside the transaction, so the record survives a rolled-back move.
 */
package kd.bos.log.business.etl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.log.service.ArchiveLogSettingService;
import kd.bos.log.service.dto.LogSetting;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * One archive run: the operation logs older than the archive setting's days move from T_LOG_APP into the archive
 * table, in one transaction. The run is recorded (bos_log_archivejob) with its start, end, status and the rows it
 * moved, so that the archive page's list shows it.
 */
public class ArchiveJobService {
    public static final String ENTITY_ARCHIVE_JOB = "bos_log_archivejob";
    public static final String STATUS_RUNNING = "running";
    /**
     * One column list serves both the INSERT and the SELECT, so the archive table must carry these
     * columns under these names.
     */
    private static final String COLUMNS = "FID,FUSERID,FUSERNAME,FBIZAPPID,FBIZAPPNAME,FBIZOBJID,FBIZOBJNAME,FORGID,FORGNAME,"
            + "FOPTIME,FCLIENTTYPE,FCLIENTIP,FCLIENTNAMEE,FOPNAMEE,FOPDESCRIPTIONE,FMODIFYBILLID,FMODIFYBILLNO,FMODIFYCONTENT,"
            + "FMODIFYCONTENT_TAG,FMODIFYFIELDS";
    private static final Log logger = LogFactory.getLog(ArchiveJobService.class);

    public void execute() {
        LogSetting setting = new ArchiveLogSettingService().getLogSetting();
        DynamicObject run = BusinessDataServiceHelper.newDynamicObject(ENTITY_ARCHIVE_JOB);
        run.set("tablename", setting.getTableName());
        run.set("days", setting.getDay());
        run.set("starttime", new Date());
        run.set("status", STATUS_RUNNING);
        // Saved before the move so that a running job already shows in the list.
        SaveServiceHelper.save(new DynamicObject[] {run});
        // The cutoff is now minus the days in milliseconds, and the L suffix keeps the product
        // long: 30 days goes back 30 × 86400000 = 2592000000 ms. Both statements bind this one
        // Date, so they cover the same rows.
        Object[] before = {new Date(System.currentTimeMillis() - setting.getDay() * 86400000L)};
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DB.update(DBRoute.log, "INSERT INTO " + setting.getTableName() + " (" + COLUMNS + ") SELECT " + COLUMNS
                        + " FROM T_LOG_APP WHERE FOPTIME < ?", before);
                // The recorded count is the number of rows deleted.
                run.set("count", DB.update(DBRoute.log, "DELETE FROM T_LOG_APP WHERE FOPTIME < ?", before));
                run.set("status", "finished");
            } catch (RuntimeException e) {
                // Rolls back the copy and the delete together, so neither half remains on failure.
                tx.markRollback();
                logger.error("操作日志归档失败", e);
                run.set("status", "failed");
            }
        }
        run.set("endtime", new Date());
        // The second save records the end time and final status whether the move finished or
        // failed.
        SaveServiceHelper.save(new DynamicObject[] {run});
    }
}
