/*
 * Runs LogUpdateTask against seeded app logs whose names sit in base tables and per-locale _L
 * tables. It then checks what lands in T_LOG_ARCHIVE, what stays in T_LOG_APP, the settings row,
 * and the counters in the bos_log_sync distributed cache. seed removes four progress keys from
 * that cache, empties every table involved, and inserts user, org, app and form names plus logs 21
 * to 23. A second test hides the locale table to force a failure, and a third seeds settings to
 * check they are kept.
 */
package kd.bos.log.formplugin;

import static kd.bos.standin.Scenarios.column;
import static kd.bos.standin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.standin.Runner;

class LogUpdateTaskTest {
    /**
     * Logs are 3, 100 and 400 days old, so a retention period can split them. Log 23 has org 0 and
     * empty app and object ids, leaving nothing to look up for those names.
     */
    private static final String LOGS = "sql insert into T_LOG_APP (FID, FUSERID, FORGID, FBIZAPPID, FBIZOBJID, FOPTIME, FOPNAMEE) values "
            + "(21, 100, 200, 'app1', 'bos_user', DATEADD('DAY', -3, CURRENT_TIMESTAMP), 'save'), "
            + "(22, 100, 200, 'app1', 'bos_user', DATEADD('DAY', -100, CURRENT_TIMESTAMP), 'audit'), "
            + "(23, 100, 0, '', '', DATEADD('DAY', -400, CURRENT_TIMESTAMP), 'delete')";

    @BeforeEach
    void seed() {
        // Keys left by an earlier run would change the counters and the upgrading flag asserted
        // later, so each one is removed before a run.
        for (String key : new String[] {"step", "sync-count", "dump-count", "upgrading"}) {
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bos_log_sync", null).remove("--bos-base-log-" + key);
        }
        run("login 100 200", "sql delete from T_LOG_APP", "sql delete from T_LOG_APP_L", "sql delete from T_LOG_ARCHIVE",
                "sql delete from T_LOG_APPSETTING", "sql delete from t_SEC_User", "sql delete from t_SEC_User_L",
                "sql delete from t_ORG_ORG", "sql delete from t_ORG_ORG_L", "sql delete from t_meta_bizapp_L",
                "sql delete from t_meta_formdesign_L",
                "sql insert into t_SEC_User (FID, FNUMBER, FTRUENAME) values (100, 'zhang', 'Zhang')",
                "sql insert into t_SEC_User_L (FID, FLOCALEID, FTRUENAME) values (100, 'zh_CN', '张三'), (100, 'en_US', 'Zhang San')",
                "sql insert into t_ORG_ORG (FID, FNUMBER, FNAME) values (200, 'hq', 'HQ')",
                "sql insert into t_ORG_ORG_L (FID, FLOCALEID, FNAME) values (200, 'zh_CN', '总部')",
                "sql insert into t_meta_bizapp_L (FID, FLOCALEID, FNAME) values ('app1', 'zh_CN', '基础服务')",
                "sql insert into t_meta_formdesign_L (FNUMBER, FLOCALEID, FNAME) values ('bos_user', 'zh_CN', '用户')", LOGS,
                "sql insert into T_LOG_APP_L (FID, FLOCALEID, FOPNAME) values (21, 'zh_CN', '保存'), (22, 'en_US', 'Audit')");
    }

    @Test
    void theUpgradeArchivesEveryLogWithItsNamesAndKeepsTheRetainedOnes() {
        String out = run("run kd.bos.log.formplugin.LogUpdateTask", "cache bos_log_sync");

        // Log 21 takes every zh_CN name. Log 22, whose operation name exists only in en_US, also
        // gets the en_US user name. Log 23 keeps its plain operation name and gets empty org, app
        // and object names.
        assertEquals(Arrays.asList("21:张三:总部:基础服务:用户:保存", "22:Zhang San:总部:基础服务:用户:Audit", "23:张三::::delete"),
                column("select FID || ':' || FUSERNAME || ':' || FORGNAME || ':' || FBIZAPPNAME || ':' || FBIZOBJNAME || ':' || FOPNAMEE "
                        + "from T_LOG_ARCHIVE order by FID"));
        // Every log is archived, but only the 3- and 100-day logs are kept in T_LOG_APP; the
        // 400-day log is not.
        assertEquals(Arrays.asList("21", "22"), column("select FID from T_LOG_APP order by FID"));
        assertEquals(Collections.singletonList("1"), column("select FUPGRADESTATUS from T_LOG_APPSETTING"));
        // Three logs synced and two kept, matching the two rows left in T_LOG_APP; the upgrading
        // flag ends at 1.
        assertTrue(out.contains("--bos-base-log-sync-count = 3\n  --bos-base-log-total-dump-count = 2\n"
                + "  --bos-base-log-total-sync-count = 3\n  --bos-base-log-upgrading = 1"), out);
    }

    @Test
    void aBackupSyncThatCannotReadTheBackupFails() {
        // Renaming the locale table leaves the backup sync nothing to read. The finally block
        // renames it back so later tests find the table.
        run("sql alter table T_LOG_APP_L rename to T_LOG_APP_L_GONE");
        try {
            // Runner.run returns a status; seeding expects 0, and a failed sync is expected to
            // give 1.
            assertEquals(1, Runner.run("call kd.bos.log.formplugin.LogUpdateTask syncBakData"));
        } finally {
            run("sql alter table T_LOG_APP_L_GONE rename to T_LOG_APP_L");
        }
    }

    @Test
    void theCopyBackKeepsTheStoredRetentionAndARerunTheFirstStartTime() {
        // A start time one minute ago, in seconds since the epoch, stored in FDUMPEDCOUNT as if an
        // earlier run had begun then.
        long start = System.currentTimeMillis() / 1000L - 60;
        run("sql insert into T_LOG_APPSETTING (FID, FAPPLOGRETAINDAYS, FDUMPEDCOUNT) values ('1', 30, " + start + ")",
                "run kd.bos.log.formplugin.LogUpdateTask");

        // With 30 days stored, only the 3-day log stays, so the task used the stored retention and
        // not the one that kept log 22 in the first test.
        assertEquals(Collections.singletonList("21"), column("select FID from T_LOG_APP"));
        // FDUMPEDCOUNT still holds the seeded start, so the rerun did not overwrite it.
        assertEquals(Collections.singletonList(start + ":1"), column("select FDUMPEDCOUNT || ':' || FUPGRADESTATUS from T_LOG_APPSETTING"));
    }
}
