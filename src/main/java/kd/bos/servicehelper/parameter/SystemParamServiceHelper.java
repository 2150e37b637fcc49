/*
 * Reads system parameter data for plug-ins: which fields of a published parameter form are under
 * group control, and the key-value pairs of the custom parameter table.
 */
package kd.bos.servicehelper.parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * System parameter services for plug-ins.
 */
public class SystemParamServiceHelper {
    /** The keys of the fields of a published parameter form that are under group control. */
    public static List<String> getGroupControlFields(String entityName) {
        List<String> keys = new ArrayList<>();
        ParamPublishObject publishObject = ParameterReader.getParameterObjByFormId(entityName);
        // No published object, or a blank selection, gives an empty list.
        if (publishObject == null || StringUtils.isBlank(publishObject.getSelectedFields())) {
            return keys;
        }
        // The selection is stored as comma-separated field ids; the form's runtime entity metadata
        // maps each id to its key.
        EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityName, MetaCategory.Entity), MetaCategory.Entity);
        for (String id : publishObject.getSelectedFields().split(",")) {
            // Ids are trimmed, so "a, b" works; an id with no field in the metadata is skipped.
            Field<?> field = meta.getFieldById(id.trim());
            if (field != null) {
                keys.add(field.getKey());
            }
        }
        return keys;
    }

    /** The custom parameters of the system management console, key to value (bos_customparam). */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> parameters = new HashMap<>();
        // The customParam argument is not read; every row of bos_customparam is queried on each
        // call, and a repeated key keeps the last row's value.
        for (DynamicObject row : QueryServiceHelper.query("bos_customparam", "paramkey,paramvalue", null)) {
            parameters.put(row.getString("paramkey"), row.getString("paramvalue"));
        }
        return parameters;
    }
}
