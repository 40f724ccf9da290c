/*
 * Stored status codes; PurOrderBillHelper gives a bill with a blank status the SAVE code.
 */
package kd.scmc.pm.enums;

/**
 * Document status (billstatus, and the status of base data): "A" saved, "C" audited.
 */
public enum StatusEnum {

    SAVE("A"),

    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
