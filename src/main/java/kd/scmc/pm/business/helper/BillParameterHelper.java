/*
 * Reads on/off bill parameters from bos_billparameter. Each public getter names one switch field
 * and a form id, and getSwitch queries just that field on the form's row. Every call is one
 * database query, with nothing cached between calls.
 */
package kd.scmc.pm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Bill parameters (基础服务云>公共设置>单据参数), stored one row per bill form in
 * bos_billparameter and keyed by formid. A form without a row has every switch off.
 */
public class BillParameterHelper {

    private static final String BILL_PARAMETER = "bos_billparameter";

    private static final String PUR_ORDER_BILL = "pm_purorderbill";

    /**
     * 采购订单的“启用新采购订单变更单”: whether orders change through the new change bill
     * (pm_xspurorderbill).
     */
    public static Boolean getIsEnableXSPurOrderBill() {
        return getSwitch(PUR_ORDER_BILL, "isenablexspurorderbill");
    }

    /**
     * “启用单据体行取消” of the given bill form: whether its rows are cancelled instead of
     * deleted.
     */
    public static Boolean getIsEnableDeleteLine(String entityName) {
        return getSwitch(entityName, "isenabledeleteline");
    }

    /**
     * A null form id returns FALSE without a query, and a form with no row also gives false. The
     * boolean expression is autoboxed, so callers always get a non-null Boolean.
     */
    private static Boolean getSwitch(String formId, String field) {
        if (formId == null) {
            return Boolean.FALSE;
        }
        DynamicObject row = QueryServiceHelper.queryOne(BILL_PARAMETER, field,
                new QFilter[]{new QFilter("formid", "=", formId)});
        return row != null && row.getBoolean(field);
    }
}
