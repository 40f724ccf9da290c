/*
 * Maps the kinds of discount to the codes stored on the row.
 */
package kd.scmc.pm.enums;

/**
 * Discount type of an order row (billentry.discounttype), stored on the bill as its value.
 * NULL: no discount; DISRATE: discountrate is a percentage of the row's gross amount;
 * UNITDIS: discountrate is a money discount per unit; FIXEDDIS: discountrate is a money discount
 * for the whole row.
 */
public enum DiscountTypeEnum {

    /**
     * The no-discount code is the literal text NULL rather than a Java null, so tests must compare
     * against getValue().
     */
    NULL("NULL"),

    DISRATE("A"),

    UNITDIS("B"),

    FIXEDDIS("C");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
