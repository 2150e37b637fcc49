/*
 * Backs a form that configures automatic log archiving and lets the user start an archive run by
 * hand. afterCreateNewData fills the model from the stored archive setting, or from defaults when
 * none exists, and propertyChanged keeps the days field's enabled state in step with the checkbox.
 * Toolbar clicks range-check and save the setting, hand an archive job to a background thread, or
 * reload the list. The table-name field is disabled on creation, is always filled with the same
 * fixed table name, and is never re-enabled here.
 */
package kd.bos.log.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.log.business.etl.ArchiveJobService;
import kd.bos.log.service.ArchiveLogSettingService;
import kd.bos.log.service.LogSettingService;
import kd.bos.log.service.dto.LogSetting;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang3.StringUtils;

public class LogEtlTaskPagePlugin extends AbstractFormPlugin implements IDataModelChangeListener {

	private static final String TABLE_NAME_KEY = "tablename";
	private static final String DAYS_KEY = "days";
	private static final String CHECK_BOX_KEY = "checkbox";
	private static final String BTN_SAVE_KEY = "save";
	private static final String BTN_CMD_KEY = "cmd";
	
	private static final String BTN_REFRESH_KEY = "refresh";

	@Override
	public void afterCreateNewData(EventObject e) {
		LogSettingService logSettingService = new ArchiveLogSettingService();
		FieldEdit checkbox = getControl(CHECK_BOX_KEY);
		FieldEdit dayText = getControl(DAYS_KEY);
		// The table name is fixed, so the field is display-only.
		getView().setEnable(false, TABLE_NAME_KEY);
		if (logSettingService.hasSetting()) {
			LogSetting logSetting = logSettingService.getLogSetting();
			this.getModel().setValue(TABLE_NAME_KEY, "t_log_archive");
			this.getModel().setValue(DAYS_KEY, logSetting.getDay());
			// The days field is editable only while archiving is on. updateSettingView applies the
			// same rule when the checkbox is toggled later.
			if (!logSetting.getStatusBoolean()) {
				getView().setEnable(false, DAYS_KEY);
			}
			checkbox.getModel().setValue(CHECK_BOX_KEY, logSetting.getStatusBoolean());
		} else {
			// With no stored setting, the form shows 180 days with archiving off, so the days
			// field stays disabled until the checkbox is ticked.
			dayText.getModel().setValue(DAYS_KEY, 180);
			getView().setEnable(false, DAYS_KEY);
			checkbox.getModel().setValue(CHECK_BOX_KEY, false);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// Registers this plugin for the "toolbarap" toolbar. Without it, the save, cmd and refresh
		// items never reach itemClick.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {
		case BTN_SAVE_KEY:
			try {
				FieldEdit dayText = getControl(DAYS_KEY);
				// If the field is empty, unboxing null throws here, and the catch below shows the
				// same failure message as an out-of-range value.
				Integer days = (Integer) dayText.getModel().getValue(DAYS_KEY);
				// Accepts 1 to 720 inclusive. For example, 720 is saved, while 0 or 721 shows the
				// failure message and writes nothing.
				if (days <= 720 && days >= 1) {
					updateSetting();
					getView().showSuccessNotification(
							ResManager.loadKDString("保存成功。", "LogOperationSetFormPlugin_1", "bos-log-formplugin"));
				} else {
					getView().showErrorNotification(
							ResManager.loadKDString("保存失败。", "LogEtlTaskPlugin_1", "bos-log-formplugin"));
				}
			} catch (Exception ex) {
				getView().showErrorNotification(
						ResManager.loadKDString("保存失败。", "LogEtlTaskPlugin_1", "bos-log-formplugin"));
			}

			break;
		case BTN_CMD_KEY:
			ArchiveLogSettingService archiveLogSettingService = new ArchiveLogSettingService();
			// The stored setting decides whether the run may start, not the unsaved checkbox,
			// which is why the tip below asks the user to save first.
			LogSetting logSetting = archiveLogSettingService.getLogSetting();
			// When exists() is true, the tip says an archive run is already in progress, and the
			// method returns before anything is started.
			if (archiveLogSettingService.exists()) {
				getView().showTipNotification(ResManager.loadKDString("正在执行归档，请勿重复操作。", "LogEtlTaskPlugin_6", "bos-log-formplugin"));
				return;
			}
			if (logSetting.getStatusBoolean()) {
				// The job runs on a pool thread, so the click returns at once. The success message
				// means the job was submitted, not that archiving finished.
				ThreadPools.executeOnce("etl-log-task", new Runnable() {
					@Override
					public void run() {
						ArchiveJobService archiveJobService = new ArchiveJobService();
						archiveJobService.execute();
					}
				});
				getView().showSuccessNotification(
						ResManager.loadKDString("执行成功。", "LogEtlTaskPlugin_3", "bos-log-formplugin"));
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("请开启自动归档并保存后再操作。", "LogEtlTaskPlugin_4", "bos-log-formplugin"));
			}
			break;
		case BTN_REFRESH_KEY:
		    BillList billList = this.getControl("billlistap");
			billList.refresh();
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("刷新成功。", "LogEtlTaskPlugin_2", "bos-log-formplugin"));
            break;
		default:
			break;
		}

	}

	private void updateSetting() {
		LogSettingService logSettingService = new ArchiveLogSettingService();

		LogSetting logSetting = new LogSetting();
		// Stores the checkbox Boolean as its string form, "true" or "false".
		logSetting.setStatus(getModel().getValue(CHECK_BOX_KEY).toString());
		// The caller has already range-checked this value, so only 1 to 720 reaches the service.
		logSetting.setDay((Integer) getModel().getValue(DAYS_KEY));
		logSetting.setTableName("t_log_archive");
		logSettingService.updateLogSetting(logSetting);
	}

	private void updateSettingView() {
		// Reads the checkbox as a Boolean. propertyChanged calls this only after the checkbox
		// itself changes.
		boolean open = ((Boolean) this.getModel().getValue(CHECK_BOX_KEY)).booleanValue();
		if (open) {
			getView().setEnable(true, DAYS_KEY);
			// Turning archiving on also fills the table name, so it shows even when no setting was
			// stored before.
			this.getModel().setValue(TABLE_NAME_KEY, "t_log_archive");
		} else {
			getView().setEnable(false, DAYS_KEY);
		}
	}

	/**
	 * The model calls this for every field change, but only the checkbox triggers a view update.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();

		if (StringUtils.equals(fieldKey, CHECK_BOX_KEY)) {
			updateSettingView();
		}
	}
}
