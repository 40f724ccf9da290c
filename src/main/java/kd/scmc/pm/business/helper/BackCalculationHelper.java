/*
 * Entry points for input-amount mode. Each one reads the header into an AmountHelper.BillContext,
 * passes the affected rows through AmountHelper.backward (or through calcCurAmount alone), then
 * calls writeTotals. Row indexes out of range are skipped everywhere. The check methods report
 * rows with a rate discount of 100 or more, which backward leaves with their prices unchanged.
 * defBackDiscountRate normalises the stored discounts before a whole-bill run.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.enums.DiscountTypeEnum;

/**
 * Input-amount mode (inputamount on): the entered amount of a row (amountandtax on tax-inclusive
 * bills, amount otherwise) stays as entered and the prices and discounts are derived from it (see
 * AmountHelper for the figures). A non-gift row with a rate discount of 100 has no amount left to
 * derive a price from, so the checks here refuse back calculation for it.
 *
 * Entry values are written on the bill directly (no change events); the caller refreshes the grid.
 * Header totals are written through the model when one is given, so that what follows the totals
 * (the pay plan) is recalculated, and on the bill otherwise.
 */
public class BackCalculationHelper {

    /**
     * An entered amount field (propName: amount or amountandtax) changed on the rows: derives the
     * other amounts, the discount amount and the prices. The total of propName itself is left to the
     * caller, which shifts it by the row's difference; the other two totals are written.
     */
    public static void backCalculation(DynamicObject bill, int[] rows, String propName, IDataModel model) {
        AmountPropertyKey key = AmountPropertyKey.getInstance();
        AmountHelper.BillContext ctx = AmountHelper.context(bill, key, null);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(key.getEntryKey());
        backRows(ctx, entries, rows, propName, false);
        // Only the total of the edited field is skipped; any other propName writes all three
        // totals.
        String skipTotal = key.getAmountKey().equals(propName) ? key.getTotalAmountKey()
                : (key.getAmountAndTaxKey().equals(propName) ? key.getTotalAllAmountKey() : null);
        writeTotals(bill, key, model, skipTotal);
    }

    /**
     * The tax amount of the rows was edited: the entered amount stays and the other one follows (on a
     * tax-inclusive bill amount = amountandtax - taxamount, otherwise amountandtax = amount +
     * taxamount), with the local-currency amounts. Prices stay. The header tax total is left to the
     * caller, which shifts it; totalamount and totalallamount are written on the bill.
     */
    public static void backCalculationByTaxAmount(DynamicObject bill, int[] rows) {
        AmountPropertyKey key = AmountPropertyKey.getInstance();
        AmountHelper.BillContext ctx = AmountHelper.context(bill, key, null);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(key.getEntryKey());
        for (int row : rows) {
            if (row < 0 || row >= entries.size()) {
                continue;
            }
            DynamicObject entry = entries.get(row);
            BigDecimal taxAmount = entry.getBigDecimal(key.getTaxAmountKey());
            // A tax-exclusive bill enters amount, so the total follows; tax-inclusive and in-tax
            // bills enter amountandtax, so the amount follows. The tax amount is used exactly as
            // entered.
            if (ctx.taxMode == AmountHelper.TAX_EXCLUDED) {
                entry.set(key.getAmountAndTaxKey(), entry.getBigDecimal(key.getAmountKey()).add(taxAmount));
            } else {
                entry.set(key.getAmountKey(), entry.getBigDecimal(key.getAmountAndTaxKey()).subtract(taxAmount));
            }
            AmountHelper.calcCurAmount(ctx, entry);
        }
        // No model is passed, so no change events fire and dependants of the totals are not
        // recalculated here.
        writeTotals(bill, key, null, key.getTotalTaxAmountKey());
    }

    /**
     * Quantity, unit or discount of the rows changed: the entered amount stays and the prices and
     * discount amount are derived again. Totals are written on the bill.
     */
    public static void backCalculationPrice(DynamicObject bill, int[] rows) {
        // Boolean.FALSE: discount amounts are recomputed from the stored discount rates.
        backCalculationPrice(bill, rows, Boolean.FALSE);
    }

    /**
     * As backCalculationPrice; with isDiscountAmount the rows' discount amount was entered, so it is
     * kept and the discount rate (or unit discount) is derived from it along with the prices.
     */
    public static void backCalculationPrice(DynamicObject bill, int[] rows, Boolean isDiscountAmount) {
        AmountPropertyKey key = AmountPropertyKey.getInstance();
        AmountHelper.BillContext ctx = AmountHelper.context(bill, key, null);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(key.getEntryKey());
        // The driver is the mode's entered amount, so the amounts keep their split and only the
        // discount and prices move.
        backRows(ctx, entries, rows, ctx.inputAmountKey(), Boolean.TRUE.equals(isDiscountAmount));
        writeTotals(bill, key, null, null);
    }

    /**
     * The tax rate of the rows changed: the entered amount stays, the tax amount, the other amount and
     * the prices follow. All three totals are written through the model.
     */
    public static void backCalculationTaxRate(DynamicObject bill, int[] rows, IDataModel model) {
        AmountPropertyKey key = AmountPropertyKey.getInstance();
        AmountHelper.BillContext ctx = AmountHelper.context(bill, key, null);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(key.getEntryKey());
        // The tax rate is read again inside backward, so the new rate drives both the split and
        // the prices.
        backRows(ctx, entries, rows, ctx.inputAmountKey(), false);
        writeTotals(bill, key, model, null);
    }

    /** Back-calculates the rows from driverKey (see AmountHelper.backward); indexes out of range are skipped. */
    private static void backRows(AmountHelper.BillContext ctx, DynamicObjectCollection entries, int[] rows,
                                 String driverKey, boolean discountGiven) {
        for (int row : rows) {
            if (row >= 0 && row < entries.size()) {
                AmountHelper.backward(ctx, entries.get(row), driverKey, discountGiven);
            }
        }
    }

    /**
     * The exchange rate or its type changed: only the local-currency amounts of every row follow;
     * settlement amounts and totals stay.
     */
    public static void backCalculationWholeBillExchangeRate(DynamicObject bill) {
        AmountPropertyKey key = AmountPropertyKey.getInstance();
        AmountHelper.BillContext ctx = AmountHelper.context(bill, key, null);
        for (DynamicObject entry : bill.getDynamicObjectCollection(key.getEntryKey())) {
            // Only the cur* fields are rewritten, and rows of a bill without curamount are left as
            // they are.
            AmountHelper.calcCurAmount(ctx, entry);
        }
    }

    /**
     * istax is (now) isTax: every row is back-calculated from the amount field that is entered under
     * it (amountandtax when tax-inclusive, amount otherwise) and all totals are written through the
     * model. A null isTax counts as false.
     */
    public static void backCalculationWholeBillIsTax(DynamicObject bill, Boolean isTax, IDataModel model) {
        AmountPropertyKey key = AmountPropertyKey.getInstance();
        // The new istax value is passed in because the bill may still hold the old one; a bill
        // with isintax on still uses IN_TAX.
        AmountHelper.BillContext ctx = AmountHelper.context(bill, key, Boolean.TRUE.equals(isTax));
        for (DynamicObject entry : bill.getDynamicObjectCollection(key.getEntryKey())) {
            // For example, after switching to tax-inclusive, each row's stored amountandtax
            // becomes the entered amount and the prices are derived from it.
            AmountHelper.backward(ctx, entry, ctx.inputAmountKey(), false);
        }
        writeTotals(bill, key, model, null);
    }

    /**
     * The settlement currency changed: every row's amountKey value (amount or amountandtax) is
     * rounded to the new currency's amount precision and the rest derived from it at the new
     * precisions. All totals are written through the model.
     */
    public static void backCalculsettlecurrency(DynamicObject bill, String amountKey, IDataModel model) {
        AmountPropertyKey key = AmountPropertyKey.getInstance();
        AmountHelper.BillContext ctx = AmountHelper.context(bill, key, null);
        for (DynamicObject entry : bill.getDynamicObjectCollection(key.getEntryKey())) {
            // backward rounds the value at the new precision (100.456 becomes 100.46 in a
            // two-decimal currency); an amountKey that is not the mode's entered field goes
            // through backward's conversion branches.
            AmountHelper.backward(ctx, entry, amountKey, false);
        }
        writeTotals(bill, key, model, null);
    }

    /**
     * True when the whole bill can be back-calculated: no non-gift row has a rate discount of 100
     * (or more).
     */
    public static boolean cheackDiscountRateToEntry(DynamicObject bill) {
        AmountPropertyKey key = AmountPropertyKey.getInstance();
        for (DynamicObject entry : bill.getDynamicObjectCollection(key.getEntryKey())) {
            if (isFullRateDiscount(entry.getBoolean(key.getIsPresentKey()), entry.getString(key.getDiscountTypeKey()),
                    entry.getBigDecimal(key.getDiscountRateKey()))) {
                // A single such row is enough to refuse the whole bill.
                return false;
            }
        }
        return true;
    }

    /**
     * True when the given rows can be back-calculated: none of them is a non-gift row with a rate
     * discount of 100 (or more). Read from the model.
     */
    public static boolean checkDiscountRateToOther(int[] rows, IDataModel model) {
        AmountPropertyKey key = AmountPropertyKey.getInstance();
        int rowCount = model.getEntryRowCount(key.getEntryKey());
        for (int row : rows) {
            if (row < 0 || row >= rowCount) {
                continue;
            }
            // Only Boolean.TRUE counts as a gift, so a null model value counts as a non-gift row.
            Object isPresent = model.getValue(key.getIsPresentKey(), row);
            // The casts expect the model to hold text for the discount type and a BigDecimal for
            // the rate.
            if (isFullRateDiscount(Boolean.TRUE.equals(isPresent), (String) model.getValue(key.getDiscountTypeKey(), row),
                    (BigDecimal) model.getValue(key.getDiscountRateKey(), row))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Defaults the discount of every row before a whole-bill back calculation: a blank discount type
     * becomes NULL, a NULL type has rate and discount amount 0, a negative rate becomes 0 and a rate
     * discount above 100 becomes 100.
     */
    public static void defBackDiscountRate(DynamicObject bill) {
        AmountPropertyKey key = AmountPropertyKey.getInstance();
        for (DynamicObject entry : bill.getDynamicObjectCollection(key.getEntryKey())) {
            String discountType = AmountHelper.discountType(entry, key);
            // The blank-to-NULL default is stored on the row, not just used in the checks below.
            entry.set(key.getDiscountTypeKey(), discountType);
            BigDecimal discountRate = entry.getBigDecimal(key.getDiscountRateKey());
            if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
                entry.set(key.getDiscountRateKey(), BigDecimal.ZERO);
                entry.set(key.getDiscountAmountKey(), BigDecimal.ZERO);
            } else if (discountRate.signum() < 0) {
                entry.set(key.getDiscountRateKey(), BigDecimal.ZERO);
            } else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType) && discountRate.compareTo(BigDecimalUtil.HUNDRED) > 0) {
                entry.set(key.getDiscountRateKey(), BigDecimalUtil.HUNDRED);
            }
        }
    }

    private static boolean isFullRateDiscount(boolean isPresent, String discountType, BigDecimal discountRate) {
        // A null rate counts as no full discount.
        return !isPresent && DiscountTypeEnum.DISRATE.getValue().equals(discountType) && discountRate != null
                && discountRate.compareTo(BigDecimalUtil.HUNDRED) >= 0;
    }

    /**
     * Sums the rows into the header totals, except skipTotal, and writes them through the model
     * when given (so dependants of the totals follow), else on the bill.
     */
    static void writeTotals(DynamicObject bill, AmountPropertyKey key, IDataModel model, String skipTotal) {
        for (Map.Entry<String, BigDecimal> total : AmountHelper.totals(bill, key).entrySet()) {
            // With a null skipTotal, equals is false for every key, so all three totals are
            // written.
            if (total.getKey().equals(skipTotal)) {
                continue;
            }
            if (model != null) {
                model.setValue(total.getKey(), total.getValue());
            } else {
                bill.set(total.getKey(), total.getValue());
            }
        }
    }
}
