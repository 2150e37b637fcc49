/*
 * Runs HistoryLogUpgradeJob against a seeded database and checks T_LOG_ARCHIVE, T_LOG_APP and the
 * status and step recorded in T_LOG_APPSETTING. seed empties the log, user, org and name tables,
 * then adds user 100 and org 200 with zh_CN names. It also adds app logs 3, 100 and 300 days old
 * (log 33 with a localized operation name) and backup logs 150 and 500 days old (log 42 with an
 * empty name). The tests cover a full run, a run halted by a row the archive rejects, and runs
 * that meet a recent or a stale heartbeat.
 */
package kd.bos.log.business.historylog;

import static kd.bos.standin.Scenarios.column;
import static kd.bos.standin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HistoryLogUpgradeJobTest {
    private static final String JOB = "run kd.bos.log.business.historylog.HistoryLogUpgradeJob";

    @BeforeEach
    void seed() {
        run("login 100 200", "sql delete from T_LOG_APP", "sql delete from T_LOG_APP_L", "sql delete from T_LOG_APP_BAK",
                "sql delete from T_LOG_ARCHIVE", "sql delete from T_LOG_APPSETTING", "sql delete from t_SEC_User",
                "sql delete from t_SEC_User_L", "sql delete from t_ORG_ORG", "sql delete from t_ORG_ORG_L",
                "sql delete from t_meta_bizapp_L", "sql delete from t_meta_formdesign_L",
                "sql insert into t_SEC_User (FID, FNUMBER, FTRUENAME) values (100, 'zhang', 'Zhang')",
                "sql insert into t_ORG_ORG (FID, FNUMBER, FNAME) values (200, 'hq', 'HQ')",
                "sql insert into t_SEC_User_L (FID, FLOCALEID, FTRUENAME) values (100, 'zh_CN', '张三')",
                "sql insert into t_ORG_ORG_L (FID, FLOCALEID, FNAME) values (200, 'zh_CN', '总部')",
                "sql insert into T_LOG_APP (FID, FUSERID, FORGID, FOPTIME, FOPNAMEE) values (31, 100, 200, DATEADD('DAY', -3, CURRENT_TIMESTAMP), 'save'), "
                        + "(32, 100, 200, DATEADD('DAY', -100, CURRENT_TIMESTAMP), 'audit'), (33, 100, 200, DATEADD('DAY', -300, CURRENT_TIMESTAMP), 'delete')",
                "sql insert into T_LOG_APP_L (FID, FLOCALEID, FOPNAME) values (33, 'zh_CN', '删除')",
                "sql insert into T_LOG_APP_BAK (FID, FUSERID, FORGID, FOPTIME, FOPNAMEE) values (41, 100, 200, DATEADD('DAY', -150, CURRENT_TIMESTAMP), 'submit'), "
                        + "(42, 100, 200, DATEADD('DAY', -500, CURRENT_TIMESTAMP), '')");
    }

    @Test
    void theUpgradeArchivesAppAndBackupAndCopiesSevenWindowsBackOnce() {
        // Row 43 is added only between the two runs and never reaches the archive, so a finished
        // upgrade does not run again.
        run(JOB, "sql insert into T_LOG_APP_BAK (FID, FOPTIME) values (43, DATEADD('DAY', -10, CURRENT_TIMESTAMP))", JOB);

        // Every app and backup log is archived with the zh_CN user and org names; log 33 carries
        // its localized operation name, and log 42's empty name stays empty.
        assertEquals(Arrays.asList("31:张三:总部:save", "32:张三:总部:audit", "33:张三:总部:删除", "41:张三:总部:submit", "42:张三:总部:"),
                column("select FID || ':' || FUSERNAME || ':' || FORGNAME || ':' || FOPNAMEE from T_LOG_ARCHIVE order by FID"));
        // Afterwards, T_LOG_APP holds the 3- and 100-day logs plus the 150-day backup log 41,
        // while the 300- and 500-day logs are gone from it.
        assertEquals(Arrays.asList("31", "32", "41"), column("select FID from T_LOG_APP order by FID"));
        // Status 1 at step 3 marks a finished upgrade.
        assertEquals(Collections.singletonList("1:3"), column("select FUPGRADESTATUS || ':' || FUPGRADESTEP from T_LOG_APPSETTING"));
    }

    @Test
    void aLogTheArchiveCannotTakeStopsTheUpgradeBeforeAnyDeleteAndTheRunAfterTheFixGoesOn() {
        String status = "select FUPGRADESTATUS || ':' || FUPGRADESTEP from T_LOG_APPSETTING";
        // A 101-character FBIZAPPID is more than the archive column takes, and archive row 31 is
        // there before the run.
        run("sql insert into T_LOG_APP (FID, FUSERID, FORGID, FOPTIME, FBIZAPPID) values (34, 100, 200, "
                + "DATEADD('DAY', -4, CURRENT_TIMESTAMP), REPEAT('a', 101))",
                "sql insert into T_LOG_ARCHIVE (FID, FOPTIME) values (31, DATEADD('DAY', -3, CURRENT_TIMESTAMP))", JOB);
        assertEquals(Arrays.asList("31", "32", "33", "34"), column("select FID from T_LOG_APP order by FID"));
        // The job stops with status -1 at step 1 and deletes nothing from T_LOG_APP.
        assertEquals(Collections.singletonList("-1:1"), column(status));

        // After the field is shortened, a rerun finishes; row 31, already present, appears once.
        run("sql update T_LOG_APP set FBIZAPPID = 'app1' where FID = 34", JOB);
        assertEquals(Arrays.asList("31", "32", "33", "34", "41", "42"), column("select FID from T_LOG_ARCHIVE order by FID"));
        assertEquals(Collections.singletonList("1:3"), column(status));
    }

    @Test
    void aRunWaitsWhileAnotherBeatsAndAStoppedOneResumesAtItsStep() {
        // Seconds, the unit the heartbeat and count columns are given in.
        long now = System.currentTimeMillis() / 1000L;
        // A heartbeat 60 seconds old makes this run do nothing: the archive stays empty and all
        // three app logs remain.
        run("sql insert into T_LOG_APPSETTING (FID, FDUMPEDCOUNT, FHEARTBEATTIME) values ('1', " + now + ", " + (now - 60) + ")", JOB);
        assertEquals(Arrays.asList("0", "3"), column("select count(*) from T_LOG_ARCHIVE union all select count(*) from T_LOG_APP"));

        // A heartbeat an hour old with step 3 and status -1 lets the run resume at step 3.
        run("sql insert into T_LOG_ARCHIVE (FID, FOPTIME, FOPNAMEE) values (51, DATEADD('DAY', -20, CURRENT_TIMESTAMP), 'archived')",
                "sql update T_LOG_APPSETTING set FHEARTBEATTIME = " + (now - 3600) + ", FUPGRADESTEP = '3', FUPGRADESTATUS = '-1'", JOB);
        // Only step 3 ran: archived log 51 was copied into T_LOG_APP, while 33 was not removed and
        // no backup log was brought back.
        assertEquals(Arrays.asList("31", "32", "33", "51"), column("select FID from T_LOG_APP order by FID"));
        // The finished run sets status 1 and clears the heartbeat.
        assertEquals(Arrays.asList("1", null), column("select FUPGRADESTATUS from T_LOG_APPSETTING union all select FHEARTBEATTIME from T_LOG_APPSETTING"));
    }
}
