package kd.scmc.pm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Application parameters of purchase management (app "pm"), stored one row per org in
 * bos_appparameter with one field per parameter key.
 */
public class AppParameterHelper {

    private static final String APP_PARAMETER = "bos_appparameter";

    private static final String APP_ID = "pm";

    /**
     * The value of the pm parameter key for the org, e.g. "purapplyfitoperator" (Boolean): null
     * when the org has no parameter row or the key is not a parameter.
     */
    public static Object getPmAppParameter(Long orgId, String key) {
        if (orgId == null || key == null) {
            return null;
        }
        QFilter filter = new QFilter("appid", "=", APP_ID).and(new QFilter("org.id", "=", orgId));
        DynamicObject parameter = BusinessDataServiceHelper.loadSingle(APP_PARAMETER, "id,appid,org," + key,
                new QFilter[]{filter});
        if (parameter == null || !parameter.containsProperty(key)) {
            return null;
        }
        return parameter.get(key);
    }
}
