/* Stand-in for the platform type kd.bos.servicehelper.license.LicenseServiceHelper: no licence exists here, so every check refuses. */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    /** Always refuses: this stand-in holds no licences, and no setting changes that. */
    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(false, "licence group \"" + groupNumber + "\" is not available in this stand-in");
    }
}
