package kd.bos.entity.param;

import java.util.Map;

/**
 * The bill parameters of a form as an object: its overall parameters (whether signing is controlled by the bill's org).
 */
public class BillParam {
    private final OverallParam overallParam;

    public BillParam(Map<String, Object> values) {
        // Only a Boolean TRUE under "isenablesignorg" turns this on. A missing key, a null or the
        // string "true" all give false.
        this.overallParam = new OverallParam(Boolean.TRUE.equals(values.get("isenablesignorg")));
    }

    public OverallParam getOverallParam() {
        return overallParam;
    }

    /** The overall parameters of a bill. */
    public static class OverallParam {
        private final boolean enableSignOrg;

        OverallParam(boolean enableSignOrg) {
            this.enableSignOrg = enableSignOrg;
        }

        public boolean isEnableSignOrg() {
            return enableSignOrg;
        }
    }
}
