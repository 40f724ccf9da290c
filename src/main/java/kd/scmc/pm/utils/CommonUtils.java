/*
 * Two static checks for form code that keep no state. isNull treats blank text and empty
 * containers as missing. isRealChanged filters out changes whose value did not really differ.
 */
package kd.scmc.pm.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

public class CommonUtils {

    /**
     * True for null, a blank string, an empty collection, map or array.
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Whitespace-only text such as "  " counts as empty.
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj instanceof Object[]) {
            return ((Object[]) obj).length == 0;
        }
        // Any other object counts as present, including a zero number or a false Boolean.
        return false;
    }

    /**
     * Whether a change really changed the value: numbers are compared by value (1.0 equals 1.00),
     * base data by primary key, anything else by equals; null against null is no change.
     */
    public static boolean isRealChanged(ChangeData changeData) {
        if (changeData == null) {
            return false;
        }
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        if (oldValue == null && newValue == null) {
            return false;
        }
        // One side null is always a change, as when a field is cleared or an empty one is filled.
        if (oldValue == null || newValue == null) {
            return true;
        }
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            // compareTo is used because BigDecimal.equals also compares scale.
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) != 0;
        }
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            Object oldPk = ((DynamicObject) oldValue).getPkValue();
            Object newPk = ((DynamicObject) newValue).getPkValue();
            // Two base data objects without keys count as unchanged, while a key on only one side
            // counts as a change.
            return oldPk == null ? newPk != null : !oldPk.equals(newPk);
        }
        // All other values, mixed types included, use the old value's equals.
        return !oldValue.equals(newValue);
    }
}
