/*
 * Drives the code-rule list page: toolbar clicks, row double-clicks and hyperlinks on the
 * "billlistap" list become permission checks, confirmations, direct database and cache updates,
 * and child forms. Deletion and the high-reliability upgrade run in two steps: beforeItemClick
 * shows a confirmation, and confirmCallBack does the work when the same callback id comes back
 * with Yes, reading the list selection again at that moment. Edit forms opened with the "refresh"
 * close callback make closedCallBack refresh the list when they close. afterDoOperation
 * post-processes platform operations, and a custom list data provider prefixes fast rules' names
 * with a tag.
 */
package kd.bos.coderule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.adaptor.CodeRuleSigner;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.service.cache.CodeRuleCacheMrg;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleFastUtil;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.coderule.util.PermUtil;
import kd.bos.coderule.util.TreeListUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * List plugin for the "bos_coderule" entity. All list actions read their selection from the
 * "billlistap" control, and tree focus comes from "subsystemtree".
 */
public class CodeRuleTreeListPlugin extends AbstractCodeRuleTreeListPlugin {

	/**
	 * Form opened for viewing, editing, copying and adding rules; every caller passes a "refresh"
	 * close callback except the no-update-permission hyperlink path.
	 */
	private static final String FORMNUM_CODERULE_EDIT = "bos_coderule_edit";
	private static final String INTERMITNO_UTIL = "bos_intermitno_util";
	/**
	 * Field name shared by the max-serial, break-number and sequence-segment queries to link a
	 * record to its rule id.
	 */
	private static final String SQL_FIELD_CODERULEID = "coderuleid";
	private static final String TABLE_BOS_CODERULE_MAXSERIAL = "bos_coderule_maxserial";
	private static final String FIELD_PROPERTY_ENABLE = "enable";
	/**
	 * Resource project id passed to every ResManager.loadKDString call in this class.
	 */
	private static final String BOS_CODERULE = "bos-coderule";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	/**
	 * Replaces the default double-click with a check against the database. A rule deleted
	 * elsewhere produces a "refresh the page" tip instead of a form.
	 */
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// Cancelling stops the platform's own open action, so only the form chosen below is shown.
		evt.setCancel(true);
		Map<String, Object> params = new HashMap<>();
		BillList billList = this.getControl("billlistap");
		String id = (String) billList.getFocusRowPkId();
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(billList.getEntityType().getName(),
				FIELD_PROPERTY_ENABLE, new QFilter("id", "=", id).toArray());
		if (dynamicObject == null) {
			this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
					"CodeRuleTreeListPlugin_40", BOS_CODERULE));
			return;
		}
		boolean enable = dynamicObject.getBoolean(FIELD_PROPERTY_ENABLE);
		CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
		params.put("id", id);
		// An enabled rule opens read-only (VIEW); a disabled one opens in EDIT. Either way,
		// closing it triggers closedCallBack with "refresh".
		if (enable) {
			TreeListUtil.showForm(this.getView(), FORMNUM_CODERULE_EDIT, params, closeCallBack,
					ShowType.MainNewTabPage, OperationStatus.VIEW);
		} else {
			TreeListUtil.showForm(this.getView(), FORMNUM_CODERULE_EDIT, params, closeCallBack,
					ShowType.MainNewTabPage, OperationStatus.EDIT);
		}
	}

	/**
	 * Dispatches toolbar items. Add, refresh and exit run even with nothing selected; every other
	 * item needs at least one selected row. With no rows, only the keys listed in the final
	 * else-if get a "select data" tip, and other items do nothing.
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemkey = evt.getItemKey();
		BillList billList = this.getView().getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		TreeView systemTree = getControl("subsystemtree");
		systemTree.getTreeState().getFocusNode();
		if (("btn_add".equals(itemkey) || "btn_reflesh".equals(itemkey) || "btn_exit".equals(itemkey))
				|| rows.size() != 0) {
			// Org, sequence segment, enable and copy act on a single rule and read only ids[0].
			// More than one selected row stops them before any work.
			if ("btn_org".equals(itemkey) || "btn_seqsegment".equals(itemkey) || "btn_enable".equals(itemkey)
					|| "btn_copy".equals(itemkey)) {
				if (rows.size() > 1) {
					this.getView().showTipNotification(
							ResManager.loadKDString("只能选择一条编码规则。", "CodeRuleTreeListPlugin_1", BOS_CODERULE));
					return;
				}
			}
			Map<String, Object> params = new HashMap<>();
			// Primary keys of the selected rows, cast to String, in selection order. This array
			// feeds every case below.
			String[] ids = new String[rows.size()];
			int i = 0;
			for (ListSelectedRow row : rows) {
				ids[i++] = (String) row.getPrimaryKeyValue();
			}
			String showNotifyDescription = ResManager.loadKDString("无“编码规则”的“%s”权限，请联系管理员。",
					"CodeRuleNewEditPlugin_5", BOS_CODERULE);
			switch (itemkey) {
				case "btn_reflesh":
					evt.setCancel(true);
					simulateTreeNodeClick(billList, systemTree);
					break;
				case "btn_add":
					// The permission checks take the current user id parsed as a long. A
					// non-numeric id would throw NumberFormatException here.
					boolean success = PermUtil
							.validateForSave(Long.parseLong(RequestContext.get().getUserId()));
					if (!success) {
						this.getView().showErrorNotification(String.format(showNotifyDescription,
								ResManager.loadKDString("新增", "CodeRuleNewEditPlugin_9", BOS_CODERULE)));
						break;
					}
					openAddWindow();
					break;
				case "btn_delete":
					success = PermUtil.validateForDelete(Long.parseLong(RequestContext.get().getUserId()));
					if (!success) {
						this.getView().showErrorNotification(String.format(showNotifyDescription,
								ResManager.loadKDString("删除", "CodeRuleNewEditPlugin_8", BOS_CODERULE)));
						break;
					}
					String deleteTips = ResManager.loadKDString("删除选中的%1$s条记录后将无法恢复\r\n确定要删除该记录吗？",
							"CodeRuleTreeListPlugin_30", BOS_CODERULE);
					// Only asks for confirmation. The actual deletion runs in confirmCallBack
					// under callback id "delete_confirm" once the user answers Yes.
					this.getView().showConfirm(String.format(deleteTips, rows.size()), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener("delete_confirm", this));
					break;
				case "btn_enable":
					success = PermUtil.validateForEnable(Long.parseLong(RequestContext.get().getUserId()));
					if (!success) {
						this.getView().showErrorNotification(String.format(showNotifyDescription,
								ResManager.loadKDString("启用", "CodeRuleNewEditPlugin_7", BOS_CODERULE)));
						break;
					}
					// The event is cancelled before enabling, so the platform does not run its own
					// handling of the item. The list is then reloaded to show the new state.
					evt.setCancel(true);
					enable(ids);
					simulateTreeNodeClick(billList, systemTree);
					break;
				case "btn_disable":
					break;
				case "baritem_clearcache":
					clearCache(ids);
					break;
				case "btn_org":
					params.put("codeRuleId", ids[0]);
					TreeListUtil.showForm(this.getView(), "bos_coderule_org", params, null, ShowType.Modal,
							OperationStatus.VIEW);
					break;
				case "btn_seqsegment":
					DynamicObject obj = BusinessDataServiceHelper.loadSingle(ids[0], "bos_coderule");
					DynamicObject bizobject = (DynamicObject) obj.get("bizObjectId");
					params.put("dynamicObjectType", bizobject.getString("number"));
					params.put("coderuleId", ids[0]);
					// The rule's business-object number and id travel as custom params.
					// showSeqsegmentForm decides whether an existing segment record is opened.
					showSeqsegmentForm("bos_coderuleseqsegment", params, null, ShowType.Modal, ids[0]);
					break;
				case "btn_copy":
					String id = ids[0];
					params.put("id", id);
					// "iscopy" tells the edit form to start from the selected rule's data. The
					// form still opens in EDIT status with the source id.
					params.put("iscopy", "true");
					CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
					TreeListUtil.showForm(this.getView(), FORMNUM_CODERULE_EDIT, params, closeCallBack,
							ShowType.MainNewTabPage, OperationStatus.EDIT);
					break;
				case "maxserial":
					if (!checkSelected(ids)) {
						evt.setCancel(true);
						break;
					}
					QFilter qFilter = new QFilter(SQL_FIELD_CODERULEID, "=", ids[0]);
					Map<String, Object> customParams = new HashMap<>(1);
					customParams.put(SQL_FIELD_CODERULEID, ids[0]);
					// The page id, the item key and the rule id are concatenated into one
					// identifier, e.g. page "p1" and rule "100" give "p1maxserial100". A different
					// rule or page therefore yields a different id.
					String unionId = this.getView().getPageId() + "maxserial" + ids[0];
					CodeRuleUtils.openBillFormListSingle(this, TABLE_BOS_CODERULE_MAXSERIAL,
							Collections.singletonList(qFilter), unionId, customParams,
							ResManager.loadKDString("最大号", "CodeRuleTreeListPlugin_38", BOS_CODERULE));
					break;
				case "intermitno":
					if (!checkSelected(ids)) {
						evt.setCancel(true);
						break;
					}
					qFilter = new QFilter(SQL_FIELD_CODERULEID, "=", ids[0]);
					customParams = new HashMap<>(1);
					customParams.put(SQL_FIELD_CODERULEID, ids[0]);
					unionId = this.getView().getPageId() + "intermitno" + ids[0];
					CodeRuleUtils.openBillFormListSingle(this, "bos_coderule_intermitno",
							Collections.singletonList(qFilter), unionId, customParams,
							ResManager.loadKDString("断号", "CodeRuleTreeListPlugin_39", BOS_CODERULE));
					break;
				case "log":
					if (!checkSelected(ids)) {
						evt.setCancel(true);
						break;
					}
					String entity = "bos_coderule";
					// Operation-log filter: business object "bos_coderule" and a description
					// containing the localized "code rule ID:<id>" text. Only log entries written
					// with that exact wording are found.
					qFilter = new QFilter("bizobj", "=", entity)
							.and(new QFilter("opdescriptione", "like",
									"%" + String.format(ResManager.loadKDString("编码规则ID:%s",
											"CodeRuleTreeListPlugin_8", BOS_CODERULE), ids[0]) + "%"));
					CodeRuleUtils.openBillFormList(this, "bos_log_operation_web", Arrays.asList(qFilter.toArray()));
					break;
				case "growup":
					if (ArrayUtils.isEmpty(ids)) {
						this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
								"CodeRuleTreeListPlugin_0", BOS_CODERULE));
						evt.setCancel(true);
						break;
					}
					// isFast is true only when every loaded rule is already fast. Selecting a mix
					// of fast and non-fast rules therefore still reaches growup.
					if (isFast(ids)) {
						this.getView().showTipNotification(ResManager.loadKDString("当前已是高可靠模式，无需再次变更。",
								"CodeRuleUpgradeTreeListPlugin_11", BOS_CODERULE));
						evt.setCancel(true);
						break;
					}
					growup();
					break;
				default:
					break;
			}
		} else if ("btn_delete".equals(itemkey) || "btn_org".equals(itemkey)
				|| "baritem_clearcache".equals(itemkey) || "log".equals(itemkey) || "maxserial".equals(itemkey)
				|| "intermitno".equals(itemkey) || "growup".equals(itemkey)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
					"CodeRuleTreeListPlugin_0", BOS_CODERULE));
		}
	}

	/**
	 * Loads the rules through the platform cache. Returns false at the first rule whose "isfast"
	 * flag is off, otherwise true.
	 */
	private boolean isFast(String[] ids) {
		Map<Object, DynamicObject> codeRuleMap = BusinessDataServiceHelper.loadFromCache(ids, "bos_coderule");
		for (DynamicObject codeRule : codeRuleMap.values()) {
			if (!codeRule.getBoolean("isfast")) {
				return false;
			}
		}
		return true;
	}

	// 升级高可靠模式
	private void growup() {
		ListSelectedRowCollection rows = getSelectedRows();
		if (CollectionUtils.isEmpty(rows)) {
			return;
		}
		// The %s placeholder in the message is replaced with "\r\n", so the explanation appears on
		// its own line.
		String updateTips = String.format(
				ResManager.loadKDString(
						"编码规则将变更为高可靠模式，请确认是否变更。%s说明：高可靠模式是牺牲一定的性能, 将发号记录磁盘，在存储节点宕机恢复后, 能还原宕机前的发号信息, 依次做到连续性发号。",
						"CodeRuleUpgradeTreeListPlugin_10", BOS_CODERULE),
				"\r\n");
		Map<Integer, String> btnNamesMaps = new HashMap<>(2);
		btnNamesMaps.put(MessageBoxResult.Cancel.getValue(),
				ResManager.loadKDString("取消", "CodeRuleUpgradeTreeListPlugin_2", BOS_CODERULE));
		btnNamesMaps.put(MessageBoxResult.Yes.getValue(),
				ResManager.loadKDString("下一步", "CodeRuleUpgradeTreeListPlugin_3", BOS_CODERULE));
		ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("upgrade_comfirm", this);
		this.getView().showConfirm(updateTips, this.getModel().getChangeDesc(), MessageBoxOptions.OKCancel,
				ConfirmTypes.Save, confirmCallBackListener, btnNamesMaps);
	}

	/**
	 * Reloads the list's data in place. It is used by the refresh item and after enabling a rule.
	 */
	protected void simulateTreeNodeClick(BillList billList, TreeView systemTree) {
		billList.refreshData();
	}

	/**
	 * Returns true, after showing a tip, when any given rule is disabled (enable 0) or has
	 * "isnonbreak" off. The caller opens the detection form only on false, so every rule must be
	 * enabled with break-number compensation on.
	 */
	private boolean checkIntermitNoDetectUtil(String[] ids) {
		List<String> ruleNames = new ArrayList<>();
		for (Object id : ids) {
			// One loadSingle per id, so the cost grows with the number of selected rules.
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "bos_coderule");
			if (obj.getInt("enable") == 0 || !obj.getBoolean("isnonbreak")) {
				ruleNames.add(obj.getString("name"));
			}
		}
		if (ruleNames.isEmpty()) {
			return false;
		}
		this.getView().showTipNotification(
				ResManager.loadKDString("“断号补偿”为“启用”，且“使用状态”为“可用”的编码规则，才允许“断号检测”。",
				"CodeRuleTreeListPlugin_10", BOS_CODERULE));
		return true;
	}

	/**
	 * Hyperlink clicks follow the double-click rules but check update permission first.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		args.setCancel(true);
		BillList billList = this.getControl("billlistap");
		Map<String, Object> params = new HashMap<>();
		params.put("id", billList.getFocusRowPkId());
		// Without update permission the rule opens read-only and without a close callback, so the
		// list is not refreshed afterwards.
		boolean success = PermUtil.validateForUpdate(Long.parseLong(RequestContext.get().getUserId()));
		if (!success) {
			TreeListUtil.showForm(this.getView(), FORMNUM_CODERULE_EDIT, params, null, ShowType.MainNewTabPage,
					OperationStatus.VIEW);
			return;
		}
		ListSelectedRow currentSelectedRow = billList.getCurrentSelectedRowInfo();
		Object primaryKeyValue = currentSelectedRow.getPrimaryKeyValue();
		// The focused-row id is used for the form params, and the current-selected-row id for the
		// enable lookup.
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(billList.getEntityType().getName(),
				FIELD_PROPERTY_ENABLE, new QFilter("id", "=", primaryKeyValue.toString()).toArray());
		if (CollectionUtils.isEmpty(dynamicObjects)) {
			this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
					"CodeRuleTreeListPlugin_40", BOS_CODERULE));
			return;
		}
		DynamicObject dynamicObject = dynamicObjects.get(0);
		boolean enable = dynamicObject.getBoolean(FIELD_PROPERTY_ENABLE);
		CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
		if (enable) {
			TreeListUtil.showForm(this.getView(), FORMNUM_CODERULE_EDIT, params, closeCallBack, ShowType.MainNewTabPage,
					OperationStatus.VIEW);
		} else {
			TreeListUtil.showForm(this.getView(), FORMNUM_CODERULE_EDIT, params, closeCallBack, ShowType.MainNewTabPage,
					OperationStatus.EDIT);
		}
	}

	/**
	 * 操作完成后的回调逻辑
	 *
	 * @param e
	 *            事件对象
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// Handles results of platform operations. "donothing" just clears the selection; the other
		// keys are described below.
		String operateKey = e.getOperateKey();
		if ("donothing".equals(operateKey)) {
			BillList billList = this.getView().getControl("billlistap");
			billList.clearSelection();
		} else if ("interno_check".equals(operateKey)) {
			if (e.getOperationResult().isSuccess()) {
				BillList billList = this.getView().getControl("billlistap");
				ListSelectedRowCollection rows = billList.getSelectedRows();
				Map<String, Object> params = new HashMap<>();
				String[] ids = new String[rows.size()];
				int i = 0;
				for (ListSelectedRow row : rows) {
					ids[i++] = (String) row.getPrimaryKeyValue();
				}
				// The detection form receives the selected ids comma-joined, e.g. "a" and "b" give
				// "a,b". It opens only when checkIntermitNoDetectUtil finds no blocking rule.
				if (!checkIntermitNoDetectUtil(ids)) {
					params.put("selectedCodeRuleIds", StringUtils.join(ids, ","));
					CodeRuleUtils.showForm(this, INTERMITNO_UTIL, ResManager.loadKDString("断号检测",
							"CodeRuleTreeListPlugin_11", BOS_CODERULE), params, null);
				}
			}
		} else if (StringUtils.equals(operateKey, "disable")) {
			OperationResult operationResult = e.getOperationResult();
			List<? extends IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
			if (CollectionUtils.isEmpty(operateInfos)) {
				return;
			}
			StatusConvert source = (StatusConvert) e.getSource();
			ListSelectedRowCollection listSelectedData = source.getListSelectedData();
			if (CollectionUtils.isEmpty(listSelectedData)) {
				return;
			}

			// nameMap holds [number, name] per primary key for message rewriting. replaceNameMap
			// is a LinkedHashMap so the bill-number map keeps selection order.
			Map<Object, List<String>> nameMap = new HashMap<>(listSelectedData.size());
			Map<Object, String> replaceNameMap = new LinkedHashMap<>(listSelectedData.size());
			for (ListSelectedRow selectedRow : listSelectedData) {
				List<String> numberAndName = new ArrayList<>(2);
				numberAndName.add(selectedRow.getNumber());
				numberAndName.add(selectedRow.getName());
				nameMap.put(selectedRow.getPrimaryKeyValue(), numberAndName);
				replaceNameMap.put(selectedRow.getPrimaryKeyValue(), selectedRow.getName());
			}

			for (IOperateInfo operateInfo : operateInfos) {
				if (!(operateInfo instanceof OperateErrorInfo)) {
					continue;
				}
				List<String> numberAndName = nameMap.get(operateInfo.getPkValue());
				if (CollectionUtils.isEmpty(numberAndName) || numberAndName.size() < 2) {
					continue;
				}
				String message = operateInfo.getMessage();
				// A blank number or name is skipped. Replacing an empty number would otherwise
				// insert the name throughout the message.
				if (StringUtils.isBlank(numberAndName.get(0)) || StringUtils.isBlank(numberAndName.get(1))) {
					continue;
				}
				// Every occurrence of the number is replaced, e.g. number "R01" and name "Sales"
				// turn "R01 is referenced" into "Sales is referenced".
				String replaceMessage = message.replace(numberAndName.get(0), numberAndName.get(1));
				((OperateErrorInfo) operateInfo).setMessage(replaceMessage);
			}
			operationResult.setBillNos(replaceNameMap);
		}

	}

	/**
	 * Opens the sequence-segment form for one rule. If a segment record already exists, the first
	 * one found is opened in EDIT; otherwise the parameter keeps its default status and has no
	 * primary key.
	 */
	private void showSeqsegmentForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
			ShowType showType, String coderuleId) {
		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		if (params != null) {
			param.setCustomParams(params);
		}
		QFilter[] qfArr = new QFilter[1];
		qfArr[0] = new QFilter("coderuleid", "=", coderuleId);
		// Only the "id" field is loaded, because the record is needed just for its primary key.
		DynamicObject[] coderuleSeqsegment = BusinessDataServiceHelper.load("bos_coderuleseqsegment", "id,", qfArr);
		if (coderuleSeqsegment != null && coderuleSeqsegment.length > 0) {
			param.setPkId(coderuleSeqsegment[0].get("id"));
			param.setStatus(OperationStatus.EDIT);
		}
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}

		this.getView().showForm(param);
	}

	/**
	 * Deletes rules through the entity's metadata so the platform delete service handles them. The
	 * success tip is shown without checking a result.
	 */
	private void delete(String[] ids) {
		MainEntityType type = EntityMetadataCache.getDataEntityType("bos_coderule");
		DeleteServiceHelper.delete(type, ids);
		this.getView().showSuccessNotification(
				ResManager.loadKDString("删除成功。", "CodeRuleTreeListPlugin_12", BOS_CODERULE));
	}

	/**
	 * Enables only the first selected rule. It rejects a missing or already enabled rule and rules
	 * that duplicate another on the same business object. It then sets fenable with direct SQL,
	 * logs, and clears the rule's caches.
	 */
	private void enable(String[] ids) {
		String codeRuleId = ids[0];
		String enableStatus = "1";
		QFilter curRuleFilter = new QFilter("id", "=", codeRuleId);
		QFilter[] qFilter = { curRuleFilter };
		// 编码规则
		DynamicObject[] col = BusinessDataServiceHelper.load("bos_coderule", "id, bizobjectid, enable,name", qFilter);
		if (col == null || col.length == 0) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("当前数据已不存在。", "CodeRuleTreeListPlugin_13", BOS_CODERULE));
			return;
		}

		DynamicObject coderule = col[0];
		// With the id filter at most one row is expected, so this is normally just that rule's id;
		// several ids would be joined with "、".
		String coderuleIds = Arrays.stream(col).map(x -> x.getString("id")).collect(Collectors.joining("、"));
		// The enable property is compared with the string "1". An already enabled rule gets a tip
		// and a log entry recording that it was not disabled, and nothing is updated.
		if (enableStatus.equals(coderule.get(FIELD_PROPERTY_ENABLE))) {
			this.getView().showTipNotification(ResManager.loadKDString("数据已为可用状态。",
					"CodeRuleTreeListPlugin_37", BOS_CODERULE));
			AppLogUtil.insertAppLog(coderule, coderuleIds,
					CommonUtil.getDynamicObjProperties(coderule, "name").toString(),
					ResManager.loadKDString("启用规则", "CodeRuleTreeListPlugin_15", BOS_CODERULE),
					ResManager.loadKDString("数据未禁用，不能启用", "CodeRuleTreeListPlugin_16", BOS_CODERULE));
			return;
		}

		// 校验是否存在重复的编码规则
		DynamicObject bizobject = coderule.getDynamicObject("bizobjectid");
		String bizObjectId = bizobject.getString("id");
		// A non-blank message means another rule conflicts for this business object. The message
		// is shown as the error and enabling stops.
		String msg = CodeRuleUtils.isDuplicateCodeRule(bizObjectId, codeRuleId, null, null);
		if (StringUtils.isNotBlank(msg)) {
			this.getView().showErrorNotification(msg);
			return;
		}

		// Writes to table t_cr_coderule by fid on the basedata route, bypassing the entity save
		// path. That is why the caches below must be cleared by hand.
		String sql = String.format("update %s set fenable = '1' where fid = ? ", "t_cr_coderule");
		// The update runs in a required transaction; a failing update marks it for rollback and
		// shows its error, and the success notice, log and cache clearing below do not run.
		try (TXHandle h = TX.required()) {
			try {
				DB.update(DBRoute.basedata, sql, new Object[] { codeRuleId });
			} catch (Exception e) {
				h.markRollback();
				this.getView().showErrorNotification(e.getMessage());
				return;
			}
		}

		// 提示成功消息
		LocaleString msgLocale = new LocaleString(ResManager.loadKDString("启用成功。",
				"CodeRuleTreeListPlugin_17", BOS_CODERULE));
		this.getView().showSuccessNotification(msgLocale.getLocaleValue());
		AppLogUtil.insertAppLog(coderule, coderuleIds,
				CommonUtil.getDynamicObjProperties(coderule, "name").toString(),
				ResManager.loadKDString("启用规则", "CodeRuleTreeListPlugin_15", BOS_CODERULE),
				ResManager.loadKDString("启用成功", "CodeRuleTreeListPlugin_18", BOS_CODERULE));

		// 清理缓存
		DynamicObjectType type = CodeRuleUtils.getDynamicObjectType();
		// The entity cache is cleared by business-object id, then the break-number, serial and
		// max-serial caches by rule-id prefix. Without this, stale rule data could still be read
		// after enabling.
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
		cacheManager.removeByPrimaryKey(new Object[] { bizObjectId });
		CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4BreakNumber(), codeRuleId);
		CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4SerialNumber(), codeRuleId);
		CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4MaxSerialNumber(), codeRuleId);
	}

	/**
	 * Clears cached rule data for every selected id, not only the first.
	 */
	private void clearCache(String[] ids) {
		CodeRuleUtils.clearCache(ids);
		this.getView().showSuccessNotification(
				ResManager.loadKDString("清理编码规则缓存成功。", "CodeRuleTreeListPlugin_19", BOS_CODERULE));
	}

	/**
	 * Opens a new rule form for the business object focused in the tree. The object id is passed
	 * as "objId", and closing the form refreshes the list.
	 */
	private void openAddWindow() {
		TreeView systemTree = getControl("subsystemtree");
		Map<String, Object> map = systemTree.getTreeState().getFocusNode();
		// Adding needs a focused tree node whose id begins with "3" before "_split_"; the text
		// after the separator becomes the object id.
		String[] idParts = map == null || map.get("id") == null ? new String[0]
				: String.valueOf(map.get("id")).split("_split_");
		if (idParts.length > 1 && "3".equals(idParts[0])) {
			String objId = idParts[1];
			Map<String, Object> params = new HashMap<>();
			params.put("objId", objId);
			CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
			TreeListUtil.showForm(this.getView(), FORMNUM_CODERULE_EDIT, params, closeCallBack,
					ShowType.MainNewTabPage, OperationStatus.ADDNEW);
		} else {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择业务对象。", "CodeRuleTreeListPlugin_25", BOS_CODERULE));
		}
	}

	/**
	 * Refreshes the list when an edit form opened with action id "refresh" is closed.
	 */
	public void closedCallBack(ClosedCallBackEvent e) {
		if ("refresh".equals(e.getActionId())) {
			BillList billList = this.getView().getControl("billlistap");
			billList.refresh();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		if (callBackId.equals("delete_confirm") && mbce.getResult().equals(MessageBoxResult.Yes)) {
			BillList billList = this.getView().getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			String[] ids = new String[rows.size()];
			int i = 0;
			for (ListSelectedRow row : rows) {
				ids[i++] = (String) row.getPrimaryKeyValue();
			}
			String selectFields = "id,bizobjectid,name";
			QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
			DynamicObjectCollection bizCol = QueryServiceHelper.query("bos_coderule",
					selectFields, filters);
			// If none of the selected rules exist any more, nothing is deleted or logged and the
			// list is not refreshed.
			if (bizCol == null || bizCol.size() == 0) {
				return;
			}
			// 清理缓存
			String type = CodeRuleCacheMrg.getType4EntityCodeRules();
			String ruleNames = "";
			StringBuilder sbRuleNames = new StringBuilder();
			for (DynamicObject biz : bizCol) {
				// For each rule, the business object's rule list cache and the rule's break-number
				// and serial caches are cleared. The names are collected as a comma-joined string
				// for the log.
				CodeRuleCacheMrg.clearCache(type, biz.getString("bizobjectid"));
				CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4BreakNumber(),
						biz.getString("id"));
				CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4SerialNumber(),
						biz.getString("id"));

				if (sbRuleNames.length() > 0) {
					sbRuleNames.append(',');
				}
				sbRuleNames.append(biz.getString("name"));
			}
			ruleNames = sbRuleNames.toString();

			QFilter coderuleFilter = new QFilter(SQL_FIELD_CODERULEID, "in", ids);
			// 删除断号数据
			filters = new QFilter[] { coderuleFilter };
			// Dependent data goes first: break-number records, then max-serial data, then the
			// rules themselves. Every step filters on the same selected ids.
			DeleteServiceHelper.delete("bos_coderule_intermitno", filters);
			// 删除最大号
			deleteMaxserial(filters, ids);
			// 删除编码规则
			delete(ids);
			AppLogInfo appLogInfo = new AppLogInfo();
			appLogInfo.setOpName(
					ResManager.loadKDString("删除", "CodeRuleTreeListPlugin_26", BOS_CODERULE));
			appLogInfo.setOpDescription(String.format(
					ResManager.loadKDString("删除%s成功", "CodeRuleTreeListPlugin_36", BOS_CODERULE),
					ruleNames));
			// The log records the names of rules that existed at query time, not the raw ids.
			CodeRuleUtils.waitLog(appLogInfo);
			// 清空选择;
			billList.clearSelection();
			billList.refresh();

		}

		// 升级规则
		if (callBackId.equals("upgrade_comfirm") && mbce.getResult().equals(MessageBoxResult.Yes)) {
			// isSuccess is read in the finally block so the log ends with success or failure. The
			// loading mask is hidden on both paths before the result form is shown.
			boolean isSuccess = true;
			List<String> codeRuleIds = getUpgradeCodeRuleId();
			try {
				this.getView()
						.showLoading(new LocaleString(
								ResManager.loadKDString("编码规则模式切换中", "CodeRuleUpgradeConfirmPlugin_5", BOS_CODERULE)));
				// The loop in upgrade stops at the first exception. Ids processed before it are
				// not revisited here.
				upgrade(codeRuleIds);
				this.getView().hideLoading();
				showFormForUpgradeComplete(true,
						ResManager.loadKDString("编码规则已变更为高可靠模式，请到相应业务模块体验新的编码效果。",
								"CodeRuleUpgradeConfirmPlugin_6", BOS_CODERULE),
						ResManager.loadKDString("编码规则-高可靠变更完成",
								"CodeRuleTreeListPlugin_34", BOS_CODERULE));
			} catch (Exception e) {
				isSuccess = false;
				this.getView().hideLoading();
				showFormForUpgradeComplete(false,
						ResManager.loadKDString("编码规则模式切换失败，请稍后再次尝试。",
								"CodeRuleUpgradeConfirmPlugin_10", BOS_CODERULE),
						ResManager.loadKDString("编码规则-高可靠变更失败",
								"CodeRuleTreeListPlugin_35", BOS_CODERULE));
			} finally {
				AppLogInfo appLogInfo = new AppLogInfo();
				appLogInfo.setOpName(
						ResManager.loadKDString("高可靠模式变更", "CodeRuleTreeListPlugin_31", BOS_CODERULE));
				appLogInfo.setOpDescription(String.format(
						ResManager.loadKDString("编码规则：%s，高可靠模式变更",
								"CodeRuleTreeListPlugin_33", BOS_CODERULE),
						StringUtils.join(codeRuleIds.toArray(), ","))
						+ (isSuccess
								? ResManager.loadKDString("成功", "CodeRuleTreeListPlugin_27",
										BOS_CODERULE)
								: ResManager.loadKDString("失败",
										"CodeRuleTreeListPlugin_32", BOS_CODERULE)));
				CodeRuleUtils.waitLog(appLogInfo);
			}
		}
	}

	/**
	 * Upgrades each rule in list order through the fast signer instance's growup. An exception
	 * from any rule propagates to the caller.
	 */
	public void upgrade(List<String> codeRuleIds) {
		for (String codeRuleId : codeRuleIds) {
			CodeRuleSignerFactory.newInstanceFast().growup(codeRuleId);
		}
	}

	/**
	 * Opens the modal, read-only result form. The custom param "msg_data" holds "status" as "true"
	 * or "false" and the message text.
	 */
	public void showFormForUpgradeComplete(boolean status, String msg, String caption) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bos_coderule_upgrade_ok");
		param.setCustomParam("msg_data", buildMsgData(status, msg));
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCaption(caption);
		param.setStatus(OperationStatus.VIEW);
		this.getView().showForm(param);
	}

	private Map<String, String> buildMsgData(boolean status, String msg) {
		Map<String, String> map = new HashMap<>(2);
		map.put("status", String.valueOf(status));
		map.put("msg", msg);
		return map;
	}

	/**
	 * Builds the upgrade id list from the list's current selection, cast to String, in selection
	 * order.
	 */
	private List<String> getUpgradeCodeRuleId() {
		BillList billList = this.getView().getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		List<String> list = new ArrayList<>(rows.size());
		for (ListSelectedRow row : rows) {
			list.add((String) row.getPrimaryKeyValue());
		}
		return list;
	}

	// 删除最大号的数据
	public void deleteMaxserial(QFilter[] filters, String[] ids) {
		if (ids.length == 0) {
			return;
		}
		for (String id : ids) {
			CodeRuleSigner codeRuleSigner = CodeRuleSignerFactory.newInstance(id);
			// Rules whose signer reports isUseDB skip the per-value clean, but their records are
			// still removed by the delete at the end.
			if (codeRuleSigner.isUseDB()) {
				continue;
			}
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(TABLE_BOS_CODERULE_MAXSERIAL,
					"sortitemvalue", new QFilter(SQL_FIELD_CODERULEID, "=", id).toArray());
			for (DynamicObject dynamicObject : dynamicObjects) {
				codeRuleSigner.clean(id, dynamicObject.getString("sortitemvalue"));
			}
		}
		DeleteServiceHelper.delete(TABLE_BOS_CODERULE_MAXSERIAL, filters);
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
	}

	/**
	 * Accepts exactly one id; zero or several show the matching tip and return false. Callers then
	 * cancel the event.
	 */
	private boolean checkSelected(String[] ids) {
		if (ArrayUtils.isEmpty(ids)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "CodeRuleTreeListPlugin_0", BOS_CODERULE));
			return false;
		}
		if (ids.length > 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("只能选择一条编码规则。", "CodeRuleTreeListPlugin_1", BOS_CODERULE));
			return false;
		}
		return true;
	}

	/**
	 * Swaps in MyListDataProvider so every page of list rows passes through its name tagging.
	 */
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new MyListDataProvider());
	}

	/**
	 * Loads the page as usual, reloads rule info for the page's ids from CodeRuleCache, and
	 * prefixes the fast tag to each fast rule's non-blank name.
	 */
	private static class MyListDataProvider extends ListDataProvider {
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			DynamicObjectCollection rows = super.getData(start, limit);
			// An empty page returns at once, so the cache is not called with no ids.
			if (rows.isEmpty()) {
				return rows;
			}

			List<String> codeRuleIds = rows.stream().map(row -> (String) row.getPkValue())
					.collect(Collectors.toList());
			String[] codeRuleIdArr = new String[codeRuleIds.size()];
			codeRuleIds.toArray(codeRuleIdArr);
			Map<String, CodeRuleInfo> codeRuleInfoMap = CodeRuleCache.reloadCodeRuleByIds(codeRuleIdArr);
			for (DynamicObject row : rows) {
				String coderuleid = (String) row.getPkValue();
				CodeRuleInfo codeRuleInfo = codeRuleInfoMap.get(coderuleid);
				String name = row.getString("name");
				// Only the displayed row value changes. The rule's stored name is not written
				// here.
				if (codeRuleInfo.isFast() && StringUtils.isNotBlank(name)) {
					row.set("name", CodeRuleFastUtil.getTagName() + name);
				}
			}
			return rows;
		}
	}
}
