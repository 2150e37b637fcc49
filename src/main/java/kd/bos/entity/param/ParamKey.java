/*
 * Identifies one parameter of one org by value, so it can key the maps of rows built from org
 * parameters.
 */
package kd.bos.entity.param;

import java.util.Objects;

/**
 * One parameter of one org.
 */
public class ParamKey {
    private final String param;
    private final Long orgId;

    public ParamKey(String param, long orgId) {
        this.param = param;
        this.orgId = orgId;
    }

    public String getParam() {
        return param;
    }

    public Long getOrgId() {
        return orgId;
    }

    @Override
    public boolean equals(Object o) {
        // Two keys are equal when the parameter keys and the org ids both match by value; param
        // must be non-null here.
        return o instanceof ParamKey && param.equals(((ParamKey) o).param) && orgId.equals(((ParamKey) o).orgId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(param, orgId);
    }

    @Override
    public String toString() {
        // Prints as param@org, so item "amount" for org 100 gives "amount@100".
        return param + "@" + orgId;
    }
}
