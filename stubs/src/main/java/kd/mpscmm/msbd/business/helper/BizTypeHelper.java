/*
 * Replacement of the other app's (msbd) kd.mpscmm.msbd.business.helper.BizTypeHelper, written from its callers:
 * the default business type of a bill type (from the bill type parameter) and the default line type of a
 * business type (from bd_biztype), both read from the stored data.
 */
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class BizTypeHelper {

    /**
     * The business type id set as default ("defaultbiztype") in the bill type parameter (paramEntity, e.g.
     * pm_billtypeparameter) of the bill type on the entity; null when there is no parameter or no default.
     */
    public static Long getDefaultBizType(String entity, Long billTypeId, String paramEntity) {
        if (billTypeId == null) {
            return null;
        }
        DynamicObject param = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(entity, paramEntity, billTypeId);
        if (param == null) {
            return null;
        }
        long bizTypeId = param.getLong("defaultbiztype");
        return bizTypeId == 0L ? null : bizTypeId;
    }

    /** The default line type id ("defaultlinetype") of the business type; null when none. */
    public static Long getDefaultLineType(Long bizTypeId) {
        if (bizTypeId == null) {
            return null;
        }
        DynamicObject bizType = QueryServiceHelper.queryOne("bd_biztype", "id,defaultlinetype",
                new QFilter[]{new QFilter("id", "=", bizTypeId)});
        if (bizType == null) {
            return null;
        }
        long lineTypeId = bizType.getLong("defaultlinetype");
        return lineTypeId == 0L ? null : lineTypeId;
    }
}
