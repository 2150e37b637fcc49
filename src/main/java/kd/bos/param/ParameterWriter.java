package kd.bos.param;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.param.constant.UserParaType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves parameters as the JSON of their parameter form (DcJsonSerializer's) and drops what the parameter cache holds
 * of them: bill, bill-type and user parameters in bos_formparameter, org and public parameters in bos_sysparameter
 * (T_BAS_SYSPARAMETER).
 */
public class ParameterWriter {
    public static void saveBillParameter(String formId, String json) {
        // The cache is dropped only after the save, so the next read loads the new row.
        saveFormParameter("bill", formId, 0L, "", json);
        ParameterCache.removeBillParamCache(formId);
    }

    /** Saves these values into the bill parameters of a form; the values saved before stay unless given here. */
    public static void saveBillParameter(String formId, Map<String, Object> values) {
        Map<String, Object> json = new LinkedHashMap<>();
        // The base is read from the table and not the cache, so the merge starts from what is
        // actually saved.
        String saved = ParameterReader.formParameter("bill", formId, 0L, "");
        if (StringUtils.isNotBlank(saved)) {
            // Saved keys, "_Type_" among them, stay; a given value replaces the saved one under
            // the same key.
            json.putAll(JSON.parseObject(saved));
        }
        json.putAll(values);
        saveBillParameter(formId, JSON.toJSONString(json));
    }

    public static void saveBillTypeParameter(String formId, Long billTypeId, String json) {
        // The extend value is built the same way as in ParameterReader.loadBillTypeParameter, so
        // both find the same row.
        saveFormParameter("billtype", formId, 0L, String.valueOf(billTypeId), json);
        ParameterCache.removeBillTypeParamCache(formId, billTypeId);
    }

    public static void saveUserOptionParameter(long userId, String formId, String extend, UserParaType type, String json) {
        saveFormParameter(type.name(), formId, userId, extend, json);
        // List options are cached apart from option and grid parameters, so each needs its own
        // removal.
        if (type == UserParaType.LIST) {
            ParameterCache.removeListParamCache(formId, userId, extend);
        } else {
            ParameterCache.removeUserParamCache(formId, userId, type, extend);
        }
    }

    private static void saveFormParameter(String type, String formId, long userId, String extend, String json) {
        // The existing row is looked up with the reader's filter and updated if found. This keeps
        // one row per key instead of adding a new one on each save.
        DynamicObject[] rows = BusinessDataServiceHelper.load(ParameterReader.FORM_PARAMETER, "id,data",
                ParameterReader.formParameterFilter(type, formId, userId, extend));
        DynamicObject row = rows.length > 0 ? rows[0] : BusinessDataServiceHelper.newDynamicObject(ParameterReader.FORM_PARAMETER);
        row.set("type", type);
        row.set("formid", formId);
        row.set("userid", userId);
        // A null extend is stored as "" so that the reader's filter finds it again.
        row.set("extend", extend == null ? "" : extend);
        row.set("data", json);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    /**
     * Saves the system parameters of an org: an application's (by its cloud or its id) or, with neither, the public
     * parameters of the form the JSON names. The lock fields of the org's row stay as they are.
     */
    public static void saveSystemParameter(String cloudId, String appId, String viewType, long orgId, long acctBookId, String json) {
        boolean isPublic = StringUtils.isBlank(cloudId) && StringUtils.isBlank(appId);
        // With neither cloud nor app given, the form id is taken from the JSON's "_Type_", so the
        // JSON must be an object that names its form.
        ParamPublishObject publishObject = isPublic ? ParameterReader.getParameterObjByFormId(JSON.parseObject(json).getString("_Type_"))
                : ParameterReader.getParameterObject(cloudId, appId);
        if (publishObject == null) {
            // This throws before anything is saved when no parameter form is published.
            throw new IllegalStateException("no parameter form is published for " + (isPublic ? JSON.parseObject(json).getString("_Type_") : appId));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ParameterReader.SYS_PARAMETER, "id,data",
                ParameterReader.sysParameterFilter(publishObject.getId(), viewType, orgId, acctBookId));
        DynamicObject row = rows.length > 0 ? rows[0] : BusinessDataServiceHelper.newDynamicObject(ParameterReader.SYS_PARAMETER);
        row.set("paramid", publishObject.getId());
        row.set("viewtypeid", viewType);
        row.set("orgid", orgId);
        row.set("acctbookid", acctBookId);
        row.set("acctingbookid", 0);
        row.set("data", json);
        SaveServiceHelper.save(new DynamicObject[] {row});
        // The single and the batch cache entries are both dropped after the save, so neither
        // serves the old values.
        ParameterCache.removeParameter(cloudId, appId, publishObject.getFormId());
        ParameterCache.removeBatchParameter(cloudId, appId);
    }
}
