/*
 * Drives the flat-organization app parameter console for sampleapp. The console lists orgs in
 * orgfieldlist, opens sample_app_param for the chosen org in a container, and saves it with
 * btnsave. The bos.perm.admins property set in seed places user 1 among the administrators, and
 * user 1 sees the data-centre row while user 100 does not. data reads the saved P-APP JSON of one
 * org, so tests can check what a save wrote to each org.
 */
package kd.bos.form.plugin.param;

import static kd.bos.standin.Scenarios.column;
import static kd.bos.standin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.param.ParameterData;

class FlatOrgConsoleTest {
    private static final String OPEN = "open bos_flatorg_appparam appId=sampleapp viewType=01";

    @BeforeEach
    void seed() {
        ParameterData.seed("precision");
        // Cleared after each test so the admin list does not carry over.
        System.setProperty("bos.perm.admins", "1:Administrator,1:10");
    }

    @AfterEach
    void noAdmins() {
        System.clearProperty("bos.perm.admins");
    }

    private static String data(long orgId) {
        // Returns the column list's toString, for example "[{\"precision\":3}]", or "[]" when the
        // org has no saved row.
        return column("select FDATA from T_BAS_SYSPARAMETER where FPARAMID = 'P-APP' and FORGID = " + orgId).toString();
    }

    @Test
    void saveAtTheDataCentrePushesTheTypedGroupControlledValuesDown() {
        // The administrator starts at the data centre (org 0), sets precision to 6 and saves, then
        // switches to org 101 to see what it now holds.
        String out = run("login 1 100", OPEN, "tab sample_app_param", "set precision 6", "tab bos_flatorg_appparam",
                "click btnsave", "set orgfieldlist 101", "show", "close");

        assertTrue(out.contains("combo orgfieldlist: 数据中心 (0), G 集团 (100), G01 华东公司 (101), G0101 上海分公司 (1011), G02 华南公司 (102)\n"), out);
        assertFalse(out.contains("confirm:"), out);
        assertTrue(out.contains("opened form sample_app_param {appId=sampleapp, viewType=01, orgId=0} in a container"), out);
        assertTrue(out.contains("orgId=101}\n  fields: id=0 precision=6 currency=CNY autoaudit=false workstart=0 workend=0\n"), out);
        // The data-centre save wrote precision 6 into orgs 102 and 100 as well as showing it at
        // 101.
        assertTrue(data(102).contains("\"precision\":6"), data(102));
        assertTrue(data(100).contains("\"precision\":6,\"currency\":\"CNY\""), data(100));
    }

    @Test
    void saveBelowTheDataCentreKeepsToItsOrg() {
        // Saving at org 100 without changes keeps org 100 at precision 2 and leaves org 101's own
        // 3 and org 102's empty data alone.
        run("login 1 100", OPEN, "set orgfieldlist 100", "click btnsave", "close");

        assertTrue(data(100).contains("\"precision\":2"), data(100));
        assertEquals("[{\"precision\":3}]", data(101));
        assertEquals("[]", data(102));
    }

    @Test
    void aUserWhoIsNoSuperAdministratorIsToldOnceAndStartsAtTheRoot() {
        // The form is opened twice; the confirm is answered once.
        String out = run("login 100 100", OPEN, "answer OK", "close", OPEN, "close");

        // The notice appears once in two openings, because the answer is stored as the user
        // setting checked below.
        assertEquals(1, out.split("confirm: 如需修改数据中心级参数，请联系administrator管理员进行修改。").length - 1, out);
        // Without admin rights the combo has no data-centre row and starts at org 100.
        assertTrue(out.contains("combo orgfieldlist: G 集团 (100), G01 华东公司 (101)"), out);
        assertTrue(out.contains("orgId=100} in a container"), out);
        assertEquals(Arrays.asList("1"), column("select FVALUE from T_BAS_USERSETTING where FUSERID = 100 and FKEY = 'FlatOrgAppParamUseFV'"));
    }
}
