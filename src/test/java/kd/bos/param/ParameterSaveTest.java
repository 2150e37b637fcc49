/*
 * Saves bill parameters, public parameters and per-user options, through their forms and through
 * ParameterWriter, and checks what reads back and which cache layer answers. Each test starts from
 * ParameterData.seed with no selected fields. ParameterReader loads through ParameterCache, whose
 * entry for an application holds several orgs, and a hit there fills ParameterLocalCache.
 */
package kd.bos.param;

import static kd.bos.standin.Scenarios.column;
import static kd.bos.standin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.param.AppParam;

class ParameterSaveTest {

    @BeforeEach
    void seed() {
        ParameterData.seed("");
    }

    @Test
    void eachParameterTypeSavesWhereItBelongsAndReadsBack() {
        // User 100 saves billnolength 12 and reopens to see it kept, saves sitename HQ, and saves
        // pagesize 50. With notNeedClose=1 the option form stays open after a save. User 200 then
        // opens the same options and sees the default 20.
        String out = run("login 100 100", "open sample_bill_param bindFormId=sample_bill", "set billnolength 12", "op save", "show",
                "close", "open sample_bill_param bindFormId=sample_bill", "show", "close",
                "open sample_public_param", "set sitename HQ", "op save",
                "open sample_user_option bindFormId=sample_bill", "set pagesize 50", "op save",
                "open sample_user_option bindFormId=sample_bill notNeedClose=1", "show", "op save", "close",
                "login 200 100", "open sample_user_option bindFormId=sample_bill", "show", "close");

        assertTrue(out.contains("  success: 保存成功。\n  operation save done\n> show\n  form sample_bill_param"), out);
        // Counted twice: once in the show after saving and once after reopening.
        assertEquals(2, out.split("fields: id=0 billnolength=12 autosubmit=false").length - 1, out);
        // Without notNeedClose, saving the public form closes it.
        assertTrue(out.contains("> op save\n  closed form sample_public_param\n"), out);
        assertTrue(out.contains("> op save\n  closed form sample_user_option {bindFormId=sample_bill}\n"), out);
        assertTrue(out.contains("fields: id=0 pagesize=50 showsummary=false\n"), out);
        assertTrue(out.contains("notNeedClose=1}\n  fields: id=0 pagesize=50 showsummary=false\n  hidden: \n  disabled: \n> op save\n"
                + "  operation save done\n> close"), out);
        assertTrue(out.contains("fields: id=0 pagesize=20 showsummary=false\n"), out);
        assertEquals("HQ", ParameterReader.loadPublicParameter("sample_public_param").get("sitename"));
        // Two rows: the bill parameter with user 0 and user 100's option with user 100. The public
        // parameter and user 200's defaults add none.
        assertEquals(Arrays.asList("bill|0", "OPTION|100"), column("select FTYPE || '|' || FUSERID from T_BAS_FORMPARAMETER order by FUSERID"));
    }

    @Test
    void savingDropsWhatTheCacheHeld() {
        // seed stores no bill parameter, so the first load is null. Each later load returning the
        // new value shows a save drops the cached one.
        assertNull(ParameterReader.loadBillParameter("sample_bill"));
        ParameterWriter.saveBillParameter("sample_bill", "{\"_Type_\":\"sample_bill_param\",\"billnolength\":8}");
        assertEquals(8, ParameterReader.loadBillParameter("sample_bill").get("billnolength"));
        ParameterWriter.saveBillParameter("sample_bill", "{\"_Type_\":\"sample_bill_param\",\"billnolength\":9}");
        assertEquals(9, ParameterReader.loadBillParameter("sample_bill").get("billnolength"));

        // Org 101 reads 3 from its own row. After saving 5 there is still one row for 101, so the
        // save replaced it.
        AppParam org101 = new AppParam(null, "sampleapp", "01", 101L, 0L, 0L);
        assertEquals(3, ParameterReader.loadAppParameter(org101).get("precision"));
        ParameterWriter.saveSystemParameter(null, "sampleapp", "01", 101L, 0L, "{\"precision\":5}");
        assertEquals(5, ParameterReader.loadAppParameter(org101).get("precision"));
        assertEquals(Collections.singletonList("1"), column("select count(*) from T_BAS_SYSPARAMETER where FORGID = 101"));
    }

    @Test
    void orgsOfOneApplicationShareACacheEntryButKeepTheirOwnValues() {
        AppParam org100 = new AppParam(null, "sampleapp", "01", 100L, 0L, 0L);
        AppParam org101 = new AppParam(null, "sampleapp", "01", 101L, 0L, 0L);
        // Loading org 100 and org 101 fills the shared distributed entry, with 2 and 3 held apart.
        assertEquals(2, ParameterReader.loadAppParameter(org100).get("precision"));
        assertEquals(3, ParameterReader.loadAppParameter(org101).get("precision"));

        // Loading left nothing in the local cache for org 100 until the distributed read on the
        // next line.
        assertNull(ParameterLocalCache.getAppParameter(org100));
        assertEquals(2, ParameterCache.getAppParameter(org100).get("precision"), "the distributed entry holds both orgs");
        assertEquals(3, ParameterCache.getAppParameter(org101).get("precision"));
        assertEquals(2, ParameterLocalCache.getAppParameter(org100).get("precision"), "a distributed hit fills the local cache");
        // Org 102 has no row of its own, so the entry shared by its application gives nothing for
        // it.
        assertNull(ParameterCache.getAppParameter(new AppParam(null, "sampleapp", "01", 102L, 0L, 0L)));
    }

    @Test
    void publicParametersAreReadLocallyFirstAndDroppedEverywhere() {
        Map<String, Object> values = new HashMap<>();
        values.put("sitename", "cached");
        // The second put changes the value to changed, yet the read still returns cached.
        ParameterCache.putPublicParameter(values, "sample_public_param");
        assertEquals("cached", ParameterCache.getPublicParameter("sample_public_param").get("sitename"));
        values.put("sitename", "changed");
        ParameterCache.putPublicParameter(values, "sample_public_param");
        assertEquals("cached", ParameterCache.getPublicParameter("sample_public_param").get("sitename"), "the local copy answers first");

        // Removal clears both layers; the reader then finds nothing in the database either, since
        // seed saved no row for the public parameter.
        ParameterCache.removeParameter(null, null, "sample_public_param");
        assertNull(ParameterCache.getPublicParameter("sample_public_param"));
        assertNull(ParameterReader.loadPublicParameter("sample_public_param"), "nothing was saved for it");
    }
}
