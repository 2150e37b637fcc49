/*
 * Runs the user-certificate list through scripted commands given to run, checking the transcript
 * and the tables read back with column. Before each test, seed clears the certificate, relation,
 * application-log and user tables and inserts users 100, 101 and 102. Certificates enter through
 * an upload line followed by bar_import; the tests then link, unlink, show, sort and delete them.
 * The private list helper opens the list with a QFilter already set, which checks how a user-name
 * filter is turned into a filter on certificates.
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

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Screen;

class UserCredentialsListTest {
    /**
     * Upload command for one certificate. The four %s are the serial number, the certificate name,
     * the issuer common name, and a suffix that makes each public key different.
     */
    private static final String CERT = "upload toolbarap {\"serialNumber\": \"%s\", \"certName\": \"%s\", \"issuer\": \"CN=%s\", "
            + "\"certIssuer\": \"CN=CA\", \"begin\": \"2024-01-01\", \"end\": \"2034-01-01\", \"publicKey\": \"MIGf%s\"}";

    @BeforeEach
    void seed() {
        run("login 100 200", "sql delete from t_bd_usercredentials", "sql delete from t_bd_userandcertrelation", "sql delete from T_LOG_APP",
                "sql delete from t_SEC_User", "sql insert into t_SEC_User (FID, FNUMBER, FTRUENAME) values (100, 'zhang', 'Zhang'), "
                        + "(101, 'li', 'Li'), (102, 'wang', 'Wang')");
    }

    /**
     * Returns the generated id of the certificate with the given serial, which the select commands
     * need; get(0) throws if the import stored no such row.
     */
    private static String cert(String serial) {
        return column("select FID from t_bd_usercredentials where FNUMBER = '" + serial + "'").get(0);
    }

    @Test
    void certificatesAreImportedLinkedShownUnlinkedSortedAndDeleted() {
        // The second bar_import comes before any new upload, so it imports S1 again and produces
        // the duplicate error asserted below.
        String out = run("list bd_usercredentials", String.format(CERT, "S1", "One", "Zhang", "1"), "click bar_import",
                "click bar_import", String.format(CERT, "S2", "Two", "Li", "2"), "click bar_import");
        String one = cert("S1");
        String two = cert("S2");
        // Links S1 to user 100, then tries S2 on the same user, which is refused because a user
        // holds one certificate. It shows S1's user and unlinks S1 twice, the second time finding
        // no user. S1 is then relinked to 101, and S2 to 100 now succeeds.
        out += run("select " + one, "click bar_relation", "select 100", "return", "select " + two, "click bar_relation",
                "select 100", "return", "select " + one, "click bar_showuser", "close", "click bar_unrelation",
                "click bar_unrelation", "click bar_relation", "select 101", "return", "select " + two, "click bar_relation",
                "select 100", "return", "sort uname desc", "show");

        assertTrue(out.contains("success: 证书：S1已导入"), out);
        assertTrue(out.contains("error: 已存在该证书。"), out);
        assertTrue(out.contains("success: 关联成功，该证书已关联：Zhang。"), out);
        assertTrue(out.contains("error: 该用户已经关联证书，一个用户只能拥有一张证书：Zhang。"), out);
        assertTrue(out.contains("opened form bd_relationuser {certname=One, name=Zhang}"), out);
        assertTrue(out.contains("success: 解绑成功。"), out);
        assertTrue(out.contains("tip: 未关联用户，无需解绑。"), out);
        // Only the text after the sort command is matched, so S2 (user 100) must precede S1 (user
        // 101) when user names are sorted in descending order.
        assertTrue(out.replaceAll("(?s).*sort uname desc", "").matches("(?s).*row " + two + ":.* uname=Zhang\n.*row " + one + ":.* uname=Li\n.*"), out);

        // Deleting S1 also drops its link to user 101, leaving only 100 linked to S2.
        out = run("select " + one, "click bar_delete", "answer Yes", "close");
        assertTrue(out.contains("success: 证书及其关联信息删除成功。"), out);
        assertEquals(Collections.singletonList("S2"), column("select FNUMBER from t_bd_usercredentials"));
        assertEquals(Collections.singletonList("100:" + two), column("select FUSERID || ':' || FCERTID from t_bd_userandcertrelation"));
        // Log rows come in operation order: two imports, three successful links and the delete.
        // The refused import, the refused link and the unlinks add no row.
        assertEquals(Arrays.asList("导入。", "导入。", "关联。", "关联。", "关联。", "删除。"), column("select FOPNAMEE from T_LOG_APP order by FID"));
    }

    @Test
    void severalSelectedCertificatesAreNeitherLinkedUnlinkedNorShown() {
        String out = run("list bd_usercredentials", String.format(CERT, "S1", "One", "Zhang", "1"), "click bar_import",
                String.format(CERT, "S2", "Two", "Li", "2"), "click bar_import");
        // Two ids in one select command select both rows, so each single-certificate action is
        // refused.
        out += run("select " + cert("S1") + " " + cert("S2"), "click bar_relation", "click bar_unrelation", "click bar_showuser", "close");

        assertTrue(out.contains("error: 不能同时关联多张证书。"), out);
        assertTrue(out.contains("error: 不能同时解绑多张证书。"), out);
        assertTrue(out.contains("error: 不能同时显示多条数据的关联用户。"), out);
        assertTrue(column("select FID from t_bd_userandcertrelation").isEmpty());
    }

    @Test
    void aUserNameFilterBecomesAFilterOnTheLinkedCertificates() {
        // Rows are inserted with SQL so this test does not depend on import; certificate 3 has no
        // relation row.
        run("sql insert into t_bd_usercredentials (FID, FNUMBER) values (1, 'S1'), (2, 'S2'), (3, 'S3')",
                "sql insert into t_bd_userandcertrelation (FID, FUSERID, FCERTID) values (11, 100, 1), (12, 101, 2)");

        // uname = Zhang keeps only certificate 1, linked to user 100.
        assertTrue(list(new QFilter("uname", "=", "Zhang")).contains("1 row(s)"));
        assertTrue(list(new QFilter("uname", "=", "Zhang")).contains("row 1: number=S1"));
        // The negated filter keeps certificate 2 (user 101) and also certificate 3, which has no
        // linked user at all.
        String other = list(new QFilter("uname", "!=", "Zhang"));
        assertTrue(other.contains("2 row(s)") && other.contains("row 2: number=S2") && other.contains("row 3: number=S3"), other);
    }

    @Test
    void certificatesWithNoUserNameSortLastAndOtherColumnsKeepTheirOrder() {
        // User 999 has no row in t_SEC_User, so certificate 2 has a link but no user name.
        run("sql insert into t_bd_usercredentials (FID, FNUMBER) values (1, 'S1'), (2, 'S2'), (3, 'S3')",
                "sql insert into t_bd_userandcertrelation (FID, FUSERID, FCERTID) values (11, 101, 1), (12, 999, 2), (13, 100, 3)");

        // Descending by uname gives 3 (user 100), then 1 (user 101), then 2, whose name is
        // missing, last. Descending by number gives 3, 2, 1, so the rule for missing names does
        // not change other columns.
        String out = run("list bd_usercredentials", "sort uname desc", "show", "sort number desc", "show", "close");
        assertTrue(out.matches("(?s).*sort uname desc\n.*row 3: .*row 1: .*row 2: .*sort number desc\n.*row 3: .*row 2: .*row 1: .*"), out);
    }

    /**
     * Builds a ListShowParameter for bd_usercredentials carrying the filter, opens it through
     * Screen.open, and returns what show and close print for that list.
     */
    private static String list(QFilter filter) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bd_usercredentials");
        parameter.setFormId("bd_usercredentials");
        parameter.getListFilterParameter().getQFilters().add(filter);
        Screen.open(parameter, null);
        return run("show", "close");
    }
}
