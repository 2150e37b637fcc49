package kd.bos.coderule.util;

import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

/**
 * 编码规则系统参数: switches of the code rules, read from the tenant's settings.
 */
public class CodeRuleSystemParam {
    /**
     * Any value other than "true" (case ignored), including a missing setting, reads as false.
     */
    public static boolean getMcParam(String key) {
        return Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant(key, RequestContext.get().getTenantId()));
    }
}
