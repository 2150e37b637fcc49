/*
 * List plugin for gap records that cleans up how they are shown and logs their deletion. Before a
 * row page is packaged, sort values made only of "_split_" markers are blanked. A custom data
 * provider replaces each fast rule reference with a fast-tagged clone. For deletion, the selected
 * rows are loaded and serialized into the page cache before the delete runs, because they no
 * longer exist afterwards. After a successful delete, they are deserialized and one log entry per
 * row is written in a single batch.
 */
package kd.bos.coderule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleFastUtil;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

public class CodeRuleIntermitNoListPlugin extends AbstractListPlugin {

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection pageData = e.getPageData();
        // Blanks values made only of markers, e.g. "_split_" or "_split__split_" becomes "", while
        // "A_split_" is kept.
        for (DynamicObject dynamicObject : pageData) {
            String sortitemvalue = dynamicObject.getString("sortitemvalue");
            if(StringUtils.isBlank(sortitemvalue.replaceAll("_split_", ""))) {
                dynamicObject.set("sortitemvalue", "");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        if (!(e.getSource() instanceof AbstractOperate)) {
            return;
        } else {
            AbstractOperate op = (AbstractOperate)e.getSource();
            String operateKey = op.getOperateKey();

            if ("delete".equals(operateKey)) {
                // With nothing selected, no snapshot is cached and the later logging finds none.
                Object[] primaryKeyValues = e.getListSelectedData().getPrimaryKeyValues();
                if (null == primaryKeyValues || primaryKeyValues.length <= 0) {
                    return;
                }
                // Loads only the three fields the log needs, while the records still exist.
                DynamicObject[] dynamicObjectArr = BusinessDataServiceHelper.load(
                        "bos_coderule_intermitno",
                        "coderuleid, sortitemvalue, serial",
                        new QFilter("id", "in", primaryKeyValues).toArray());
                if (dynamicObjectArr == null || dynamicObjectArr.length <= 0) {
                    return;
                }
                // Serialized with the list model's entity type and read back later with the
                // gap-record entity type.
                this.getPageCache().put("CODERULE_PRIMARYKEYVALUES", DynamicObjectSerializeUtil.serialize(dynamicObjectArr, this.getModel().getDataEntityType()));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // Logs only after a successful delete; otherwise the cached snapshot stays unused.
        if(operationResult != null && operationResult.isSuccess() && "delete".equals(operateKey)) {
            String dynamicsStr = this.getPageCache().get("CODERULE_PRIMARYKEYVALUES");
            if(StringUtils.isBlank(dynamicsStr)) {
                return;
            }
            Object[] dynamicObjects = DynamicObjectSerializeUtil.deserialize(dynamicsStr, EntityMetadataCache.getDataEntityType("bos_coderule_intermitno"));
            List<AppLogInfo> appLogInfos = new ArrayList<>(dynamicObjects.length);
            for (Object dynamicObj : dynamicObjects) {
                DynamicObject dynamicObject = (DynamicObject)dynamicObj;
                DynamicObject codeRuleObj = dynamicObject.getDynamicObject("coderuleid");
                // Concatenating with "" turns a pk of any type into text.
                String coderuleid = "" + codeRuleObj.getPkValue();
                String sortItemValue = dynamicObject.getString("sortitemvalue");
                AppLogInfo appLogInfo = AppLogUtil.buildAppLog(dynamicObject, coderuleid,
                        CommonUtil.getDynamicObjProperties(codeRuleObj, "name").toString(),
                        ResManager.loadKDString("断号表删除","CodeRuleIntermitNoListPlugin_0", "bos-coderule"),
                        AppLogUtil.noDisplayEmptySortItem(sortItemValue, dynamicObject.getString("serial")), operationResult.isSuccess());
                appLogInfos.add(appLogInfo);
            }
            AppLogUtil.batchInsertAppLog(appLogInfos);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().getFormShowParameter().getCustomParams().get("coderuleid");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default provider so every page of rows goes through the fast-rule
        // substitution.
        args.setListDataProvider(new MyListDataProvider());
    }

    private static class MyListDataProvider extends ListDataProvider{
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            if(rows.isEmpty()) {
                return rows;
            }
            DynamicObject dynamicObject = rows.get(0);
            // Only the first row's type is checked for a serial property; if it lacks one, all
            // rows are returned unchanged.
            if(!dynamicObject.getDataEntityType().getProperties().containsKey("serial")) {
                return rows;
            }

            for (DynamicObject row : rows) {
                // Rows without a rule are skipped.
                if(row.get("coderuleid") == null) {
                    continue;
                }
                // Reloads the rule by its pk, cast to String, and replaces the cell only when the
                // rule is fast.
                CodeRuleInfo codeRuleInfo = CodeRuleCache.reloadCodeRuleById((String) ((DynamicObject)row.get("coderuleid")).getPkValue());
                if(codeRuleInfo.isFast()) {
                    DynamicObject coderuleObj = (DynamicObject)row.get("coderuleid");
                    row.set("coderuleid", CodeRuleFastUtil.getCloneAndAddFastTag(coderuleObj));
                }
            }
            return rows;
        }
    }
}
