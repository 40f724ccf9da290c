/*
 * Recalculates the rows of tax-inclusive bills after a field change. isInTaxBill and isInTaxField
 * tell whether a change belongs here. The row and all-rows methods then pick a forward or backward
 * calculation through recalc, write the header totals and refresh the view. Field keys come from
 * the AmountPropertyKey singleton, and the arithmetic itself is done by AmountHelper.
 */
package kd.scmc.pm.business.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.scmc.pm.business.pojo.AmountPropertyKey;

/**
 * Bills with isintax on carry the tax inside the price: the tax-inclusive price is entered,
 * taxamount = amountandtax * taxrate, amount = amountandtax - taxamount and price = priceandtax *
 * (1 - taxrate). The field that changed decides the direction: an entered total (amountandtax) or
 * discount amount derives the price from the total, anything else recalculates forward from the
 * tax-inclusive price.
 */
public class InTaxCalculateHelper {

    /** The fields whose change is recalculated by the in-tax algorithm. */
    private static final Set<String> IN_TAX_FIELDS = new HashSet<>(Arrays.asList("qty", "priceandtax", "amountandtax",
            "taxrate", "discounttype", "discountrate", "discountamount"));

    /** True when the bill has isintax on. */
    public static boolean isInTaxBill(DynamicObject bill) {
        AmountPropertyKey key = AmountPropertyKey.getInstance();
        // containsProperty lets bills whose type has no isintax field read as not in tax instead
        // of failing.
        return bill != null && bill.containsProperty(key.getIsInTaxKey()) && bill.getBoolean(key.getIsInTaxKey());
    }

    /** True when a change of the field is recalculated by the in-tax algorithm; null is not. */
    public static boolean isInTaxField(String fieldKey) {
        // This matches literal field keys, while recalc uses AmountPropertyKey names, so both must
        // name the same fields for a change to be routed correctly.
        return fieldKey != null && IN_TAX_FIELDS.contains(fieldKey);
    }

    /**
     * Recalculates one row after changeProp changed, writes the header totals through the model and
     * refreshes the row.
     */
    public static void recalcEntryByAlgorithm(IDataModel model, IFormView view, String changeProp, int rowIndex) {
        AmountPropertyKey key = AmountPropertyKey.getInstance();
        DynamicObject bill = model.getDataEntity(true);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(key.getEntryKey());
        // A negative or too large index returns at once, with no row change, no total update and
        // no refresh.
        if (rowIndex < 0 || rowIndex >= entries.size()) {
            return;
        }
        recalc(AmountHelper.context(bill, key, null), entries.get(rowIndex), changeProp);
        BackCalculationHelper.writeTotals(bill, key, model, null);
        // Rows are changed in place on the bill object, so only this refresh makes the
        // recalculated row visible.
        view.updateView(key.getEntryKey(), rowIndex);
    }

    /**
     * Recalculates every row after changeProp changed, writes the header totals through the model and
     * refreshes the grid.
     */
    public static void recalcAllEntriesByAlgorithm(IDataModel model, IFormView view, String changeProp) {
        AmountPropertyKey key = AmountPropertyKey.getInstance();
        DynamicObject bill = model.getDataEntity(true);
        // The context is built once and reused for every row.
        AmountHelper.BillContext ctx = AmountHelper.context(bill, key, null);
        for (DynamicObject entry : bill.getDynamicObjectCollection(key.getEntryKey())) {
            recalc(ctx, entry, changeProp);
        }
        // Totals are written once, after every row holds its final values.
        BackCalculationHelper.writeTotals(bill, key, model, null);
        view.updateView(key.getEntryKey());
    }

    private static void recalc(AmountHelper.BillContext ctx, DynamicObject entry, String changeProp) {
        AmountPropertyKey key = ctx.key;
        // An entered total is kept and the prices are derived from it. An entered discount amount
        // uses the same backward path from the total, with the last argument true. Any other
        // field, such as qty or taxrate, runs forward from priceandtax.
        if (key.getAmountAndTaxKey().equals(changeProp)) {
            AmountHelper.backward(ctx, entry, key.getAmountAndTaxKey(), false);
        } else if (key.getDiscountAmountKey().equals(changeProp)) {
            AmountHelper.backward(ctx, entry, key.getAmountAndTaxKey(), true);
        } else {
            AmountHelper.forward(ctx, entry);
        }
    }
}
