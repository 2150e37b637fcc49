package kd.bos.param;

import kd.bos.dataentity.resource.ResManager;

/**
 * The org parameters hang from: the virtual root org (the data centre, id 0) above the org structure's own root.
 */
public class ParameterOrgUtils {
    /**
     * The one virtual root, id 0, that getParamRootOrgId and getVirtualRootOrg both hand out.
     */
    private static final VirtualRootOrg VIRTUAL_ROOT = new VirtualRootOrg(0L);

    /** The org under which parameters are set: the virtual root org. */
    public static long getParamRootOrgId() {
        return VIRTUAL_ROOT.getOrgId();
    }

    public static VirtualRootOrg getVirtualRootOrg() {
        return VIRTUAL_ROOT;
    }

    /** The data centre as an org. */
    public static class VirtualRootOrg {
        private final long orgId;

        VirtualRootOrg(long orgId) {
            this.orgId = orgId;
        }

        public long getOrgId() {
            return orgId;
        }

        public String getName() {
            // The name is looked up again on each call and is not stored on the org.
            return ResManager.loadKDString("数据中心", "ParameterOrgUtils_0", "bos-parameter");
        }
    }
}
