/* Stand-in for the platform's parameter service: a bill type's parameters stored under the bill type's id. */
package kd.bos.servicehelper.parameter;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    /** The stored parameter object of the parameter entity whose id is the bill type's id, or null. */
    public static Object getBillTypeParameter(String formId, String parameterEntity, Long billTypeId) {
        return BusinessDataServiceHelper.loadSingle(billTypeId, parameterEntity);
    }
}
