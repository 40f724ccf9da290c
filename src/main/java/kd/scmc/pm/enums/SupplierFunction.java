/*
 * Maps supplier functions to the codes stored in bizfunction and to names for messages.
 * SupplierHelper.validBizFunction matches getValue against that list.
 */
package kd.scmc.pm.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Business functions a supplier can carry; the supplier's bizfunction field lists the values of
 * the functions it has, e.g. ",1,2,3,4,".
 */
public enum SupplierFunction {

    /** 采购 - the ordering supplier */
    PURCHASE("1"),

    /** 供货 - the delivering supplier */
    DELIVER("2"),

    /** 结算 - the invoicing supplier */
    INVOICE("3"),

    /** 收款 - the receiving (payee) supplier */
    RECEIVE("4");

    private final String value;

    SupplierFunction(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The function's name as shown in messages.
     */
    public String getName() {
        // Each name is loaded by its own resource key in scmc-pm-common; every constant has a
        // case, so the empty string is never returned.
        switch (this) {
            case PURCHASE:
                return ResManager.loadKDString("采购", "SupplierFunction_0", "scmc-pm-common");
            case DELIVER:
                return ResManager.loadKDString("供货", "SupplierFunction_1", "scmc-pm-common");
            case INVOICE:
                return ResManager.loadKDString("结算", "SupplierFunction_2", "scmc-pm-common");
            case RECEIVE:
                return ResManager.loadKDString("收款", "SupplierFunction_3", "scmc-pm-common");
            default:
                return "";
        }
    }
}
