/*
 * Fills a confirmation grid from the list of maps passed as custom parameter "coderule_listdata",
 * and on the "nextstep" operation either blocks it or asks the user to confirm the upgrade.
 * afterCreateNewData adds one row per map and stores in the page cache whether any map has
 * "isupgrade" equal to "true". beforeDoOperation reads that cache entry; when it is missing it
 * counts as no upgradable data. After a Yes answer, confirmCallBack re-reads the same parameter,
 * calls growup on each flagged code rule id, and opens a modal result form showing success or
 * failure.
 */
package kd.bos.coderule.upgrade;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CodeRuleUpgradeConfirmPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object listdata = formShowParameter.getCustomParam("coderule_listdata");
		// If the parameter is not a List, no rows are added and no cache entry is written, so
		// "nextstep" later shows the nothing-to-upgrade tip.
		if(listdata instanceof List) {
			List<Object> listdataObj = (List<Object>) listdata;
			boolean haveUpgradeData = false;
			for(Object dataObj : listdataObj) {
				// Elements that are not maps are skipped. Map values are assigned to String, so a
				// non-String value throws ClassCastException here.
				if(dataObj instanceof Map) {
					Map<String, String> mapData = (Map) dataObj;
					String coderuleName = mapData.get("coderule_name");
					String bizobjectName = mapData.get("bizobject_name");
					String enable = mapData.get("enable");
					String nonbreak = mapData.get("nonbreak");
					String isSerialnumber = mapData.get("is_serialnumber");
					String upgradeStatus = mapData.get("upgrade_status");
					String fastStatus = mapData.get("fast_status");

					// Every map gets a row whatever its upgrade flag, so the grid also lists rules
					// that will not be upgraded.
					int rowIndex = this.getModel().createNewEntryRow("entryentity");
					this.getModel().setValue("coderule_name", coderuleName, rowIndex);
					this.getModel().setValue("bizobject_name", bizobjectName, rowIndex);
					this.getModel().setValue("enable", enable, rowIndex);
					this.getModel().setValue("nonbreak", nonbreak, rowIndex);
					this.getModel().setValue("is_serialnumber", isSerialnumber, rowIndex);
					this.getModel().setValue("upgrade_status", upgradeStatus, rowIndex);
					this.getModel().setValue("fast_status", fastStatus, rowIndex);
					//是否有可以升级的信息
					String isUpgrade = mapData.get("isupgrade");
					// The flag is read under "isupgrade", as in getUpgradeCodeRuleId; a row counts only
					// if its value is exactly "true".
					if(String.valueOf(true).equals(isUpgrade)) {
						haveUpgradeData = true;
					}
				}
			}
			// The page cache holds strings, so the flag is stored as "true" or "false" and
			// compared as text in beforeDoOperation.
			this.getPageCache().put("haveUpgradeData", String.valueOf(haveUpgradeData));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		// Any other operation passes through untouched.
		if ("nextstep".equals(operate.getOperateKey())) {
			String haveUpgradeData = this.getPageCache().get("haveUpgradeData");
			if(!String.valueOf(true).equals(haveUpgradeData)) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"列表中没有可升级的编码规则。", "CodeRuleUpgradeConfirmPlugin_0", "bos-coderule"));
				args.setCancel(true);
				return;
			}
			String updateTips = ResManager.loadKDString(
					"编码规则升级暂时不可回退，请确认是否升级。编码规则升级过程中相应的编码服务会短暂不可用，升级完成就会恢复",
					"CodeRuleUpgradeConfirmPlugin_8", "bos-coderule");
			// 自定义：点击取消按钮回调,点击下一步按钮回调
			Map<Integer, String> btnNamesMaps = new HashMap<>(2);
			// These captions replace the default button labels, keyed by MessageBoxResult value;
			// Yes is shown as the next-step button.
			btnNamesMaps.put(MessageBoxResult.Cancel.getValue(),
					ResManager.loadKDString("取消", "CodeRuleUpgradeConfirmPlugin_3", "bos-coderule"));
			btnNamesMaps.put(MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("下一步", "CodeRuleUpgradeConfirmPlugin_4", "bos-coderule"));
			// This callback id must match the literal checked in confirmCallBack, or the upgrade
			// never runs.
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("nextstep_comfirm", this);
			this.getView().showConfirm(updateTips, getModel().getChangeDesc(), MessageBoxOptions.OKCancel,
					ConfirmTypes.Save, confirmCallBackListener, btnNamesMaps);
			// The operation is cancelled in both branches; the real work only starts from the
			// confirm callback.
			args.setCancel(true);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String callBackId = event.getCallBackId();
		// A Cancel answer or any other callback id does nothing.
		if (callBackId.equals("nextstep_comfirm") && event.getResult().equals(MessageBoxResult.Yes)) {
			// Any exception from upgrade hides the loading mask and opens the result form with
			// status false. A failing rule ends the loop, so later rules are not attempted.
			try {
				this.getView().showLoading(new LocaleString(ResManager.loadKDString(
						"编码规则升级中", "CodeRuleUpgradeConfirmPlugin_9", "bos-coderule")));
				upgrade();
				this.getView().hideLoading();
				// 升级成功
				showFormForUpgradeComplete(true, ResManager.loadKDString(
						"编码规则已变更为高可靠模式，请到相应业务模块体验新的编码效果。", "CodeRuleUpgradeConfirmPlugin_6", "bos-coderule"));
			} catch(Exception e) {
				this.getView().hideLoading();
				showFormForUpgradeComplete(false, ResManager.loadKDString("编码规则升级失败，请稍后再次尝试。", "CodeRuleUpgradeConfirmPlugin_7", "bos-coderule"));
			}
		}
	}
	
	/**
	 * Rules are upgraded one at a time, each through a new fast signer instance, in list order.
	 */
	public void upgrade() {
		List<String> codeRuleIds = getUpgradeCodeRuleId();
		for(String codeRuleId : codeRuleIds) {
			CodeRuleSignerFactory.newInstanceFast().growup(codeRuleId);
		}
	}
	
	/**
	 * The result form "bos_coderule_upgrade_ok" receives "msg_data" holding status as
	 * "true"/"false" plus the message, and opens modal in view status.
	 */
	public void showFormForUpgradeComplete(boolean status, String msg) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bos_coderule_upgrade_ok");
        param.setCustomParam("msg_data", buildMsgData(status, msg));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.VIEW);
        getView().showForm(param);
    }
	
	private Map<String, String> buildMsgData(boolean status, String msg) {
		Map<String, String> map = new HashMap<>(2);
		map.put("status", String.valueOf(status));
		map.put("msg", msg);
		return map;
	}
	
	/**
	 * Applies the same flag test as afterCreateNewData but collects "coderule_id"; a flagged map
	 * without an id adds null. A parameter that is not a List gives an empty list, so upgrade does
	 * nothing and reports success.
	 */
	private List<String> getUpgradeCodeRuleId() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object listdata = formShowParameter.getCustomParam("coderule_listdata");
		if(listdata instanceof List) {
			List<Object> listdataObj = (List<Object>) listdata;
			List<String> list = new ArrayList<>(listdataObj.size());
			for(Object dataObj : listdataObj) {
				if(dataObj instanceof Map) {
					Map<String, String> mapData = (Map) dataObj;
					String coderuleId = mapData.get("coderule_id");
					String isupgradeStr = mapData.get("isupgrade");
					if(String.valueOf(true).equals(isupgradeStr)) {
						list.add(coderuleId);
					}
				}
			}
			return list;
		}
		return new ArrayList<>(1);
	}

}
