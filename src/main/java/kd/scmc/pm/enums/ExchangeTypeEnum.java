/*
 * Maps the two quotation kinds to their stored codes and tells them apart from a raw field value.
 */
package kd.scmc.pm.enums;

/**
 * Exchange rate quotation of a bill (exchangetype) or of a rate table, stored as its value.
 * DIRECT: one unit of the source currency is worth rate units of the target currency (multiply);
 * INDIRECT: one unit of the target currency is worth rate units of the source currency (divide).
 */
public enum ExchangeTypeEnum {

    DIRECT("A"),

    INDIRECT("B");

    private final String value;

    ExchangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * True only for the INDIRECT value; null, blank or any other value counts as a direct rate.
     */
    public static boolean isIndirectRate(Object exchangeType) {
        // Compares the value's text, so "B" counts as indirect but the INDIRECT constant itself
        // does not, since its toString is its name.
        return exchangeType != null && INDIRECT.value.equals(exchangeType.toString());
    }
}
