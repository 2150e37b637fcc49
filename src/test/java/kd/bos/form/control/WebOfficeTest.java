/*
 * Drives the WebOffice control on the form bos_weboffice_sample through the scenario runner and
 * asserts the actions it sends to the editor and the tips its listeners show. seed gives each test
 * user 100 named Zhang and a published, unsaved file-server parameter row. mode saves an edit mode
 * and WPS app id through that parameter form, and control wraps calls between opening and closing
 * the form. Where a job also writes server-side, the test checks that store as well: the temp-file
 * cache for blank documents and the FILEINFO cache for WPS file info. WebOfficeRulesTest imports
 * the static helpers and constants.
 */
package kd.bos.form.control;

import static kd.bos.standin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;

/** The jobs of the WebOffice control, on the sample form that holds it. */
class WebOfficeTest {
    static final String FILE = "http://localhost:8080/ierp/attachment/download.do?id=a1";
    /**
     * FILE percent-encoded, as it appears in the "url" parameter of the editor URLs.
     */
    static final String ENCODED_FILE = "http%3A%2F%2Flocalhost%3A8080%2Fierp%2Fattachment%2Fdownload.do%3Fid%3Da1";
    /**
     * The JSON pair that the control adds to the open, save, close and docCompare actions.
     */
    static final String UPLOAD = "\"uploadUrl\":\"http://localhost:8080/ierp/attachment/uploadFile.do\"";
    static final String OPEN = "open bos_weboffice_sample";

    @BeforeEach
    void seed() {
        // Replaces the user row and wipes both the published and the saved P-FILE rows, then
        // republishes P-FILE for bos_fileserverconfig with empty fields, so mode has a form to
        // save into and each test starts with no saved mode.
        run("login 100", "sql delete from t_SEC_User where FID = 100",
                "sql insert into t_SEC_User (FID, FNUMBER, FTRUENAME) values (100, 'zhang', 'Zhang')",
                "sql delete from T_BAS_PARAMPUBLISH where FID = 'P-FILE'", "sql delete from T_BAS_SYSPARAMETER where FPARAMID = 'P-FILE'",
                "sql insert into T_BAS_PARAMPUBLISH (FID, FCLOUDID, FAPPID, FFORMID, FSELECTEDFIELDS) values "
                        + "('P-FILE', '', '', 'bos_fileserverconfig', '')");
    }

    @AfterEach
    void settingsOff() {
        // saveCloseAndSaveAsLocalTellTheEditor sets this property; clearing it keeps the next test
        // on the default cache type.
        System.clearProperty("tempfile.cachetype");
    }

    /** Saves the online-edit mode and the WPS app id in the public parameter form, as a user would. */
    static void mode(String editMode, String wpsAppId) {
        // The WPS id is set even when empty, which the empty-id cases in WebOfficeRulesTest rely
        // on.
        run("open bos_fileserverconfig", "set editmode " + editMode, "set wpsappid1 " + wpsAppId, "op save");
    }

    static String control(String... calls) {
        // Two extra slots hold the opening line and the closing line; for example,
        // control("delWaterMark") runs "open bos_weboffice_sample", "control webofficeap
        // delWaterMark", "close".
        String[] lines = new String[calls.length + 2];
        lines[0] = OPEN;
        for (int i = 0; i < calls.length; i++) {
            lines[i + 1] = "control webofficeap " + calls[i];
        }
        lines[calls.length + 1] = "close";
        return run(lines);
    }

    @Test
    void openSendsTheSessionUrlOrTheEditorUrlOfTheEditMode() {
        mode("3", "");
        String out = control("open \"" + FILE + "\" [\"amount\"] \"pw1\"");
        // Mode 3 appends "&session=" with an encoded value and "&fromOnlyOffice=1" to the file
        // URL.
        assertTrue(out.contains("open: {" + UPLOAD + ",\"url\":\"" + FILE + "&session=fHwxMDA=&fromOnlyOffice=1\",\"userName\":\"Zhang\"}"), out);
        // The field list and password given to open are sent as a separate setDocLimitByRole
        // action.
        assertTrue(out.contains("setDocLimitByRole: {\"field\":[\"amount\"],\"password\":\"pw1\"}"), out);

        // "AK20240101" neither starts with "SX" nor has 16 characters, so the v1 WPS editor URL is
        // sent with the encoded file URL and a page parameter.
        mode("21", "AK20240101");
        assertTrue(control("open \"" + FILE + "\" \"Li\"").contains(
                "{\"editUrlForWps\":\"http://localhost:8090/wps/office/edit?url=" + ENCODED_FILE + "&page=page"), "v1");
        mode("21", "SX20240101PUBLIC");
        // The expected file id is a fixed 32-character hex string, so it does not change from run
        // to run.
        assertTrue(control("open \"" + FILE + "\"").contains("\"wpsV3FileId\":\"206e5590d5a13002b68fbaeb315c1bd9\"}"), "v3");
        mode("22", "");
        assertTrue(control("open \"" + FILE + "\" \"Zhang\" false").contains(
                "{\"editUrlForWpsPrivate\":\"http://localhost:8091/wps/office/open?url=" + ENCODED_FILE + "&page="), "private");
        mode("4", "");
        out = control("open \"" + FILE + "\"");
        // The Yozo page suffix is digits that vary, hence a regex; FILE goes through Pattern.quote
        // because its "." and "?" are regex metacharacters.
        assertTrue(out.matches("(?s).*\\{\"editUrlForYozo\":\"http://localhost:8092/yozo/edit\\?url=" + ENCODED_FILE
                + "&page=page\\d+\"," + UPLOAD + ",\"url\":\"" + Pattern.quote(FILE) + "\",.*"), out);
    }

    @Test
    void openNewKeepsABlankDocumentInTheTempFileCacheAndSendsItsUrl() {
        mode("3", "");
        // The capture stops before "&session=", leaving the cache URL of the blank template.
        String first = templateUrl(control("openNew \"word\""), "templateUrlForOnlyOffice\":\"([^\"]+)&session=");
        assertTrue(first.endsWith("&name=tempFile.docx"), first);
        assertTrue(CacheFactory.getCommonCacheFactory().getTempFileCache().exists(first));
        // A second openNew yields the same URL, so the blank document is cached once and reused.
        assertEquals(first, templateUrl(control("openNew \"word\""), "templateUrlForOnlyOffice\":\"([^\"]+)&session="));

        mode("21", "");
        String out = control("openNew \"excel\"");
        // Group 1 captures the file id inside the encoded URL and group 2 the size; both are
        // checked against the FILEINFO cache.
        Matcher m = Pattern.compile("newEditUrlForWps\":\"http://localhost:8090/wps/office/new\\?url=.+%3Fid%3D(\\w+)%26name%3Dtemp.xlsx"
                + "&page=page\\d+&name=temp.xlsx&size=(\\d+)\"").matcher(out);
        assertTrue(m.find(), out);
        // Both sides are parsed, so the comparison ignores key order in the cached JSON.
        assertEquals(JSON.parseObject("{\"name\":\"temp.xlsx\",\"size\":" + m.group(2) + "}"), JSON.parseObject((String) CacheFactory
                .getCommonCacheFactory().getDistributeSessionlessCache("FILEINFO", null).get("FileInfo:" + m.group(1))));
        mode("22", "");
        assertTrue(control("openNew \"ppt\"").contains("&name=temp.pptx&size="));
    }

    /**
     * Fails with the whole transcript when nothing matches; otherwise returns group 1 of the first
     * match.
     */
    private static String templateUrl(String out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void saveCloseAndSaveAsLocalTellTheEditor() {
        // The first run has no tempfile.cachetype, so save sends isSplitRedis true with the given
        // id; after the property is set to redis, a save without an id sends false and no id key.
        String out = control("save \"contract.docx\" \"a1\"", "close", "saveAsLocal");
        System.setProperty("tempfile.cachetype", "redis");
        out += control("save \"contract.docx\"");

        assertTrue(out.contains("save: {\"id\":\"a1\",\"isSplitRedis\":true,\"name\":\"contract.docx\"," + UPLOAD + "}"), out);
        assertTrue(out.contains("close: {" + UPLOAD + "}"), out);
        // saveAsLocal sends an empty string as its payload.
        assertTrue(out.contains("saveAsLocal: \"\""), out);
        assertTrue(out.contains("save: {\"isSplitRedis\":false,\"name\":\"contract.docx\"," + UPLOAD + "}"), out);
    }

    @Test
    void theEditorsCallbacksReachTheListenersUntilOneCancels() {
        String out = control("afterClose {\"saved\":false}", "upload {\"name\":\"notes.txt\"}", "upload {\"name\":\" \"}",
                "reportData {\"event\":\"sendAllField\",\"data\":[\"amount\"]}", "reportData {\"event\":\"sendOpenStatus\",\"data\":1}",
                "afterClose {\"saved\":true}");

        // "\n> " right after the tip means the next scenario line follows, so no later listener
        // printed anything after the first one reported.
        assertTrue(out.contains("tip: editor closed, no document kept\n> "), out);
        // The refusal is likewise followed directly by the next line, so a refused upload never
        // reaches the listener that attaches.
        assertTrue(out.contains("tip: refused notes.txt: not an Office document\n> "), out);
        // A blank upload name is replaced by newFile_ and 14 digits with a .docx extension; the
        // indented "attached" tip comes from a second listener that runs after the first one keeps
        // the file.
        Matcher m = Pattern.compile("tip: kept newFile_(\\d{14})\\.docx, version (\\d{14})\n  tip: attached newFile_\\d{14}\\.docx\n").matcher(out);
        assertTrue(m.find(), out);
        // The version kept equals the timestamp in the generated name.
        assertEquals(m.group(1), m.group(2));
        assertTrue(out.contains("tip: bookmarks: [\"amount\"]\n"), out);
        assertTrue(out.contains("tip: opened: 1\n"), out);
        assertTrue(out.contains("tip: editor closed, kept newFile_" + m.group(1) + ".docx"), out);
    }

    @Test
    void documentCommandsSendTheirActions() {
        String out = control("addMarks {\"field\":\"amount\",\"value\":\"100\"}", "deleteMarks [\"remark\"]", "locateMark \"amount\"",
                "insertValue \"Signed:\"", "addTable \"items\" [[\"a\",\"b\"],[\"c\"]]", "addTableRows \"items\" [[\"d\",\"1\"]]",
                "protectDoc \"comments\" \"pw1\"", "cancelProtectDoc \"pw1\"", "setDocUnLimitByRole [\"amount\"]",
                "setTrackingMode \"Zhang\" \"on\"", "compareFile \"u1\" \"v1.docx\" \"u2\" \"v2.docx\"", "mergeDocs \"bookmark\" [\"u3\"]",
                "mergeDocsByBookmark \"annex\" [\"u3\"]", "mergeDocs \"end\" [\"u3\"]", "setMenubar false", "isDocChanged",
                "setCheckBoxChecked true [\"agree\",\"signed\"]", "insertPictures [{\"url\":\"u4\",\"width\":120}]",
                "addWaterMark {\"text\":\"secret\"}", "delWaterMark");

        // Keys appear in alphabetical order. deleteMarks and locateMark wrap each name with an
        // empty value, and addTable numbers cells from 1 with the table as wide as its widest row,
        // so [["a","b"],["c"]] is 2 by 2. "comments" protection is type 3 while cancelling sends 0
        // and 0, "on" tracking is type 1, and missing picture height and watermark size go out as
        // 0.
        for (String action : new String[] {"addMark: {\"field\":\"amount\",\"value\":\"100\"}", "deleteMark: [{\"field\":\"remark\",\"value\":\"\"}]",
                "locateMark: {\"field\":\"amount\",\"value\":\"\"}", "insertValue: {\"needEnterBefore\":false,\"value\":\"Signed:\"}",
                "setDynamicTable: {\"field\":\"items\",\"tableData\":[{\"column\":1,\"row\":1,\"value\":\"a\"},{\"column\":2,\"row\":1,\"value\":\"b\"},"
                        + "{\"column\":1,\"row\":2,\"value\":\"c\"}],\"tableSize\":{\"column\":2,\"row\":2}}",
                "addTableRows: {\"field\":\"items\",\"newRows\":1,\"newRowsData\":[[\"d\",\"1\"]]}",
                "docProtect: {\"isProtect\":1,\"password\":\"pw1\",\"protectType\":3}", "docProtect: {\"isProtect\":0,\"password\":\"pw1\",\"protectType\":0}",
                "setDocUnLimitByRole: [{\"field\":\"amount\"}]", "setTrackingMode: {\"trackType\":1,\"userName\":\"Zhang\"}",
                "docCompare: {\"compareFile\":\"v2.docx\",\"compareFileUrl\":\"u2\",\"currentFile\":\"v1.docx\",\"currentFileUrl\":\"u1\"," + UPLOAD + "}",
                "mergeDocs: {\"docsUrl\":[\"u3\"],\"field\":\"annex\",\"mergeType\":1}", "mergeDocs: {\"docsUrl\":[\"u3\"],\"field\":\"\",\"mergeType\":3}",
                "setMenubar: {\"value\":false}", "sendIsDocChange: {}",
                "setCheckBoxValue: [{\"checked\":true,\"id\":\"agree\"},{\"checked\":true,\"id\":\"signed\"}]",
                "insertPictures: [{\"height\":0,\"url\":\"u4\",\"width\":120}]", "addTextMark: {\"size\":0,\"text\":\"secret\"}", "delMark: \"\""}) {
            // The trailing newline stops one expected action from matching the start of a longer
            // one.
            assertTrue(out.contains("weboffice webofficeap " + action + "\n"), action + " in\n" + out);
        }
        // mergeDocs with the "bookmark" type sends nothing; only mergeDocsByBookmark sends
        // mergeType 1 with a field.
        assertFalse(out.contains("mergeDocs \"bookmark\" [\"u3\"]\n  weboffice"), out);
    }
}
