/*
 * Replacement of the other app's (msbd) kd.mpscmm.msbd.business.helper.BillQuantityHelper, written from its callers:
 * the quantity conversion between two units of a material, handed on to the project's own BillQtyAndUnitHelper,
 * which does the same conversion.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;

public class BillQuantityHelper {

    /** srcQty in srcUnit converted into desUnit through the material's (master id) unit conversions. */
    public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        return BillQtyAndUnitHelper.getDesQtyConv(materialId, srcUnit, srcQty, desUnit);
    }
}
