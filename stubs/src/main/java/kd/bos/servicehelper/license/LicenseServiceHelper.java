// Stand-in for the platform's LicenseServiceHelper: the product version from the setting bos.product.version, and
// licence checks by the licence service (which always refuses).
package kd.bos.servicehelper.license;

import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.service.ServiceFactory;

public class LicenseServiceHelper {
    public static String getProductVersion() {
        return System.getProperty("bos.product.version", "");
    }

    public static LicenseCheckResult checkPerformGroup(String groupCode) {
        return ServiceFactory.getService(ILicenseService.class).checkPerformGroup(groupCode);
    }
}
