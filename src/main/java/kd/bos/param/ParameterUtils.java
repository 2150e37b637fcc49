package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ParameterEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * Helpers for the data entities of parameter forms.
 */
public class ParameterUtils {
    /** Gives each field of the entity the default value its form declares, raising no change event. */
    public static void createDefaultEntity(ParameterEntityType entityType, DynamicObject dataEntity) {
        // The runtime metadata is found by the entity type's name, used as the entity number.
        EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Entity), MetaCategory.Entity);
        for (Field<?> field : meta.getFields()) {
            // Only fields that have a default and a property on this entity type are set; all
            // other values stay as they are.
            if (field.getDefValue() != null && entityType.getProperty(field.getKey()) != null) {
                dataEntity.set(field.getKey(), field.getDefValue());
            }
        }
    }
}
