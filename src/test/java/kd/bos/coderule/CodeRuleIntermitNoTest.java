/*
 * Drives the checker for gaps (skipped serial numbers) in code rules, both through scripted UI
 * sessions and by direct calls. It then reads t_cr_coderuleintermitno and T_LOG_APP back to
 * confirm which gaps were stored and logged. Every test starts from the rows written by seed, so
 * each expected serial list is worked out from them. Rule 101 numbers users as U plus four digits,
 * and rule 102 numbers orgs as ORG, a dash and three digits. Scripts passed to run execute in
 * order, and their printed output is matched by substring.
 */
package kd.bos.coderule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.bos.standin.Scenarios.column;
import static kd.bos.standin.Scenarios.run;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.coderule.util.intermitno.IntermitNoDetectDTO;
import kd.bos.coderule.util.intermitno.IntermitNoDetectUtil;
import kd.bos.standin.Runner;

class CodeRuleIntermitNoTest {

    @BeforeEach
    void seed() {
        // Wipes every table the checks read or write before inserting, so gaps, logs or max
        // serials left by an earlier test cannot change the expected lists.
        List<String> lines = new ArrayList<>();
        lines.add("login 100 200");
        for (String table : new String[] {"t_cr_coderule", "t_cr_coderuleentry", "t_cr_coderulemaxserial",
                "t_cr_coderuleintermitno", "t_SEC_User", "t_ORG_ORG", "T_LOG_APP", "T_META_FORMDESIGN"}) {
            lines.add("sql delete from " + table);
        }
        lines.add("sql insert into T_META_FORMDESIGN (FID, FNAME, FBIZAPPID) values ('bos_coderule_intermitno', 'gaps', 'bos'), "
                + "('bos_user', 'users', 'bos'), ('bos_org', 'orgs', 'bos')");
        // Both rules are enabled with FISNONBREAK set; only 102 has FISFAST set, which the list
        // later shows as a tag in front of its name.
        lines.add("sql insert into t_cr_coderule (FID, FNAME, FENABLE, FISNONBREAK, FISFAST, FBIZOBJECTID) values "
                + "('101', 'Users', '1', '1', '0', 'bos_user'), ('102', 'Orgs', '1', '1', '1', 'bos_org')");
        lines.add("sql insert into t_cr_coderuleentry (FENTRYID, FID, FSEQ, FATTRIBUTETYPE, FVALUEATRIBUTE, FLENGTH, FINITIAL, "
                + "FSTEP, FISSPLITSIGN, FSPLITSIGNENTRY) values (1, '101', 1, '1', 'U', 0, 0, 0, '0', ''), "
                + "(2, '101', 2, '4', '', 4, 1, 1, '0', ''), (3, '102', 1, '1', 'ORG', 0, 0, 0, '1', '-'), "
                + "(4, '102', 2, '4', '', 3, 1, 1, '0', '')");
        // For rule 101, users U0001, U0002, U0004 and U0007 leave serials 3, 5 and 6 unused below
        // the highest used number, 7.
        lines.add("sql insert into t_SEC_User (FID, FNUMBER, FTRUENAME) values (100, 'zhang', 'Zhang'), "
                + "(1001, 'U0001', 'A'), (1002, 'U0002', 'B'), (1004, 'U0004', 'D'), (1007, 'U0007', 'G')");
        // For rule 102, orgs ORG-001 and ORG-003 leave 2 open, and the recorded max serial of 4
        // lies above the highest existing number 3, so 4 is a gap as well.
        lines.add("sql insert into t_ORG_ORG (FID, FNUMBER, FNAME) values (200, 'ORG-001', 'HQ'), (203, 'ORG-003', 'Branch')");
        lines.add("sql insert into t_cr_coderulemaxserial (FID, FCODERULEID, FSORTITEMVALUE, FMAXSERIAL) values (1, '102', '', 4)");
        // The seed asserts that the runner returns 0 for the whole script before any test body
        // runs.
        assertEquals(0, Runner.run(lines.toArray(new String[0])));
    }

    /**
     * Returns one rule's stored gap serials as strings in ascending order; the id is spliced into
     * the SQL text, and callers pass only fixed literal ids.
     */
    private static List<String> serials(String ruleId) {
        return column("select FSERIAL from t_cr_coderuleintermitno where FCODERULEID = '" + ruleId + "' order by FSERIAL");
    }

    @Test
    void manualCheckRecordsTheGapsAndViewsThem() {
        // Viewing before a manual check only shows a tip; after the check, the same button opens
        // the gap list filtered to the new row ids.
        String out = run("open bos_intermitno_util selectedCodeRuleIds=101,102", "click view_data_btn",
                "click man_check_btn", "click view_data_btn", "show");

        assertTrue(out.contains("tip: 未执行手动检测!"), out);
        assertTrue(out.contains("shown: man_over_pane"), out);
        assertEquals(java.util.Arrays.asList("3", "5", "6"), serials("101"));
        assertEquals(java.util.Arrays.asList("2", "4"), serials("102"));
        assertTrue(out.contains("opened list bos_coderule_intermitno filter [id in ["), out);
        // The five rows are the three gaps of 101 plus the two of 102.
        assertTrue(out.contains("5 row(s)"), out);
    }

    @Test
    void checkWithoutRulesOnlyTips() {
        // With no rule ids passed to the form, both the manual and the automatic check stop at the
        // same tip, and no job reaches the scheduler.
        String out = run("open bos_intermitno_util", "click man_check_btn", "set radiogroup auto", "click auto_check_btn", "close");

        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one equals
        // the number of occurrences even when the text ends with one; two tips give three pieces.
        assertEquals(2, out.split("tip: 未选择编码规则!", -1).length - 1, out);
        assertTrue(!out.contains("[scheduler]"), out);
        assertTrue(serials("101").isEmpty());
    }

    @Test
    void aSecondCheckReusesTheRecordedGaps() {
        IntermitNoDetectDTO first = IntermitNoDetectUtil.checkCodeRuleIntermitNo("101");
        IntermitNoDetectDTO second = IntermitNoDetectUtil.checkCodeRuleIntermitNo("101");

        // The second run finds all three gaps already stored, reports none as lost, and adds no
        // duplicate rows.
        assertEquals(3, first.getLostIntermitIds().size());
        assertTrue(second.getLostIntermitIds().isEmpty());
        assertEquals(first.getAllIntermitIds(), second.getAllIntermitIds());
        assertEquals(java.util.Arrays.asList("3", "5", "6"), serials("101"));
    }

    @Test
    void gapsAreCountedApartForEachSortItem() {
        // Entry 5 is a one-character sort item (attribute type 3) ended by a dash, and entry 6 is
        // a three-digit serial, so each prefix keeps its own sequence.
        run("sql insert into t_cr_coderule (FID, FNAME, FENABLE, FISNONBREAK, FBIZOBJECTID) values ('103', 'Sorted', '1', '1', 'bos_user')",
                "sql insert into t_cr_coderuleentry (FENTRYID, FID, FSEQ, FATTRIBUTETYPE, FLENGTH, FISSORTITEM, FISSPLITSIGN, "
                        + "FSPLITSIGNENTRY, FINITIAL, FSTEP) values (5, '103', 1, '3', 1, '1', '1', '-', 0, 0), "
                        + "(6, '103', 2, '4', 3, '0', '0', '', 1, 1)",
                "sql insert into t_SEC_User (FID, FNUMBER) values (2001, 'A-001'), (2003, 'A-003'), (2102, 'B-002')");

        IntermitNoDetectUtil.checkCodeRuleIntermitNo("103");

        // A-001 and A-003 leave 2 open under A; B-002 leaves 1 open under B.
        assertEquals(java.util.Arrays.asList("A:2", "B:1"), column("select FSORTITEMVALUE || ':' || FSERIAL from "
                + "t_cr_coderuleintermitno where FCODERULEID = '103' order by FSORTITEMVALUE"));
    }

    @Test
    void automaticCheckHandsOneJobPerRuleToTheScheduler() {
        // Switching the radio group to manual and back to auto checks that the panes swap on each
        // change, ending with the auto result pane shown.
        String out = run("open bos_intermitno_util selectedCodeRuleIds=101,102", "set radiogroup auto",
                "click auto_check_btn", "set radiogroup man", "set radiogroup auto");

        // There is one scheduler line per selected rule, so two lines for 101 and 102.
        assertEquals(2, out.split("\\[scheduler]", -1).length - 1, out);
        assertTrue(out.contains("IntermitNoDetectTask {codeRuleId=102}"), out);
        assertTrue(out.endsWith("  shown: auto_over_pane\n  hidden: man_check_pane\n"), out);
    }

    @Test
    void aNewGapFromTheRulesListIsPresetCheckedAndLogged() {
        // Gap 3 already exists for rule 101, so saving 3 again must be refused as a duplicate.
        run("sql insert into t_cr_coderuleintermitno (FID, FCODERULEID, FSORTITEMVALUE, FSERIAL, FSEQSEGMENTENTRYID) "
                + "values (9003, '101', '_split_', 3, '')");
        // Serial 0 is rejected as invalid, 3 as already recorded, and 9 is stored; only the
        // successful save writes a log row and closes the form.
        String out = run("list bos_coderule_intermitno coderuleid=101", "op new", "show", "set serial 0", "op save",
                "set serial 3", "op save", "set serial 9", "op save");

        // A new row opened from a list filtered by rule gets that rule preset, with its rule and
        // sort item fields locked.
        assertTrue(out.contains("fields: id=0 coderuleid=Users"), out);
        assertTrue(out.contains("disabled: coderuleid, sortitemvalue1"), out);
        assertTrue(out.contains("error: 请输入有效的“断号”。"), out);
        assertTrue(out.contains("error: 该“断号”在断号表中已存在。"), out);
        assertTrue(out.contains("closed form bos_coderule_intermitno"), out);
        assertEquals(java.util.Arrays.asList("3", "9"), serials("101"));
        assertEquals(java.util.Collections.singletonList("新增断号|操作成功,编码规则ID:101, 编码规则名称:Users, 号码:9"),
                column("select FOPNAMEE || '|' || FOPDESCRIPTIONE from T_LOG_APP"));
    }

    @Test
    void editingASerialLogsTheOldAndTheNewValue() {
        // Changing gap 11 to 13 must record both numbers in a single log description.
        run("sql insert into t_cr_coderuleintermitno (FID, FCODERULEID, FSORTITEMVALUE, FSERIAL, FSEQSEGMENTENTRYID) "
                + "values (9001, '101', '_split_', 11, '')");
        run("list bos_coderule_intermitno", "select 9001", "op modify", "set serial 13", "op save");

        assertEquals(java.util.Collections.singletonList("修改断号|操作成功,编码规则ID:101, 编码规则名称:Users, 修改前号码:11, 修改后号码:13"),
                column("select FOPNAMEE || '|' || FOPDESCRIPTIONE from T_LOG_APP"));
    }

    @Test
    void theListBlanksPlaceholdersTagsFastRulesAndLogsEachDeletedRow() {
        // Sort item values made only of the _split_ marker show as blank, while A_split_ keeps its
        // text; 102 is a fast rule, so its name gets the tag.
        run("sql insert into t_cr_coderuleintermitno (FID, FCODERULEID, FSORTITEMVALUE, FSERIAL, FSEQSEGMENTENTRYID) values "
                + "(9001, '101', '_split__split_', 11, ''), (9002, '102', 'A_split_', 12, ''), (9003, '101', '_split_', 14, '')");
        String out = run("list bos_coderule_intermitno", "show", "select 9001 9002", "op delete");

        assertTrue(out.contains("row 9001: coderuleid=Users sortitemvalue= "), out);
        assertTrue(out.contains("row 9002: coderuleid=【高可靠】Orgs sortitemvalue=A_split_ "), out);
        // Deleting two rows is acknowledged once but logs one row per deleted gap, leaving only
        // 14.
        assertEquals(1, out.split("acked", -1).length - 1, out);
        assertEquals(java.util.Collections.singletonList("14"), column("select FSERIAL from t_cr_coderuleintermitno"));
        assertEquals(java.util.Arrays.asList("断号表删除|bos_coderule_intermitno|bos", "断号表删除|bos_coderule_intermitno|bos"),
                column("select FOPNAMEE || '|' || FBIZOBJID || '|' || FBIZAPPID from T_LOG_APP"));
    }
}
