package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * The entity type of a parameter form, with the kind of parameters it holds: bill, billtype, option, listoption,
 * gridoption, cloud, application or public.
 */
public class ParameterEntityType extends MainEntityType {
    private final String parameterType;

    /**
     * The name, alias and properties are taken from entityType, and parameterType is kept as
     * given.
     */
    public ParameterEntityType(MainEntityType entityType, String parameterType) {
        super(entityType.getName(), entityType.getAlias());
        getProperties().addAll(entityType.getProperties());
        this.parameterType = parameterType;
    }

    /** The type of a parameter form's entity. */
    public static ParameterEntityType get(String entityId) {
        // The parameter type comes from the runtime entity metadata found by number. The
        // properties come from the cached entity type.
        EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityId, MetaCategory.Entity), MetaCategory.Entity);
        return new ParameterEntityType(EntityMetadataCache.getDataEntityType(entityId), meta.getParameterType());
    }

    public String getParameterType() {
        return parameterType;
    }

    /**
     * Instances are DynamicObjects of this type, so they can reach getParameterType.
     */
    public Object createInstance() {
        return new DynamicObject(this);
    }
}
