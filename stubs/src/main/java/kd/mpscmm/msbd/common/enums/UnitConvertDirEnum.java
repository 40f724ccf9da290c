/*
 * Replacement of the other app's (msbd) kd.mpscmm.msbd.common.enums.UnitConvertDirEnum, written from its callers:
 * the conversion direction stored in the material master's "unitconvertdir", between the inventory (base) unit
 * and the second (auxiliary) unit. The values are the same as the project's kd.scmc.pm.enums.UnitConvertDirEnum.
 */
package kd.mpscmm.msbd.common.enums;

public enum UnitConvertDirEnum {

    /** Base quantity converts into the auxiliary quantity. */
    UINV_U2ND("A"),

    /** Auxiliary quantity converts into the base quantity. */
    U2ND_UINV("B"),

    /** Both directions. */
    UINVANDU2ND("C");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
