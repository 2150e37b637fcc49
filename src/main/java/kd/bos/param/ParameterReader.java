/*
 * Each load method checks ParameterCache first and, on a miss, queries one row of
 * bos_formparameter, bos_sysparameter or bos_parampublish. It puts what it found into the cache
 * and returns the row's JSON as a map built by values. Form-level parameters are found by type,
 * form, user and extend. System parameters first resolve the published parameter form, whose id
 * then picks the org's row. ParameterWriter uses the same filter builders, so reads and writes
 * address the same row.
 */
package kd.bos.param;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.mvc.parameter.ParameterModel;
import kd.bos.orm.query.QFilter;
import kd.bos.param.constant.UserParaType;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads saved parameters through the parameter cache, and fills the cache from the tables on a miss. Values come as
 * a map of field to value.
 */
public class ParameterReader {
    static final String SYS_PARAMETER = "bos_sysparameter";
    static final String FORM_PARAMETER = "bos_formparameter";
    static final String PUBLISH = "bos_parampublish";
    private static final String PUBLISH_FIELDS = "id,cloudid,appid,formid,selectedfields";

    /** The published parameter form of the form id, or null. */
    public static ParamPublishObject getParameterObjByFormId(String formId) {
        // A miss that finds no published row is not cached, so each later call queries again.
        ParamPublishObject cached = ParameterCache.getPublicParam(formId);
        if (cached != null) {
            return cached;
        }
        ParamPublishObject publishObject = publishObject(new QFilter("formid", "=", formId));
        if (publishObject != null) {
            ParameterCache.putPublicParam(publishObject);
        }
        return publishObject;
    }

    /** The published parameter form of a cloud (when given) or of an application, or null. */
    public static ParamPublishObject getParameterObject(String cloudId, String appId) {
        ParamPublishObject cached = ParameterCache.getParamPublishObject(cloudId, appId);
        if (cached != null) {
            return cached;
        }
        // A cloud id that is not blank wins over the application id, which is then ignored.
        ParamPublishObject publishObject = publishObject(StringUtils.isNotBlank(cloudId)
                ? new QFilter("cloudid", "=", cloudId) : new QFilter("appid", "=", appId));
        if (publishObject != null) {
            ParameterCache.putParamPublishObject(publishObject);
        }
        return publishObject;
    }

    private static ParamPublishObject publishObject(QFilter filter) {
        DynamicObject row = QueryServiceHelper.queryOne(PUBLISH, PUBLISH_FIELDS, new QFilter[] {filter});
        if (row == null) {
            return null;
        }
        // Copies the five queried columns into a new publish object; selectedfields is kept as its
        // raw string.
        ParamPublishObject publishObject = new ParamPublishObject();
        publishObject.setId(row.getString("id"));
        publishObject.setCloudId(row.getString("cloudid"));
        publishObject.setAppId(row.getString("appid"));
        publishObject.setFormId(row.getString("formid"));
        publishObject.setSelectedFields(row.getString("selectedfields"));
        return publishObject;
    }

    /** The bill parameters of a form, or null when none were saved. */
    public static Map<String, Object> loadBillParameter(String formId) {
        String json = ParameterCache.loadBillParamFromCache(formId);
        if (json == null) {
            // Bill parameters are one row per form, stored under user 0 and an empty extend.
            json = formParameter("bill", formId, 0L, "");
            ParameterCache.putBillParamToCache(formId, json);
        }
        return values(json);
    }

    /** The bill parameters of a form as a data entity of the parameter form they were saved with, or null. */
    public static DynamicObject getBillParameter(String formId) {
        Map<String, Object> values = loadBillParameter(formId);
        // The type comes from the _Type_ entry of the cached JSON, which values strips. It names
        // the parameter form to build, and the ParameterModel then reloads the same bill
        // parameters over that form's defaults.
        String type = values == null ? null : JSON.parseObject(ParameterCache.loadBillParamFromCache(formId)).getString("_Type_");
        // A blank type, from no saved values or JSON without _Type_, gives null instead of a
        // model.
        return StringUtils.isBlank(type) ? null : new ParameterModel(type, formId, null, formId).getDataEntity();
    }

    /** The parameters of a bill type of a form, or null. */
    public static Map<String, Object> loadBillTypeParameter(String formId, Long billTypeId) {
        String json = ParameterCache.getBillTypeParamFromCache(formId, billTypeId);
        if (json == null) {
            // The bill type id is stored as the extend text, so 1001L is matched as "1001" and a
            // null id as "null".
            json = formParameter("billtype", formId, 0L, String.valueOf(billTypeId));
            // Only found rows are cached, so a form with no saved bill-type row is queried again
            // on each call.
            if (json != null) {
                ParameterCache.putBillTypeParamToCache(formId, billTypeId, json);
            }
        }
        return values(json);
    }

    /** A user's own parameters of a form (its options, list options or grid options), or null. */
    public static Map<String, Object> loadUserOptionParameter(long userId, String formId, String extend, UserParaType type) {
        boolean list = type == UserParaType.LIST;
        // List options use the list cache, whose key carries no type; options and grid options
        // share the user cache, where the type keeps them apart.
        String json = list ? ParameterCache.loadListParamFromCache(formId, userId, extend)
                : ParameterCache.getUserParamFromCache(formId, userId, type, extend);
        if (json == null) {
            // The type column holds the enum's name, for example "GRID", not its numeric value.
            json = formParameter(type.name(), formId, userId, extend);
            if (json != null && list) {
                ParameterCache.putListParamToCache(formId, userId, extend, json);
            } else if (json != null) {
                ParameterCache.putUserParamToCache(formId, userId, type, extend, json);
            }
        }
        return values(json);
    }

    static QFilter[] formParameterFilter(String type, String formId, long userId, String extend) {
        return new QFilter[] {new QFilter("type", "=", type), new QFilter("formid", "=", formId),
                new QFilter("userid", "=", userId), new QFilter("extend", "=", extend == null ? "" : extend)};
    }

    static String formParameter(String type, String formId, long userId, String extend) {
        DynamicObject row = QueryServiceHelper.queryOne(FORM_PARAMETER, "data", formParameterFilter(type, formId, userId, extend));
        return row == null ? null : row.getString("data");
    }

    /** The public parameters of a public parameter form (org 0), or null. */
    public static Map<String, Object> loadPublicParameter(String formId) {
        Map<String, Object> cached = ParameterCache.getPublicParameter(formId);
        if (cached != null) {
            return cached;
        }
        // Public parameters are found through the publish row of the form itself and read for view
        // type "0", org 0 and account book 0.
        ParamPublishObject publishObject = getParameterObjByFormId(formId);
        Map<String, Object> values = publishObject == null ? null : values(sysParameter(publishObject.getId(), "0", 0L, 0L));
        if (values != null) {
            ParameterCache.putPublicParameter(values, formId);
        }
        return values;
    }

    /** An application's parameters of one org, or null. */
    public static Map<String, Object> loadAppParameter(AppParam appParam) {
        Map<String, Object> cached = ParameterCache.getAppParameter(appParam);
        if (cached != null) {
            return cached;
        }
        ParamPublishObject publishObject = getParameterObject(appParam.getCloudId(), appParam.getAppId());
        // When no parameter form is published for the cloud or application, the result is null and
        // bos_sysparameter is not queried.
        Map<String, Object> values = publishObject == null ? null
                : values(sysParameter(publishObject.getId(), appParam.getViewType(), appParam.getOrgId(), appParam.getActBookId()));
        if (values != null) {
            ParameterCache.putAppParameter(appParam, values);
        }
        return values;
    }

    static QFilter[] sysParameterFilter(String paramId, String viewType, long orgId, long acctBookId) {
        // acctingbookid is always matched as 0, the value saveSystemParameter also writes, so only
        // the given account book id varies.
        return new QFilter[] {new QFilter("paramid", "=", paramId), new QFilter("viewtypeid", "=", viewType),
                new QFilter("orgid", "=", orgId), new QFilter("acctbookid", "=", acctBookId), new QFilter("acctingbookid", "=", 0)};
    }

    private static String sysParameter(String paramId, String viewType, long orgId, long acctBookId) {
        DynamicObject row = QueryServiceHelper.queryOne(SYS_PARAMETER, "data", sysParameterFilter(paramId, viewType, orgId, acctBookId));
        return row == null ? null : row.getString("data");
    }

    /** The values of saved parameters (DcJsonSerializer's JSON, less the type it names), or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> values(String json) {
        // Blank or null JSON, as from a missing row, gives null, which callers treat as nothing
        // saved.
        if (StringUtils.isBlank(json)) {
            return null;
        }
        Map<String, Object> values = new LinkedHashMap<>(JSON.parseObject(json, Map.class));
        // _Type_ names the parameter form rather than a value, so it is removed:
        // {"_Type_":"bos_x","a":1} gives {a=1}.
        values.remove("_Type_");
        return values;
    }
}
