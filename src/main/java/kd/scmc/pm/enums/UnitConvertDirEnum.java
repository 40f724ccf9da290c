/*
 * Stored codes for which of a material's base and auxiliary quantities is computed from the other;
 * the value is compared with the master's unitconvertdir field.
 */
package kd.scmc.pm.enums;

/**
 * Unit conversion direction of a material master (unitconvertdir), stored as its value.
 * UINV_U2ND: the inventory (base) quantity drives the auxiliary quantity; U2ND_UINV: the auxiliary
 * quantity drives the inventory quantity; UINVANDU2ND: both ways.
 */
public enum UnitConvertDirEnum {

    UINV_U2ND("A"),

    U2ND_UINV("B"),

    UINVANDU2ND("C");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
