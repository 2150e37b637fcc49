package kd.bos.coderule.domain;

import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.util.CodeRuleInfoBuilder;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 最大号: the max-serial records of the code rules.
 */
public class MaxserialApi {
    /** Leaves the rule one max-serial record of the sort item ("" the base class), at 0, and its issuer's counter dropped. */
    public static void createUnique(String codeRuleId, String sortItemValue) {
        // The old records are deleted first, so the save below leaves one record for the sort item
        // rather than adding a duplicate.
        DeleteServiceHelper.delete("bos_coderule_maxserial",
                new QFilter("coderuleid", "=", codeRuleId).and("sortitemvalue", "=", sortItemValue).toArray());
        // The issuer is chosen by the rule's stored mode, and only the high-reliability one
        // deletes anything.
        CodeRuleSignerFactory.newInstance(codeRuleId).clean(codeRuleId, sortItemValue);
        SaveServiceHelper.save(new DynamicObject[] {CodeRuleInfoBuilder.buildCodeRuleMaxSerial(codeRuleId, sortItemValue, 0)});
        // The cache is cleared last, so the next read reloads after both stores are reset.
        CodeRuleUtils.clearCache(new String[] {codeRuleId});
    }
}
