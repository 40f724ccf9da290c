/* Stand-in for the platform type kd.bos.servicehelper.license.LicenseGrayServiceHelper: no gray licence exists here, so every check refuses. */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseGrayServiceHelper {

    /** Always refuses: this stand-in holds no gray licences, and no setting changes that. */
    public static LicenseCheckResult checkGrayLicense(String feature) {
        return new LicenseCheckResult(false, "gray licence \"" + feature + "\" is not available in this stand-in");
    }
}
