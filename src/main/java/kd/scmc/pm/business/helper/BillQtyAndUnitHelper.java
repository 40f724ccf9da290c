/*
 * Converts quantities between two units of a material and rounds the result for the target unit.
 * getDesQtyConv fetches the conversion and divides by its rate, taking the scale from getPrecision
 * and the rounding from getUnitRoundingMode. getPrecisionType gives that same rounding as the
 * integer constant of the older BigDecimal API. All methods are static and stateless, and null
 * arguments give defaults instead of exceptions.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Quantities in units of measure (bd_measureunits): conversion between two units of a material,
 * and a unit's precision (precision) and rounding setting (precisionaccount: "2" round down,
 * "3" round up, anything else half up).
 */
public class BillQtyAndUnitHelper {

    /** Scale kept when there is no unit to take a precision from. */
    private static final int NO_UNIT_PRECISION = 10;

    /**
     * Converts srcQty in srcUnit to desUnit through the material's unit conversion
     * (BaseDataServiceHelper.getMUConv, numerator and denominator): the rate is denominator /
     * numerator to 10 places, and the result srcQty / rate is rounded to desUnit's precision with
     * its rounding setting. The same unit gives srcQty unchanged. Zero when an argument is missing
     * or the material has no usable conversion between the two units.
     */
    public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal srcQty,
                                           DynamicObject desUnit) {
        if (materialId == null || srcUnit == null || desUnit == null || srcQty == null) {
            return BigDecimal.ZERO;
        }
        // Units are compared by primary key, so two loaded copies of one unit skip the conversion
        // lookup and keep srcQty at its own scale, unrounded.
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return srcQty;
        }
        DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, (Long) srcUnit.getPkValue(),
                (Long) desUnit.getPkValue());
        // A missing conversion gives zero, and so does a zero numerator or denominator, which
        // would make the rate division fail or the rate zero.
        if (muConv == null || muConv.getInt("numerator") == 0 || muConv.getInt("denominator") == 0) {
            return BigDecimal.ZERO;
        }
        // Example: numerator 1 and denominator 12 give rate 12.0000000000, so 24 in srcUnit
        // becomes 2 in desUnit. A ratio such as 1/3 is rounded to 10 places here, before the final
        // division.
        BigDecimal rate = new BigDecimal(muConv.getInt("denominator"))
                .divide(new BigDecimal(muConv.getInt("numerator")), 10, RoundingMode.HALF_UP);
        // A ratio below 0.00000000005 rounds to zero at 10 places, so this returns zero instead of
        // dividing by it.
        if (rate.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return srcQty.divide(rate, getPrecision(desUnit), getUnitRoundingMode(desUnit));
    }

    /**
     * The unit's precision (number of decimals); 10 without a unit.
     */
    public static int getPrecision(DynamicObject unit) {
        if (unit == null) {
            return NO_UNIT_PRECISION;
        }
        return unit.getInt("precision");
    }

    /**
     * The unit's rounding setting as a BigDecimal rounding mode number (BigDecimal.setScale(int,
     * int)): 1 (down) for precisionaccount "2", 0 (up) for "3", 4 (half up) otherwise or without a
     * unit.
     */
    public static int getPrecisionType(DynamicObject unit) {
        // The RoundingMode ordinals match the legacy BigDecimal.ROUND_* constants (UP 0, DOWN 1,
        // HALF_UP 4), so the ordinal can be passed to setScale(int, int).
        return getUnitRoundingMode(unit).ordinal();
    }

    /**
     * The unit's rounding setting: DOWN for precisionaccount "2", UP for "3", HALF_UP otherwise or
     * without a unit.
     */
    public static RoundingMode getUnitRoundingMode(DynamicObject unit) {
        if (unit == null) {
            return RoundingMode.HALF_UP;
        }
        String account = unit.getString("precisionaccount");
        if (account == null) {
            return RoundingMode.HALF_UP;
        }
        // trim() lets padded values still match. Any other value, blank included, falls to
        // HALF_UP.
        switch (account.trim()) {
            case "2":
                return RoundingMode.DOWN;
            case "3":
                return RoundingMode.UP;
            default:
                return RoundingMode.HALF_UP;
        }
    }
}
