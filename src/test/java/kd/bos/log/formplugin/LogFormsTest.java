/*
 * Drives the log list forms, the log settings dialog, the archive page and the failed-record list
 * through scripted steps, then checks the printed transcript and the log tables. Each test starts
 * from the state seed builds: user 100 and org 200 logged in, every log table emptied, one user
 * row and one org row, and no operator-name format in UserFormatCache. settingsOff removes the
 * interval property and clears the format again, so no test sees another's settings. Most
 * assertions search the transcript; at turns a search into a position so that row order can be
 * compared.
 */
package kd.bos.log.formplugin;

import static kd.bos.standin.Scenarios.column;
import static kd.bos.standin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.log.service.util.UserFormatCache;
import kd.bos.orm.query.QFilter;

class LogFormsTest {
    @BeforeEach
    void seed() {
        // Emptying every table the tests read means row counts and order checks see only rows
        // inserted inside the test. The user and org rows give ids 100 and 200 names for stored
        // logs to resolve.
        run("login 100 200", "sql delete from T_LOG_OPERATION", "sql delete from T_LOG_APP", "sql delete from T_LOG_ARCHIVE",
                "sql delete from T_LOG_APPSETTING", "sql delete from T_LOG_ARCHIVESETTING", "sql delete from T_LOG_ARCHIVEJOB",
                "sql delete from T_LOG_FAILRECORD", "sql delete from t_SEC_User", "sql delete from t_ORG_ORG",
                "sql insert into t_SEC_User (FID, FNUMBER, FTRUENAME) values (100, 'zhang', 'Zhang San')",
                "sql insert into t_ORG_ORG (FID, FNUMBER, FNAME) values (200, 'hq', 'Head office')");
        // Clearing the cached format makes each test begin without a format left behind by an
        // earlier test.
        UserFormatCache.modifyUserFormat(null);
    }

    @AfterEach
    void settingsOff() {
        // One test sets this property through a call step; clearing it keeps it from changing the
        // time-range check in later tests.
        System.clearProperty("bos.svc.log.interval");
        UserFormatCache.modifyUserFormat(null);
    }

    /**
     * Returns where text first occurs in out and fails with the whole transcript when it is
     * absent, so callers can compare positions with a plain less-than.
     */
    private static int at(String out, String text) {
        int at = out.indexOf(text);
        assertTrue(at >= 0, () -> text + " not in " + out);
        return at;
    }

    @Test
    void theListsShowNewestFirstRefuseLongTimeFiltersAndOpenTheirForms() {
        // Operation rows 1 to 4 and archive row 6 feed the operation list; app row 5, dated 2021,
        // is for the web list. Row 4, at 2024-04-04 12:00, lies past the end of the first filter
        // window.
        run("sql insert into T_LOG_OPERATION (FID, FOPTIME, FOPNAMEE) values (1, '2024-01-05 09:00:00', 'save'), "
                + "(2, '2024-03-20 10:00:00', 'delete'), (3, '2024-02-10 11:00:00', 'audit'), (4, '2024-04-04 12:00:00', 'late')",
                "sql insert into T_LOG_APP (FID, FOPTIME, FOPNAMEE) values (5, '2021-06-01 09:00:00', 'old')",
                "sql insert into T_LOG_ARCHIVE (FID, FOPTIME, FOPNAMEE) values (6, '2024-02-20 08:00:00', 'archived')");
        // The window from 2024-01-01 to 2024-04-03 is accepted. Widening it to 04-04 is expected
        // to be refused with the time-range error, and the rows already shown stay.
        String v1 = run("list bos_log_operation", "filter optime 2024-01-01 2024-04-03", "show", "filter optime 2024-01-01 2024-04-04",
                "show", "click bar_set", "close", "click bar_sync_log", "close", "close");
        // A filter spanning more than four years is expected to error. The same filter is then
        // repeated with the interval property set to true. history_operation_log is clicked twice,
        // with a tab switch between, so the second click can be checked to reuse the open list.
        String v2 = run("list bos_log_operation_web", "filter optime 2020-01-01 2024-04-04", "show",
                "call java.lang.System setProperty \"bos.svc.log.interval\" \"true\"", "filter optime 2020-01-01 2024-04-04",
                "click bar_set", "close", "click bar_sync_log", "close", "click logarchive", "close", "click archive_search", "close",
                "click history_operation_log", "tab bos_log_operation_web", "click history_operation_log", "close", "close");

        // Newest first across both tables: row 2 (March 20), then archive row 6 (February 20), row
        // 3 (February 10) and row 1 (January 5). So archive rows are merged into operation rows by
        // time.
        assertTrue(at(v1, "row 2: ") < at(v1, "row 6: ") && at(v1, "row 6: ") < at(v1, "row 3: ") && at(v1, "row 3: ") < at(v1, "row 1: "), v1);
        // Four rows: the three operation rows inside the accepted window plus archive row 6.
        assertTrue(v1.contains("list bos_log_operation, 4 row(s)") && v1.contains("row 6: ") && !v1.contains("row 4: "), v1);
        // The transcript prints a step, then its error on the next indented line. This ties the
        // refusal to the widened window and not to the first one.
        assertTrue(v1.contains("> filter optime 2024-01-01 2024-04-04\n  error: 操作时间查询范围不能超过3个月。"), v1);
        assertTrue(v1.contains("opened form bos_log_appsetting_new {isOpenNewTab=true}"), v1);
        assertTrue(v1.contains("opened form bos_log_upgrade_new {isOpenNewTab=true}"), v1);
        // Adds 60 operation rows (ids 101 to 160, one minute apart from 2024-05-01 00:01) and 60
        // archive rows (ids 201 to 260, from 2024-04-30 00:01). With the 4 seeded rows that is 124
        // rows and no filter.
        String page = run("sql insert into T_LOG_OPERATION (FID, FOPTIME) select X + 100, DATEADD('MINUTE', X, TIMESTAMP '2024-05-01 00:00:00') from SYSTEM_RANGE(1, 60)",
                "sql insert into T_LOG_ARCHIVE (FID, FOPTIME) select X + 200, DATEADD('MINUTE', X, TIMESTAMP '2024-04-30 00:00:00') from SYSTEM_RANGE(1, 60)",
                "list bos_log_operation", "show", "close");
        // The first page holds 100 rows, newest first: ids 160 down to 101, then 260 down to 221.
        // Row 260 is therefore the 61st, and row 1, the oldest of all, falls off the page.
        assertTrue(page.contains("list bos_log_operation, 100 row(s)") && page.contains("row 260: ") && !page.contains("row 1: "), page);
        // Row 5 exists only in T_LOG_APP, so its presence shows the web list reads that table.
        assertTrue(v2.contains("row 5: "), v2);
        assertTrue(v2.contains("error: 操作时间查询范围不能超过3个月。"), v2);
        assertTrue(v2.contains("opened form bos_log_settings {isOpenNewTab=true, usertype=9, hiddenTime=true}"), v2);
        assertTrue(v2.contains("opened form bos_log_etl_page"), v2);
        assertTrue(v2.contains("opened list bos_log_archive\n"), v2);
        // Splitting on the line and counting the pieces gives how often it occurs. Exactly one
        // opening shows the second history click did not open the list again.
        assertEquals(1, v2.split("opened list bos_log_operation\n", -1).length - 1, v2);
        // The click made after the tab switch activates the list that is already open.
        assertTrue(v2.contains("> click history_operation_log\n  activated list bos_log_operation\n"), v2);
    }

    @Test
    void theWebListKeepsEveryFilterWhenTwoAreOnTheOperationTime() {
        // Two of the three filters are on optime, one from each side; the assertion expects all
        // three to survive the plugin's setFilter.
        QFilter org = new QFilter("org", "=", 200L);
        QFilter common = new QFilter("optime", ">=", new Date(0));
        QFilter scheme = new QFilter("optime", "<=", new Date());
        List<QFilter> filters = new ArrayList<>(Arrays.asList(org, common, scheme));
        // The assertion reads filters back after the call, so any filter the plugin removed from
        // the list it was handed would show up as missing.
        new LogOperactionListPluginV2().setFilter(new SetFilterEvent(this, filters));

        // Comparing as sets ignores any reordering the plugin does.
        assertEquals(new HashSet<>(Arrays.asList(org, common, scheme)), new HashSet<>(filters));
    }

    @Test
    void theSettingsDialogChecksAndStoresTheDaysAndTheOperatorFormat() {
        // The days field is tried empty, then 0, then 800, each followed by a save. A valid save
        // follows with 30 days and format number+name, then a log is added, and the dialog is
        // reopened through bar_logset and saved with 60.
        String out = run("list bos_log_operation_web", "click bar_set", "show", "set applogretaindays", "click bar_app_setting_save",
                "set applogretaindays 0", "click bar_app_setting_save", "set applogretaindays 800", "click bar_app_setting_save",
                "set applogretaindays 30", "set opuserformat number+name", "click bar_app_setting_save",
                "call kd.bos.log.api.ILogService addLog {\"userID\":100,\"orgID\":200,\"clientType\":\"web\",\"opName\":\"submit\"}",
                "click bar_logset", "set applogretaindays 60", "click bar_app_setting_save", "close");

        // The first show, with an empty settings table, reports 180 days and an empty format.
        assertTrue(out.contains("fields: id= applogretaindays=180 opuserformat= "), out);
        assertTrue(out.contains("tip: 日志保留天数不能为空。"), out);
        // The same range tip appears twice, once for 0 and once for 800, so both ends of the range
        // are checked.
        assertEquals(2, out.split("tip: 请输入1到720的整数。", -1).length - 1, out);
        assertTrue(out.contains("success: 保存成功。\n  client updated: list bos_log_operation_web"), out);
        assertTrue(out.contains("closed form bos_log_settings"), out);
        // A single row holding 60 shows the second successful save updated the row instead of
        // adding one. The format from the first successful save is kept.
        assertEquals(Collections.singletonList("60:number+name"), column("select FAPPLOGRETAINDAYS || ':' || FOPUSERFORMAT from T_LOG_APPSETTING"));
        // The log added after number+name was saved stores the user number, a space, then the true
        // name.
        assertEquals(Collections.singletonList("zhang Zhang San"), column("select FUSERNAME from T_LOG_APP where FOPNAMEE = 'submit'"));
    }

    @Test
    void theArchivePageSavesItsSettingAndArchivesOnceWhenOn() {
        // Days 900 fails to save and 30 succeeds. App rows 11 and 12 are inserted at 40 and 5 days
        // old, then archived once. A running job row blocks a second run, and after archiving is
        // switched off and saved, a third run is refused.
        String out = run("open bos_log_etl_page", "show", "set checkbox true", "set days 900", "click save", "set days 30",
                "click save", "sql insert into T_LOG_APP (FID, FOPTIME, FOPNAMEE) values (11, DATEADD('DAY', -40, CURRENT_TIMESTAMP), 'old'), "
                        + "(12, DATEADD('DAY', -5, CURRENT_TIMESTAMP), 'new')",
                "click cmd", "click refresh", "show", "sql insert into T_LOG_ARCHIVEJOB (FID, FSTATUS) values (99, 'running')", "click cmd",
                "sql delete from T_LOG_ARCHIVEJOB where FID = 99", "set checkbox false", "click save", "click cmd", "close");

        // With no setting row, the page shows id 0, 180 days and the checkbox off, with days and
        // tablename disabled.
        assertTrue(out.contains("fields: id=0 tablename= days=180 checkbox=false\n  hidden: \n  disabled: days, tablename"), out);
        assertTrue(out.contains("error: 保存失败。"), out);
        assertTrue(out.contains("success: 执行成功。"), out);
        assertTrue(out.contains("success: 刷新成功。"), out);
        // One row moved: only row 11 is older than the 30 days saved.
        assertTrue(out.contains("status=finished count=1"), out);
        assertTrue(out.contains("tip: 正在执行归档，请勿重复操作。"), out);
        assertTrue(out.contains("tip: 请开启自动归档并保存后再操作。"), out);
        // Row 11 is the only archived row, so neither the blocked run nor the refused run moved
        // anything more.
        assertEquals(Collections.singletonList("11"), column("select FID from T_LOG_ARCHIVE"));
        assertEquals(Collections.singletonList("12"), column("select FID from T_LOG_APP"));
        // The setting row keeps the last save (off, 30 days) and the table name t_log_archive.
        assertEquals(Collections.singletonList("false:30:t_log_archive"), column("select FSTATUS || ':' || FDAY || ':' || FTABLENAME from T_LOG_ARCHIVESETTING"));
    }

    @Test
    void anArchiveRunThatFailsMovesNothingAndIsRecordedAsFailed() {
        // Rows 11 and 12, at 40 and 50 days, both exceed the 30 days set. Row 12 is already in
        // T_LOG_ARCHIVE, which the test expects to make the run fail.
        run("sql insert into T_LOG_ARCHIVESETTING (FID, FSTATUS, FDAY, FTABLENAME) values (1, 'true', 30, 't_log_archive')",
                "sql insert into T_LOG_APP (FID, FOPTIME) values (11, DATEADD('DAY', -40, CURRENT_TIMESTAMP)), (12, DATEADD('DAY', -50, CURRENT_TIMESTAMP))",
                "sql insert into T_LOG_ARCHIVE (FID, FOPTIME) values (12, DATEADD('DAY', -50, CURRENT_TIMESTAMP))",
                "open bos_log_etl_page", "click cmd", "close");

        // Even row 11, which had no conflict, stays in T_LOG_APP, so a failed run moves nothing.
        assertEquals(Arrays.asList("11", "12"), column("select FID from T_LOG_APP order by FID"));
        assertEquals(Collections.singletonList("12"), column("select FID from T_LOG_ARCHIVE"));
        assertEquals(Collections.singletonList("failed"), column("select FSTATUS from T_LOG_ARCHIVEJOB"));
    }

    @Test
    void resendingPublishesTheSelectedRecordsAndDeletesThem() {
        // Record 1 holds one log. Record 2 holds a JSON array of two logs, the second without an
        // org. Record 3 lacks clientType and orgID. Resend runs with nothing selected, with eleven
        // selected, and then with records 1 and 2.
        String out = run("sql insert into T_LOG_FAILRECORD (FID, FMESSAGE) values (1, '{\"userID\":100,\"orgID\":200,\"clientType\":\"web\",\"opName\":\"one\"}'), "
                + "(2, '[{\"userID\":100,\"orgID\":200,\"clientType\":\"web\",\"opName\":\"two\"},{\"userID\":100,\"clientType\":\"web\",\"opName\":\"three\"}]'), "
                + "(3, '{\"userID\":100,\"opName\":\"four\"}')",
                "list bos_log_failrecord", "click resend", "select 1 2 3 4 5 6 7 8 9 10 11", "click resend", "select 1 2", "click resend", "close");

        // The tip appears twice: once for zero selected and once for eleven, one past the upper
        // bound of 10.
        assertEquals(2, out.split("tip: 重发信息总数必须大于0且小于等于10。", -1).length - 1, out);
        // The two records yield three logs in order. The log without an org gets an empty org
        // name, while the user name still resolves.
        assertEquals(Arrays.asList("Zhang San:Head office:one", "Zhang San:Head office:two", "Zhang San::three"),
                column("select FUSERNAME || ':' || FORGNAME || ':' || FOPNAMEE from T_LOG_APP order by FID"));
        // Only record 3, which was never selected, remains; resent records are deleted.
        assertEquals(Collections.singletonList("3"), column("select FID from T_LOG_FAILRECORD"));
    }
}
