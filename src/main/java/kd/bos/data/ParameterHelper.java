package kd.bos.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.ParamConvert;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterCache;
import kd.bos.param.ParameterReader;
import kd.bos.param.ParameterWriter;
import kd.bos.param.constant.UserParaType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Parameter data for forms and plug-ins: users' options, org parameters in the shape the group-control setting
 * draws, the org structure, and the fields a published parameter form puts under group control.
 */
public class ParameterHelper {
    /**
     * Option and list settings go through the same writer and differ only in the UserParaType they
     * are stored under.
     */
    public static void saveUserOption(long userId, String formId, String extend, String json) {
        ParameterWriter.saveUserOptionParameter(userId, formId, extend, UserParaType.OPTION, json);
    }

    public static void saveListOption(long userId, String formId, String extend, String json) {
        ParameterWriter.saveUserOptionParameter(userId, formId, extend, UserParaType.LIST, json);
    }

    /**
     * One map per saved org parameter row: the values of the form's fields, "orgId", and "lockFields" (field to lock).
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getOrgsFormatParams(DynamicObjectCollection rows, String formId) {
        // Only keys named by the form's parameter items are copied. Any other key in the stored
        // data is dropped.
        List<String> items = ParamConvert.getParamItems(formId);
        List<Map<String, Object>> orgParams = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> values = ParameterReader.values(row.getString("data"));
            for (String item : items) {
                // When the stored data yields no map, the row still gives orgId and lockFields.
                if (values != null && values.containsKey(item)) {
                    params.put(item, values.get(item));
                }
            }
            params.put("orgId", row.getLong("orgid"));
            String locks = row.getString("lockfields");
            // A blank lock list becomes an empty map, so lockFields is never null.
            params.put("lockFields", StringUtils.isBlank(locks) ? new HashMap<>() : JSON.parseObject(locks, Map.class));
            orgParams.add(params);
        }
        return orgParams;
    }

    /** The org structure rows that pass the filters, as maps: id (the org's), parentid (0 at the top), name, longnumber. */
    public static List<Map<String, Object>> getOrgStructureByFilter(QFilter[] filters) {
        List<Map<String, Object>> orgs = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_org_structure", "org,parent,longnumber", filters)) {
            Map<String, Object> org = new HashMap<>();
            org.put("id", row.getLong("org.id"));
            org.put("parentid", row.getDynamicObject("parent") == null ? 0L : row.getLong("parent.id"));
            org.put("name", row.getString("org.name"));
            org.put("longnumber", row.getString("longnumber"));
            orgs.add(org);
        }
        return orgs;
    }

    /** Stores the ids of the fields of a published parameter form that are under group control. */
    public static void saveSysParameterFieldsByFormId(String formId, String fields) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("bos_parampublish", "id,selectedfields",
                new QFilter[] {new QFilter("formid", "=", formId)});
        // Every publish row of the form gets the same field list. With no row for the form,
        // nothing is stored.
        for (DynamicObject row : rows) {
            row.set("selectedfields", fields);
        }
        SaveServiceHelper.save(rows);
        // Both caches are cleared after the save so that later reads load the new field list. The
        // publish object supplies the cloud and app ids that key the second cache.
        ParamPublishObject publishObject = ParameterReader.getParameterObjByFormId(formId);
        ParameterCache.removePublicParam(formId);
        if (publishObject != null) {
            ParameterCache.removeParamPublishObject(publishObject.getCloudId(), publishObject.getAppId());
        }
    }

    /** The bill parameters of a form, or null when none were saved. */
    public static BillParam getBillParam(String formId) {
        Map<String, Object> values = ParameterReader.loadBillParameter(formId);
        return values == null ? null : new BillParam(values);
    }
}
