package kd.bos.coderule.api;

/**
 * 受控组织: an org the rule applies to, perhaps with its sub-orgs.
 */
public class OrgEntryInfo {
    /**
     * The id is a boxed Long, so it may be left null, unlike the boolean flag.
     */
    private Long orgId;
    private boolean isIncludeSubOrg;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setIsIncludeSubOrg(boolean isIncludeSubOrg) {
        this.isIncludeSubOrg = isIncludeSubOrg;
    }
}
