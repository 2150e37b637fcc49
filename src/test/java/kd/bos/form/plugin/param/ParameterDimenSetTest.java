/*
 * Covers the group-control dimension form bos_param_dimenset and ParamConvert's inheritance of
 * values and locks down an org tree. The form scenarios open it for sample_app_param and P-APP at
 * one org and answer the field picker with the fields to show. They then read the grid, where each
 * org row has one text column per field and a lock check box. The unit tests build parameter rows
 * by hand with row over the fixed chain from tree and ask ParamConvert what one org sees.
 */
package kd.bos.form.plugin.param;

import static kd.bos.standin.Scenarios.column;
import static kd.bos.standin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.param.ParamCell;
import kd.bos.entity.param.ParamConvert;
import kd.bos.entity.param.ParamKey;
import kd.bos.entity.param.ParamRow;
import kd.bos.param.ParameterData;

class ParameterDimenSetTest {
    /**
     * Ends with "orgId=" so each test appends the org id, optionally followed by more parameters.
     */
    private static final String OPEN = "open bos_param_dimenset paramFormId=sample_app_param viewTreeType=01 paramId=P-APP orgId=";

    @BeforeEach
    void seed() {
        ParameterData.seed("");
    }

    @Test
    void locksSetAtTheGroupAreSavedAndInheritedBelow() {
        // The picker returns precision and currency; the lock for row 0 (org 100) is checked and
        // saved, then org 101 is focused and 上海 is searched.
        String out = run("login 1 100", OPEN + "100", "return {\"selectedFields\": \"precision,currency\", \"first\": true}",
                "set contains true", "set check1 true 0", "click btnsave", "node treeviewap 101", "search searchap 上海", "close");

        assertTrue(out.contains("opened form bos_param_select {paramFormId=sample_app_param, selectedFields=}"), out);
        assertTrue(out.contains("grid treeentryentity columns: entryfieldgroupap1 金额精度, entryfieldgroupap2 本位币\n"), out);
        // Before saving, org 101 shows its own precision 3; after the lock at 100, the next row
        // shows the inherited 2 and a checked lock.
        assertTrue(out.contains("row 1: id=101 pid=100 orgfield=华东公司 textfield1=3 textfield2=CNY\n"), out);
        assertTrue(out.contains("row 1: id=101 pid=100 orgfield=华东公司 textfield1=2 textfield2=CNY check1=true\n"), out);
        assertTrue(out.contains("success: 保存成功。"), out);
        // Org 100's lock JSON lists every field with precision true and the rest null, and org
        // 101's row gets precision null; only these two orgs have lock fields saved.
        assertEquals(Arrays.asList("100|{\"workend\":null,\"precision\":true,\"workstart\":null,\"currency\":null,\"autoaudit\":null}",
                "101|{\"precision\":null}"),
                column("select FORGID || '|' || FLOCKFIELDS from T_BAS_SYSPARAMETER where FLOCKFIELDS is not null order by FORGID"));
        // Focusing org 101 makes it the grid's root (pid 0), and every value and lock cell of both
        // rows is disabled because the lock comes from above.
        assertTrue(out.contains("> node treeviewap 101\n  tree treeviewap: 1011 上海分公司\n  tree treeviewap focus: 101 华东公司\n"), out);
        assertTrue(out.contains("row 0: id=101 pid=0 orgfield=华东公司 textfield1=2 textfield2=CNY check1=true\n"
                + "  grid treeentryentity row 1: id=1011 pid=101 orgfield=上海分公司 textfield1=2 textfield2=CNY check1=true\n"
                + "  grid treeentryentity disabled rows: textfield1 [0, 1], textfield2 [0, 1], check1 [0, 1]\n"), out);
        // The search focuses the matching org 1011 and redraws the grid.
        assertTrue(out.contains("tree treeviewap focus: 1011 上海分公司\n  grid treeentryentity columns"), out);
    }

    @Test
    void aTimeRangeIsDrawnInTheUsersTimeFormat() {
        String out = run("login 1 100", OPEN + "100", "return {\"selectedFields\": \"worktime\", \"first\": true}", "close");

        // The time range appears as start~end in hour, minute and second form.
        assertTrue(out.contains("columns: entryfieldgroupap1 工作时间\n  grid treeentryentity row 0: id=100 pid=0 orgfield=集团 "
                + "textfield1=08:30:00~17:30:00\n"), out);
    }

    @Test
    void headersFollowTheShownFieldsWhenOneIsLeftOut() {
        // gcLockFieldKey names a field to leave out, so only currency remains and takes the first
        // column.
        String out = run("login 1 100", OPEN + "100 gcLockFieldKey=precision",
                "return {\"selectedFields\": \"precision,currency\", \"first\": true}", "close");

        assertTrue(out.contains("columns: entryfieldgroupap1 本位币\n  grid treeentryentity row 0: id=100 pid=0 orgfield=集团 "
                + "textfield1=CNY\n"), out);
    }

    @Test
    void anOrgWithoutParametersIsRefused() {
        // Org 102 with a parameter id that has no saved row is refused before any grid is drawn.
        String out = run("login 1 100", "sql update T_BAS_PARAMPUBLISH set FSELECTEDFIELDS = 'precision'",
                OPEN + "102 paramId=P-NONE", "close");

        assertTrue(out.contains("error: 当前组织未保存参数方案，不能启用集团管控，请返回参数配置界面保存参数。"), out);
    }

    private static List<Map<String, Object>> tree() {
        List<Map<String, Object>> orgs = new ArrayList<>();
        // Builds the chain 100 → 101 → 1011, with 100's parent 0, as id and parentid maps.
        for (long[] org : new long[][] {{100, 0}, {101, 100}, {1011, 101}}) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", org[0]);
            map.put("parentid", org[1]);
            orgs.add(map);
        }
        return orgs;
    }

    private static void row(Map<ParamKey, ParamRow> rows, long orgId, Object value, Boolean lock) {
        // A null lock means no lock was set at that org; map key and row key are equal objects.
        rows.put(new ParamKey("p", orgId), new ParamRow(new ParamKey("p", orgId), value, lock));
    }

    @Test
    void theTopmostLockWinsElseTheNearestValue() {
        Map<ParamKey, ParamRow> rows = new HashMap<>();
        // 100 holds 1 unlocked, 101 holds 2 locked, and 1011 holds 3 unlocked.
        row(rows, 100, 1, null);
        row(rows, 101, 2, true);
        row(rows, 1011, 3, null);

        ParamCell own = ParamConvert.getParamValue(rows, 101, "p", tree());
        ParamCell inherited = ParamConvert.getParamValue(rows, 1011, "p", tree());
        // Org 101 owns both its value and its lock.
        assertEquals(Arrays.asList(2, true, true, true), Arrays.asList(own.getValue(), own.isLock(), own.isOwnLock(), own.isOwnValue()));
        // Org 1011's own 3 loses to the lock at 101, so it sees 2, locked, owning neither.
        assertEquals(Arrays.asList(2, true, false, false),
                Arrays.asList(inherited.getValue(), inherited.isLock(), inherited.isOwnLock(), inherited.isOwnValue()));

        // With a lock at 100, the topmost lock decides, and 1011 sees 1.
        ParamConvert.updateLock("p", 100, true, rows);
        assertEquals(1, ParamConvert.getParamValue(rows, 1011, "p", tree()).getValue(), "a lock higher up overrides");
        ParamConvert.updateLock("p", 100, false, rows);
        ParamConvert.updateLock("p", 101, false, rows);
        // With no lock anywhere, 1011 falls back to its own value 3, unlocked.
        assertEquals(Arrays.asList(3, false), Arrays.asList(ParamConvert.getParamValue(rows, 1011, "p", tree()).getValue(),
                ParamConvert.getParamValue(rows, 1011, "p", tree()).isLock()));
    }

    @Test
    void aLockWithoutAValueTakesTheValueFromAbove() {
        Map<ParamKey, ParamRow> rows = new HashMap<>();
        row(rows, 100, 1, null);
        // Org 101 has no row, so updateLock creates a lock there with no value.
        ParamConvert.updateLock("p", 101, true, rows);

        ParamCell cell = ParamConvert.getParamValue(rows, 1011, "p", tree());
        // The lock at 101 takes its value from 100, so 1011 sees 1, locked but not its own.
        assertEquals(Arrays.asList(1, true, false), Arrays.asList(cell.getValue(), cell.isLock(), cell.isOwnValue()));
        // With no rows at all, the result is null, not an empty cell.
        assertNull(ParamConvert.getParamValue(new HashMap<>(), 1011, "p", tree()));
    }
}
