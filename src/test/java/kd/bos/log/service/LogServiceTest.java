/*
 * Exercises ILogService and the base/log_service queue together: saving single and batch logs,
 * routing them by client type, user and log type, filling in names, and acking or denying
 * messages. seed empties the log tables and the lookup tables, adds user 100, org 200, app app1
 * and form bos_coderule, and sets the operator format to name+number. value and count read results
 * on the log database route, and printed captures System.out, where the ack and deny lines appear.
 */
package kd.bos.log.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.service.util.UserFormatCache;
import kd.bos.login.utils.log.OperateConfirmLog;
import kd.bos.mq.MQFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.standin.Runner;

class LogServiceTest {
    private final ILogService service = ServiceFactory.getService(ILogService.class);

    @BeforeEach
    void seed() {
        List<String> lines = new ArrayList<>();
        lines.add("login 100 200");
        for (String table : new String[] {"T_LOG_APP", "T_LOG_APP_OTHER", "T_LOG_OPERATION", "T_LOG_LOGIN",
                "T_LOG_SUPPERADMIN", "T_LOG_AUTHOP", "t_SEC_User", "t_ORG_ORG", "T_META_BIZAPP", "T_META_FORMDESIGN"}) {
            lines.add("sql delete from " + table);
        }
        lines.add("sql insert into t_SEC_User (FID, FNUMBER, FTRUENAME) values (100, 'zhang', 'Zhang San')");
        lines.add("sql insert into t_ORG_ORG (FID, FNUMBER, FNAME) values (200, 'hq', 'Head office')");
        lines.add("sql insert into T_META_BIZAPP (FID, FNUMBER, FNAME) values ('app1', 'base', 'Base')");
        lines.add("sql insert into T_META_FORMDESIGN (FID, FNAME, FBIZAPPID) values ('bos_coderule', 'Code rule', 'app1')");
        // Asserting status 0 stops the test at setup if a seed line fails, instead of running
        // against stale rows.
        assertEquals(0, Runner.run(lines.toArray(new String[0])));
        // With name+number, stored user names read the true name, a space, then the number.
        UserFormatCache.modifyUserFormat("name+number");
    }

    private static AppLogInfo log(long userId, String clientType, String opName) {
        AppLogInfo info = new AppLogInfo();
        info.setUserID(userId);
        info.setOrgID(200L);
        info.setClientType(clientType);
        info.setOpName(opName);
        return info;
    }

    private static String value(String sql) {
        // try-with-resources closes the DataSet. An empty result returns null, which assertNull
        // relies on.
        try (DataSet ds = DB.queryDataSet("test", DBRoute.log, sql)) {
            return ds.hasNext() ? ds.next().getString(0) : null;
        }
    }

    private static int count(String table, String where) {
        // where is pasted into the SQL as given; callers pass 1 = 1 to count every row.
        return Integer.parseInt(value("select count(*) from " + table + " where " + where));
    }

    /**
     * Replaces System.out with a buffer while action runs. finally restores the old stream even if
     * action throws, so later output is not lost.
     */
    private static String printed(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void webLogGetsNamesAndCutFields() {
        AppLogInfo info = log(100, "web", "save");
        info.setBizAppID("app1");
        info.setBizObjID("bos_coderule");
        // A 60-character IP and a 300-character description; the assertion expects them stored at
        // 50 and 255 characters.
        info.setClientIP(new String(new char[60]).replace('\0', '1'));
        info.setOpDescription(new String(new char[300]).replace('\0', 'd'));
        service.addLog(info);

        assertEquals("Zhang San zhang|Head office|Base|Code rule|50|255", value("select FUSERNAME || '|' || FORGNAME || '|' "
                + "|| FBIZAPPNAME || '|' || FBIZOBJNAME || '|' || LENGTH(FCLIENTIP) || '|' || LENGTH(FOPDESCRIPTIONE) from T_LOG_APP"));
    }

    @Test
    void logsAreRoutedByClientUserAndType() {
        // An openapi client goes to T_LOG_APP_OTHER, user 1 to T_LOG_SUPPERADMIN and log type 1 to
        // T_LOG_LOGIN, and none of them reaches T_LOG_APP.
        service.addLog(log(100, "openapi", "query"));
        service.addLog(log(1, "web", "delete"));
        AppLogInfo login = log(100, "web", "login");
        login.setLogType(1);
        service.addLog(login);

        assertEquals(1, count("T_LOG_APP_OTHER", "FOPNAMEE = 'query'"));
        assertEquals(1, count("T_LOG_SUPPERADMIN", "FUSERID = 1"));
        assertEquals(1, count("T_LOG_LOGIN", "FOPNAMEE = 'login'"));
        assertEquals(0, count("T_LOG_APP", "1 = 1"));
    }

    @Test
    void usersWithoutARowGetTheCodesTexts() {
        // Users 0 and -1, a user id with no row, and org -1 each get a fixed text in place of a
        // looked-up name.
        service.addLog(log(0, "web", "unknown"));
        service.addLog(log(-1, "web", "anonymous"));
        service.addLog(log(999, "web", "missing"));
        AppLogInfo anonymousOrg = log(100, "web", "anonymousorg");
        anonymousOrg.setOrgID(-1L);
        service.addLog(anonymousOrg);

        assertEquals("\u672a\u77e5\u7528\u6237", value("select FUSERNAME from T_LOG_APP where FOPNAMEE = 'unknown'"));
        assertEquals("\u533f\u540d\u7528\u6237", value("select FUSERNAME from T_LOG_APP where FOPNAMEE = 'anonymous'"));
        assertEquals("\u7528\u6237\u540d\u4e0d\u5b58\u5728", value("select FUSERNAME from T_LOG_APP where FOPNAMEE = 'missing'"));
        assertEquals("\u533f\u540d\u7ec4\u7ec7", value("select FORGNAME from T_LOG_APP where FOPNAMEE = 'anonymousorg'"));
    }

    @Test
    void oldEntityKeepsLogsOnlyWhenTheTenantOpensIt() {
        // The property is set only around the first add, and finally clears it, so the second add
        // runs with it off. T_LOG_APP receives both logs either way.
        System.setProperty("bos.svc.log.open.old", "true");
        try {
            service.addLog(log(100, "web", "opened"));
        } finally {
            System.clearProperty("bos.svc.log.open.old");
        }
        service.addLog(log(100, "web", "closed"));

        assertEquals(1, count("T_LOG_OPERATION", "FOPNAMEE = 'opened'"));
        assertEquals(0, count("T_LOG_OPERATION", "FOPNAMEE = 'closed'"));
        assertEquals(2, count("T_LOG_APP", "1 = 1"));
    }

    @Test
    void batchIsFilledFromTheRequestAndSentInThousands() {
        List<AppLogInfo> logs = new ArrayList<>();
        // 2300 empty logs. The service fills user, org, client type and time from the logged-in
        // request and sends them as 1000, 1000 and 300, giving three acks.
        for (int i = 0; i < 2300; i++) {
            logs.add(new AppLogInfo());
        }
        String out = printed(() -> service.addBatchLog(logs));

        assertEquals(3, out.split("acked", -1).length - 1);
        assertEquals(2300, count("T_LOG_APP", "FUSERID = 100 and FORGID = 200 and FCLIENTTYPE = 'web' and FOPTIME is not null"));
    }

    @Test
    void operationLogIsPublishedAloneWithoutDefaults() {
        AppLogInfo op = log(100, "web", "audit");
        // Log type 3 goes out as one message without defaults, so FOPTIME stays null while the row
        // is still saved.
        op.setLogType(3);
        String out = printed(() -> service.addLog(op));

        assertEquals(1, out.split("acked", -1).length - 1);
        assertNull(value("select FOPTIME from T_LOG_APP where FOPNAMEE = 'audit'"));
        assertEquals(1, count("T_LOG_APP", "FOPNAMEE = 'audit'"));
    }

    @Test
    void aRefusedSaveDeniesTheMessageWithoutAckingIt() {
        // The database refuses one row: a single log and a list of 1001 (saved in chunks of 1000) keep none.
        List<AppLogInfo> chunked = new ArrayList<>();
        for (int i = 0; i < 1001; i++) {
            // Only the second log carries the refused name, so one bad row must cost the whole
            // list.
            chunked.add(log(100, "web", i == 1 ? "refused" : "chunked"));
        }
        // The check constraint makes the database reject any row named refused.
        Runner.run(new String[] {"sql alter table T_LOG_APP add constraint T_LOG_APP_REFUSED check (FOPNAMEE <> 'refused')"});
        try {
            String one = printed(() -> service.addLog(log(100, "web", "refused")));
            // The list is published straight to the queue as one message, not through addBatchLog.
            String many = printed(() -> MQFactory.get().createSimplePublisher("base", "log_service").publish(chunked));

            assertTrue(one.contains(" denied") && !one.contains(" acked"), one);
            assertTrue(many.contains(" denied") && !many.contains(" acked"), many);
            assertEquals(0, count("T_LOG_APP", "1 = 1"));
        } finally {
            // Dropping the constraint in finally lets later tests insert any name.
            Runner.run(new String[] {"sql alter table T_LOG_APP drop constraint T_LOG_APP_REFUSED"});
        }
    }

    @Test
    void confirmationLogIsSavedByItsOwnPath() {
        // No time is set on the confirmation log, yet the row must have one, so the consumer fills
        // it while saving to T_LOG_AUTHOP.
        OperateConfirmLog confirm = new OperateConfirmLog();
        confirm.setUserID(100L);
        confirm.setOpName("confirm");
        MQFactory.get().createSimplePublisher("base", "log_service").publish(confirm);

        assertEquals(1, count("T_LOG_AUTHOP", "FUSERID = 100 and FOPNAMEE = 'confirm' and FOPTIME is not null"));
    }
}
