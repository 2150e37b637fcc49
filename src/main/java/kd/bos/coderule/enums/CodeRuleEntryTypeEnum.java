package kd.bos.coderule.enums;

/**
 * 编码规则段类型: the kinds of segment, by the code kept in a segment's attributeType.
 */
public enum CodeRuleEntryTypeEnum {
    /**
     * getEnums matches these codes exactly. A segment's attributeType must hold one of them.
     */
    TYPE_CONST("1"), TYPE_DATE("2"), TYPE_PROPERTY("3"), TYPE_SEQ("4");

    private final String value;

    CodeRuleEntryTypeEnum(String value) {
        this.value = value;
    }

    /** The kind of an attributeType code, or null for a code no kind has. */
    public static CodeRuleEntryTypeEnum getEnums(String attributeType) {
        for (CodeRuleEntryTypeEnum type : values()) {
            // The constant's value is on the left, so a null attributeType gives null rather than
            // an exception.
            if (type.value.equals(attributeType)) {
                return type;
            }
        }
        return null;
    }
}
