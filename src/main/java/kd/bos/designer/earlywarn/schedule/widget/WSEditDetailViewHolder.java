package kd.bos.designer.earlywarn.schedule.widget;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.earlywarn.kit.StringKit;
import kd.bos.designer.earlywarn.schedule.bo.WSPeriodBo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;

/**
 * The head of the warn schedule editor: the schedule's id (kept in the page), number, name, application,
 * early-warn object and run cycle.
 */
public class WSEditDetailViewHolder {
    private static final String BOS_EARLYWARN = "bos-earlywarn";
    private static final String CACHE_ID = "warnschedule_id";
    private final IFormView view;
    private final IDataModel model;
    private final IPageCache pageCache;

    public WSEditDetailViewHolder(IFormView view, IDataModel model, IPageCache pageCache) {
        this.view = view;
        this.model = model;
        this.pageCache = pageCache;
    }

    public void init(WarnScheduleMetadata meta) {
        WarnSchedule schedule = meta.getWarnSchedule();
        // The id is kept in the page cache rather than in the model, and getId reads it back from
        // there for assemble.
        pageCache.put(CACHE_ID, meta.getId());
        DynamicObject data = model.getDataEntity();
        data.set("number", meta.getNumber());
        // Only the current language's text of the name reaches the field, and a null name becomes
        // "". assemble builds the LocaleString back from this single string.
        data.set("name", meta.getName() == null ? "" : meta.getName().getLocaleValue());
        data.set("biz_app", schedule.getBizAppId());
        data.set("early_warn", schedule.getEarlyWarnId());
    }

    public void assemble(WarnScheduleMetadata meta) {
        meta.setId(getId());
        meta.setNumber((String) model.getValue("number"));
        meta.setName(new LocaleString((String) model.getValue("name")));
        meta.getWarnSchedule().setBizAppId(getBizAppId());
        meta.getWarnSchedule().setEarlyWarnId(getEarlyWarn());
    }

    /** The first of number, name and early-warn object that is missing is named. */
    public boolean checkData() {
        // Only the first missing value, in the order number, name, early-warn object, is reported.
        // The application is not checked here; the condition panel checks it.
        String missing = null;
        if (StringKit.isBlank((String) model.getValue("number"))) {
            missing = ResManager.loadKDString("请输入监控方案编码。", "WSEditDetailViewHolder_0", BOS_EARLYWARN);
        } else if (StringKit.isBlank((String) model.getValue("name"))) {
            missing = ResManager.loadKDString("请输入监控方案名称。", "WSEditDetailViewHolder_1", BOS_EARLYWARN);
        } else if (StringKit.isBlank(getEarlyWarn())) {
            missing = ResManager.loadKDString("请选择监控方案对应的业务预警对象。", "WSEditDetailViewHolder_2", BOS_EARLYWARN);
        }
        if (missing != null) {
            view.showTipNotification(missing);
        }
        return missing == null;
    }

    public String getId() {
        return pageCache.get(CACHE_ID);
    }

    public String getBizAppId() {
        return pk("biz_app");
    }

    public String getEarlyWarn() {
        return pk("early_warn");
    }

    /** The data source of the early-warn object chosen. */
    public String getDataSource() {
        DynamicObject earlyWarn = (DynamicObject) model.getValue("early_warn");
        return earlyWarn == null ? null : earlyWarn.getString("data_source_id");
    }

    public WSPeriodBo getMonitorPeriod() {
        // The run cycle is read through the period panel's static reader, with the same page cache
        // keys it writes.
        return WSPeriodDialogViewHolder.read(model, pageCache);
    }

    /** Another early-warn object was chosen: with no application yet, the schedule takes the object's. */
    public void changeEarlyWarn(DynamicObject earlyWarn) {
        // Only an empty application is filled in; an application the user already chose is kept. A
        // null object changes nothing.
        if (earlyWarn != null && getBizAppId() == null) {
            model.getDataEntity().set("biz_app", earlyWarn.getString("biz_app_id"));
        }
    }

    /** The run cycle dialog returned a cycle (the map of WSPeriodBo): the fields of the cycle take it. */
    public void changeMonitorPeriod(Map<String, Object> period) {
        WSPeriodDialogViewHolder.write(model, pageCache, period);
    }

    private String pk(String field) {
        DynamicObject row = (DynamicObject) model.getValue(field);
        // The primary key is returned as text, and an empty reference gives null.
        return row == null ? null : String.valueOf(row.getPkValue());
    }
}
