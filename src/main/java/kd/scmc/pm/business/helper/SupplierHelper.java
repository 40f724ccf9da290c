/*
 * Answers supplier questions for purchase bills. getOtherSupplierId reads one related-supplier
 * field from the cached supplier record, and validBizFunction tests the supplier's comma separated
 * list of functions. Both take the supplier object and keep no state.
 */
package kd.scmc.pm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.enums.SupplierFunction;

/**
 * Supplier (bd_supplier) look-ups for purchase bills.
 */
public class SupplierHelper {

    /**
     * The id of the supplier that the ordering supplier names in its related-supplier field
     * (deliversupplierid, invoicesupplierid or receivingsupplierid); the supplier's own id when
     * that field is empty, as a supplier with no other one delivers, invoices and receives itself.
     */
    public static Long getOtherSupplierId(DynamicObject supplier, String key) {
        // A supplier without a primary key is treated like no supplier at all.
        if (supplier == null || supplier.getPkValue() == null) {
            return null;
        }
        Long supplierId = (Long) supplier.getPkValue();
        // Only the id and the field asked for are loaded, from the cache; if no record is found,
        // the supplier's own id is the answer.
        DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier", "id," + key);
        if (stored == null) {
            return supplierId;
        }
        long otherId = stored.getLong(key);
        // A stored 0 means the field is empty: supplier 100 with deliversupplierid 0 gives 100,
        // and with 200 it gives 200.
        return otherId == 0L ? supplierId : Long.valueOf(otherId);
    }

    /**
     * Whether the supplier carries the business function: its bizfunction lists the function's
     * value among comma separated values (",1,2,3,4,"). A supplier with no bizfunction has none.
     */
    public static boolean validBizFunction(DynamicObject supplier, SupplierFunction function) {
        if (supplier == null || function == null) {
            return false;
        }
        String bizFunction = supplier.getString("bizfunction");
        if (bizFunction == null) {
            return false;
        }
        // Splitting ",1,2,3,4," yields an empty first part and then 1 to 4, since split drops
        // trailing empty parts; trim lets ", 2" match as well, and a blank field yields one empty
        // part and false.
        for (String value : bizFunction.split(",")) {
            if (function.getValue().equals(value.trim())) {
                return true;
            }
        }
        return false;
    }
}
