package kd.bos.coderule.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.service.cache.CodeRuleCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class CodeRuleUtils {
    private static final String ENTITY_CODERULE = "bos_coderule";

    /** Drops everything cached of the rules: the rules themselves and their gap, serial and max-serial entries. */
    public static void clearCache(String[] codeRuleIds) {
        // codeRuleIds must not be null; an empty array clears nothing. The rule itself is cleared
        // by its exact id. The other three caches are cleared by prefix, which drops every entry
        // whose key begins with the id.
        for (String codeRuleId : codeRuleIds) {
            CodeRuleCacheMrg.clearCache(CodeRuleCacheMrg.getType4CodeRule(), codeRuleId);
            CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4BreakNumber(), codeRuleId);
            CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4SerialNumber(), codeRuleId);
            CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4MaxSerialNumber(), codeRuleId);
        }
    }

    /** Shows the stored sort item of a gap record in its display field. */
    public static void bindSortItem(IDataModel model) {
        // sortitemvalue must hold a String, or the cast fails.
        model.setValue("sortitemvalue1", CommonUtil.convertSortItem((String) model.getValue("sortitemvalue")));
    }

    /**
     * The message that refuses another enabled rule of the business object, blank when there is none. A rule counts
     * when it shares one of the orgs (any org when orgIds is null) and has the same filter condition (any when null).
     */
    public static String isDuplicateCodeRule(String bizObjectId, String codeRuleId, List<Long> orgIds, String filterCondition) {
        // The rule being checked is excluded by its id, so it never counts as a duplicate of
        // itself. Only rules stored with enable "1" are considered.
        QFilter filter = new QFilter("bizobjectid", "=", bizObjectId).and("enable", "=", "1").and("id", "!=", codeRuleId);
        for (DynamicObject rule : BusinessDataServiceHelper.load(ENTITY_CODERULE, "id, name, filtercondition, orgentry", filter.toArray())) {
            // An empty orgIds list matches no rule. A rule with no org rows matches only when
            // orgIds is null.
            boolean sameOrg = orgIds == null || rule.getDynamicObjectCollection("orgentry").stream()
                    .anyMatch(org -> orgIds.contains(org.getRaw("orgid")));
            // Conditions are compared as exact strings. A non-null filterCondition never matches a
            // rule whose stored condition is null.
            if (sameOrg && (filterCondition == null || filterCondition.equals(rule.getString("filtercondition")))) {
                // The first matching rule wins, and its name goes into the message.
                return ResManager.loadKDString("业务对象已有启用的编码规则“%s”，不能再启用适用范围相同的编码规则。",
                        "CodeRuleUtils_0", "bos-coderule", rule.getString("name"));
            }
        }
        // Returns an empty string rather than null, so callers test for blank.
        return "";
    }

    /** The type of the rules cached by business object. */
    public static DynamicObjectType getDynamicObjectType() {
        return EntityMetadataCache.getDataEntityType(ENTITY_CODERULE);
    }

    /** Writes an operation log of the code rules. */
    public static void waitLog(AppLogInfo appLogInfo) {
        // These two fields overwrite whatever the caller set, so every log is filed under
        // bos_coderule.
        appLogInfo.setBizObjID(ENTITY_CODERULE);
        appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(ENTITY_CODERULE));
        ServiceFactory.getService(ILogService.class).addLog(appLogInfo);
    }

    /**
     * Always opens modal. The close callback is attached only when one is given.
     */
    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params,
            CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        plugin.getView().showForm(parameter);
    }

    /** Opens the entity's list with these filters. */
    public static void openBillFormList(AbstractFormPlugin plugin, String entityName, List<QFilter> filters) {
        plugin.getView().showForm(listParameter(entityName, filters));
    }

    /** Opens the entity's list with these filters as the page of pageId, with its caption and custom parameters. */
    public static void openBillFormListSingle(AbstractFormPlugin plugin, String entityName, List<QFilter> filters,
            String pageId, Map<String, Object> customParams, String caption) {
        ListShowParameter parameter = listParameter(entityName, filters);
        parameter.setPageId(pageId);
        parameter.setCustomParams(customParams);
        parameter.setCaption(caption);
        plugin.getView().showForm(parameter);
    }

    /** Opens the entity's list limited to the rows of these ids; the lost ones are among them. */
    public static void openBillFormListByPks(AbstractFormPlugin plugin, String entityName, List<Object> pks, List<Object> lostPks) {
        // Duplicates are dropped; pks keep their order and lost ids follow. An id in both lists is
        // used once.
        Set<Object> ids = new LinkedHashSet<>(pks);
        ids.addAll(lostPks);
        openBillFormList(plugin, entityName, Arrays.asList(new QFilter("id", "in", ids.toArray())));
    }

    private static ListShowParameter listParameter(String entityName, List<QFilter> filters) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityName);
        parameter.setFormId(entityName);
        // Lists open in a new main tab, not modal.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The filters are added to any the list parameter already holds.
        parameter.getListFilterParameter().getQFilters().addAll(filters);
        return parameter;
    }
}
