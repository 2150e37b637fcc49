package kd.bos.entity.earlywarn.warnschedule.messageconfig;

/**
 * One receiver of a warning message. Its id is a user, role or organisation id, a phone number or mail address of
 * an external person, or "custom_receiver" with the plug-in's class as its name; a relation receiver names the
 * field of the data that holds the person, organisation, mail address or phone number (relationshipType).
 */
public class WarnMessageReceiver {
    private WarnMessageReceiverTypeEnum receiverTypeObj;
    /**
     * For a custom receiver the id is "custom_receiver" and name holds the plug-in class, so here
     * the name is more than a caption.
     */
    private String id;
    private String name;
    private String field;
    private String relation;
    private String relationshipType;
    private String scope;

    public WarnMessageReceiverTypeEnum getReceiverTypeObj() {
        return receiverTypeObj;
    }

    public void setReceiverTypeObj(WarnMessageReceiverTypeEnum receiverTypeObj) {
        this.receiverTypeObj = receiverTypeObj;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    /** For an external person: phone or email. */
    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    /**
     * One of the RelationReceiverTypeEnum values (person, org, email, phone). It tells what the
     * data field named by field holds.
     */
    public String getRelationshipType() {
        return relationshipType;
    }

    public void setRelationshipType(String relationshipType) {
        this.relationshipType = relationshipType;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
