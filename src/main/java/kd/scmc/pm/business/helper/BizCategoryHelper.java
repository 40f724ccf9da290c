/*
 * Tells whether a business type belongs to the VMI or the credit-sale category. It queries the
 * type's category number once per call and compares it with a fixed code. A null id, a missing
 * type or a type without a category gives a null number, so both checks return false.
 */
package kd.scmc.pm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The category of a business type (bd_biztype.bizcategory, a bd_bizcategory), told by the
 * category's number.
 */
public class BizCategoryHelper {

    /** 供应商寄售 (VMI) */
    private static final String VMI = "VMI";

    /** 赊销 */
    private static final String CREDIT = "CREDIT";

    /**
     * Whether the business type is of the VMI category (stock owned by the supplier).
     */
    public static boolean isVMI(Long bizTypeId) {
        return VMI.equals(getCategoryNumber(bizTypeId));
    }

    /**
     * Whether the business type is of the credit sale category.
     */
    public static boolean isCredit(Long bizTypeId) {
        return CREDIT.equals(getCategoryNumber(bizTypeId));
    }

    private static String getCategoryNumber(Long bizTypeId) {
        if (bizTypeId == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("bd_biztype", "id,bizcategory.number",
                new QFilter[]{new QFilter("id", "=", bizTypeId)});
        // The category number is read through the dotted reference path in the same query, so
        // bd_bizcategory needs no second query.
        return row == null ? null : row.getString("bizcategory.number");
    }
}
