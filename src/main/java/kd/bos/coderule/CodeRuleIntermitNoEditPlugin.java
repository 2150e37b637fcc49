/*
 * Edit form for one gap record of a code rule: it validates a save, writes an operation log and
 * closes on success. On load, a fast code rule is swapped for a fast-tagged clone. A new record
 * takes its rule from the parent view's parameters and locks it; the sort-item input is enabled
 * only if some rule entry is a sort item. An existing record binds its sort items and locks that
 * input. beforeDoOperation stores whether the record came from the database and normalizes the
 * sort value, and propertyChanged keeps the first and latest serial in the page cache.
 * afterDoOperation then uses both to pick an "add" or "modify" log and its values.
 */
package kd.bos.coderule;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleFastUtil;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class CodeRuleIntermitNoEditPlugin extends AbstractBasePlugIn {
    /**
     * Serves as the field key, as the parent's custom-parameter key and as the column in the
     * duplicate query.
     */
    public static final String CODERULEID = "coderuleid";
    /**
     * SORTITEMVALUE is the stored sort value; SORTITEMVALUE_1 is the input a new record is typed
     * into and copied from on save.
     */
    public static final String SORTITEMVALUE = "sortitemvalue";
    private static final String SORTITEMVALUE_1 = "sortitemvalue1";
    private static final String SERIAL = "serial";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs for both new and loaded data so a fast rule is always shown as its tagged clone.
        reload();
    }

    @Override
    public void afterLoadData(EventObject e) {
        reload();
    }

    /**
     * 快速编码规则时, 将编码规则替换为带快速标记的克隆对象
     */
    public void reload() {
        // Does nothing while no rule is set; for a fast rule the field value is replaced,
        // otherwise it is left untouched.
        Object codeRuleObj = this.getModel().getValue(CODERULEID);
        if (codeRuleObj == null) {
            return;
        }
        DynamicObject dynamicObject = (DynamicObject)codeRuleObj;
        CodeRuleInfo codeRuleInfo = CodeRuleCache.reloadCodeRuleById(String.valueOf(dynamicObject.getPkValue()));
        if(codeRuleInfo.isFast()) {
            this.getModel().setValue(CODERULEID, CodeRuleFastUtil.getCloneAndAddFastTag(dynamicObject));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("save".equals(e.getOperateKey())) {
            DynamicObject codeRuleObj = (DynamicObject)this.getModel().getValue(CODERULEID);
            if(codeRuleObj != null) {
                // Logged with the operation's outcome; cache clearing happens whether or not the
                // save succeeded, and the form closes only after a successful save.
                recordOperationLog(codeRuleObj, e.getOperationResult().isSuccess());
                // The rule's pk is cast to String, so the rule must have a string-typed key.
                CodeRuleUtils.clearCache(new String[]{(String) codeRuleObj.getPkValue()});
            }
            if (e.getOperationResult().isSuccess()) {
                this.getView().close();
            }
        }
    }

    private void recordOperationLog(DynamicObject codeRuleObj, boolean isSuccess) {
        // Written by beforeDoOperation during the same save; "true" selects the modify log,
        // anything else the add log.
        String fromDatabase = this.getPageCache().get("pagecache_coderule_intermit_isfromdata");
        Object serial = this.getModel().getValue(SERIAL);
        String sortItemValue = this.getModel().getValue(SORTITEMVALUE).toString();
        if(Boolean.parseBoolean(fromDatabase)) {
            String oldValue =  this.getPageCache().get("pagecache_coderule_oldValue");
            String newValue =  this.getPageCache().get("pagecache_coderule_newValue");
            // Without an edit the cache entries are empty, so both sides fall back to the current
            // serial: editing 5 to 7 logs 5 and 7, while an unedited 5 logs 5 and 5.
            oldValue = StringUtils.isEmpty(oldValue) ? serial.toString() : oldValue;
            newValue = StringUtils.isEmpty(newValue) ? serial.toString() : newValue;
            AppLogUtil.insertAppLog(codeRuleObj, codeRuleObj.getPkValue() + "",
                    CommonUtil.getDynamicObjProperties(codeRuleObj, "name").toString(),
                    ResManager.loadKDString("修改断号","CodeRuleIntermitNoEditPlugin_3", "bos-coderule"),
                    AppLogUtil.noDisplayEmptySortItem(sortItemValue, oldValue, newValue), isSuccess);
        } else {
            // A new record logs only its current serial.
            AppLogUtil.insertAppLog(codeRuleObj, codeRuleObj.getPkValue() + "",
                    CommonUtil.getDynamicObjProperties(codeRuleObj, "name").toString(),
                    ResManager.loadKDString("新增断号","CodeRuleIntermitNoEditPlugin_5", "bos-coderule"),
                    AppLogUtil.noDisplayEmptySortItem(sortItemValue, serial.toString()), isSuccess);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Only operations raised by an AbstractOperate are checked; other sources pass through.
        if (!(e.getSource() instanceof AbstractOperate)) {
            return;
        } else {
            AbstractOperate op = (AbstractOperate)e.getSource();
            String operateKey = op.getOperateKey();

            DynamicObject codeRuleObj = (DynamicObject)this.getModel().getValue(CODERULEID);
            if ("save".equals(operateKey)) {
                if (codeRuleObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入编码规则。","CodeRuleIntermitNoEditPlugin_0", "bos-coderule"));
                    e.setCancel(true);
                    return;
                } else {
                    // Existing records keep sortitemvalue; new records take the value from
                    // sortitemvalue1 instead.
                    String sortItemValue = this.getModel().getValue(SORTITEMVALUE).toString();
                    boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
                    // Stored before validation, so it is set even if this save is later cancelled.
                    this.getPageCache().put("pagecache_coderule_intermit_isfromdata", String.valueOf(fromDatabase));
                    if(!fromDatabase) {
                        sortItemValue = this.getModel().getValue(SORTITEMVALUE_1).toString();
                    }
                    // A blank sort value becomes the marker "_split_", the same marker the list
                    // plugin blanks out for display.
                    sortItemValue = StringUtils.isBlank(sortItemValue) ? "_split_" : sortItemValue;
                    Object serial = this.getModel().getValue(SERIAL);
                    // Rejects null, an empty string and exactly "0".
                    if(serial == null || StringUtils.isEmpty(serial.toString()) || "0".equals(serial.toString())){
                        this.getView().showErrorNotification(ResManager.loadKDString("请输入有效的“断号”。","CodeRuleIntermitNoEditPlugin_1", "bos-coderule"));
                        e.setCancel(true);
                        return;
                    }
                    // The duplicate check runs on the normalized value, so a blank entry is
                    // compared as "_split_".
                    if(checkSortItemValueDuplicate(sortItemValue, serial)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("该“断号”在断号表中已存在。","CodeRuleIntermitNoEditPlugin_2", "bos-coderule"));
                        e.setCancel(true);
                        return;
                    }
                    // Writes the normalized value back so the saved record and later duplicate
                    // queries see the same form; for a new record this copies sortitemvalue1 into
                    // sortitemvalue.
                    this.getModel().setValue(SORTITEMVALUE, sortItemValue);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        if (proName.equalsIgnoreCase(SERIAL)) {
            // Only the first change row is read.
            Object oldValue = e.getChangeSet()[0].getOldValue();
            Object newValue = e.getChangeSet()[0].getNewValue();
            // The first edit keeps the stored value as old; each edit overwrites the new value.
            if (this.getPageCache().get("pagecache_coderule_oldValue") == null) {
                this.getPageCache().put("pagecache_coderule_oldValue", oldValue == null ? null : oldValue.toString());
            }
            this.getPageCache().put("pagecache_coderule_newValue", newValue == null ? null : newValue.toString());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Captured before binding changes and restored at the end, so the setValue calls below do
        // not leave the form marked dirty.
        boolean dataChanged = this.getModel().getDataChanged();

        boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (!fromDatabase) {
            IFormView parentView = this.getView().getParentView();
            // Returning here with no parent view also skips restoring the data-changed flag.
            if (parentView == null) {
                return;
            }
            Map<String, Object> customParams = parentView.getFormShowParameter().getCustomParams();
            Object coderuleid = customParams.get(CODERULEID);
            if (coderuleid != null) {
                // Loads only the fields this form needs from the rule.
                DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(coderuleid, "bos_coderule", "id, name, ruleentry, issortitem");
                this.getModel().setValue(CODERULEID, codeRule);
                this.getView().setEnable(Boolean.FALSE, new String[] {CODERULEID});
                boolean issortitem = false;
                DynamicObjectCollection ruleEntry = codeRule.getDynamicObjectCollection("ruleentry");
                // Stops at the first entry flagged as a sort item; with no such entry, or no
                // entries, the sort input stays disabled.
                for (DynamicObject rule : ruleEntry) {
                    issortitem = rule.getBoolean("issortitem");
                    if(issortitem) {
                        break;
                    }
                }
                this.getView().setEnable(issortitem, new String[] {SORTITEMVALUE_1});
            }
        } else {
            // An existing record without a rule cannot be edited, so this raises an error instead
            // of binding.
            Object coderuleObj = getModel().getValue(CODERULEID);
            if (coderuleObj == null) {
                throw new KDException(new ErrorCode("CodeRuleIntermitNoError", ResManager.loadKDString("断号编辑时, 未找到对应编码规则","CodeRuleIntermitNoEditPlugin_7", "bos-coderule")), new Object[0]);
            }
            CodeRuleUtils.bindSortItem(getModel());
            this.getView().setEnable(Boolean.FALSE, new String[] {SORTITEMVALUE_1});
        }
        getModel().setDataChanged(dataChanged);
    }

    /**
     * A duplicate means the same sort value, rule, sequence-segment entry and serial; the serial
     * is parsed as a Long, so non-numeric text throws, and a null serial drops that condition.
     */
    private boolean checkSortItemValueDuplicate(String sortItemValue, Object serial) {
        QFilter qf = new QFilter("sortitemvalue", "=", sortItemValue);
        qf.and(CODERULEID, "=", (String)((DynamicObject)this.getModel().getValue(CODERULEID)).getPkValue());
        qf.and("seqSegmentEntryID", "=", (String) this.getModel().getValue("seqsegmententryid"));
        if(serial != null) {
            qf.and("serial", "=", Long.valueOf(serial.toString()));
        }
        return QueryServiceHelper.exists("bos_coderule_intermitno", new QFilter[]{qf});
    }
}
