/*
 * Drives the warn-schedule editor by calling WarnScheduleEditPlugin's show through a call command,
 * then scripts field sets, clicks and dialog returns through run. Results are checked in the
 * transcript and in the tables read back with column. Before each test, seed loads
 * earlywarn_schedule.txt into the listed tables with the schedule list open. As the assertions
 * show, schedule ws1 is WS001, run daily at 08:30:00 from 2024-01-01, and orders PO-001 and PO-003
 * match its warn. The tests cover opening, copying and saving, field cascades and limits, dialog
 * parameters, the run-cycle text and manual runs with single, merged, grouped and capped messages.
 */
package kd.bos.designer.earlywarn.schedule;

import static kd.bos.standin.Scenarios.column;
import static kd.bos.standin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenarios;

/** The jobs of the warn schedule editor, run from the runner on the data the scenario earlywarn_schedule seeds. */
class WarnScheduleEditTest {
    /**
     * Opens the editor for app app_pur; callers append the schedule id (empty for a new one), a
     * copy flag and a final null argument.
     */
    private static final String OPEN = "call kd.bos.designer.earlywarn.schedule.WarnScheduleEditPlugin show \"app_pur\" ";
    /**
     * Receiver-dialog return holding one user, 1001, and one role, r_buyer.
     */
    private static final String RECEIVERS = "return [{\"type\":\"user\",\"receivers\":[{\"receiverTypeObj\":\"User\",\"id\":\"1001\","
            + "\"name\":\"张三\"}]},{\"type\":\"role\",\"receivers\":[{\"receiverTypeObj\":\"Role\",\"id\":\"r_buyer\",\"name\":\"采购主管\"}]}]";

    @BeforeEach
    void seed() throws IOException {
        // the editor opens over the schedules' list
        Scenarios.seed("earlywarn_schedule.txt", new String[] {
                "T_META_BIZAPP", "T_META_FORMDESIGN", "t_SEC_User", "t_ORG_ORG", "T_PERM_ROLE", "T_PERM_USERROLE",
                "T_EW_PURCHASEORDER", "T_EW_EARLYWARN", "T_EW_WARNSCHEDULE", "T_EW_ENGINELOG", "T_EW_ENGINELOGENTRY",
                "T_LOG_APP", "T_SEC_USERPOSITION"}, "list bos_warnschedule");
    }

    @Test
    void opensBlankForTheAppTheStoredScheduleAndACopy() {
        // Opens a blank schedule for the app, then ws1, then ws1 with the copy flag true. The copy
        // has _copy and _复制 appended to its number and name.
        String out = run(OPEN + "\"\" false null", "show", "close", OPEN + "\"ws1\" false null", "show", "close",
                OPEN + "\"ws1\" true null", "show", "close");

        assertTrue(out.contains("number= name= biz_app=采购管理 early_warn=null"), out);
        assertTrue(out.contains("number=WS001 name=大额订单提醒 biz_app=采购管理 early_warn=大额采购订单"), out);
        // The stored condition is shown on filtergrid against data source ew_purchaseorder.
        assertTrue(out.contains("filter grid filtergrid on ew_purchaseorder: [amount > 1000]"), out);
        assertTrue(out.contains("msg_receiver=李四, 采购主管"), out);
        assertTrue(out.contains("number=WS001_copy name=大额订单提醒_复制"), out);
    }

    @Test
    void savesAFilledScheduleWithItsPlanAndLog() {
        // The first save comes before any number is set and gives the number tip. The later fields
        // make a daily 07:00:00 schedule and btn_sync sends it to the scheduler. Save-and-copy
        // stores WS002 and opens WS002_copy; save-and-new stores that copy and opens a blank form.
        String out = run(OPEN + "\"\" false null", "set early_warn ew1", "click btn_save", "set number WS002",
                "set name 日报", "set msg_title 日报", "set msg_type messagecenter", "click msg_receiver", RECEIVERS, "click msg_single_content",
                "return {\"text\":\"订单{billno}\"}", "set period_type day", "set run_time 07:00:00", "click btn_sync",
                "click btn_save_and_copy", "show", "click btn_save_and_new", "show", "close");

        assertTrue(out.contains("tip: 请输入监控方案编码。"), out);
        // Daily at 07:00:00 becomes the Quartz cron 0 0 7 * * ?: second 0, minute 0, hour 7, any
        // day of month, any month, and no weekday.
        assertTrue(out.contains("[scheduler] plan WS002 \"0 0 7 * * ?\""), out);
        assertTrue(out.contains("success: 成功同步至调度中心。"), out);
        assertTrue(out.contains("number=WS002_copy name=日报_复制"), out);
        // The form opened by save-and-new has no app, unlike the blank form opened for app_pur.
        assertTrue(out.contains("number= name= biz_app=null early_warn=null"), out);
        assertEquals(Arrays.asList("WS001", "WS002", "WS002_copy"), column("select FNUMBER from T_EW_WARNSCHEDULE order by FNUMBER"));
        assertEquals(Arrays.asList("保存成功。", "保存成功。", "保存成功。"), column("select FOPDESCRIPTIONE from T_LOG_APP"));
    }

    @Test
    void fieldChangesResetCapAndShowWhatDependsOnThem() {
        // The f7 lookup for early_warn is filtered to the app. Changing early_warn after msg_type
        // was set clears msg_type with a tip, and changing biz_app clears early_warn. A 90-minute
        // repeat is refused with the 59-minute tip, a week period gives the every-week tip, and
        // each range type shows its own field.
        String out = run(OPEN + "\"\" false null", "f7 early_warn", "set early_warn ew2", "set msg_type sms",
                "set early_warn ew1", "show", "set biz_app app_inv", "show", "set period_type minute", "set period_repeat 90",
                "set period_type week", "set range_type date_range", "set range_type from_start_date", "close", "answer Yes");

        assertTrue(out.contains("f7 early_warn: list warn_earlywarn filter [biz_app_id = app_pur] {pagetype=extend, refappid=app_pur}"), out);
        // Once an early warn is set, the group-field combo lists the fields of its data source.
        assertTrue(out.contains("combo msg_group_field: id (id), billno (billno), amount (amount), org (org)"), out);
        assertTrue(out.contains("tip: 预警对象已修改，请重新设置预警内容。"), out);
        assertTrue(out.contains("early_warn=大额采购订单") && out.contains("msg_type= "), out);
        assertTrue(out.contains("biz_app=库存管理 early_warn=null"), out);
        assertTrue(out.contains("tip: 重复时间单位为分钟，最多只能每59分钟重复执行。"), out);
        assertTrue(out.contains("tip: 重复时间单位为周，暂只支持每周重复执行。"), out);
        assertTrue(out.contains("shown: monitor_time_range"), out);
        assertTrue(out.contains("shown: monitor_start_time"), out);
    }

    @Test
    void dialogsOpenWithTheSchedulesValuesAndKeepWhatTheyReturn() {
        // msg_merge_content is clicked before any early warn is set and only gives the select tip.
        // The period dialog then returns a weekly cycle on MON and FRI with runTime 32400 seconds,
        // shown as 09:00:00 because 32400 / 3600 = 9.
        String out = run(OPEN + "\"\" false null", "click msg_merge_content", "set early_warn ew1", "click monitor_period",
                "return {\"rangeType\":\"from_start_date\",\"startDate\":\"2024-07-01\",\"periodType\":\"week\",\"periodValue\":\"MON,FRI\","
                        + "\"runTime\":32400,\"periodRepeat\":1}",
                "click msg_receiver", RECEIVERS, "click msg_single_content",
                "return {\"text\":\"订单{billno}\",\"isQuickProcessing\":true}", "click msg_merge_content",
                "return {\"text\":\"共{totalCount}张\"}", "show", "close", "answer Yes");

        assertTrue(out.contains("tip: 请选择监控方案对应的业务预警对象。"), out);
        assertTrue(out.contains("opened form bos_warnschedule_period {period={"), out);
        // The receiver dialog gets the data source and an empty selection, since no receivers were
        // chosen yet.
        assertTrue(out.contains("opened form bos_warnscheme_receiver {dataSource=ew_purchaseorder, selected=[]}"), out);
        assertTrue(out.contains("\"id\":\"org.name\""), out);
        assertTrue(out.contains("opened form bos_ws_message_edit {fieldTree={\"children\":[{\"children\":[],\"data\":null,\"id\":\"totalCount\""), out);
        // msg_quick stays false in the summary although the single-content dialog returned
        // isQuickProcessing true.
        assertTrue(out.contains("param_isMergeSendMessage=true, param_isQuickProcessing=false"), out);
        assertTrue(out.contains("monitor_period=从2024-07-01开始，每周星期一,星期五 09:00:00执行"), out);
        assertTrue(out.contains("msg_receiver=张三, 采购主管 msg_single_content=订单{billno} msg_merge_content=共{totalCount}张 msg_quick=false"), out);
    }

    @Test
    void theRunCycleIsDescribedWithItsNextRunsAndChecked() {
        // Switching to a date range and clearing end_date leaves the cycle incomplete, so the save
        // gives a tip. Setting an end date but clearing start_date gives the same tip again, and
        // neither save reaches the scheduler.
        String out = run(OPEN + "\"ws1\" false null", "show", "set range_type date_range", "set end_date", "click btn_save",
                "set end_date 2099-12-31", "set start_date", "click btn_save", "close", "answer Yes");

        assertTrue(out.contains("monitor_period=从2024-01-01开始，每天 08:30:00执行\r\n预计最近十次的执行时间：\r\n"), out);
        // Counts the ten listed next run times, each a date at 08:30:00 at the start of a line.
        assertEquals(10, out.split("\n\\d{4}-\\d\\d-\\d\\d 08:30:00", -1).length - 1, out);
        assertEquals(2, out.split("tip: 请完整设置执行周期", -1).length - 1, out);
        assertFalse(out.contains("[scheduler]"), out);
    }

    @Test
    void aManualRunSendsTheWarningsAndLogsTheRun() {
        // Four manual runs: single messages, one merged message, merged messages grouped by
        // org.name with a head-and-table JSON template, and a last run with the title cleared,
        // which fails. The engine log records three successes and then a failure.
        String out = run(OPEN + "\"ws1\" false null", "click btn_run", "set msg_merge true", "click msg_merge_content",
                "return {\"text\":\"共{totalCount}张：{billno}\"}", "click btn_run", "set msg_group_field org.name",
                "click msg_merge_content", "return {\"text\":\"{\\\"messageHead\\\":\\\"{org.name}\\\",\\\"tableColumns\\\":"
                        + "[{\\\"field\\\":\\\"billno\\\",\\\"name\\\":\\\"单号\\\"}]}\"}", "click btn_run", "set msg_title", "click btn_run",
                "close");

        // One message per matching order; amounts print with ten decimals, and {remark} is left in
        // the text unreplaced.
        assertTrue(out.contains("to [1002, 1003, 1004]: 大额采购订单提醒\n    订单PO-001金额1500.0000000000，华东公司，采购员张三，"
                + "状态已提交，交货2024-05-01{remark}"), out);
        assertTrue(out.contains("订单PO-003金额2300.5000000000，华南公司，采购员李四，状态已审核，交货2024-05-03{remark}"), out);
        // The merged template turns {totalCount} into 2 and {billno} into both numbers joined by a
        // full-width comma.
        assertTrue(out.contains("共2张：PO-001，PO-003"), out);
        // A JSON template becomes, for each org group, an HTML paragraph with the org name and a
        // table with the chosen columns.
        assertTrue(out.contains("<p>(华南公司)</p><table border=\"1\"><tr><th>单号</th></tr><tr><td>PO-003</td></tr></table>"), out);
        assertTrue(out.contains("success: 手动执行成功。"), out);
        assertTrue(out.contains("error: 手动执行失败，原因为：预警方案执行过程中标题、内容或接收人的字段值为空"), out);
        assertEquals(Arrays.asList("Success", "Success", "Success", "Failure"), column("select FSTATUS from T_EW_ENGINELOG order by FID"));
        assertTrue(column("select FMSG from T_EW_ENGINELOGENTRY").stream().anyMatch(m -> m.startsWith("发送预警消息结束，共发送消息2条")));
    }

    @Test
    void aPlainMergedTemplateThatBeginsWithAMacroIsNoHeadAndTable() {
        // The text starts with a brace but is a macro, not JSON, so {warnSchedule.number} becomes
        // WS001 and the bill list follows it.
        String out = run(OPEN + "\"ws1\" false null", "set msg_merge true", "click msg_merge_content",
                "return {\"text\":\"{warnSchedule.number}共{totalCount}张：{billno}\"}", "click btn_run", "close");

        assertTrue(out.contains("WS001共2张：PO-001，PO-003"), out);
    }

    @Test
    void savingKeepsWhichWeekOfTheMonthTheCycleRunsOn() {
        // SQL rewrites the stored period to a monthly cycle on FRI with whichNumber L before the
        // editor opens ws1.
        String out = run("sql update T_EW_WARNSCHEDULE set FDATA = replace(FDATA, '\"periodType\":\"day\"', "
                        + "'\"periodType\":\"month\",\"periodValues\":[{\"value\":\"FRI\"}],\"whichNumber\":\"L\"')",
                OPEN + "\"ws1\" false null", "click btn_save", "close", OPEN + "\"ws1\" false null", "show", "close");

        // In Quartz cron, 6L in the day-of-week field means the last Friday of the month, since
        // Sunday is 1. 1/1 means every month starting in January, and day-of-month is ? because
        // the weekday decides.
        assertTrue(out.contains("[scheduler] plan WS001 \"0 30 8 ? 1/1 6L\""), out);
        assertTrue(out.contains("monitor_period=从2024-01-01开始，每月最后一个星期五 08:30:00执行"), out);
    }

    @Test
    void aValidCycleFromThePeriodDialogGivesNoTip() {
        // runTime 36000 seconds is 10:00:00, and the start date 2030-01-02 lies ahead.
        String cycle = "return {\"rangeType\":\"from_start_date\",\"startDate\":\"2030-01-02\",\"runTime\":36000,";
        // Each dialog return carries its own periodRepeat. The last, a daily cycle with 3, is what
        // show prints, and no step gives a tip.
        String out = run(OPEN + "\"ws1\" false null", "set period_repeat 3", "click monitor_period",
                cycle + "\"periodType\":\"week\",\"periodValue\":\"MON\",\"periodRepeat\":1}", "click monitor_period",
                cycle + "\"periodType\":\"day\",\"periodRepeat\":3}", "show", "close", "answer Yes");

        assertFalse(out.contains("tip:"), out);
        assertTrue(out.contains("period_type=day period_repeat=3"), out);
    }

    @Test
    void closingAChangedScheduleAsksFirst() {
        // Closing the unchanged form needs no answer. After the rename, answering No keeps the
        // form open, and the second close with Yes closes it, so two closes and two confirms
        // appear.
        String out = run(OPEN + "\"ws1\" false null", "close", OPEN + "\"ws1\" false null", "set name 改名", "close",
                "answer No", "close", "answer Yes");

        assertEquals(2, out.split("closed form bos_warnschedule_detail", -1).length - 1, out);
        assertEquals(2, out.split("confirm: 检测到您有更改内容，是否不保存直接退出？", -1).length - 1, out);
    }

    @Test
    void messagesToOtherChannelsKeepTheirExternalReceivers() {
        // msg_type names two channels; the external receiver is given by phone only.
        String out = run(OPEN + "\"ws1\" false null", "set msg_type messagecenter,sms", "click msg_receiver",
                "return [{\"type\":\"user\",\"receivers\":[{\"receiverTypeObj\":\"User\",\"id\":\"1001\"}]},{\"type\":\"external_person\","
                        + "\"receivers\":[{\"receiverTypeObj\":\"ExternalPerson\",\"id\":\"13800000000\",\"relation\":\"phone\"}]}]",
                "click btn_run", "close");

        // Each channel sends once per order, so twice, with an empty user list and the phone
        // passed as an option. Only the sms send carries noSaveMessage.
        assertEquals(2, out.split("via sms to \\[] \\{phones=\\[13800000000], noSaveMessage=true}", -1).length - 1, out);
        assertEquals(2, out.split("via messagecenter to \\[] \\{phones=\\[13800000000]}", -1).length - 1, out);
    }

    @Test
    void everyOrgFieldOfARowGetsTheMessageBesideAnEmptyTypeAndACustomReceiver() {
        // User 1001 is placed in org 100 and user 1002 in org 101, and 101 gets 100 as its parent.
        // The new schedule on app_inv uses ew3 with a role entry holding no receivers, relation
        // receivers on each row's id and parent org fields, and a custom receiver.
        String out = run("sql insert into T_SEC_USERPOSITION (FUSERID, FDPTID) values (1001, 100), (1002, 101)",
                "sql update t_ORG_ORG set FPARENT = 100 where FID = 101", OPEN.replace("app_pur", "app_inv") + "\"\" false null",
                "set early_warn ew3", "set number WS009", "set name 组织", "set msg_title 组织提醒", "set msg_type messagecenter",
                "set period_type day", "set run_time 07:00:00", "click msg_receiver", "return [{\"type\":\"role\",\"receivers\":[]},"
                        + "{\"type\":\"relation\",\"receivers\":[{\"receiverTypeObj\":\"RelationPerson\",\"field\":\"id\",\"relationshipType\":\"org\"},"
                        + "{\"receiverTypeObj\":\"RelationPerson\",\"field\":\"parent\",\"relationshipType\":\"org\"}]},"
                        + "{\"type\":\"custom_receiver\",\"receivers\":[{\"receiverTypeObj\":\"CustomReceiver\",\"id\":\"custom_receiver\"}]}]",
                "click msg_single_content", "return {\"text\":\"{name}\"}", "click btn_run", "close");

        // Each row gets its own message, sent to the users found through that row's org fields.
        assertTrue(out.contains("to [1001]: 组织提醒\n    华东公司"), out);
        assertTrue(out.contains("to [1001, 1002]: 组织提醒\n    华南公司"), out);
        assertTrue(out.contains("success: 手动执行成功。"), out);
    }

    @Test
    void aMergedMessageNamesAtMostTheSetNumberOfRows() {
        // This property caps how many rows a merged message names. With 1, only PO-001 is listed
        // and followed by an ellipsis, while totalCount still gives 2.
        System.setProperty("earlywarn_merge_message_counts", "1");
        try {
            String out = run(OPEN + "\"ws1\" false null", "set msg_merge true", "click msg_merge_content",
                    "return {\"text\":\"共{totalCount}张：{billno}\"}", "click btn_run", "close");

            assertTrue(out.contains("共2张：PO-001..."), out);
        } finally {
            // Cleared in finally so the cap does not reach tests that run later in the same JVM.
            System.clearProperty("earlywarn_merge_message_counts");
        }
    }
}
