// Stand-in for the platform's ILicenseService.
package kd.bos.license.api;

public interface ILicenseService {
    /** The licence mode of the installation. */
    int getModeType();

    LicenseCheckResult checkPerformGroup(String groupCode);
}
