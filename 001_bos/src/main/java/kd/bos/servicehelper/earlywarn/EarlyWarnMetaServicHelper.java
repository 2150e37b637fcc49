package kd.bos.servicehelper.earlywarn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.earlywarn.warn.EarlyWarnMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Early-warn objects in the table of warn_earlywarn: the object as JSON, and beside it its number, name,
 * application, data source and place among its master's extensions.
 */
public class EarlyWarnMetaServicHelper {
    private static final String ENTITY = "warn_earlywarn";

    public static boolean idExists(String id) {
        return id != null && !id.isEmpty() && QueryServiceHelper.exists(ENTITY, new QFilter[] {new QFilter("id", "=", id)});
    }

    /** The object of an id, or null; it is read from its table each time, there is no cache to use. */
    public static EarlyWarnMetadata loadMetaById(String id, boolean useCache) {
        DynamicObject row = id == null ? null : BusinessDataServiceHelper.loadSingle(id, ENTITY);
        return row == null ? null : SerializationUtils.fromJsonString(row.getString("data"), EarlyWarnMetadata.class);
    }
}
