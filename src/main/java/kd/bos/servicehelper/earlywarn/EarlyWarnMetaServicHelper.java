package kd.bos.servicehelper.earlywarn;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.earlywarn.warn.EarlyWarnMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Early-warn objects in the table of warn_earlywarn: the object as JSON, and beside it its number, name,
 * application, data source, place among its master's extensions and developer (kept from the object's first save).
 */
public class EarlyWarnMetaServicHelper {
    private static final String ENTITY = "warn_earlywarn";

    public static boolean idExists(String id) {
        // A null or empty id is reported missing without a query.
        return id != null && !id.isEmpty() && QueryServiceHelper.exists(ENTITY, new QFilter[] {new QFilter("id", "=", id)});
    }

    /** The object of an id, or null; it is read from its table each time, there is no cache to use. */
    public static EarlyWarnMetadata loadMetaById(String id, boolean useCache) {
        // A null id gives null without a query.
        return meta(id == null ? null : BusinessDataServiceHelper.loadSingle(id, ENTITY));
    }

    /** The object of a number, or null. */
    public static EarlyWarnMetadata loadMetaByNumber(String number, boolean useCache) {
        // When several rows share a number, the first row loaded is used.
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[] {new QFilter("number", "=", number)});
        return rows.length == 0 ? null : meta(rows[0]);
    }

    private static EarlyWarnMetadata meta(DynamicObject row) {
        if (row == null) {
            return null;
        }
        EarlyWarnMetadata meta = SerializationUtils.fromJsonString(row.getString("data"), EarlyWarnMetadata.class);
        // The isv column is set after parsing, so the row's value replaces whatever the JSON
        // holds.
        meta.setIsv(row.getString("isv"));
        return meta;
    }

    public static void save(EarlyWarnMetadata meta) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(meta.getId(), ENTITY);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // The id and isv are written only for a new row; later saves keep the first developer.
            row.set("id", meta.getId());
            row.set("isv", meta.getIsv());
        }
        row.set("number", meta.getNumber());
        // A null name is stored as an empty string.
        row.set("name", meta.getName() == null ? "" : meta.getName().getLocaleValue());
        row.set("biz_app_id", meta.getBizAppId());
        // The warn element must not be null, or this throws before anything is saved.
        row.set("data_source_id", meta.getWarnElement().getDataSourceId());
        row.set("masterid", meta.getMasterId());
        row.set("parentid", meta.getParentId());
        row.set("isleaf", meta.isLeaf());
        row.set("data", SerializationUtils.toJsonString(meta));
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    public static void delete(List<String> ids) {
        // An empty list issues no delete; a null list throws.
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("id", "in", ids)});
        }
    }
}
