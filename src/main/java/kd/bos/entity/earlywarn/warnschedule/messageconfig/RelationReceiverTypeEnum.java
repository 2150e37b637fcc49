package kd.bos.entity.earlywarn.warnschedule.messageconfig;

/**
 * What the field of a relation receiver holds: a person, an organisation, a mail address or a phone number.
 */
public enum RelationReceiverTypeEnum {
    PERSON("person"), ORG("org"), EMAIL("email"), PHONE("phone");

    private final String value;

    RelationReceiverTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Exact, case-sensitive match on the lowercase value. Null for an unknown or null value.
     */
    public static RelationReceiverTypeEnum getBy(String value) {
        for (RelationReceiverTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
