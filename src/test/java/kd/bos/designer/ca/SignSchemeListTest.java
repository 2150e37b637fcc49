/*
 * Drives the sign-scheme list through command lines given to run, then checks the returned
 * transcript and the rows read back with column. Before each test, seed logs in, clears the
 * scheme, cloud, app, form-design and form-parameter tables, and drops the serial-number table. It
 * then inserts two clouds, two apps, two forms and scheme 1 for sample_bill under app bos. The
 * tests add, modify, filter and delete schemes, check which app and org a scheme is stored with,
 * and check the tips shown when no form or row is chosen.
 */
package kd.bos.designer.ca;

import static kd.bos.standin.Scenarios.column;
import static kd.bos.standin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.param.ParameterReader;

class SignSchemeListTest {
    /**
     * Tail of the value a sign-field dialog returns; callers prepend the opening brace with
     * formobject (and fid for a modify). The %s takes extra sign fields after billno, so
     * String.format(SIGNS, "") gives a scheme that signs billno on submit, verifies on audit and
     * has isenablesignorg true.
     */
    private static final String SIGNS = "\"value\": [{\"Signfield\": [{\"Id\": \"billno\", \"ParentId\": \"billno\"}%s], "
            + "\"Signoperate\": [{\"OpCode\": \"submit\", \"ClearPin\": true}], \"Verifyoperate\": \"audit\"}], \"isenablesignorg\": true}";

    @BeforeEach
    void seed() {
        // Deleting before inserting makes every test start from the same rows whatever an earlier
        // test saved. Dropping t_ca_paymentbill_SN means the count read in the first test can only
        // succeed if saving the scheme creates that table again.
        run("login 100 200", "sql delete from T_BD_SIGNSCHEME", "sql delete from T_META_BIZCLOUD where FID in ('fi', 'base')",
                "sql delete from T_META_BIZAPP where FID in ('cas', 'bos')", "sql delete from T_META_FORMDESIGN where FID in ('ca_payment_bill', 'sample_bill')", "sql delete from T_BAS_FORMPARAMETER where FFORMID = 'ca_payment_bill'",
                "sql drop table if exists t_ca_paymentbill_SN",
                "sql insert into T_META_BIZCLOUD (FID, FNUMBER, FNAME) values ('fi', 'fi', 'FI'), ('base', 'base', 'Base')",
                "sql insert into T_META_BIZAPP (FID, FNUMBER, FNAME, FBIZCLOUD) values ('cas', 'cas', 'Cash', 'fi'), ('bos', 'bos', 'Bos', 'base')",
                "sql insert into T_META_FORMDESIGN (FID, FNAME, FBIZAPPID) values ('ca_payment_bill', 'Payment', 'cas'), ('sample_bill', 'Sample', 'bos')",
                "sql insert into T_BD_SIGNSCHEME (FID, FFORMNUMBER, FORGID, FSIGNFIELD, FSIGNOPERATE, FVERIFYOPERATE, FBIZAPPID) "
                        + "values (1, 'sample_bill', 0, '[]', 'submit', 'audit', 'bos')");
    }

    @Test
    void schemesAreAddedModifiedFilteredAndDeleted() {
        // A bill parameter billnolength of 12 is saved for ca_payment_bill first. Saving the
        // scheme writes isenablesignorg into the same parameter record, so the end of the test can
        // check that both values are kept.
        String out = run("open sample_bill_param bindFormId=ca_payment_bill", "set billnolength 12", "op save", "close",
                "open bos_signscheme", "click btn_new", "return {\"formobject\": \"ca_payment_bill\", " + String.format(SIGNS, ""));
        // The tree starts with root 0, then lists each cloud followed by its apps. base comes
        // before fi although fi was inserted first.
        assertTrue(out.contains("tree treeviewap: 0 全部, base Base, bos Bos, fi FI, cas Cash"), out);
        assertTrue(out.contains("success: 保存成功。"), out);
        // The id of the new scheme is read back because the dialog return gave no fid.
        String id = column("select FID from T_BD_SIGNSCHEME where FFORMNUMBER = 'ca_payment_bill'").get(0);
        // No app node was clicked, so the scheme takes cas, the app of its form in
        // T_META_FORMDESIGN.
        assertEquals(Collections.singletonList("cas"), column("select FBIZAPPID from T_BD_SIGNSCHEME where FID = " + id));
        assertTrue(column("select count(*) from t_ca_paymentbill_SN").contains("0"));
        assertEquals(12, ParameterReader.getBillParameter("ca_payment_bill").getInt("billnolength"));

        // Row 1 is the new scheme, as the opened form's fid shows. The modify dialog returns the
        // same scheme with amount added as a second sign field.
        out = run("rows entryentity 1", "click btn_modify", "return {\"formobject\": \"ca_payment_bill\", \"fid\": " + id + ", "
                + String.format(SIGNS, ", {\"Id\": \"amount\", \"ParentId\": \"amount\"}"));
        assertTrue(out.contains("opened form bd_signfieldedit {fid=" + id + ", isenablesignorg=true, formNumber=ca_payment_bill"), out);
        assertTrue(column("select FSIGNFIELD from T_BD_SIGNSCHEME where FID = " + id).get(0).contains("amount"));
        // Clicking app node cas narrows the list to schemes of that app, so sample_bill under bos
        // is left out.
        out = run("node treeviewap cas");
        assertTrue(out.contains("formnumber=ca_payment_bill") && !out.contains("formnumber=sample_bill"), out);

        // Searching sam suggests sample_bill and leaves scheme 1 as row 0. The org and filter
        // buttons then open their forms with signSchemeId 1.
        out = run("search searchscheme sam", "rows entryentity 0", "click btn_org", "close", "click btn_filter", "close");
        assertTrue(out.contains("suggest searchscheme: [sample_bill]"), out);
        assertTrue(out.contains("opened form bos_signscheme_org {signSchemeId=1}"), out);
        assertTrue(out.contains("opened form bos_signscheme_filter {signSchemeId=1}"), out);

        // An empty search lifts the filter, row 0 is scheme 1 again, and the Yes answer deletes
        // it.
        out = run("search searchscheme", "rows entryentity 0", "click btn_delete", "answer Yes", "close");
        assertTrue(out.contains("success: 删除成功。"), out);
        assertEquals(Collections.singletonList("ca_payment_bill"), column("select FFORMNUMBER from T_BD_SIGNSCHEME"));
        // A regex pulls isenablesignorg out of the stored parameter JSON; it is paired with
        // billnolength as loaded through ParameterReader. The expected pair, true and 12, shows
        // that the scheme's flag and the earlier saved length sit in one record.
        assertEquals(Arrays.asList("true", "12"), Arrays.asList(column("select FDATA from T_BAS_FORMPARAMETER where FFORMID = 'ca_payment_bill'")
                .get(0).replaceAll(".*\"isenablesignorg\":(\\w+).*", "$1"), ParameterReader.loadBillParameter("ca_payment_bill").get("billnolength").toString()));
    }

    @Test
    void aSchemeTakesTheClickedAppOrNoneAndStoresTheOrgPicked() {
        // Scheme 1 is moved to org 300 and sample_bill loses its app, so the modify below must set
        // both from scratch.
        run("sql update T_BD_SIGNSCHEME set FORGID = 300", "sql update T_META_FORMDESIGN set FBIZAPPID = null where FID = 'sample_bill'");
        // A scheme created while node bos is clicked takes bos, although its form belongs to cas.
        // The modify made under root node 0 leaves scheme 1 with a one-space app and org 0.
        run("open bos_signscheme", "node treeviewap bos", "click btn_new", "return {\"formobject\": \"ca_payment_bill\", " + String.format(SIGNS, ""),
                "node treeviewap 0", "rows entryentity 0", "click btn_modify", "return {\"formobject\": \"sample_bill\", \"fid\": 1, " + String.format(SIGNS, ""),
                "close");
        // union all returns two values in order: scheme 1's id, app and org joined with colons,
        // then the app of the new ca_payment_bill scheme.
        assertEquals(Arrays.asList("1: :0", "bos"), column("select FID || ':' || FBIZAPPID || ':' || FORGID from T_BD_SIGNSCHEME where FID = 1 "
                + "union all select FBIZAPPID from T_BD_SIGNSCHEME where FFORMNUMBER = 'ca_payment_bill'"));
        // Scheme 1 is still listed under the root after its app is blanked.
        String out = run("open bos_signscheme", "close");
        assertTrue(out.contains("formnumber=sample_bill"), out);
    }

    @Test
    void withNoFormOrNoRowNothingIsSaved() {
        // The new-scheme dialog returns an empty value, so no form is chosen. A search matching
        // nothing leaves no row, so modify, org and delete each give the select-a-record tip.
        String out = run("open bos_signscheme", "click btn_new", "return {\"value\": []}", "search searchscheme nothing", "click btn_modify",
                "click btn_org", "click btn_delete", "close");
        assertTrue(out.contains("tip: 请选择业务对象"), out);
        // split with limit -1 keeps trailing empty parts, so the part count minus one is exactly
        // the number of tips: three, one each from modify, org and delete.
        assertEquals(3, out.split("tip: 请选择一条记录", -1).length - 1, out);
        assertEquals(Collections.singletonList("1"), column("select FID from T_BD_SIGNSCHEME"));
    }
}
