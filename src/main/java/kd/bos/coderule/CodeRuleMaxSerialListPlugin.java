/*
 * Backs the list of code-rule maximum-serial records (bos_coderule_maxserial): it recreates
 * missing records, guards and follows up deletes, resets a serial for a chosen sort item and shows
 * a live maximum on each row. The restore button compares the sort items found in the rule's
 * segment keys with the existing records and saves a zero-serial record for each one not found. A
 * delete is checked in beforeDoOperation, which caches the rows in the page cache;
 * afterDoOperation then logs each row and cleans its signer, so the two must run in that order. A
 * hyperlink click stores the row index that closedCallBack later uses to write the opened bill's
 * result back into that row.
 */
package kd.bos.coderule;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.coderule.adaptor.CodeRuleSigner;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.domain.MaxserialApi;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.newedit.ShowFormUtil;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleFastUtil;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.generator.constants.TableConstants;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

import org.apache.commons.collections4.CollectionUtils;

public class CodeRuleMaxSerialListPlugin extends AbstractListPlugin implements TableConstants {

    private static final Log log = LogFactory.getLog(CodeRuleMaxSerialListPlugin.class);

    /**
     * Property keys of the maximum-serial entity, also used as map and filter keys throughout the
     * list.
     */
    private static final String SORTITEMVALUE = "sortitemvalue";
    private static final String CODERULEID = "coderuleid";
    private static final String MAXSERIAL = "maxserial";

    /**
     * Toolbar item that starts the restore of missing maximum-serial records; ResManager strings
     * load from the resource project named next.
     */
    private static final String BTN_RESTORE = "btnrestore";
    private static final String BOS_CODERULE = "bos-coderule";

    @Override
    public void registerListener(EventObject e) {
        // Without this registration itemClick would never receive the restore button.
        addItemClickListeners(BTN_RESTORE);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection pageData = e.getPageData();
        for (DynamicObject dynamicObject : pageData) {
            String sortitemvalue = dynamicObject.getString(SORTITEMVALUE);
            // A sort item value joins its parts with "_split_", so a value holding only
            // separators, such as "_split__split_", has no real part and is shown as an empty
            // cell.
            if (StringUtils.isBlank(sortitemvalue.replaceAll("_split_", ""))) {
                dynamicObject.set(SORTITEMVALUE, "");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // 如果有小类的数据, 先找出小类, 然后检查是否最大号表中有该小类的记录, 如果没有则新增, 如果有则提示不需要修复;
        // 如果没有小类, 则只需要检查基础类最大号表中是否有数据, 如果没有则新增, 否则提示不需要修复;

        String itemKey = evt.getItemKey();
        // The restore only works on a list opened with the rule id as the custom parameter
        // coderuleid; other opens get an error notice.
        if (StringUtils.equals(itemKey, BTN_RESTORE)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object codeRuleId = formShowParameter.getCustomParam(CODERULEID);
            if (StringUtils.isBlank(codeRuleId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("未找到编码规则。",
                        "CodeRuleMaxSerialListPlugin_3", BOS_CODERULE));
                return;
            }

            // 编码规则(包括小类)
            DynamicObject[] segmentData = BusinessDataServiceHelper.load("bos_signer_segment", "key",
                    new QFilter[] {QFilter.like("key", (String)codeRuleId)});
            // Segment rows whose key matches the rule id show that the rule has produced numbers;
            // with none there is nothing a record could be missing for.
            if (segmentData == null || segmentData.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("编码规则未开始使用，无需恢复最大号。",
                        "CodeRuleMaxSerialListPlugin_4", BOS_CODERULE));
                return;
            }
            // Each distinct sort item the rule has numbered, with null standing for the base class
            // that has no sort item.
            Set<String> sortItems = collectSortItems(segmentData, (String)codeRuleId);
            // 编码规则最大号表
            DynamicObject[] maxSerialData = BusinessDataServiceHelper.load("bos_coderule_maxserial", SORTITEMVALUE,
                new QFilter[] {new QFilter(CODERULEID, "=", codeRuleId)});
            if (maxSerialData != null && maxSerialData.length > 0) {
                for (DynamicObject maxSerial : maxSerialData) {
                    String sortItemValue = maxSerial.getString(SORTITEMVALUE);
                    // Blank values become null so they match the null entry collectSortItems makes
                    // for the base class; e.g. segments give {null, "A"} and records hold "" and
                    // "A", so the set empties and the tip is shown.
                    if (StringUtils.isBlank(sortItemValue)) {
                        sortItemValue = null;
                    }
                    sortItems.remove(sortItemValue);
                }
            }
            // Only sort items still in the set lack a record; an empty set means every one is
            // already present.
            if (sortItems.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("最大号记录未丢失，无需修复。",
                        "CodeRuleMaxSerialListPlugin_5", BOS_CODERULE));
                return;
            }
            createMaxSerial((String)codeRuleId, sortItems);
        }
    }

    /**
     * 创建最大号记录
     * 
     * @param codeRuleId 编码规则ID
     * @param sortItems 小类
     */
    private void createMaxSerial(String codeRuleId, Set<String> sortItems) {
        // Builds one record per missing sort item with maximum and initial serial 0 and an empty
        // seqsegmententryid, saves them in one batch, then refreshes the list so they appear.
        if (CollectionUtils.isEmpty(sortItems)) {
            return;
        }

        log.info("[最大号记录修复]编码规则：" + codeRuleId + "，依据：" + StringUtils.join(sortItems, "、"));

        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bos_coderule_maxserial");
        // The array is sized to the set and filled in its iteration order; a null sort item is
        // stored as a null sortitemvalue.
        DynamicObject[] newMaxSerials = new DynamicObject[sortItems.size()];
        int index = 0;
        for (String sortItem : sortItems) {
            DynamicObject maxSerial = new DynamicObject(dt);
            maxSerial.set("codeRuleID", codeRuleId);
            maxSerial.set("seqsegmententryid", "");
            maxSerial.set(SORTITEMVALUE, sortItem);
            maxSerial.set(MAXSERIAL, 0);
            maxSerial.set("initserial", 0);
            maxSerial.set("createdate", new Date());
            maxSerial.set("creater", RequestContext.get().getCurrUserId());
            newMaxSerials[index++] = maxSerial;
        }

        // The success notice and refresh follow the save, so they only happen if the save returns
        // normally.
        SaveServiceHelper.save(dt, newMaxSerials);
        this.getView().showSuccessNotification(ResManager.loadKDString("修复最大号成功。",
                "CodeRuleMaxSerialListPlugin_6", BOS_CODERULE));
        // 刷新单据列表
        BillList billList = this.getView().getControl("billlistap");
        billList.refreshData();
    }

    /**
     * 收集编码规则的小类
     */
    private Set<String> collectSortItems(DynamicObject[] segmentData, String codeRuleId) {
        Set<String> sortItems = new HashSet<>();
        // Segment keys are read as "bas/coderule/" plus the rule id plus the sort item; e.g. id
        // "R1" and key "bas/coderule/R1X" give substring from 13 + 2 = 15, i.e. "X", while
        // "bas/coderule/R1" gives "" and so null.
        int fixedIndex = "bas/coderule/".length();
        for (DynamicObject dynamicObject : segmentData) {
            String key = dynamicObject.getString("key");
            if (StringUtils.isBlank(key)) {
                continue;
            }
            String sortItem = key.substring(fixedIndex + codeRuleId.length());
            if (StringUtils.isBlank(sortItem)) {
                sortItem = null;
            }
            sortItems.add(sortItem);
        }
        return sortItems;
    }

    /**
     * 删除前检查编码规则是否启用，并缓存待删除的最大号记录；重置最大号时弹出小类选择界面
     **/
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        if (e.getSource() instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate)e.getSource();
            String operateKey = op.getOperateKey();
            // The selected rows are read now because afterDoOperation runs after they are gone and
            // still needs their rule, sort item and serial.
            if ("delete".equals(operateKey)) {
                Object[] primaryKeyValues = e.getListSelectedData().getPrimaryKeyValues();
                List<DynamicObject> dynamicObjects = new ArrayList<>(primaryKeyValues.length);
                for (Object primaryKeyValue : primaryKeyValues) {
                    String id = String.valueOf(primaryKeyValue);
                    DynamicObject[] dynamicObjectArr = BusinessDataServiceHelper.load("bos_coderule_maxserial",
                        "coderuleid, sortitemvalue, maxserial", new QFilter("id", "=", id).toArray());
                    // A selected row that no longer exists is skipped; the rows still there are
                    // cached for afterDoOperation.
                    if (dynamicObjectArr == null || dynamicObjectArr.length <= 0) {
                        // A selected row that no longer exists is skipped; the rows still there
                        // are cached for afterDoOperation.
                        continue;
                    }

                    DynamicObject dynamicObject = dynamicObjectArr[0];
                    // One row under an enabled rule cancels the whole delete, and returning here
                    // also leaves the page cache unwritten.
                    if (isEnableCodeRule(dynamicObject)) {
                        e.setCancel(true);
                        return;
                    }

                    dynamicObjects.add(dynamicObject);
                }

                // Serialized rows go into the page cache, the only link to afterDoOperation for
                // this delete.
                getPageCache().put(
                    "CODERULE_PRIMARYKEYVALUES",
                    DynamicObjectSerializeUtil.serialize(dynamicObjects.toArray(), getModel().getDataEntityType()));
            }

            // The reset is not cancelled here; the modal sort-item picker only returns its choice
            // to closedCallBack under the action id "selectSortitem".
            if ("reset_maxserial".equals(operateKey)) {
                Map<String, Object> params = new HashMap<>();
                CloseCallBack closeCallBack = new CloseCallBack(this, "selectSortitem");
                new ShowFormUtil(this, getModel()).showForm("bos_coderule_sortitem",
                    params, closeCallBack, ShowType.Modal);
            }

        }
    }

    /**
     * True only when the row's rule is found and enabled, after telling the user to disable it
     * first; a rule that cannot be found counts as not enabled.
     */
    private boolean isEnableCodeRule(DynamicObject dynamicObject) {
        DynamicObject codeRuleDynamicObject = dynamicObject.getDynamicObject(CODERULEID);
        DynamicObjectCollection query = QueryServiceHelper.query("bos_coderule", "enable",
            new QFilter("id", "=", codeRuleDynamicObject.getPkValue()).toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            DynamicObject codeRule = query.get(0);
            boolean enable = codeRule.getBoolean("enable");
            if (enable) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("启用中的编码规则不能进行删除操作, 请禁用后再操作。",
                        "CodeRuleMaxSerialListPlugin_2", BOS_CODERULE));
                return true;
            }
        }
        return false;
    }

    /**
     * 删除最大号的同时需要删除编码规则占用
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();

        // Follow-up runs only for a delete reported as successful; a failed or cancelled delete
        // leaves the signers untouched.
        if (operationResult != null && operationResult.isSuccess() && "delete".equals(operateKey)) {
            String dynamicsStr = getPageCache().get("CODERULE_PRIMARYKEYVALUES");

            Object[] dynamicObjects = DynamicObjectSerializeUtil.deserialize(dynamicsStr,
                EntityMetadataCache.getDataEntityType("bos_coderule_maxserial"));

            // Each deleted row gets an application log entry with the rule name, shown sort item
            // and former serial, and then its signer usage for that rule and raw sort item is
            // cleaned.
            for (Object dynamicObj : dynamicObjects) {
                DynamicObject dynamicObject = (DynamicObject)dynamicObj;

                DynamicObject codeRuleObj = dynamicObject.getDynamicObject(CODERULEID);
                String coderuleid = "" + codeRuleObj.getPkValue();
                // The converted sort item is used only for the log text; clean below receives the
                // stored value.
                String sortitemvalue = CommonUtil.convertSortItem(dynamicObject.getString(SORTITEMVALUE));
                // 记录日志：编码规则最大号表删除
                AppLogUtil.insertAppLog(dynamicObject, coderuleid,
                    CommonUtil.getDynamicObjProperties(codeRuleObj, "name").toString(),
                    ResManager.loadKDString("最大号表删除", "CodeRuleMaxSerialListPlugin_0", BOS_CODERULE),
                    AppLogUtil.noDisplayEmptySortItem(sortitemvalue, dynamicObject.getString("maxserial")),
                    operationResult.isSuccess());

                CodeRuleSigner codeRuleSigner = CodeRuleSignerFactory.newInstance(coderuleid);
                codeRuleSigner.clean(coderuleid, dynamicObject.getString(SORTITEMVALUE));
            }

        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        int rowIndex = args.getRowIndex();
        // The index is kept so closedCallBack can write the opened bill's result into this row.
        getPageCache().put("billListHyperLinkClickRowIndex", String.valueOf(rowIndex));
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        // Every bill opened from the list reports back under "openBillMaxSerial".
        parameter.setCloseCallBack(new CloseCallBack(this, "openBillMaxSerial"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // 依据按钮获取回调
        if ("selectSortitem".equals(e.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>)e.getReturnData();
            if (returnData != null) {
                // The rule id is taken from the list's own filter, and only when that filter is a
                // single condition on coderuleid; otherwise the chosen sort item is dropped.
                ListShowParameter showParameter = (ListShowParameter)getView().getFormShowParameter();
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                if (CollectionUtils.isNotEmpty(qFilters) && qFilters.size() == 1
                    && qFilters.get(0).getProperty().equals(CODERULEID)) {
                    Object coderuleId = qFilters.get(0).getValue();
                    // No sort item chosen means the empty string, i.e. the base class.
                    String sortitemvalue = returnData.get("sortitem") == null ? "" : returnData.get("sortitem").toString();
                    MaxserialApi.createUnique(coderuleId.toString(), sortitemvalue);
                }
            }
        }
        // 单控件回调
        if (StringUtils.equals("openBillMaxSerial", e.getActionId())) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            // The index serves one bill only; a bill opened otherwise (a double-click) has none.
            String rowIndex = getPageCache().get("billListHyperLinkClickRowIndex");
            // The index serves one bill only; a bill opened otherwise (a double-click) has none.
            getPageCache().remove("billListHyperLinkClickRowIndex");
            Object returnData = e.getReturnData();
            // The returned value is pushed to the client cell only, in the maxserial column of the
            // clicked row.
            if (rowIndex != null) {
                clientViewProxy.setEntryFieldValue(this.getControl("billlistap"), MAXSERIAL,
                    Integer.parseInt(rowIndex), returnData);
            }
        }
    }

    /**
     * 使用自定义的列表数据提供者，按编码规则实时计算每行的最大号
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Rows come from this provider, so the maxserial column shows a value computed from the
        // signer rather than the stored one.
        args.setListDataProvider(new MyListDataProvider());
    }

    private static class MyListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            if (rows.isEmpty()) {
                return rows;
            }

            // Pages whose rows lack a maxserial property are returned unchanged.
            if (!rows.get(0).getDataEntityType().getProperties().containsKey(MAXSERIAL)) {
                return rows;
            }

            // All rule ids on the page are loaded through one cache call instead of one per row.
            List<String> codeRuleIds =
                rows.stream().filter(row -> row.get(CODERULEID) != null)
                    .map(row -> (String)((DynamicObject)row.get(CODERULEID)).getPkValue()).collect(Collectors.toList());
            String[] codeRuleIdArr = new String[codeRuleIds.size()];
            codeRuleIds.toArray(codeRuleIdArr);
            Map<String, CodeRuleInfo> codeRuleInfoMap = CodeRuleCache.reloadCodeRuleByIds(codeRuleIdArr);
            for (DynamicObject row : rows) {
                if (row.get(CODERULEID) == null) {
                    continue;
                }
                DynamicObject coderuleObj = (DynamicObject)row.get(CODERULEID);
                String coderuleid = (String)coderuleObj.getPkValue();
                CodeRuleInfo codeRuleInfo = codeRuleInfoMap.get(coderuleid);
                Object sortitemObj = row.get(SORTITEMVALUE);
                // Rows whose rule has no sequence entry keep the value read from storage.
                CodeRuleEntryInfo codeRuleEntryInfo = getCodeRuleEntryInfo(codeRuleInfo);
                if (codeRuleEntryInfo == null) {
                    continue;
                }
                CodeRuleSigner codeRuleSigner =
                    CodeRuleSignerFactory.newInstance((String)((DynamicObject)row.get(CODERULEID)).getPkValue());
                long num = codeRuleSigner.signerNumber(codeRuleInfo, codeRuleEntryInfo, sortitemObj + "", true);
                // The signer's number less the step is shown as the current maximum; e.g. 11 with
                // step 1 shows 10, and 0 with step 1 shows 0 rather than -1.
                num = num - codeRuleEntryInfo.getStep();
                row.set(MAXSERIAL, num < 0 ? 0 : num);
                // For a fast rule the row gets a clone of the rule object with the fast tag added,
                // so the stored rule object itself is not altered.
                if (codeRuleInfo.isFast()) {
                    row.set(CODERULEID, CodeRuleFastUtil.getCloneAndAddFastTag(coderuleObj));
                }
            }
            return rows;
        }

        /**
         * Scans every entry and keeps the last one of sequence type, or null when the rule has
         * none.
         */
        private CodeRuleEntryInfo getCodeRuleEntryInfo(CodeRuleInfo codeRuleInfo) {
            CodeRuleEntryInfo codeRuleEntryInfo = null;
            for (CodeRuleEntryInfo codeRuleEntry : codeRuleInfo.getRuleEntry()) {
                if (CodeRuleEntryTypeEnum.TYPE_SEQ == CodeRuleEntryTypeEnum
                    .getEnums(codeRuleEntry.getAttributeType())) {
                    codeRuleEntryInfo = codeRuleEntry;
                }
            }
            return codeRuleEntryInfo;
        }
    }
}
