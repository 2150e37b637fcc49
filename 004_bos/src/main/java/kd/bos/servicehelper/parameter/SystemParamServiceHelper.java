package kd.bos.servicehelper.parameter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.param.ParameterReader;

/**
 * System parameter services for plug-ins.
 */
public class SystemParamServiceHelper {
    /** The keys of the fields of a published parameter form that are under group control. */
    public static List<String> getGroupControlFields(String entityName) {
        List<String> keys = new ArrayList<>();
        ParamPublishObject publishObject = ParameterReader.getParameterObjByFormId(entityName);
        if (publishObject == null || StringUtils.isBlank(publishObject.getSelectedFields())) {
            return keys;
        }
        EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityName, MetaCategory.Entity), MetaCategory.Entity);
        for (String id : publishObject.getSelectedFields().split(",")) {
            Field<?> field = meta.getFieldById(id.trim());
            if (field != null) {
                keys.add(field.getKey());
            }
        }
        return keys;
    }
}
