/*
 * Replacement of the other app's (msbd) kd.mpscmm.msbd.common.utils.BigDecimalUtil, written from its callers in
 * this project: null-safe comparisons and rate arithmetic on BigDecimal values (a null counts as zero).
 */
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    public static final BigDecimal HUNDRED = new BigDecimal(100);

    /** The value as a BigDecimal; null or an empty text gives zero. */
    public static BigDecimal getNotNull(Object value) {
        if (value == null) {
            return ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? ZERO : new BigDecimal(text);
    }

    /** Null or zero. */
    public static boolean isBlank(Object value) {
        return getNotNull(value).signum() == 0;
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isZero(Object value) {
        return isBlank(value);
    }

    /** Numeric equality whatever the scale (1.0 equals 1.00); null counts as zero. */
    public static boolean equals(BigDecimal a, BigDecimal b) {
        return getNotNull(a).compareTo(getNotNull(b)) == 0;
    }

    public static boolean lessThan(BigDecimal a, BigDecimal b) {
        return getNotNull(a).compareTo(getNotNull(b)) < 0;
    }

    public static boolean largeThan(BigDecimal a, BigDecimal b) {
        return getNotNull(a).compareTo(getNotNull(b)) > 0;
    }

    /** Strictly above zero; null is not. */
    public static boolean largeZero(BigDecimal value) {
        return value != null && value.signum() > 0;
    }

    /** A percentage as a fraction: 10 gives 0.1. */
    public static BigDecimal div100(BigDecimal rate) {
        return getNotNull(rate).movePointLeft(2);
    }

    /** qty grown by the fractional rate: qty * (1 + rate). */
    public static BigDecimal getByGrowRate(BigDecimal qty, BigDecimal rate) {
        return getNotNull(qty).multiply(BigDecimal.ONE.add(getNotNull(rate)));
    }

    /** qty reduced by the fractional rate: qty * (1 - rate). */
    public static BigDecimal getByReduceRate(BigDecimal qty, BigDecimal rate) {
        return getNotNull(qty).multiply(BigDecimal.ONE.subtract(getNotNull(rate)));
    }
}
