package kd.bos.servicehelper.earlywarn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Warn schedules in the table of bos_warnschedule: the schedule as JSON, its number, name, application and
 * early-warn object beside it for lists and filters.
 */
public class WarnScheduleMetaServiceHelper {
    private static final String ENTITY = "bos_warnschedule";

    public static boolean idExists(String id) {
        // A null or empty id is reported missing without a query.
        return id != null && !id.isEmpty() && QueryServiceHelper.exists(ENTITY, new QFilter[] {new QFilter("id", "=", id)});
    }

    /** The schedule of an id, or null; it is read from its table each time, there is no cache to use. */
    public static WarnScheduleMetadata loadMetaById(String id, boolean useCache) {
        DynamicObject row = id == null ? null : BusinessDataServiceHelper.loadSingle(id, ENTITY);
        if (row == null) {
            return null;
        }
        // Only the schedule is rebuilt, from the data column; the number, name and other columns
        // are not read back.
        WarnScheduleMetadata meta = new WarnScheduleMetadata();
        meta.setWarnSchedule(SerializationUtils.fromJsonString(row.getString("data"), WarnSchedule.class));
        return meta;
    }

    public static void save(WarnScheduleMetadata meta) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(meta.getId(), ENTITY);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // The id is written only for a new row.
            row.set("id", meta.getId());
        }
        // The schedule must not be null; the application and early-warn id come from it, not from
        // the metadata.
        WarnSchedule schedule = meta.getWarnSchedule();
        row.set("number", meta.getNumber());
        // A null name is stored as an empty string.
        row.set("name", meta.getName() == null ? "" : meta.getName().getLocaleValue());
        row.set("biz_app_id", schedule.getBizAppId());
        row.set("early_warn_id", schedule.getEarlyWarnId());
        row.set("data", SerializationUtils.toJsonString(schedule));
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
