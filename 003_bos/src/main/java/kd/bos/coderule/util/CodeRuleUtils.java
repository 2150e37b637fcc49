package kd.bos.coderule.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.coderule.service.cache.CodeRuleCacheMrg;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class CodeRuleUtils {
    /** Drops everything cached of the rules: the rules themselves and their gap, serial and max-serial entries. */
    public static void clearCache(String[] codeRuleIds) {
        for (String codeRuleId : codeRuleIds) {
            CodeRuleCacheMrg.clearCache(CodeRuleCacheMrg.getType4CodeRule(), codeRuleId);
            CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4BreakNumber(), codeRuleId);
            CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4SerialNumber(), codeRuleId);
            CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4MaxSerialNumber(), codeRuleId);
        }
    }

    /** Shows the stored sort item of a gap record in its display field. */
    public static void bindSortItem(IDataModel model) {
        model.setValue("sortitemvalue1", CommonUtil.convertSortItem((String) model.getValue("sortitemvalue")));
    }

    /** Opens the entity's list limited to the rows of these ids; the lost ones are among them. */
    public static void openBillFormListByPks(AbstractFormPlugin plugin, String entityName, List<Object> pks, List<Object> lostPks) {
        Set<Object> ids = new LinkedHashSet<>(pks);
        ids.addAll(lostPks);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityName);
        parameter.setFormId(entityName);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids.toArray()));
        plugin.getView().showForm(parameter);
    }
}
