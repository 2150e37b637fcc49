package kd.bos.designer.earlywarn.schedule.widget;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.earlywarn.kit.StringKit;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.FilterGrid;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The condition panel of the warn schedule editor: a filter grid on the fields of the early-warn object's data
 * source.
 */
public class WSEditConditionViewHolder {
    private static final String BOS_EARLYWARN = "bos-earlywarn";
    private static final String FILTER_GRID = "filtergrid";
    private final IFormView view;
    private final IPageCache pageCache;

    public WSEditConditionViewHolder(IFormView view, IPageCache pageCache) {
        this.view = view;
        this.pageCache = pageCache;
    }

    public void init(WarnScheduleMetadata meta, CloseCallBack callback) {
        // The grid is bound to the data source of the schedule's early-warn object, found by its
        // id. When no object matches, the entity number is null, and checkData then rejects every
        // filter row.
        grid().setEntityNumber(dataSource(new QFilter("id", "=", meta.getWarnSchedule().getEarlyWarnId())));
    }

    /** Fills the grid; this has to wait until the form's data is bound. */
    public void initFilterGridData(FilterCondition filterCondition) {
        grid().setFilterCondition(filterCondition);
    }

    public void assemble(WarnScheduleMetadata meta) {
        // The condition is taken from the grid as it stands, so assemble must run after the grid's
        // rows were loaded by initFilterGridData.
        meta.getWarnSchedule().getWarnCondition().setFilterCondition(grid().getFilterCondition());
    }

    /** The schedule needs an application, and each row of the filter a field of the data source. */
    public boolean checkData(String bizAppId) {
        if (StringKit.isBlank(bizAppId)) {
            view.showTipNotification(ResManager.loadKDString("请选择监控方案所属的业务应用。", "WSEditConditionViewHolder_0", BOS_EARLYWARN));
            return false;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(grid().getEntityNumber());
        for (SimpleFilterRow row : grid().getFilterCondition().getFilterRow()) {
            // A field name may be a path such as "a.b"; only the part before the first dot is
            // looked up in the data source. A row with no field name is looked up as an empty
            // name.
            String field = row.getFieldName() == null ? "" : row.getFieldName().split("\\.")[0];
            // When no data source type is found, the first row fails. A condition with no rows
            // passes even without a type.
            if (type == null || type.getProperty(field) == null) {
                view.showTipNotification(String.format(ResManager.loadKDString("过滤条件的字段%s不在预警对象的数据源中。",
                        "WSEditConditionViewHolder_1", BOS_EARLYWARN), row.getFieldName()));
                return false;
            }
        }
        return true;
    }

    /** Another early-warn object was chosen: the grid is on its data source, with no rows. */
    public void changeEarlyWarn(String earlyWarnNumber, CloseCallBack callback) {
        grid().setEntityNumber(dataSource(new QFilter("number", "=", earlyWarnNumber)));
        // The rows are cleared because they name fields of the previous data source, which the new
        // one may not have.
        grid().setFilterCondition(new FilterCondition());
    }

    private FilterGrid grid() {
        return view.getControl(FILTER_GRID);
    }

    private static String dataSource(QFilter filter) {
        // queryOne yields null when no early-warn object matches the filter, and the method then
        // returns null.
        DynamicObject earlyWarn = QueryServiceHelper.queryOne("warn_earlywarn", "data_source_id", new QFilter[] {filter});
        return earlyWarn == null ? null : earlyWarn.getString("data_source_id");
    }
}
