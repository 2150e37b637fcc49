/*
 * Runs the operation-log Elasticsearch features against an ElasticsearchServer started on a free
 * local port, logged in as tenant t1 and account acct1. settings builds the scenario line that
 * stores the log.es.properties JSON with host, port, schema, empty credentials and an index
 * template. The tests cover the init item that creates this month's index from bos_log_index, logs
 * written to that index and paged on bos_log_es_search, a search with no settings, and a log the
 * stopped server refuses.
 */
package kd.bos.log.formplugin;

import static kd.bos.standin.Scenarios.column;
import static kd.bos.standin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.ElasticsearchServer;

class LogElasticsearchTest {
    /**
     * "log-" then tenant t1, account acct1, the current year and month, and "-1", e.g.
     * "log-t1-acct1-<yyyy-MM>-1".
     */
    private static final String INDEX = "log-t1-acct1-" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM")) + "-1";
    private int port;

    @BeforeEach
    void seed() throws IOException {
        // Port 0 asks for any free port; the chosen one is kept for settings.
        port = ElasticsearchServer.start(0);
        run("login 100 200 t1 acct1", "sql delete from t_log_index", "sql delete from T_LOG_APP", "sql delete from t_SEC_User",
                "sql delete from t_ORG_ORG", "sql insert into t_SEC_User (FID, FNUMBER, FTRUENAME, FUSERNAME) values "
                        + "(100, 'zhang', 'Zhang San', 'zhangsan'), (101, 'li', 'Li Si', 'lisi')",
                "sql insert into t_ORG_ORG (FID, FNUMBER, FNAME) values (200, 'hq', 'HQ')");
    }

    @AfterEach
    void settingsOff() {
        // Clears the settings, the index rows, the request context's tenant and account, and stops
        // the server, so the next seed can start a fresh one.
        System.clearProperty("log.es.properties");
        run("sql delete from t_log_index");
        RequestContext.get().setTenantId("");
        RequestContext.get().setAccountId("");
        ElasticsearchServer.stop();
    }

    private String settings(String indexTemplate) {
        // Each \\\" becomes \" in the scenario line, which the runner reads as a quote inside its
        // string argument, so the property value is plain JSON.
        return "call java.lang.System setProperty \"log.es.properties\" \"{\\\"host\\\":\\\"localhost\\\",\\\"port\\\":" + port
                + ",\\\"schema\\\":\\\"http\\\",\\\"userName\\\":\\\"\\\",\\\"passwd\\\":\\\"\\\",\\\"indexTep\\\":\\\"" + indexTemplate + "\\\"}\"";
    }

    @Test
    void theInitItemMakesThisMonthsIndexOnlyForThisTenantAndAccount() {
        String none = run("list bos_log_index", "close");
        // A template for another tenant shows the button, but a click is refused with a mismatch
        // tip.
        String other = run(settings("log-other-*"), "list bos_log_index", "click inites", "close");
        // These settings have no userName or passwd keys; the button is first hidden and then
        // shown.
        String noUser = run("call java.lang.System setProperty \"log.es.properties\" \"{\\\"host\\\":\\\"localhost\\\",\\\"port\\\":" + port
                + ",\\\"schema\\\":\\\"http\\\",\\\"indexTep\\\":\\\"log-t1-acct1-*\\\"}\"", "list bos_log_index", "close");
        // A matching template creates the index; after that the list hides the button.
        String made = run(settings("log-t1-acct1-*"), "list bos_log_index", "click inites", "show", "close", "list bos_log_index", "close");

        assertTrue(none.contains("hidden: inites") && !none.contains("shown: inites"), none);
        assertTrue(other.contains("shown: inites\n> click inites\n  tip: 操作日志ES配置信息索引创建模板租户id和数据中心id与当前环境不匹配，请联系管理员处理。"), other);
        assertTrue(noUser.contains("opened list bos_log_index\n  hidden: inites\n  shown: inites"), noUser);
        assertTrue(made.contains("row 1") && made.contains(": name=" + INDEX + " createtime="), made);
        assertTrue(made.endsWith("opened list bos_log_index\n  hidden: inites\n> close\n  closed list bos_log_index\n"), made);
        // One index row with status 1 and strategy 0.
        assertEquals(Collections.singletonList(INDEX + ":1:0"), column("select FNAME || ':' || FSTATUS || ':' || FSTRATEGY from t_log_index"));
    }

    @Test
    void logsGoToTheActiveIndexWithTheirNamesAndTheSearchPagePagesThroughThem() {
        StringBuilder batch = new StringBuilder("call kd.bos.log.api.ILogService addBatchLog [{\"userID\":101,\"orgID\":200,\"opName\":\"audit2\"}");
        // These ten entries name no user or org; the grid lists them under the logged-in Zhang San
        // and HQ.
        for (int i = 3; i <= 12; i++) {
            batch.append(",{\"opName\":\"save").append(i).append("\"}");
        }
        String out = run(settings("log-t1-acct1-*"), "list bos_log_index", "click inites", "close",
                "call kd.bos.log.api.ILogService addLog {\"userID\":100,\"orgID\":200,\"clientType\":\"web\",\"opName\":\"save1\"}",
                batch.append("]").toString(), "menu bos_log_es_search", "set pageselect 1", "click next", "click next", "click next",
                "click previous", "search searchap [{\"fieldName\":[\"userName\",\"account\"],\"value\":[\"lisi\"]}]",
                "set end_date 2020-01-01 00:00:00", "set start_date", "click refresh", "click goback", "tab bos_log_es_search",
                "click goback", "close", "close");

        // Nothing went to T_LOG_APP; all 12 logs reached the index.
        assertEquals(Collections.singletonList("0"), column("select count(*) from T_LOG_APP"));
        assertTrue(out.contains("label total_num_new: 共12条\n  label totalpage: 共1页"), out);
        assertTrue(out.contains("grid entryentity row 11: username=Zhang San account=zhangsan number=zhang orgname=HQ "), out);
        // Choosing page size option 1 splits the 12 logs into 3 pages of 5, newest first, so
        // save12 leads page 1 and save7 leads page 2.
        assertTrue(out.contains("> set pageselect 1\n  loading: 正在加载...\n  label totalpage: 共3页\n  grid entryentity data: 5 row(s)\n"
                + "  grid entryentity row 0: username=Zhang San account=zhangsan number=zhang orgname=HQ bizappname=空应用 bizobjname=空对象 opname=save12 "), out);
        assertTrue(out.contains("> click next\n  label pagenum: 2\n  grid entryentity data: 5 row(s)\n  grid entryentity row 0: username=Zhang San account=zhangsan number=zhang orgname=HQ bizappname=空应用 bizobjname=空对象 opname=save7 "), out);
        assertTrue(out.contains("> click next\n  label pagenum: 3\n  grid entryentity data: 2 row(s)\n  grid entryentity row 0: username=Li Si "), out);
        // A third next on the last page changes nothing; previous returns to page 2.
        assertTrue(out.contains("> click next\n> click previous\n  label pagenum: 2\n  grid entryentity data: 5 row(s)\n  grid entryentity row 0: username=Zhang San account=zhangsan number=zhang orgname=HQ bizappname=空应用 bizobjname=空对象 opname=save7 "), out);
        // The search on lisi over user name and account finds only the audit2 log.
        assertTrue(out.contains("label pagenum: 1\n  label total_num_new: 共1条\n  label totalpage: 共1页\n  grid entryentity data: 1 row(s)\n"
                + "  grid entryentity row 0: username=Li Si account=lisi "), out);
        // An end date before the start date is refused; clearing the start date then gives the
        // empty-range tip.
        assertTrue(out.contains("tip: 结束时间需要大于起始时间。"), out);
        assertTrue(out.contains("tip: 时间筛选条件范围不能为空。"), out);
        assertTrue(out.contains("> click goback\n  opened list bos_log_operation\n"), out);
        // The first goback opens the operation log list, and the second only activates it.
        assertTrue(out.contains("> click goback\n  activated list bos_log_operation\n"), out);

        // With the index marked status 0, the page finds no rows and hides the total.
        out = run("sql update t_log_index set FSTATUS = '0'", "menu bos_log_es_search", "close");
        assertTrue(out.contains("label total_num_new: 共0条\n  label totalpage: 共1页\n  hidden: total_num_new\n  grid entryentity data: 0 row(s)"), out);
    }

    @Test
    void withoutSettingsTheSearchPageFindsNothingAndASearchIsRefused() {
        // With no settings, the page shows no rows and refuses the search with a tip.
        String out = run("menu bos_log_es_search", "search searchap [{\"fieldName\":[\"opName\"],\"value\":[\"save\"]}]", "close");

        assertTrue(out.contains("hidden: total_num_new\n  grid entryentity data: 0 row(s)"), out);
        assertTrue(out.contains("tip: 客户未配置操作日志所需Elasticsearch信息，日志查询请通过‘操作日志’菜单入口查询。"), out);
    }

    @Test
    void aLogTheIndexDoesNotTakeIsDeniedAndNotSavedElsewhere() {
        // The index is created, then the server is stopped before the log is added.
        String out = run(settings("log-t1-acct1-*"), "list bos_log_index", "click inites", "close",
                "call kd.bos.standin.ElasticsearchServer stop",
                "call kd.bos.log.api.ILogService addLog {\"userID\":100,\"orgID\":200,\"clientType\":\"web\",\"opName\":\"lost\"}");

        // The log message is denied and never acked.
        assertTrue(out.matches("(?s).*message \\d+ denied.*"), out);
        assertFalse(out.matches("(?s).*message \\d+ acked.*"), out);
        // A denied log is not written to T_LOG_APP instead.
        assertEquals(Collections.singletonList("0"), column("select count(*) from T_LOG_APP"));
    }
}
