package kd.bos.entity.earlywarn.warnschedule.messageconfig;

/**
 * The kinds of receivers of a warning message; the value is the type of a WarnMessageReceiverType.
 */
public enum WarnMessageReceiverTypeEnum {
    /**
     * Constant names differ from their values, e.g. RelationPerson is "relation_person". Match on
     * getValue(), not name().
     */
    User("user"), Role("role"), Org("org"), RelationPerson("relation_person"), ExternalPerson("external_person"),
    CustomReceiver("custom_receiver");

    private final String value;

    WarnMessageReceiverTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
