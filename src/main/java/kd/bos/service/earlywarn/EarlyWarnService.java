/*
 * Runs one warn schedule and builds the field trees a message template can pick from. execute
 * loads the schedule, then its early-warn object, loads the ids of the data source's rows that
 * meet the schedule's filter rows, logs the count and hands one context to each registered action.
 * Missing metadata and runtime exceptions are written to the run's log and returned as a FAILURE
 * result instead of being thrown. The two tree methods share fieldTree and addFields, which walk
 * the data source's entity type two levels deep; the merge tree also puts the run's own fields
 * first.
 */
package kd.bos.service.earlywarn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.log.WarnScheduleOperationType;
import kd.bos.entity.earlywarn.warn.EarlyWarnDataSourceType;
import kd.bos.entity.earlywarn.warn.EarlyWarnElement;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.earlywarn.warn.EarlyWarnMetadata;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.service.earlywarn.engine.action.EngineLog;
import kd.bos.service.earlywarn.engine.action.IEarlyWarnAction;
import kd.bos.service.earlywarn.engine.action.MessageAction;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.earlywarn.EarlyWarnMetaServicHelper;
import kd.bos.servicehelper.earlywarn.WarnScheduleMetaServiceHelper;

/**
 * 预警服务 (the "EarlyWarnService" of the application): runs a warn schedule - finds the rows of its early-warn
 * object's data source that meet its condition and runs the actions on them - and gives the fields a message can
 * use.
 */
public class EarlyWarnService {
    private static final String BOS_EARLYWARN = "bos-earlywarn";
    /**
     * The actions run in list order on every run that reaches them; MessageAction is the only one,
     * so an action added here is called by every run.
     */
    private static final List<IEarlyWarnAction> ACTIONS = Arrays.asList(new MessageAction());
    /**
     * Placed in this order at the head of the merge-message tree, each under a key equal to its
     * own text.
     */
    private static final List<String> MERGE_FIELDS = Arrays.asList("totalCount", "warnSchedule.name", "warnSchedule.number",
            "earlyWarn.name", "earlyWarn.number");

    /** Runs a schedule, writing to the log of the run its starter began (a new one when there is none). */
    public EarlyWarnServiceResult execute(String warnScheduleId, String operationType, String logId) {
        // A null or empty logId starts a new log row for this schedule, and operationType must
        // then be a WarnScheduleOperationType constant name or valueOf throws outside the try
        // block; a given logId reuses the row the caller created.
        EngineLog log = logId == null || logId.isEmpty()
                ? EngineLog.getInstance(warnScheduleId, WarnScheduleOperationType.valueOf(operationType)) : EngineLog.getInstance(logId);
        String tag = ResManager.loadKDString("预警引擎", "EarlyWarnService_0", BOS_EARLYWARN);
        try {
            WarnScheduleMetadata meta = WarnScheduleMetaServiceHelper.loadMetaById(warnScheduleId, false);
            if (meta == null) {
                return fail(log, tag, ResManager.loadKDString("预警监控方案不存在。", "EarlyWarnService_1", BOS_EARLYWARN));
            }
            WarnSchedule schedule = meta.getWarnSchedule();
            EarlyWarnMetadata earlyWarn = EarlyWarnMetaServicHelper.loadMetaById(schedule.getEarlyWarnId(), false);
            if (earlyWarn == null) {
                return fail(log, tag, ResManager.loadKDString("业务预警对象已不存在，该方案已失效。", "EarlyWarnService_2", BOS_EARLYWARN));
            }
            EarlyWarnElement element = earlyWarn.getWarnElement();
            DynamicObjectCollection rows = new DynamicObjectCollection();
            // A CUSTOM data source is not queried here, so its run logs 0 rows and the actions get
            // an empty collection.
            if (element.getDataSourceTypeObj() != EarlyWarnDataSourceType.CUSTOM) {
                rows.addAll(Arrays.asList(BusinessDataServiceHelper.load(element.getDataSourceId(), "id", filters(schedule))));
            }
            log.logBatch(tag, String.format(ResManager.loadKDString("查询到%d条预警数据。", "EarlyWarnService_3", BOS_EARLYWARN), rows.size()));
            EarlyWarnContext context = new EarlyWarnContext(schedule, element, rows, rows);
            for (IEarlyWarnAction action : ACTIONS) {
                action.execute(context, log);
            }
            return new EarlyWarnServiceResult(EarlyWarnServiceResult.Status.SUCCESS, "");
        } catch (RuntimeException e) {
            return fail(log, tag, e.getMessage());
        }
    }

    private static EarlyWarnServiceResult fail(EngineLog log, String tag, String message) {
        log.logBatch(tag, message);
        return new EarlyWarnServiceResult(EarlyWarnServiceResult.Status.FAILURE, message);
    }

    private static QFilter[] filters(WarnSchedule schedule) {
        List<QFilter> filters = new ArrayList<>();
        for (SimpleFilterRow row : schedule.getWarnCondition().getFilterCondition().getFilterRow()) {
            filters.add(new QFilter(row.getFieldName(), row.getCompareType(), row.getValue()));
        }
        return filters.toArray(new QFilter[0]);
    }

    /** The fields of the data source a message about one row can use, as the JSON of a tree. */
    public String getSingleMessageFieldTree(String earlyWarnId, String dataSource) {
        TreeNode root = fieldTree(dataSource);
        // An unknown or null data source gives an empty string rather than JSON.
        return root == null ? "" : SerializationUtils.toJsonString(root);
    }

    /** The fields a merged message can use: the run's own (count, schedule, object), then the data source's. */
    public String getMergeMessageFieldTree(String earlyWarnId, String dataSource) {
        TreeNode root = fieldTree(dataSource);
        if (root == null) {
            return "";
        }
        // Inserting at index i keeps MERGE_FIELDS in order ahead of the data source's fields, e.g.
        // totalCount at 0 and earlyWarn.number at 4.
        for (int i = 0; i < MERGE_FIELDS.size(); i++) {
            root.getChildren().add(i, new TreeNode(root.getId(), MERGE_FIELDS.get(i), MERGE_FIELDS.get(i)));
        }
        return SerializationUtils.toJsonString(root);
    }

    private static TreeNode fieldTree(String dataSource) {
        // A null data source returns null without asking the metadata cache.
        DynamicObjectType type = dataSource == null ? null : EntityMetadataCache.getDataEntityType(dataSource);
        if (type == null) {
            return null;
        }
        TreeNode root = new TreeNode("", dataSource, dataSource);
        addFields(root, "", type, true);
        return root;
    }

    /** A node a field; a base-data field's and an entry's own fields go under it, one level down. */
    private static void addFields(TreeNode parent, String prefix, DynamicObjectType type, boolean deeper) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            // Node ids are dotted paths: a top-level field's id is its name, and a field name of a
            // referenced type under org becomes org.name, with the parent's id as its parent id.
            TreeNode node = new TreeNode(parent.getId(), prefix + property.getName(), property.getName());
            parent.addChild(node);
            // A reference property expands to its referenced entity's type, any other to its item
            // type; a null type adds no children.
            DynamicObjectType inner = property.isRef() ? EntityMetadataCache.getDataEntityType(property.getRefEntity())
                    : property.getItemType();
            // deeper is false on the recursive call, so nesting stops after one level even when
            // the inner type has references or entries of its own.
            if (deeper && inner != null) {
                addFields(node, node.getId() + ".", inner, false);
            }
        }
    }
}
