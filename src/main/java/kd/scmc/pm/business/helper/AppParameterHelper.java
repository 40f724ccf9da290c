/*
 * Reads one purchase-management application parameter for an org by passing the org id and key
 * straight to SysParamHelper.
 */
package kd.scmc.pm.business.helper;

import kd.mpscmm.msbd.business.helper.SysParamHelper;

/**
 * Application parameters of purchase management (app "pm"), one row per org with one field per
 * parameter key, read as the other app's parameter helper reads them.
 */
public class AppParameterHelper {

    /**
     * The value of the pm parameter key for the org, e.g. "purapplyfitoperator" (Boolean): null
     * when the org has no parameter row.
     */
    public static Object getPmAppParameter(Long orgId, String key) {
        // No caching or default is applied here; the shared helper's result is returned as it is.
        return SysParamHelper.getSysParam4pm(orgId, key);
    }
}
