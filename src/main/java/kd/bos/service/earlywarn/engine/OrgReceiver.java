/*
 * Value object naming an organisation plus an optional relation type and scope. equals, hashCode
 * and toString all cover the same three fields, so receivers with equal fields collapse into one
 * entry in hash sets, and the query map also serves as the text form.
 */
package kd.bos.service.earlywarn.engine;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An organisation whose people receive a warning message, with the relation and scope they are taken by.
 */
public class OrgReceiver {
    private final Long orgId;
    private final String relationshipType;
    private final String scope;

    public OrgReceiver(Long orgId) {
        // Leaves relation and scope null; convertToMap still puts both keys, with null values.
        this(orgId, null, null);
    }

    public OrgReceiver(Long orgId, String relationshipType, String scope) {
        this.orgId = orgId;
        this.relationshipType = relationshipType;
        this.scope = scope;
    }

    public Long getOrgId() {
        return orgId;
    }

    /** The condition of the user service's query of the organisation's people. */
    public Map<String, Object> convertToMap() {
        // A HashMap, so the three entries have no fixed order, in the condition and in toString
        // alike.
        Map<String, Object> condition = new HashMap<>(3);
        condition.put("orgId", orgId);
        condition.put("relationshipType", relationshipType);
        condition.put("scope", scope);
        return condition;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OrgReceiver)) {
            return false;
        }
        OrgReceiver other = (OrgReceiver) o;
        return Objects.equals(orgId, other.orgId) && Objects.equals(relationshipType, other.relationshipType)
                && Objects.equals(scope, other.scope);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, relationshipType, scope);
    }

    @Override
    public String toString() {
        return convertToMap().toString();
    }
}
