package kd.bos.form.plugin.param;

import java.util.List;
import java.util.Map;

import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.ParamConvert;
import kd.bos.entity.param.ParamKey;
import kd.bos.entity.param.ParamRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Org parameters of a published parameter form, as the group-control setting reads them (books 0).
 */
public class ParameterUtils {
    /** The saved parameter rows (orgid, data, lockfields) of the orgs in the view. */
    public static DynamicObjectCollection queryAllOrgParams(List<Long> orgIds, String viewType, String paramId) {
        // Only rows whose account book and accounting book are both 0 are read, so book-level rows
        // of the same parameter form never mix in with the org rows.
        return QueryServiceHelper.query("bos_sysparameter", "id,orgid,data,lockfields", new QFilter[] {
                new QFilter("orgid", "in", orgIds), new QFilter("viewtypeid", "=", viewType), new QFilter("paramid", "=", paramId),
                new QFilter("acctbookid", "=", 0), new QFilter("acctingbookid", "=", 0)});
    }

    public static Map<ParamKey, ParamRow> getOrgParamRows(String formId, String viewType, String paramId, List<Long> orgIds) {
        // The raw rows are first parsed per org for this form. They are then keyed by the form's
        // own parameter items.
        List<Map<String, Object>> orgParams = ParameterHelper.getOrgsFormatParams(queryAllOrgParams(orgIds, viewType, paramId), formId);
        return ParamConvert.getParamFormatRows(orgParams, ParamConvert.getParamItems(formId));
    }
}
