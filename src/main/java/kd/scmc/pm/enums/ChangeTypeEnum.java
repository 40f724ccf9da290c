/*
 * Maps the kinds of difference between a change bill row and the order to their stored letters,
 * which getValue returns.
 */
package kd.scmc.pm.enums;

/**
 * Change type of a row on the order change bill (entrychangetype, delentrychangetype,
 * payentrychangetype): "A" added by the change, "B" modified, "C" cancelled.
 */
public enum ChangeTypeEnum {

    ADDNEW("A"),

    UPDATE("B"),

    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
