package kd.bos.business.plugin;

/**
 * 唯一性校验方式: the bill number checked alone, or together with other fields.
 */
public enum UniqueValidateEnum {
    /**
     * SINGULAR filters on the bill number alone. MULTI adds one equality filter per configured
     * field.
     */
    SINGULAR, MULTI
}
