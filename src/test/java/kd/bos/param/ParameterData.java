/*
 * Shared fixture for the parameter tests. seed rewrites the org, org structure, parameter-publish
 * and parameter tables through Runner, then evicts each ParameterCache entry the tests read, so
 * reads come from the fresh rows and not from values cached by earlier tests.
 */
package kd.bos.param;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kd.bos.param.constant.UserParaType;
import kd.bos.standin.Runner;

/** The orgs, published parameter forms and saved parameters the tests of 004 start from, and the runner. */
public final class ParameterData {
    /**
     * Only the static seed is meant to be used; no instance can be made.
     */
    private ParameterData() {
    }

    /** 集团 100 above 华东公司 101 (above 上海分公司 1011) and 华南公司 102; sampleapp's parameters at 0, 100 and 101. */
    public static void seed(String selectedFields) {
        List<String> lines = new ArrayList<>();
        // Emptying these tables first keeps the fixed ids below from colliding with rows left by
        // other tests.
        for (String table : new String[] {"t_ORG_ORG", "T_ORG_VIEWSCHEMA", "T_ORG_STRUCTURE", "T_BAS_PARAMPUBLISH",
                "T_BAS_SYSPARAMETER", "T_BAS_FORMPARAMETER", "T_BAS_USERSETTING"}) {
            lines.add("sql delete from " + table);
        }
        lines.add("sql insert into t_ORG_ORG (FID, FNUMBER, FNAME) values (100, 'G', '集团'), (101, 'G01', '华东公司'), "
                + "(102, 'G02', '华南公司'), (1011, 'G0101', '上海分公司')");
        lines.add("sql insert into T_ORG_VIEWSCHEMA (FID, FNUMBER, FNAME) values (1, '01', '行政组织')");
        // FLONGNUMBER joins org numbers with an exclamation mark along FPARENT, so G!G01!G0101 is
        // 1011 under 101 under 100, all in view 1.
        lines.add("sql insert into T_ORG_STRUCTURE (FID, FORG, FVIEW, FPARENT, FLONGNUMBER) values (1, 100, 1, null, 'G'), "
                + "(2, 101, 1, 100, 'G!G01'), (3, 102, 1, 100, 'G!G02'), (4, 1011, 1, 101, 'G!G01!G0101')");
        // selectedFields is placed between single quotes without escaping, so it must not contain
        // a quote; ParameterSaveTest passes an empty string.
        lines.add("sql insert into T_BAS_PARAMPUBLISH (FID, FCLOUDID, FAPPID, FFORMID, FSELECTEDFIELDS) values "
                + "('P-APP', '', 'sampleapp', 'sample_app_param', '" + selectedFields + "'), ('P-PUB', '', '', 'sample_public_param', '')");
        // P-APP has rows for orgs 0, 100 and 101 only. Org 101 sets just precision 3, and orgs 102
        // and 1011 have no row.
        lines.add("sql insert into T_BAS_SYSPARAMETER (FID, FORGID, FVIEWTYPEID, FACCTBOOKID, FACCTINGBOOKID, FPARAMID, FDATA) values "
                + "('S0', 0, '01', 0, 0, 'P-APP', '{\"precision\":4,\"currency\":\"USD\"}'), "
                + "('S1', 100, '01', 0, 0, 'P-APP', '{\"precision\":2,\"currency\":\"CNY\",\"autoaudit\":false,\"workstart\":30600,\"workend\":63000}'), "
                + "('S2', 101, '01', 0, 0, 'P-APP', '{\"precision\":3}')");
        assertEquals(0, Runner.run(lines.toArray(new String[0])));
        // Eviction comes after the database writes so nothing cached earlier can shadow the new
        // rows.
        ParameterCache.removePublicParam("sample_app_param");
        ParameterCache.removePublicParam("sample_public_param");
        ParameterCache.removeParamPublishObject(null, "sampleapp");
        ParameterCache.removeParameter(null, "sampleapp");
        ParameterCache.removeParameter(null, null, "sample_public_param");
        ParameterCache.removeBillParamCache("sample_bill");
        // The user option cache of sample_bill is dropped for each of these user ids.
        for (long user : new long[] {1L, 100L, 200L}) {
            ParameterCache.removeUserParamCache("sample_bill", user, UserParaType.OPTION, "");
        }
    }

}
