/*
 * Values are entity names; PurOrderBillHelper writes them into ownertype together with an org or
 * supplier owner.
 */
package kd.scmc.pm.enums;

/**
 * Owner type of an order row (ownertype): the entity the row's owner field refers to, an org or a
 * supplier.
 */
public enum OwnerTypeEnum {

    OWNERTYPE_ORG("bos_org"),

    OWNERTYPE_SUPPLIER("bd_supplier");

    private final String value;

    OwnerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
