package kd.bos.coderule.adaptor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 发号器工厂: the issuer of a rule, by its mode.
 */
public class CodeRuleSignerFactory {
    public static CodeRuleSigner newInstance(String codeRuleId) {
        DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(codeRuleId, "bos_coderule");
        // An id with no bos_coderule row gets the plain issuer and no exception.
        return new CodeRuleSigner(codeRule != null && codeRule.getBoolean("isfast"));
    }

    /** The high-reliability issuer. */
    public static CodeRuleSigner newInstanceFast() {
        // This does not look at the rule's stored mode. growup relies on that to write segment
        // counters before the mode flag is set.
        return new CodeRuleSigner(true);
    }
}
