/*
 * Checks the rules beneath the WebOffice control's jobs, using WebOfficeTest's seeding and
 * helpers. It covers how UrlUtil.getParam reads a query, how the saved edit mode and WPS app id
 * choose the key of the open action, and where a token lands in the URL. It also checks which
 * calls with empty input send nothing. Each scenario saves a mode through the parameter form with
 * mode, then drives the control with control, which opens the sample form, runs the calls, closes
 * it and returns the transcript that the asserts search.
 */
package kd.bos.form.control;

import static kd.bos.form.control.WebOfficeTest.FILE;
import static kd.bos.form.control.WebOfficeTest.control;
import static kd.bos.form.control.WebOfficeTest.mode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the WebOffice control's jobs rest on: the URL's query, the edit modes, and what a call leaves unsent. */
class WebOfficeRulesTest {

    /**
     * seed is an instance method of WebOfficeTest, so a throwaway instance runs it; both classes
     * then start from the same user 100 row and the same published P-FILE row with no saved
     * values.
     */
    @BeforeEach
    void seed() {
        new WebOfficeTest().seed();
    }

    @Test
    void getParamReadsOnlyTheNamedParameterOfTheQuery() {
        // The name must match a whole parameter: "pid=1" is skipped even though it ends in "id".
        assertEquals("2", UrlUtil.getParam("http://h/f.do?pid=1&id=2", "id"));
        // The value is percent-decoded after the query is split, so "%26" becomes a literal "&"
        // inside the value instead of starting a new parameter.
        assertEquals("a b&c", UrlUtil.getParam("http://h/f.do?id=a%20b%26c", "id"));
        // A parameter given with no "=" yields an empty string, not null.
        assertEquals("", UrlUtil.getParam("http://h/f.do?x=1&id", "id"));
        // Text after "#" is a fragment, not query, so "id=3" there is not found.
        assertNull(UrlUtil.getParam("http://h/f.do?x=1#id=3", "id"));
        assertNull(UrlUtil.getParam("http://h/f.do", "id"));
        assertNull(UrlUtil.getParam(null, "id"));
    }

    @Test
    void wpsIsV3ForAnAppIdStartingWithSxOrOf16Characters() {
        // "SX1" qualifies by its "SX" prefix and "AK34567890123456" by having 16 characters; both
        // make open send the v3 file id.
        for (String appId : new String[] {"SX1", "AK34567890123456"}) {
            mode("21", appId);
            assertTrue(control("open \"" + FILE + "\"").contains("\"wpsV3FileId\""), appId);
        }
        // A 15-character id, a lowercase "sx" prefix and an empty id all fall back to the v1
        // editor URL, so the prefix test is case-sensitive and 15 characters is not enough.
        for (String appId : new String[] {"AK3456789012345", "sx1", ""}) {
            mode("21", appId);
            assertTrue(control("open \"" + FILE + "\"").contains("\"editUrlForWps\""), appId);
        }
    }

    @Test
    void theTokenModesPutALoginTokenAndOtherModesLeaveTheUrl() {
        mode("12", "");
        // Mode 12 appends a URL-encoded "&token=" value to the file URL; mode 1 below sends the
        // URL unchanged with the user's true name.
        assertTrue(control("open \"" + FILE + "\"").contains("\"url\":\"" + FILE + "&token=fHwxMDA%3D\""));
        mode("1", "");
        String out = control("open \"" + FILE + "\"", "openNew \"word\"");
        assertTrue(out.contains("\"url\":\"" + FILE + "\",\"userName\":\"Zhang\"}"), out);
        assertTrue(out.contains("openNew: {\"fileType\":\"word\"}"), out);
    }

    @Test
    void withNoSavedFileServerParametersTheUrlIsSentAsItIs() {
        mode("3", "");
        kd.bos.standin.Scenarios.run("sql delete from T_BAS_SYSPARAMETER where FPARAMID = 'P-FILE'",
                "call kd.bos.param.ParameterCache removeParameter \"\" \"\" \"bos_fileserverconfig\"");
        assertTrue(control("open \"" + FILE + "\"").contains("\"url\":\"" + FILE + "\",\"userName\""));
    }

    @Test
    void callsWithNothingToSendSendNothing() {
        // Each call lacks what it would send: a blank value or bookmark, an empty row, column,
        // mark, id, doc or picture list, a report with no event or an unhandled event, an empty
        // close payload, and a null upload.
        String out = control("insertValue \" \"", "addTableRows \"\" [[\"a\"]]", "addTableColumns \"t\" []", "modifyMarks []",
                "setCheckBoxChecked true []", "mergeDocs \"end\" []", "mergeDocsByBookmark \" \" [\"u\"]", "insertPictures []",
                "reportData {}", "reportData {\"event\":\"sendNothing\",\"data\":1}", "afterClose {}", "upload null");

        // No editor action and no listener tip appears, so every one of these calls returned
        // before reaching the editor or the listeners.
        assertFalse(out.contains("weboffice webofficeap"), out);
        assertFalse(out.contains("tip:"), out);
    }

    @Test
    void aTableWithoutBookmarkSendsNoFieldAndAnEmptyUnlockListIsSent() {
        // Unlike the empty calls above, these still send: a table without a bookmark name, an
        // empty unlock list and a bookmark request.
        String out = control("addTable [[\"a\"]]", "setDocUnLimitByRole []", "getAllBookmarks");

        // The "field" key is left out entirely when no bookmark is given.
        assertTrue(out.contains("setDynamicTable: {\"tableData\":[{\"column\":1,\"row\":1,\"value\":\"a\"}],\"tableSize\":{\"column\":1,\"row\":1}}"), out);
        assertTrue(out.contains("setDocUnLimitByRole: []"), out);
        assertTrue(out.contains("sendAllField: {}"), out);
    }
}
