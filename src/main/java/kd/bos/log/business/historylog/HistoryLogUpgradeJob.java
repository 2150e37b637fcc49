/*
 * Moves operation history log rows in four stages on the log database: copy T_LOG_APP and then
 * T_LOG_APP_BAK into T_LOG_ARCHIVE, delete from T_LOG_APP, then copy a bounded span of
 * T_LOG_ARCHIVE back into T_LOG_APP. run() drives the stages in that order. Before each phase it
 * stores a step marker through HistoryLogUpgradeHelpService, so a later run resumes at the right
 * phase, and at the end it records a final status. Each stage walks FOPTIME backwards in
 * fixed-width windows from a cursor it saves after every finished window, and it sends a heartbeat
 * for each window. Every insert goes through batchInsertWithDowngrade, which falls back to
 * single-row inserts and skips rows whose FID the target already holds.
 */
package kd.bos.log.business.historylog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.IndexInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.xdb.QueryTimeout;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 操作历史日志数据迁移
 */

public class HistoryLogUpgradeJob implements Runnable {

    private static final Log logger = LogFactory
            .getLog(HistoryLogUpgradeJob.class);
    /**
     * Column order shared by both insert statements and by the archive SELECT. Methods address
     * slots by index: 1 and 3 (user and org IDs) default to 0, 8 to 10 hold operation name,
     * description and client name, 11 to 14 take looked-up names, and 15 to 19 are copied as they
     * are.
     */
    private static final String[] COLUMN = new String[]{"FID", "FUSERID", "FBIZAPPID",
            "FORGID", "FBIZOBJID", "FCLIENTIP", "FCLIENTTYPE", "FOPTIME", "FOPNAMEE",
            "FOPDESCRIPTIONE", "FCLIENTNAMEE", "FUSERNAME", "FBIZAPPNAME", "FBIZOBJNAME",
            "FORGNAME", "FMODIFYBILLID", "FMODIFYCONTENT", "FMODIFYCONTENT_TAG",
            "FMODIFYFIELDS", "FMODIFYBILLNO"};

    /**
     * Rows buffered per batch insert; each copy stage flushes at this size and once more for the
     * remainder after a window's rows run out.
     */
    private static final int BATCH_SIZE = 1000;

    // 连续查询为空的最大次数，超过后结束迁移
    private static final int REPEAT_TIME = 48;

    // 查询超时
    private static final int QUERY_TIMEOUT = 30 * 60;

    /**
     * Returns at once when the final status is already "1" or HistoryLogUpgradeUtils reports an
     * upgrade thread already running. Any exception from a stage is caught below and stored as
     * final status "-1". The step marker and window cursors stay as they were, so the next run
     * resumes.
     */
    @SuppressWarnings("squid:S3776")
    @Override
    public void run() {

        // Loaded once per run and shared by both copy stages to fill slots 11 to 14 of each
        // archived record.
        Map<Integer, Object> userMap;
        Map<Integer, Object> orgMap;
        Map<Integer, Object> appMap;
        Map<Integer, Object> objMap;

        String upgradeCurrentStep;

        try {
            logger.info("操作日志历史数据升级开始");

            String upgradeFinalStatus = HistoryLogUpgradeHelpService.getUpgradeStatus();

            if ("1".equals(upgradeFinalStatus)
                    || HistoryLogUpgradeUtils.isUpgradeThreadExist()) {
                return;
            }

            // Saved on every run; syncLogInAppBakToArchive reads it back to build its index name.
            HistoryLogUpgradeHelpService.saveUpgradeStartTime();

            HistoryLogUpgradeHelpService.updateHeartBeatTime();

            userMap = HistoryLogUpgradeHelpService.getUserMap();

            orgMap = HistoryLogUpgradeHelpService.getOrgMap();

            appMap = HistoryLogUpgradeHelpService.getAppMap();
            objMap = HistoryLogUpgradeHelpService.getObjMap();

            // Empty on a first upgrade; otherwise it holds the last phase marker stored before the
            // previous run stopped.
            upgradeCurrentStep = HistoryLogUpgradeHelpService.getUpgradeCurrentStep();

            // 升级步骤为空，当前为初次升级
            // 升级步骤不为空，当前为续升级
            if (StringUtils.isEmpty(upgradeCurrentStep)) {
                logger.info("操作日志历史数据升级开始，当前为初次升级");
                // Marked before copying, so a failure mid-copy reruns both copy stages, each from
                // its own saved cursor.
                HistoryLogUpgradeHelpService.saveUpgradeCurrentStep("1");
                syncLogInAppToArchive(userMap, orgMap, appMap, objMap);
                syncLogInAppBakToArchive(userMap, orgMap, appMap, objMap);
                // Step "2" is stored only after both copies return, so deletion from T_LOG_APP
                // starts only once the archive copy has finished.
                HistoryLogUpgradeHelpService.saveUpgradeCurrentStep("2");
                deleteLogInApp();
                HistoryLogUpgradeHelpService.saveUpgradeCurrentStep("3");
                syncLogInArchiveToApp();
            } else {
                logger.info("操作日志历史数据升级开始，当前为续升");
                if (upgradeCurrentStep.equals("1")) {
                    syncLogInAppToArchive(userMap, orgMap, appMap, objMap);
                    syncLogInAppBakToArchive(userMap, orgMap, appMap, objMap);
                    HistoryLogUpgradeHelpService.saveUpgradeCurrentStep("2");
                    deleteLogInApp();
                    HistoryLogUpgradeHelpService.saveUpgradeCurrentStep("3");
                    syncLogInArchiveToApp();
                } else if (upgradeCurrentStep.equals("2")) {
                    // Resuming at step "2" goes straight to deletion, which continues from the
                    // cursor saved under FDELETEAPPTIME.
                    deleteLogInApp();
                    HistoryLogUpgradeHelpService.saveUpgradeCurrentStep("3");
                    syncLogInArchiveToApp();
                } else if (upgradeCurrentStep.equals("3")) {
                    syncLogInArchiveToApp();
                }
            }
            // Also reached when the step holds a value other than "1", "2" or "3"; then no stage
            // runs, yet the status becomes "1".
            HistoryLogUpgradeHelpService.saveUpgradeFinalStatus("1");

        } catch (Exception ex) {
            logger.error("操作日志历史数据升级失败：", ex);
            HistoryLogUpgradeHelpService.saveUpgradeFinalStatus("-1");
        }

    }

    /**
     * Copies T_LOG_APP, joined to the multi-language table T_LOG_APP_L, into T_LOG_ARCHIVE window
     * by window from the cursor saved under FSEARCHAPPTIME. It stops after 49 windows in a row
     * return no rows, because REPEAT_TIME is compared with >.
     */
    private void syncLogInAppToArchive(

            Map<Integer, Object> userMap, Map<Integer, Object> orgMap,
            Map<Integer, Object> appMap, Map<Integer, Object> objMap) {

        String insertSql = HistoryLogUpgradeUtils.calcWriteRecordSql(COLUMN,
                "T_LOG_ARCHIVE");

        // Result positions match COLUMN for 0 to 7 and 15 to 19. Positions 8 to 11 are the joined
        // B text columns and FLOCALEID, and 12 to 14 are T_LOG_APP's own text columns, used as
        // fallbacks.
        String sql = "SELECT A.FID,A.FUSERID,A.FBIZAPPID,A.FORGID,A.FBIZOBJID,A.FCLIENTIP,A.FCLIENTTYPE,A.FOPTIME,"
                + "B.FOPNAME,B.FOPDESCRIPTION,B.FCLIENTNAME,B.FLOCALEID,A.FOPNAMEE,A.FOPDESCRIPTIONE,"
                + "A.FCLIENTNAMEE,A.FMODIFYBILLID,A.FMODIFYCONTENT,A.FMODIFYCONTENT_TAG,A.FMODIFYFIELDS,"
                + "A.FMODIFYBILLNO"
                + " FROM T_LOG_APP A LEFT JOIN T_LOG_APP_L B ON A.FID=B.FID";
        Long searchStartTime = HistoryLogUpgradeHelpService
                .getDataSearchStartTime("FSEARCHAPPTIME");

        int emptyTimes = 0;
        boolean shouldDo = true;
        while (shouldDo) {
            HistoryLogUpgradeHelpService.updateHeartBeatTime();
            // Each window covers FOPTIME in (searchEndTime, searchStartTime], stepping back by
            // 2592000 in the units formatTime takes. The exclusive lower bound becomes the next
            // upper bound, so consecutive windows neither overlap nor leave gaps.
            long searchEndTime = searchStartTime - 2592000L;
            // 1. 查询记录
            String searchSql = new StringBuilder(sql)
                    .append(" WHERE A.FOPTIME <=")
                    .append(String.format("{ts'%s'}",
                            HistoryLogUpgradeUtils
                                    .formatTime(searchStartTime)))
                    .append(" AND A.FOPTIME >")
                    .append(String.format("{ts'%s'}",
                            HistoryLogUpgradeUtils.formatTime(searchEndTime)))
                    .toString();
            logger.info("操作历史日志查询sql:" + searchSql);
            // QUERY_TIMEOUT applies while this window is read and written.
            try (QueryTimeout timeout = DB.timeout(QUERY_TIMEOUT);) {
                List<Object[]> writeBuffer = new ArrayList<>(BATCH_SIZE);
                try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.log, searchSql);) {
                    // A non-empty window resets the count, so only an unbroken run of empty
                    // windows ends the loop.
                    if (!ds.isEmpty()) {
                        emptyTimes = 0;
                        while (ds.hasNext()) {
                            // 写记录
                            Object[] record = new Object[COLUMN.length];
                            Row row = ds.next();
                            // Walks result positions 0 to 11 into the same slots; slots 12 to 14
                            // are filled when j reaches 11, and 15 to 19 by the loop after.
                            for (int j = 0; j < 12; j++) {
                                Object obj = row.get(j);
                                // 用户ID/组织ID需要特殊处理
                                if (j == 1 || j == 3) {
                                    record[j] = obj == null ? 0 : obj;
                                } else {
                                    record[j] = obj == null ? "" : obj;
                                    // When the joined text is null, slot 8 falls back to FOPNAMEE
                                    // at position 12, and slots 9 and 10 likewise use positions 13
                                    // and 14; if both are null the slot gets an empty string.
                                    if (j == 8 && obj == null) {
                                        Object opNameObj = row.get(12);
                                        record[j] = opNameObj == null ? "" : opNameObj;
                                    }
                                    if (j == 9 && obj == null) {
                                        Object descriptionObj = row.get(13);
                                        record[j] = descriptionObj == null ? "" : descriptionObj;
                                    }
                                    if (j == 10 && obj == null) {
                                        Object clientNameObj = row.get(14);
                                        record[j] = clientNameObj == null ? "" : clientNameObj;
                                    }
                                }
                                // Position 11 is B.FLOCALEID. The value first put in slot 11 is
                                // overwritten here with the user name, and the locale value is
                                // passed to getName together with each ID.
                                if (j == 11) {
                                    Object userID = row.get(1);
                                    Object appId = row.get(2);
                                    Object orgId = row.get(3);
                                    Object objId = row.get(4);
                                    record[11] = HistoryLogUpgradeUtils.getName(userMap, userID, obj);
                                    record[12] = HistoryLogUpgradeUtils.getName(appMap, appId, obj);
                                    record[13] = HistoryLogUpgradeUtils.getName(objMap, objId, obj);
                                    record[14] = HistoryLogUpgradeUtils.getName(orgMap, orgId, obj);
                                }
                            }
                            // Select positions 15 to 19 line up with COLUMN, so they are copied by
                            // index with null turned into an empty string.
                            for (int k = 15; k < COLUMN.length; k++) {
                                Object obj = row.get(k);
                                record[k] = obj == null ? "" : obj;
                            }

                            writeBuffer.add(record);
                            if (writeBuffer.size() >= BATCH_SIZE) {
                                batchInsertWithDowngrade(writeBuffer, insertSql);
                                writeBuffer.clear();
                            }
                        }

                        // Flushes the last partial batch; for example, 2500 rows in one window
                        // give inserts of 1000, 1000 and then 500 here.
                        if (!writeBuffer.isEmpty()) {
                            batchInsertWithDowngrade(writeBuffer, insertSql);
                            writeBuffer.clear();
                        }
                    } else {
                        // After the 49th empty window in a row the loop ends, but the cursor for
                        // that window is still saved below.
                        emptyTimes++;
                        if (emptyTimes > REPEAT_TIME) {
                            shouldDo = false;
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error(ex);
                throw ex;
            }

            // The window cursor is saved only after a pass that went through. A window that threw
            // an error ends the upgrade, and a restart resumes at that window.
            searchStartTime = searchEndTime;
            HistoryLogUpgradeHelpService.saveDataSearchStartTime(
                    searchStartTime, "FSEARCHAPPTIME");
        }
    }

    /**
     * Copies T_LOG_APP_BAK, joined to T_LOG_APP_L, into T_LOG_ARCHIVE using the cursor under
     * FSEARCHAPPBAKTIME and the same window and stop rules as syncLogInAppToArchive. Values are
     * read by lower-case name and only for COLUMN entries the backup table has; a missing column
     * yields 0 for slots 1 and 3 and an empty string elsewhere.
     */
    @SuppressWarnings("squid:S3776")
    private void syncLogInAppBakToArchive(

            Map<Integer, Object> userMap, Map<Integer, Object> orgMap,
            Map<Integer, Object> appMap, Map<Integer, Object> objMap) {

        String insertSql = HistoryLogUpgradeUtils.calcWriteRecordSql(COLUMN,
                "T_LOG_ARCHIVE");

        List<String> bakTableColumns = getBakColumns();
        // CollectionUtils.isEmpty also covers the null that getBakColumns returns for a missing
        // table, so this stage is skipped without failing the upgrade.
        if (CollectionUtils.isEmpty(bakTableColumns)) {
            logger.error(
                    "上机操作日志历史数据迁移【T_LOG_APP_BAK表不存在】");
            return;
        }
        // Windows filter on FOPTIME, so an index is created when checkIndex finds none on that
        // column. Its name carries the saved upgrade start time, and exitsIndex stops that name
        // from being created twice.
        boolean haveIndex = checkIndex();

        if (!haveIndex) {
            String indexName = "IX_LOG_OPTIME_"
                    + HistoryLogUpgradeHelpService.getUpgradeStartTime();
            boolean exitsIndex = DB.exitsIndex(DBRoute.log, "T_LOG_APP_BAK", indexName);
            if (!exitsIndex) {
                logger.info("操作日志历史数据升级T_LOG_APP_BAK表创建索引");
                try (QueryTimeout timeout = DB.timeout(QUERY_TIMEOUT)) {
                    DB.execute(DBRoute.log, String.format(
                            "CREATE INDEX %s ON T_LOG_APP_BAK ( FOPTIME )",
                            indexName));
                } catch (Exception ex) {
                    logger.error("操作日志历史数据升级T_LOG_APP_BAK表创建索引异常：", ex);
                    // A failed index creation ends the upgrade, and run stores status "-1".
                    throw ex;
                }
            }
        }

        List<String> searchColumn = new ArrayList<>(bakTableColumns.size());
        for (String column : bakTableColumns) {
            searchColumn.add("A." + column);
        }

        // B's text columns are aliased with an X suffix and read back below under those lower-case
        // aliases.
        String sql = new StringBuilder("SELECT ")
                .append(String.join(",", searchColumn))
                .append(",B.FOPNAME FOPNAMEX,B.FOPDESCRIPTION FOPDESCRIPTIONX,B.FCLIENTNAME FCLIENTNAMEX,B.FLOCALEID ")//多语言表语言ID
                .append(" FROM T_LOG_APP_BAK A LEFT JOIN T_LOG_APP_L B ON A.FID=B.FID")
                .toString();
        Long searchStartTime = HistoryLogUpgradeHelpService.getDataSearchStartTime("FSEARCHAPPBAKTIME");

        boolean shouldDo = true;
        int emptyTimes = 0;
        while (shouldDo) {
            HistoryLogUpgradeHelpService.updateHeartBeatTime();
            long searchEndTime = searchStartTime - 2592000L;
            // 1. 查询记录
            String searchSql = new StringBuilder(sql)
                    .append(" WHERE A.FOPTIME <=")
                    .append(String.format("{ts'%s'}", HistoryLogUpgradeUtils.formatTime(searchStartTime)))
                    .append(" AND A.FOPTIME >")
                    .append(String.format("{ts'%s'}", HistoryLogUpgradeUtils.formatTime(searchEndTime)))
                    .toString();
            logger.info("操作历史日志查询sql:" + searchSql);
            try (QueryTimeout timeout = DB.timeout(QUERY_TIMEOUT);) {
                List<Object[]> writeBuffer = new ArrayList<>(BATCH_SIZE);
                try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.log, searchSql);) {
                    if (!ds.isEmpty()) {
                        emptyTimes = 0;
                        while (ds.hasNext()) {
                            // 写记录
                            Object[] record = new Object[COLUMN.length];
                            Row row = ds.next();
                            // An exception while building this record is logged and the row is
                            // left out, unlike the T_LOG_APP stage, where errors end the upgrade.
                            // The batch-size check below still runs.
                            try {
                                for (int i = 0; i < COLUMN.length; i++) {
                                    String column = COLUMN[i];
                                    Object value = null;
                                    // contain matches regardless of case, and the value is then
                                    // read by the lower-case name.
                                    if (contain(bakTableColumns, column.toLowerCase())) {
                                        value = row.get(column.toLowerCase());
                                    }
                                    // 用户ID/组织ID需要特殊处理
                                    if (i == 1 || i == 3) {
                                        record[i] = value == null ? 0 : value;
                                    } else {
                                        record[i] = value == null ? "" : value;
                                        // Here the backup table's own text wins and the joined
                                        // text is the fallback, the reverse of
                                        // syncLogInAppToArchive. The test is isObjectEmpty, not a
                                        // null check.
                                        if (i == 8 && HistoryLogUpgradeUtils.isObjectEmpty(value)) {
                                            Object opNameObj = row.get("fopnamex");
                                            record[i] = opNameObj == null ? "" : opNameObj;
                                        }
                                        if (i == 9 && HistoryLogUpgradeUtils.isObjectEmpty(value)) {
                                            Object descriptionObj = row.get("fopdescriptionx");
                                            record[i] = descriptionObj == null ? "" : descriptionObj;
                                        }
                                        if (i == 10 && HistoryLogUpgradeUtils.isObjectEmpty(value)) {
                                            Object clientNameObj = row.get("fclientnamex");
                                            record[i] = clientNameObj == null ? "" : clientNameObj;
                                        }

                                        // Slots 11 to 14 replace whatever the backup held with
                                        // names from the four maps, keyed by the row's own IDs and
                                        // FLOCALEID.
                                        if (i == 11) {
                                            Object localeId = row.get("flocaleid");
                                            Object userID = row.get("fuserid");
                                            record[i] = HistoryLogUpgradeUtils.getName(userMap, userID, localeId);
                                        }
                                        if (i == 12) {
                                            Object localeId = row.get("flocaleid");
                                            Object appId = row.get("fbizappid");
                                            record[i] = HistoryLogUpgradeUtils.getName(appMap, appId, localeId);
                                        }
                                        if (i == 13) {
                                            Object localeId = row.get("flocaleid");
                                            Object objId = row.get("fbizobjid");
                                            record[i] = HistoryLogUpgradeUtils.getName(objMap, objId, localeId);
                                        }
                                        if (i == 14) {
                                            Object localeId = row.get("flocaleid");
                                            Object orgId = row.get("forgid");
                                            record[i] = HistoryLogUpgradeUtils.getName(orgMap, orgId, localeId);
                                        }
                                    }
                                }
                                writeBuffer.add(record);
                            } catch (Exception rowError) {
                                // 该行数据处理异常时跳过此数据
                                logger.error(rowError);
                            }

                            if (writeBuffer.size() >= BATCH_SIZE) {
                                batchInsertWithDowngrade(writeBuffer, insertSql);
                                writeBuffer.clear();
                            }
                        }

                        if (!writeBuffer.isEmpty()) {
                            batchInsertWithDowngrade(writeBuffer, insertSql);
                            writeBuffer.clear();
                        }
                    } else {
                        emptyTimes++;
                        if (emptyTimes > REPEAT_TIME) {
                            shouldDo = false;
                        }
                    }
                } catch (Exception queryError) {
                    logger.error(queryError);
                    throw queryError;
                }
            }
            // A query error rethrown above also skips this save, so a restart repeats the failed
            // window.
            searchStartTime = searchEndTime;
            HistoryLogUpgradeHelpService.saveDataSearchStartTime(searchStartTime, "FSEARCHAPPBAKTIME");
        }
    }

    /**
     * Returns the column names of T_LOG_APP_BAK on the log route, or null when the table does not
     * exist.
     */
    public List<String> getBakColumns() {
        boolean exist = DB.exitsTable(DBRoute.log, "T_LOG_APP_BAK");
        if (exist) {
            return DB.getColumnNames(DBRoute.log, "T_LOG_APP_BAK");
        }
        return null;
    }

    /**
     * Linear search that ignores case; columns must not be null.
     */
    public boolean contain(List<String> columns, String target) {
        for (String column : columns) {
            if (target.equalsIgnoreCase(column)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes T_LOG_APP rows window by window from the cursor under FDELETEAPPTIME, using the same
     * window width as the copy stages. It stops once 49 windows in a row delete nothing. A failing
     * delete propagates to run before the cursor is advanced.
     */
    @SuppressWarnings("squid:S3776")
    private void deleteLogInApp() {
        String sql = "DELETE FROM T_LOG_APP A";
        Long searchStartTime = HistoryLogUpgradeHelpService.getDataSearchStartTime("FDELETEAPPTIME");
        int emptyTimes = 0;
        boolean shouldDo = true;
        while (shouldDo) {
            HistoryLogUpgradeHelpService.updateHeartBeatTime();
            int deletedCount;
            long searchEndTime = searchStartTime - 2592000L;
            // 1. 删除记录
            String deleteSql = new StringBuilder(sql)
                    .append(" WHERE A.FOPTIME <=")
                    .append(String.format("{ts'%s'}",
                            HistoryLogUpgradeUtils.formatTime(searchStartTime)))
                    .append(" AND A.FOPTIME >")
                    .append(String.format("{ts'%s'}",
                            HistoryLogUpgradeUtils.formatTime(searchEndTime)))
                    .toString();
            logger.info("操作历史日志删除sql:" + deleteSql);
            try (QueryTimeout timeout = DB.timeout(QUERY_TIMEOUT)) {
                deletedCount = DB.update(DBRoute.log, deleteSql);
                // A count of zero or less counts as an empty window.
                if (deletedCount <= 0) {
                    emptyTimes++;
                } else {
                    emptyTimes = 0;
                }
                if (emptyTimes > REPEAT_TIME) {
                    shouldDo = false;
                }
            }
            searchStartTime = searchEndTime;
            HistoryLogUpgradeHelpService.saveDataSearchStartTime(searchStartTime, "FDELETEAPPTIME");
        }

    }

    /**
     * Copies T_LOG_ARCHIVE back into T_LOG_APP, selecting COLUMN in order so result positions map
     * straight onto insert slots, with no null substitution. It stops after a fixed seven windows,
     * empty or not, counted from the cursor under FSEARCHARCHIVETIME. doTimes is not saved, so a
     * resumed run covers seven more windows from there.
     */
    private void syncLogInArchiveToApp() {

        String insertSql = HistoryLogUpgradeUtils.calcWriteRecordSql(COLUMN,
                "T_LOG_APP");

        String sql = "SELECT " + org.apache.commons.lang3.StringUtils.join(COLUMN, ",") + " FROM T_LOG_ARCHIVE A";
        Long searchStartTime = HistoryLogUpgradeHelpService
                .getDataSearchStartTime("FSEARCHARCHIVETIME");

        boolean shouldDo = true;
        int doTimes = 0;
        while (shouldDo) {
            HistoryLogUpgradeHelpService.updateHeartBeatTime();
            long searchEndTime = searchStartTime - 2592000L;
            // 1. 查询记录
            String searchSql = new StringBuilder(sql)
                    .append(" WHERE A.FOPTIME <=")
                    .append(String.format("{ts'%s'}",
                            HistoryLogUpgradeUtils.formatTime(searchStartTime)))
                    .append(" AND A.FOPTIME >")
                    .append(String.format("{ts'%s'}",
                            HistoryLogUpgradeUtils.formatTime(searchEndTime)))
                    .toString();
            logger.info("操作历史日志查询sql:" + searchSql);
            // 2. 写记录
            try (QueryTimeout timeout = DB.timeout(QUERY_TIMEOUT)) {
                List<Object[]> writeBuffer = new ArrayList<>(BATCH_SIZE);
                try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.log, searchSql)) {
                    while (ds.hasNext()) {
                        Row row = ds.next();

                        Object[] record = new Object[COLUMN.length];
                        for (int j = 0; j < COLUMN.length; j++) {
                            record[j] = row.get(j);
                        }

                        writeBuffer.add(record);

                        if (writeBuffer.size() >= BATCH_SIZE) {
                            batchInsertWithDowngrade(writeBuffer, insertSql);
                            writeBuffer.clear();
                        }
                    }

                    if (!writeBuffer.isEmpty()) {
                        batchInsertWithDowngrade(writeBuffer, insertSql);
                        writeBuffer.clear();
                    }
                    doTimes++;
                    // Counts 1 to 6 continue; the seventh window ends the stage.
                    if (doTimes > 6) {
                        shouldDo = false;
                    }
                }
            } catch (Exception ex) {
                logger.error(ex);
                throw ex;
            }

            searchStartTime = searchEndTime;
            HistoryLogUpgradeHelpService.saveDataSearchStartTime(
                    searchStartTime, "FSEARCHARCHIVETIME");
        }

    }

    /**
     * Runs the whole buffer as one batch in a fresh transaction from TX.requiresNew. For example,
     * a 1000-row batch that fails with an SQLException cause becomes 1000 single-row inserts.
     */
    private void batchInsertWithDowngrade(List<Object[]> records,
                                          String writeRecordSql) {
        try {
            try (TXHandle txHandle = TX.requiresNew()) {
                DB.executeBatch(DBRoute.log, writeRecordSql, records);
            }
        } catch (Exception ex) {
            // Only failures caused by an SQLException fall back to inserting one row at a time.
            // Any other failure, one with no cause too, is rethrown.
            if (ex.getCause() == null || !ex.getCause().toString().contains("java.sql.SQLException")) {
                throw ex;
            }

            // 降级处理：逐条插入
            for (Object[] record : records) {
                insertOne(record, writeRecordSql);
            }
        }
    }

    /**
     * Each row runs in its own transaction. A row that fails because the table already holds its
     * ID (migrated before) is skipped; any other failure is logged and rethrown, so the upgrade
     * ends before the row's source is deleted.
     */
    private void insertOne(Object[] record, String writeRecordSql) {
        try {
            try (TXHandle txHandle = TX.requiresNew();) {
                DB.execute(DBRoute.log, writeRecordSql, record);
            }
        } catch (Exception ex) {
            // insertOne gets only the SQL text, so the table is cut out of it: text beginning
            // "INSERT INTO T_LOG_ARCHIVE (" yields T_LOG_ARCHIVE. This relies on
            // calcWriteRecordSql producing that form.
            String table = org.apache.commons.lang3.StringUtils.substringBetween(writeRecordSql, "INSERT INTO ", " (");
            try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.log,
                    "SELECT FID FROM " + table + " WHERE FID = ?", new Object[]{record[0]})) {
                if (ds.isEmpty()) {
                    logger.error("操作历史日志写入失败，FID：" + record[0], ex);
                    throw ex;
                }
            }
        }

    }

    /**
     * Returns true when any index on T_LOG_APP_BAK includes FOPTIME at any position, compared
     * without regard to case; an empty or missing index list gives false.
     */
    private boolean checkIndex() {
        List<IndexInfo> indexInfos = DB.getIndexInfo(DBRoute.log, "T_LOG_APP_BAK");
        if (CollectionUtils.isNotEmpty(indexInfos)) {
            for (IndexInfo indexInfo : indexInfos) {
                List<IndexInfo.IndexFieldInfo> indexFieldInfos = indexInfo.getIndexFieldInfo();
                for (IndexInfo.IndexFieldInfo fieldInfo : indexFieldInfos) {
                    String fieldName = fieldInfo.getFieldName();
                    if ("foptime".equals(fieldName.toLowerCase(Locale.ENGLISH))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
