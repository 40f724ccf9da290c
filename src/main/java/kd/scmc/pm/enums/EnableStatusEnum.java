/*
 * Holds the stored code for enabled base data; only the enabled state has a constant.
 */
package kd.scmc.pm.enums;

/**
 * Value of the "enable" field of base data such as price lists, pay conditions and pay
 * dimensions.
 */
public enum EnableStatusEnum {

    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
