/*
 * Exercises the code rule list and its toolbar, the max serial and upgrade pages, the unique bill
 * number check, serial allocation and duplicate-rule detection against one seeded data set. Seed
 * writes six rules, of which only 101 is enabled, plus max serial rows for several of them and one
 * gap for 104. It also writes signer segment rows keyed bas/coderule/ plus a rule id, which the
 * max serial list shows for fast rule 106 in place of its table value. Tests drive UI scripts
 * through run and read tables back with column. settingsOff undoes the system properties and the
 * table constraint that single tests add.
 */
package kd.bos.coderule;

import static kd.bos.standin.Scenarios.column;
import static kd.bos.standin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CodeRuleRulesTest {
    /**
     * Script prefix that calls the static check method for entity sample_bill; tests append the
     * row id, the field key, the number and a JSON list of fields to filter on.
     */
    private static final String CHECK = "call kd.bos.business.plugin.UniqueBillnoCheck check \"sample_bill\" ";

    @BeforeEach
    void seed() {
        run("login 100 200", "sql delete from t_cr_coderule", "sql delete from t_cr_coderuleentry", "sql delete from t_cr_coderuleorg",
                "sql delete from t_cr_coderulemaxserial", "sql delete from t_cr_coderuleintermitno", "sql delete from t_cr_signersegment",
                "sql delete from T_LOG_APP", "sql delete from T_META_BIZAPP", "sql delete from T_META_FORMDESIGN",
                "sql delete from t_sample_bill", "sql delete from t_ORG_ORG",
                "sql insert into T_META_BIZAPP (FID, FNUMBER, FNAME) values ('bos', 'bos', 'Base'), ('fi', 'fi', 'Finance')",
                "sql insert into T_META_FORMDESIGN (FID, FNAME, FBIZAPPID) values ('bos_user', 'Users', 'bos'), "
                        + "('bos_org', 'Orgs', 'bos'), ('sample_bill', 'Bills', 'fi'), ('bos_coderule', 'Rules', 'bos')",
                "sql insert into t_ORG_ORG (FID, FNUMBER, FNAME) values (200, 'hq', 'HQ'), (203, 'br', 'Branch')",
                "sql insert into t_cr_coderule (FID, FNAME, FENABLE, FISNONBREAK, FISFAST, FBIZOBJECTID) values "
                        + "('101', 'User no', '1', '1', '0', 'bos_user'), ('102', 'Org no', '0', '1', '0', 'bos_org'), "
                        + "('103', 'User no 2', '0', '1', '0', 'bos_user'), ('104', 'Bill no', '0', '0', '0', 'sample_bill'), "
                        + "('105', 'Bill no 2', '0', '0', '1', 'sample_bill'), ('106', 'Org no 2', '0', '0', '1', 'bos_org')",
                "sql insert into t_cr_coderuleentry (FENTRYID, FID, FSEQ, FATTRIBUTETYPE, FLENGTH, FINITIAL, FSTEP) values "
                        + "(2, '101', 1, '4', 4, 1, 1), (3, '102', 1, '4', 3, 1, 1), (4, '106', 1, '4', 3, 1, 1)",
                "sql insert into t_cr_coderulemaxserial (FID, FCODERULEID, FSORTITEMVALUE, FMAXSERIAL) values (11, '101', '', 7), "
                        + "(12, '101', 'A', 3), (13, '102', '', 4), (14, '104', '', 2), (15, '105', '', 9), (16, '106', '', 5)",
                "sql insert into t_cr_coderuleintermitno (FID, FCODERULEID, FSORTITEMVALUE, FSERIAL) values (21, '104', '_split_', 1)",
                "sql insert into t_cr_signersegment (FID, FKEY, FVALUE) values (31, 'bas/coderule/105', 9), "
                        + "(32, 'bas/coderule/106', 8), (33, 'bas/coderule/106B', 2)");
    }

    @AfterEach
    void settingsOff() {
        // These properties switch on a permission denial and the two unique bill number options;
        // clearing them keeps one test's settings out of the next.
        for (String key : new String[] {"bos.perm.denied", "unique_billno.validate_field", "unique_billno.build_qfilter"}) {
            System.clearProperty(key);
        }
        // The constraint added by the refusal test would otherwise block enabling or upgrading
        // rule 102 in every later test.
        run("sql alter table t_cr_coderule drop constraint if exists cr_refused");
    }

    @Test
    void theRuleListShowsTheClickedObjectsRulesAndOpensThem() {
        // Add works only with an object node (level 3) focused. The first click before any node,
        // the click on the app node and the two focusNode payloads without a usable node each give
        // the select-object tip, four in all.
        String out = run("list bos_coderule", "click btn_add", "node subsystemtree 3_split_bos_user", "show", "dblclick 101",
                "close", "dblclick 103", "close", "click btn_add", "close", "select 103", "click btn_copy", "close",
                "node subsystemtree 2_split_bos", "click btn_add", "control subsystemtree focusNode {\"id\": \"3\"}", "click btn_add",
                "control subsystemtree focusNode {\"text\": \"x\"}", "click btn_add", "close");

        assertTrue(out.contains("tree subsystemtree: 1_split_all 全部, 2_split_bos Base, 3_split_bos_coderule Rules, "
                + "3_split_bos_org Orgs, 3_split_bos_user Users, 2_split_fi Finance, 3_split_sample_bill Bills"), out);
        // With Users selected, the list holds the two bos_user rules, 101 and 103.
        assertTrue(out.contains("list bos_coderule, 2 row(s)"), out);
        // Enabled rule 101 opens read-only, disabled 103 opens for editing, and copy passes iscopy
        // along with the source id.
        assertTrue(out.contains("opened form bos_coderule_edit {id=101} VIEW"), out);
        assertTrue(out.contains("opened form bos_coderule_edit {id=103} EDIT"), out);
        assertTrue(out.contains("opened form bos_coderule_edit {objId=bos_user} ADDNEW"), out);
        assertTrue(out.contains("opened form bos_coderule_edit {id=103, iscopy=true} EDIT"), out);
        assertEquals(4, out.split("tip: 请选择业务对象。", -1).length - 1, out);
    }

    @Test
    void enablingWorksOnceAndNotForASecondRuleOfTheObject() {
        // 102 enables; a second enable of it reports that it is already enabled, and 103 is
        // refused because bos_user already has enabled rule 101.
        String out = run("list bos_coderule", "select 102", "click btn_enable", "click btn_enable", "select 103",
                "click btn_enable", "close");

        assertTrue(out.contains("success: 启用成功。"), out);
        assertTrue(out.contains("tip: 数据已为可用状态。"), out);
        assertTrue(out.contains("error: 业务对象已有启用的编码规则“User no”"), out);
        assertEquals(Arrays.asList("101:1", "102:1", "103:0"), column("select FID || ':' || FENABLE from t_cr_coderule where FID < '104' order by FID"));
        // Both clicks on 102 are logged, but the refused attempt on 103 is not.
        assertEquals(Arrays.asList("启用规则|编码规则ID:102, 编码规则名称:Org no, 启用成功",
                "启用规则|编码规则ID:102, 编码规则名称:Org no, 数据未禁用，不能启用"),
                column("select FOPNAMEE || '|' || FOPDESCRIPTIONE from T_LOG_APP order by FID"));
    }

    @Test
    void aRefusedEnableOrUpgradeShowsTheFailureAndHidesTheLoading() {
        // The check allows row 102 only while FENABLE and FISFAST are both 0, so the enable and
        // both upgrade paths fail in the database and leave it at 00.
        String out = run("sql alter table t_cr_coderule add constraint cr_refused check (FID <> '102' or FENABLE || FISFAST = '00')",
                "list bos_coderule", "select 102", "click btn_enable", "click growup", "answer Yes", "close", "close",
                "open bos_coderule_upgrade_confirm coderule_listdata=[{\"coderule_id\":\"102\",\"isupgrade\":\"true\"}]",
                "op nextstep", "answer Yes", "close", "close");

        assertTrue(out.contains("> click btn_enable\n  error: "), out);
        assertFalse(out.contains("启用成功"), out);
        // One upgrade result page opens after the loading mask is hidden for the list's growup,
        // and one for the confirm page, two in all.
        assertEquals(2, out.split("loading hidden\n  opened form bos_coderule_upgrade_ok \\{msg_data=\\{msg=编码规则", -1).length - 1, out);
        assertEquals(Collections.singletonList("00"), column("select FENABLE || FISFAST from t_cr_coderule where FID = '102'"));
    }

    @Test
    void disablingSetsTheRuleDisabledAndNamesAnAlreadyDisabledRuleByItsName() {
        // Numbers are set here, yet the expected error still names the already disabled rule by
        // its name.
        String out = run("sql update t_cr_coderule set FNUMBER = 'CR-' || FID", "list bos_coderule", "select 101", "click btn_disable",
                "click btn_disable", "close");

        assertEquals(Collections.singletonList("0"), column("select FENABLE from t_cr_coderule where FID = '101'"));
        assertTrue(out.contains("> click btn_disable\n  operation disable done\n> click btn_disable\n  operation disable failed\n"
                + "  error: User no：数据已为禁用状态。\n"), out);
    }

    @Test
    void deletingRulesNeedsThePermissionAndAYes() {
        // The property denies delete on bos_coderule, so the first click errors; after it is
        // cleared, answering No still deletes nothing.
        String out = run("list bos_coderule", "select 104 105",
                "call java.lang.System setProperty \"bos.perm.denied\" \"bos_coderule:delete\"", "click btn_delete",
                "call java.lang.System clearProperty \"bos.perm.denied\"", "click btn_delete", "answer No");

        assertTrue(out.contains("error: 无“编码规则”的“删除”权限，请联系管理员。"), out);
        assertEquals(Collections.singletonList("6"), column("select count(*) from t_cr_coderule"));
        out = run("click btn_delete", "answer Yes", "close");

        assertTrue(out.contains("success: 删除成功。"), out);
        assertEquals(Collections.singletonList("0"), column("select count(*) from t_cr_coderule where FID in ('104', '105')"));
        // Deleting 104 and 105 also removes gap row 21 of 104, max serial rows 14 and 15, and
        // segment bas/coderule/105; one log row names both rules.
        assertEquals(Arrays.asList("0", "0", "0"), column("select count(*) from t_cr_coderuleintermitno union all select count(*) from "
                + "t_cr_coderulemaxserial where FCODERULEID > '103' and FCODERULEID < '106' union all select count(*) from "
                + "t_cr_signersegment where FKEY = 'bas/coderule/105'"));
        assertEquals(Collections.singletonList("删除|删除Bill no,Bill no 2成功"), column("select FOPNAMEE || '|' || FOPDESCRIPTIONE from T_LOG_APP"));
    }

    @Test
    void theToolbarClearsOpensTheRulesListsChecksGapsAndUpgrades() {
        // With 103 selected, interno_check shows a tip instead of opening the checker; upgrading
        // 102 copies its max serial 4 into segment bas/coderule/102 and tags its list name.
        String out = run("list bos_coderule", "select 101", "click baritem_clearcache", "click maxserial", "close",
                "click log", "close", "op interno_check", "close", "select 103", "op interno_check", "select 102",
                "click growup", "answer Yes", "close", "show", "close");

        assertTrue(out.contains("success: 清理编码规则缓存成功。"), out);
        assertTrue(out.contains("opened list bos_coderule_maxserial {coderuleid=101} filter [coderuleid = 101]"), out);
        assertTrue(out.contains("filter [bizobj = bos_coderule and (opdescriptione like %编码规则ID:101%)]"), out);
        assertTrue(out.contains("opened form bos_intermitno_util {selectedCodeRuleIds=101}"), out);
        assertTrue(out.contains("tip: “断号补偿”为“启用”"), out);
        assertTrue(out.contains("opened form bos_coderule_upgrade_ok {msg_data={msg=编码规则已变更为高可靠模式"), out);
        assertTrue(out.contains("row 102: number= name=【高可靠】Org no "), out);
        assertEquals(Collections.singletonList("bas/coderule/102:4"), column("select FKEY || ':' || FVALUE from t_cr_signersegment where FKEY like '%102%'"));
    }

    @Test
    void theMaxSerialListShowsLiveNumbersAndEditsResetsRestoresAndDeletes() {
        // The 15 returned for row 11 is shown in the grid while its table value stays 7, and the
        // 20 returned for row 12 is not shown. Reset with sort item A sets row 12 to 0, and
        // deleting row 11 is refused because 101 is enabled.
        String out = run("list bos_coderule", "select 101", "click maxserial", "dblclick 12", "close", "link 11", "return 15",
                "dblclick 12", "return 20", "op reset_maxserial",
                "return {\"sortitem\": \"A\"}", "select 11", "click tbldel", "close", "select 106", "click maxserial", "show",
                "click btnrestore", "click btnrestore", "show", "select 16", "click tbldel", "close", "close");

        assertTrue(out.contains("grid billlistap row 0: maxserial = 15"), out);
        assertFalse(out.contains("maxserial = 20"), out);
        assertTrue(out.contains("tip: 启用中的编码规则不能进行删除操作"), out);
        // For fast rule 106 the list shows 8 from segment bas/coderule/106 rather than the table's
        // 5; restore then succeeds once and reports nothing lost the second time.
        assertTrue(out.contains("row 16: coderuleid=【高可靠】Org no 2 seqsegmententryid= sortitemvalue= maxserial=8 "), out);
        assertTrue(out.contains("success: 修复最大号成功。"), out);
        assertTrue(out.contains("tip: 最大号记录未丢失，无需修复。"), out);
        // After restore, segment 106B appears as sort item B with 2, while the table row written
        // for B holds 0.
        assertTrue(out.contains("sortitemvalue=B maxserial=2 "), out);
        assertEquals(Arrays.asList("101::7", "101:A:0", "106:B:0"), column("select FCODERULEID || ':' || FSORTITEMVALUE || ':' || "
                + "FMAXSERIAL from t_cr_coderulemaxserial where FCODERULEID in ('101', '106') order by FCODERULEID, FSORTITEMVALUE"));
        assertEquals(Collections.singletonList("bas/coderule/106B"), column("select FKEY from t_cr_signersegment where FKEY like '%106%'"));
        // Deleting row 16 drops segment bas/coderule/106, keeps 106B, and logs the table value 5.
        assertEquals(Collections.singletonList("最大号表删除|操作成功,编码规则ID:106, 编码规则名称:Org no 2, 号码:5"),
                column("select FOPNAMEE || '|' || FOPDESCRIPTIONE from T_LOG_APP"));
    }

    @Test
    void theUpgradePageUpgradesOnlyTheMarkedRules() {
        // Only rows flagged isupgrade true are upgraded; a list with none flagged only shows a
        // tip.
        String out = run("open bos_coderule_upgrade_confirm coderule_listdata=[{\"coderule_id\":\"101\",\"isupgrade\":\"true\"},"
                + "{\"coderule_id\":\"103\",\"isupgrade\":\"false\"}]", "op nextstep", "answer Yes", "close", "close",
                "open bos_coderule_upgrade_confirm coderule_listdata=[{\"coderule_id\":\"103\",\"isupgrade\":\"false\"}]",
                "op nextstep", "close");

        assertTrue(out.contains("confirm: 编码规则升级暂时不可回退"), out);
        assertTrue(out.contains("status=true"), out);
        assertTrue(out.contains("tip: 列表中没有可升级的编码规则。"), out);
        assertEquals(Arrays.asList("101:1", "103:0"), column("select FID || ':' || FISFAST from t_cr_coderule where FID in ('101', '103')"));
    }

    @Test
    void theUniqueBillNumberCheckFiltersByTheConfiguredFields() {
        String multi = "\"billno\" \"B-001\" [{\"f\": \"remark\"}, {\"f\": \"org\"}, {\"f\": \"billno\"}]";
        run("sql insert into t_sample_bill (FID, FBILLNO, FREMARK, FORG) values (5001, 'B-001', 'office', 200), "
                + "(5002, 'B-002', 'office', 200), (5003, 'B-001', 'travel', 203), (5004, 'B-004', 'travel', 200)");
        // With the properties unset, only the number field is filtered, so row 5004 finds B-001 on
        // row 5001; true in the output goes with a clash.
        String off = run(CHECK + "5004 " + multi);
        // With both properties on, the listed fields are filtered using the checked row's own
        // values. 5002 matches 5001 on office and org 200, while 5004 (travel, org 200) matches
        // nothing because 5003 is in org 203.
        String on = run("call java.lang.System setProperty \"unique_billno.validate_field\" \"true\"",
                "call java.lang.System setProperty \"unique_billno.build_qfilter\" \"true\"",
                CHECK + "5002 \"billno\" \"B-001\" [{\"f\": \"billno\"}]", CHECK + "5002 " + multi, CHECK + "5004 " + multi);

        assertTrue(off.contains("= true\n  filters [billno = B-001]\n  B-001 is taken by sample_bill row 5001"), off);
        assertTrue(on.contains("= true\n  filters [billno = B-001]\n"), on);
        assertTrue(on.contains("= true\n  filters [remark = office, org = 200, billno = B-001]\n  B-001 is taken by sample_bill row 5001"), on);
        assertTrue(on.endsWith("= false\n  filters [remark = travel, org = 200, billno = B-001]\n"), on);

        // A bill saved without an org is filtered with org 0 and is reported as the holder of
        // PO-10 under its generated key.
        DynamicObject saved = BusinessDataServiceHelper.newDynamicObject("sample_bill");
        saved.set("billno", "PO-10");
        saved.set("remark", "repair");
        SaveServiceHelper.save(new DynamicObject[] {saved});
        String noOrg = run("sql insert into t_sample_bill (FID, FBILLNO, FREMARK) values (7005, 'PO-10', 'repair')",
                CHECK + "7005 \"billno\" \"PO-10\" [{\"f\": \"remark\"}, {\"f\": \"org\"}, {\"f\": \"billno\"}]");
        assertTrue(noOrg.contains("= true\n  filters [remark = repair, org = 0, billno = PO-10]\n  PO-10 is taken by sample_bill row "
                + saved.getPkValue()), noOrg);
    }

    @Test
    void aPeekDoesNotUseUpTheNextSerial() {
        // Rule 101 starts with max serial 7 for the blank sort item and 3 for A.
        CodeRuleInfo rule = CodeRuleCache.reloadCodeRuleById("101");
        CodeRuleEntryInfo seq = rule.getRuleEntry().get(0);

        // A call with true returns the next number without storing it. The first call returns 8,
        // the storing call also gets 8 and raises the max to 8, and the next peek sees 9 while the
        // table stays at 8. An unseen sort item starts at 1 and gets its own row.
        assertEquals(8, CodeRuleSignerFactory.newInstance("101").signerNumber(rule, seq, "", true));
        assertEquals(8, CodeRuleSignerFactory.newInstance("101").signerNumber(rule, seq, "", false));
        assertEquals(9, CodeRuleSignerFactory.newInstance("101").signerNumber(rule, seq, "", true));
        assertEquals(1, CodeRuleSignerFactory.newInstance("101").signerNumber(rule, seq, "new", false));
        assertEquals(Arrays.asList(":8", "A:3", "new:1"), column("select FSORTITEMVALUE || ':' || FMAXSERIAL from t_cr_coderulemaxserial "
                + "where FCODERULEID = '101' order by FSORTITEMVALUE"));
    }

    @Test
    void aRuleOnlyClashesWithAnEnabledRuleOfTheSameObjectOrgAndCondition() {
        // Rule 101 is limited to org 200, which decides the org cases below.
        run("sql insert into t_cr_coderuleorg (FENTRYID, FID, FSEQ, FORGID) values (1, '101', 1, 200)");

        // An empty result means no clash. 103 clashes with enabled 101 unless its org list misses
        // 200 or it carries a condition; a blank condition counts as none. A rule does not clash
        // with itself, and bos_org has no enabled rule.
        assertFalse(CodeRuleUtils.isDuplicateCodeRule("bos_user", "103", null, null).isEmpty());
        assertTrue(CodeRuleUtils.isDuplicateCodeRule("bos_user", "101", null, null).isEmpty());
        assertTrue(CodeRuleUtils.isDuplicateCodeRule("bos_org", "102", null, null).isEmpty());
        assertTrue(CodeRuleUtils.isDuplicateCodeRule("bos_user", "103", Collections.singletonList(203L), null).isEmpty());
        assertFalse(CodeRuleUtils.isDuplicateCodeRule("bos_user", "103", Collections.singletonList(200L), "").isEmpty());
        assertTrue(CodeRuleUtils.isDuplicateCodeRule("bos_user", "103", null, "org = 1").isEmpty());
    }
}
