// Stand-in for the platform's licence service: the stand-in holds no licence, so every check is refused; no key,
// setting or class lets one pass. Its mode is 0.
package kd.bos.license.service;

import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceImpl implements ILicenseService {
    @Override
    public int getModeType() {
        return 0;
    }

    @Override
    public LicenseCheckResult checkPerformGroup(String groupCode) {
        return new LicenseCheckResult(false, String.format("没有许可“%s”，无法使用该功能，请联系管理员。", groupCode));
    }
}
