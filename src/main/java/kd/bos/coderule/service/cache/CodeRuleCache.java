/*
 * Reloads code rules from the database and puts them in the code-rule region of CodeRuleCacheMrg;
 * the batch form loops over the single one and returns only the rules found, keyed by id.
 */
package kd.bos.coderule.service.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.util.CodeRuleInfoBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 编码规则缓存: reads rules afresh from bos_coderule and keeps them in the cache.
 */
public class CodeRuleCache {
    private static final String ENTITY_CODERULE = "bos_coderule";

    /** The rule read afresh; null when no rule has the id. */
    public static CodeRuleInfo reloadCodeRuleById(String codeRuleId) {
        DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(codeRuleId, ENTITY_CODERULE, "id");
        // A missing rule returns null and leaves any cached entry for that id as it was.
        if (codeRule == null) {
            return null;
        }
        CodeRuleInfo codeRuleInfo = CodeRuleInfoBuilder.buildCodeRuleInfo(codeRule);
        // Overwrites whatever the region held for the id, so later readers of the cache get this
        // copy.
        CodeRuleCacheMrg.put(CodeRuleCacheMrg.getType4CodeRule(), codeRuleId, codeRuleInfo);
        return codeRuleInfo;
    }

    public static Map<String, CodeRuleInfo> reloadCodeRuleByIds(String[] codeRuleIds) {
        Map<String, CodeRuleInfo> codeRuleInfos = new HashMap<>();
        for (String codeRuleId : codeRuleIds) {
            CodeRuleInfo codeRuleInfo = reloadCodeRuleById(codeRuleId);
            if (codeRuleInfo != null) {
                codeRuleInfos.put(codeRuleId, codeRuleInfo);
            }
        }
        return codeRuleInfos;
    }
}
