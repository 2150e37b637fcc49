/*
 * Drives the dialog that edits application log settings: retention days and operator user format.
 * After binding, it loads the settings row from T_LOG_APPSETTING into the model, defaulting the
 * days to 180, and then clears the changed flag. Clicking "bar_app_setting_save" validates both
 * fields and updates the existing row, or saves a new bos_log_appsetting entity when no row
 * exists. It then updates UserFormatCache, shows the success message on the parent page and closes
 * the dialog.
 */
package kd.bos.log.formplugin;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.service.util.UserFormatCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogOperationSetFormPlugin extends AbstractFormPlugin {
    private final static String TOOLBAR = "toolbarap";

    public final static String ENTITY_LOG_SETTING = "bos_log_appsetting";
    public final static String ENTITY_LOG_OPERATION = "bos_log_operation";
    public final static String ENTITY_LOG_ARCHIVE = "bos_log_archive";

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control control = (Control) evt.getSource();
        // Only the save button is registered in registerListener; any other control key falls
        // through without action.
        switch (control.getKey()) {
            case "bar_app_setting_save":
                saveLogSetting();
                break;
            default:
        }
    }

    private void saveLogSetting() {
        // A null format becomes "", so the blank check below covers both null and empty.
        String userFormat = Objects.toString(getModel().getValue("opuserformat"), "");
        Object retainDay = getModel().getValue("applogretaindays");
        // Empty days show a tip and nothing is saved.
        if (retainDay == null) {
            this.getView().showTipNotification(ResManager.loadKDString("日志保留天数不能为空。", "LogOperationSetFormPlugin_0", "bos-log-formplugin"));
        } else {
            // Parses the string form, so a model value of 30 becomes 30L.
            Long day = Long.parseLong(String.valueOf(retainDay));
            // Accepts 1 to 720 inclusive. For example, 0 or 721 shows the tip and nothing is
            // written.
            if (day < 1 || day > 720) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入1到720的整数。", "LogOperationSetFormPlugin_2", "bos-log-formplugin"));
                return;
            }
            // A blank format returns silently: nothing is saved and the dialog stays open.
            if (StringUtils.isBlank(userFormat)) {
                return;
            }
            // Only the first row's FID is used, so the table is treated as holding a single
            // settings row.
            String sql = "SELECT FID FROM T_LOG_APPSETTING";
            String id = null;
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql)) {
                if (!dataSet.isEmpty()) {
                    id = dataSet.next().getString(0);
                }
            }
            // An existing row is updated in place by FID. Otherwise a new entity is saved, so
            // repeated saves do not add rows.
            if (null != id) {
                String updateSql =
                    "UPDATE T_LOG_APPSETTING SET FAPPLOGRETAINDAYS=" + retainDay + ", FOPUSERFORMAT=?"
                        + " WHERE FID='" + id + "'";
                DB.execute(DBRoute.log, updateSql, new Object[] {userFormat});
            } else {
                DynamicObject setObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_LOG_SETTING);
                setObj.set("applogretaindays", retainDay);
                setObj.set("opuserformat", userFormat);
                SaveServiceHelper.save(new DynamicObject[] {setObj});
            }
            // The cache update follows the database write, so both hold the same format.
            UserFormatCache.modifyUserFormat(userFormat);
            // The success message goes to the parent page because this dialog closes right after.
            // Passing the parent view to sendFormAction sends that message along.
            IFormView parentView = getView()
                .getViewNoPlugin(getView().getFormShowParameter().getParentPageId());

            parentView.showSuccessNotification(
                ResManager.loadKDString("保存成功。", "LogOperationSetFormPlugin_1", "bos-log-formplugin"));

            getView().sendFormAction(parentView);

            getView().close();
        }
    }

    private void getLogSetting() {
        String sql = "SELECT FID,FAPPLOGRETAINDAYS,FOPUSERFORMAT FROM T_LOG_APPSETTING";
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql)) {

            if(!dataSet.isEmpty()) {
                Row row = dataSet.next();
                // Column 1 is FAPPLOGRETAINDAYS and column 2 is FOPUSERFORMAT.
                Long retainDay = row.getLong(1);
                String userFormat = row.getString(2);
                // A null or non-positive stored value shows the default. For example, 0 becomes
                // 180, while 30 stays 30.
                getModel().setValue("applogretaindays", (retainDay != null && retainDay > 0) ? retainDay : 180);
                this.getView().updateView("applogretaindays");
                // A blank stored format leaves the model's format field untouched.
                if (org.apache.commons.lang3.StringUtils.isNotBlank(userFormat)) {
                    getModel().setValue("opuserformat", userFormat);
                    this.getView().updateView("opuserformat");
                }
            }else{
                // With no settings row, only the days field is set, to 180.
                getModel().setValue("applogretaindays", 180);
                this.getView().updateView("applogretaindays");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getLogSetting();
        // The setValue calls in getLogSetting mark the model as changed. Resetting the flag means
        // that just opening the dialog does not count as an unsaved edit.
        this.getView().getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("bar_app_setting_save");
    }

    @Deprecated
    private void loadLogSetData() {
        String selectList = "id,autoarchiveamt,autocleartime";
        // Reads one settings record with an empty filter and copies its autoarchiveamt and
        // autocleartime values into the model.
        DynamicObject logSetting =
            ORM.create().queryOne(ENTITY_LOG_SETTING, selectList, new QFilter[] {});
        if (logSetting != null) {
            IDataModel model = getModel();
            model.setValue("autoarchiveamt", logSetting.get("autoarchiveamt"));
            model.setValue("autocleartime", logSetting.get("autocleartime"));
            getView().updateView("autoarchiveamt");
            getView().updateView("autocleartime");
        }
    }

    @Deprecated
    private void deleteLogSet() {
        DynamicObject[] schemaObjs =
            BusinessDataServiceHelper.load(ENTITY_LOG_SETTING, "id", new QFilter[] {});

        if (schemaObjs != null) {
            QFilter qFilter = null;
            // ORs an id condition for each loaded settings record into one filter, then deletes
            // with it.
            for (DynamicObject dy : schemaObjs) {
                if (qFilter == null) {
                    qFilter = new QFilter("id", "=", dy.get("id"));
                }

                qFilter = qFilter.or(new QFilter("id", "=", dy.get("id")));
            }

            DeleteServiceHelper.delete(ENTITY_LOG_SETTING, new QFilter[] {qFilter});
        }
    }

}
