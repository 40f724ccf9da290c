/*
 * Replacement of the other app's (msbd) kd.mpscmm.msbd.business.helper.SysParamHelper, written from its callers:
 * the purchase (pm) application parameters of an org, stored one row per org in pm_appparameter with one field
 * per parameter (e.g. opermaterctrl, material control on).
 */
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysParamHelper {

    /** The value of the pm parameter key for the org; null when the org has no parameter row. */
    public static Object getSysParam4pm(Long orgId, String key) {
        if (orgId == null) {
            return null;
        }
        DynamicObject param = QueryServiceHelper.queryOne("pm_appparameter", key,
                new QFilter[]{new QFilter("org", "=", orgId)});
        return param == null ? null : param.get(key);
    }
}
