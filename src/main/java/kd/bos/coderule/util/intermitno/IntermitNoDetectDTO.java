package kd.bos.coderule.util.intermitno;

import java.util.List;

/**
 * 断号检测结果: the ids of the bos_coderule_intermitno rows of all gaps found, and of the lost ones among them, the
 * gaps that no row recorded before this check.
 */
public class IntermitNoDetectDTO {
    private final List<String> allIntermitIds;
    private final List<String> lostIntermitIds;

    /**
     * Both lists are stored as passed, not copied. allIntermitIds already includes every lost id.
     */
    public IntermitNoDetectDTO(List<String> allIntermitIds, List<String> lostIntermitIds) {
        this.allIntermitIds = allIntermitIds;
        this.lostIntermitIds = lostIntermitIds;
    }

    public List<String> getAllIntermitIds() {
        return allIntermitIds;
    }

    public List<String> getLostIntermitIds() {
        return lostIntermitIds;
    }
}
