/*
 * Computes the money figures of bill entry rows in both directions. getAmount works on a
 * standalone AmountInfo, while calcAmount and calcAllAmount read the header once into a
 * BillContext (tax mode, precisions, exchange rate) and run forward on each row; backward works
 * the other way, from an entered amount. Both directions share prices, splitNet and setAmounts, so
 * a row always gets its price pair, its amount triple and, through calcCurAmount, its
 * local-currency amounts written together. totals only sums the rows as they stand, so rows must
 * be recalculated before it is called.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.ExchangeTypeEnum;

/**
 * Row amounts of order-like bills, computed forward from quantity and price.
 *
 * A row's figures: tax rate r is a percentage. On a tax-exclusive bill (istax off) the entered price
 * is "price" and discounts apply to it; priceandtax = price * (1 + r). On a tax-inclusive bill
 * (istax on) the entered price is "priceandtax" and discounts apply to it; price = priceandtax /
 * (1 + r). On an in-tax bill (isintax on) the tax is part of the price: price = priceandtax * (1 - r)
 * and taxamount = amountandtax * r. The discount amount of a row is, by discount type: NULL none,
 * DISRATE gross * discountrate / 100, UNITDIS qty * discountrate, FIXEDDIS discountrate; a gift row
 * (ispresent) is discounted in full. Amounts are rounded half up to the settlement currency's amount
 * precision, prices to its price precision (10 without a currency); the cur* amounts are the row
 * amounts converted into the local currency by the bill's exchange rate, at that currency's amount
 * precision.
 */
public class AmountHelper {

    /** Precision used when a bill has no currency. */
    static final int NO_CURRENCY_PRECISION = 10;

    /** Scale of intermediate quotients before the final rounding. */
    static final int CALC_SCALE = 20;

    /** Scale of a discount rate derived from a discount amount. */
    static final int RATE_SCALE = 4;

    /**
     * Tax modes used by prices, splitNet and BillContext; getAmount only ever picks the first two,
     * because it reads nothing but isTax.
     */
    static final int TAX_EXCLUDED = 0;

    static final int TAX_INCLUDED = 1;

    static final int IN_TAX = 2;

    /**
     * Fills in the other price, the tax amount, the amount and the total of one row from quantity,
     * price (tax-exclusive) or price and tax (tax-inclusive, isTax), tax rate and the settlement
     * precisions. A missing quantity, price or rate counts as zero.
     */
    public static AmountInfo getAmount(AmountInfo amountInfo) {
        // Precisions are taken from the AmountInfo as given; no currency lookup or
        // NO_CURRENCY_PRECISION fallback happens here.
        int amtPrecision = amountInfo.getSettleAmtPrecision();
        int pricePrecision = amountInfo.getSettlePricePrecision();
        BigDecimal qty = notNull(amountInfo.getQty());
        BigDecimal rate = taxRate(amountInfo.getTaxRate());
        int taxMode = amountInfo.isTax() ? TAX_INCLUDED : TAX_EXCLUDED;
        // The entered price of the mode, with null taken as zero; prices returns it unrounded as
        // one of the pair.
        BigDecimal base = notNull(taxMode == TAX_EXCLUDED ? amountInfo.getPrice() : amountInfo.getPriceAndTax());
        BigDecimal[] prices = prices(taxMode, base, rate, pricePrecision);
        amountInfo.setPrice(prices[0]);
        amountInfo.setPriceAndTax(prices[1]);
        // Gross is qty times the entered price, rounded to the amount precision, with no discount.
        // For example, tax-exclusive with qty 3, price 10.005, rate 13 and precision 2: gross
        // 30.02 (30.015 rounded half up), tax 3.90 (3.9026) and total 33.92.
        BigDecimal[] amounts = splitNet(taxMode, round(qty.multiply(base), amtPrecision), rate, amtPrecision);
        amountInfo.setAmount(amounts[0]);
        amountInfo.setTaxAmount(amounts[1]);
        amountInfo.setAmountAndTax(amounts[2]);
        return amountInfo;
    }

    /**
     * Recalculates one entry row of the bill forward from its price: the other price, discount
     * amount, amount, tax amount, total and their local-currency values. Header totals are left to
     * the caller (calcTotalAmount).
     */
    public static void calcAmount(DynamicObject bill, AmountPropertyKey key, int rowIndex) {
        // A null isTax lets the bill's stored istax decide the tax mode.
        BillContext ctx = context(bill, key, null);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(key.getEntryKey());
        // An index outside the entries leaves the bill untouched; header totals are never changed
        // here.
        if (rowIndex < 0 || rowIndex >= entries.size()) {
            return;
        }
        forward(ctx, entries.get(rowIndex));
    }

    /**
     * Recalculates every entry row as calcAmount does and returns the header totals to write back:
     * totalamount, totaltaxamount and totalallamount.
     */
    public static Map<String, BigDecimal> calcAllAmount(DynamicObject bill, AmountPropertyKey key) {
        // The header is read once and shared by every row, so all rows use the same tax mode,
        // precisions and exchange rate.
        BillContext ctx = context(bill, key, null);
        for (DynamicObject entry : bill.getDynamicObjectCollection(key.getEntryKey())) {
            forward(ctx, entry);
        }
        // Totals are summed after every row has been recalculated; the map is returned, not
        // written on the bill.
        return totals(bill, key);
    }

    /**
     * The header totals summed from the entry rows as they stand: totalamount (amount),
     * totaltaxamount (taxamount) and totalallamount (amountandtax).
     */
    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill) {
        // Sums the rows without recalculating them; calcAllAmount is the variant that recalculates
        // first.
        return totals(bill, AmountPropertyKey.getInstance());
    }

    /**
     * Converts a value by an exchange rate: multiplied by a direct rate, divided by an indirect one,
     * rounded half up to the precision. A missing value gives zero, and so does a missing or zero
     * rate (nothing can be converted without a rate).
     */
    public static BigDecimal convertByExRate(BigDecimal value, BigDecimal exRate, boolean isIndirectRate, int precision) {
        // Zero is still brought to the requested scale, so a missing input reads 0.00 at precision
        // 2.
        if (value == null || exRate == null || exRate.signum() == 0) {
            return round(BigDecimal.ZERO, precision);
        }
        if (isIndirectRate) {
            // The division rounds straight to the precision; for example, 100 at indirect rate 7
            // and precision 2 gives 14.29.
            return value.divide(exRate, precision, RoundingMode.HALF_UP);
        }
        // For example, 100 at direct rate 0.1405 and precision 2 gives 14.05.
        return round(value.multiply(exRate), precision);
    }

    /** What the row calculation needs from the bill header. */
    static final class BillContext {

        final AmountPropertyKey key;

        /**
         * One of TAX_EXCLUDED, TAX_INCLUDED or IN_TAX.
         */
        final int taxMode;

        final int amtPrecision;

        final int pricePrecision;

        /**
         * Amount precision of the local currency, used only for the cur* amounts.
         */
        final int curAmtPrecision;

        /**
         * One when the bill has no exchange-rate field, so the cur* amounts then equal the
         * settlement amounts rounded to curAmtPrecision.
         */
        final BigDecimal exchangeRate;

        /**
         * When true, convertByExRate divides by the rate instead of multiplying.
         */
        final boolean indirectRate;

        BillContext(AmountPropertyKey key, int taxMode, int amtPrecision, int pricePrecision, int curAmtPrecision,
                BigDecimal exchangeRate, boolean indirectRate) {
            this.key = key;
            this.taxMode = taxMode;
            this.amtPrecision = amtPrecision;
            this.pricePrecision = pricePrecision;
            this.curAmtPrecision = curAmtPrecision;
            this.exchangeRate = exchangeRate;
            this.indirectRate = indirectRate;
        }

        /** The amount field entered on this bill: amountandtax on tax-inclusive bills, else amount. */
        String inputAmountKey() {
            // IN_TAX counts as tax-inclusive here: every mode other than TAX_EXCLUDED enters
            // amountandtax.
            return taxMode == TAX_EXCLUDED ? key.getAmountKey() : key.getAmountAndTaxKey();
        }
    }

    /**
     * Reads the header: tax mode (isTax overrides the bill's istax when given), the settlement
     * currency's precisions (the bill currency when there is no settlement currency), the local
     * currency's amount precision and the exchange rate.
     */
    static BillContext context(DynamicObject bill, AmountPropertyKey key, Boolean isTax) {
        // An explicit isTax, such as the new value while istax is being toggled, takes precedence
        // over the stored flag; a bill without the field counts as tax-exclusive.
        boolean tax = isTax != null ? isTax : (bill.containsProperty(key.getIsTaxKey()) && bill.getBoolean(key.getIsTaxKey()));
        boolean inTax = bill.containsProperty(key.getIsInTaxKey()) && bill.getBoolean(key.getIsInTaxKey());
        // isintax takes precedence over istax, so a bill with both flags on uses IN_TAX.
        int taxMode = inTax ? IN_TAX : (tax ? TAX_INCLUDED : TAX_EXCLUDED);
        DynamicObject currency = bill.containsProperty(key.getCurrencyKey()) ? bill.getDynamicObject(key.getCurrencyKey()) : null;
        DynamicObject settleCurrency = bill.containsProperty(key.getSettleCurrencyKey())
                ? bill.getDynamicObject(key.getSettleCurrencyKey()) : null;
        // Falls back to the bill currency, so a bill with only a bill currency uses its precisions
        // for both settlement and local figures.
        if (settleCurrency == null) {
            settleCurrency = currency;
        }
        int amtPrecision = settleCurrency == null ? NO_CURRENCY_PRECISION : settleCurrency.getInt("amtprecision");
        int pricePrecision = settleCurrency == null ? NO_CURRENCY_PRECISION : settleCurrency.getInt("priceprecision");
        // Without a bill currency, the local amounts use the settlement amount precision.
        int curAmtPrecision = currency == null ? amtPrecision : currency.getInt("amtprecision");
        BigDecimal exchangeRate = bill.containsProperty(key.getExchangeRateKey())
                ? bill.getBigDecimal(key.getExchangeRateKey()) : BigDecimal.ONE;
        boolean indirect = bill.containsProperty(key.getExchangeTypeKey())
                && ExchangeTypeEnum.isIndirectRate(bill.getString(key.getExchangeTypeKey()));
        return new BillContext(key, taxMode, amtPrecision, pricePrecision, curAmtPrecision, exchangeRate, indirect);
    }

    /** Forward calculation of one row from its entered price (see the class comment). */
    static void forward(BillContext ctx, DynamicObject entry) {
        AmountPropertyKey key = ctx.key;
        BigDecimal qty = entry.getBigDecimal(key.getQtyKey());
        BigDecimal rate = taxRate(entry.getBigDecimal(key.getTaxRateKey()));
        BigDecimal base = entry.getBigDecimal(ctx.taxMode == TAX_EXCLUDED ? key.getPriceKey() : key.getPriceAndTaxKey());
        // The entered price and its partner are written first; the amounts below use base
        // directly, not the written values.
        setPrices(ctx, entry, base, rate);
        // gross is rounded for the amounts, but the discount below is taken from the unrounded
        // product.
        BigDecimal gross = round(qty.multiply(base), ctx.amtPrecision);
        BigDecimal discount;
        // A gift row is discounted by its whole gross, so its amount, tax and total all come out
        // zero.
        if (entry.getBoolean(key.getIsPresentKey())) {
            discount = gross;
        } else {
            // For example, qty 2, price 50, DISRATE 10 and precision 2 give gross 100.00 and
            // discount 10.00; on a tax-exclusive bill at 13% that leaves amount 90.00, tax 11.70
            // and total 101.70.
            discount = round(discountOf(entry, key, qty, qty.multiply(base)), ctx.amtPrecision);
        }
        entry.set(key.getDiscountAmountKey(), discount);
        // The net after discount is split by tax mode, and setAmounts also refreshes the
        // local-currency amounts.
        setAmounts(ctx, entry, splitNet(ctx.taxMode, gross.subtract(discount), rate, ctx.amtPrecision));
    }

    /**
     * Back calculation of one row from an entered amount field (amount or amountandtax): the other
     * amounts follow from it, then the entered price from the amount net of discount divided by the
     * quantity. With discountGiven the row's discount amount is taken as entered and its discount
     * rate is derived from it. A gift row is calculated forward instead (it carries no amount); a row
     * with no quantity, or with a rate discount of 100 or more, keeps its prices.
     */
    static void backward(BillContext ctx, DynamicObject entry, String driverKey, boolean discountGiven) {
        AmountPropertyKey key = ctx.key;
        // Gift rows take the forward path, so any amount entered on them is replaced by the result
        // of the full discount.
        if (entry.getBoolean(key.getIsPresentKey())) {
            forward(ctx, entry);
            return;
        }
        BigDecimal rate = taxRate(entry.getBigDecimal(key.getTaxRateKey()));
        // The driver value is rounded to the current amount precision first; this is how a
        // currency change re-rounds every row.
        BigDecimal value = round(entry.getBigDecimal(driverKey), ctx.amtPrecision);
        BigDecimal[] amounts;
        // The driver is the amount the mode enters, so it is split exactly as forward splits its
        // net.
        if (driverKey.equals(ctx.inputAmountKey())) {
            amounts = splitNet(ctx.taxMode, value, rate, ctx.amtPrecision);
        } else if (key.getAmountKey().equals(driverKey)) {
            // Amount entered on a tax-inclusive bill.
            BigDecimal amountAndTax = ctx.taxMode == IN_TAX
                    ? (rate.compareTo(BigDecimal.ONE) < 0 ? divide(value, BigDecimal.ONE.subtract(rate), ctx.amtPrecision) : value)
                    : value.add(round(value.multiply(rate), ctx.amtPrecision));
            // Total = amount / (1 - r) on an in-tax bill (amount 87.00 at 13% gives 100.00), and
            // the total equals the amount when r is 100% or more; on a tax-inclusive bill, total =
            // amount + round(amount * r).
            amounts = new BigDecimal[]{value, amountAndTax.subtract(value), amountAndTax};
        } else {
            // Total entered on a tax-exclusive bill.
            BigDecimal amount = divide(value, BigDecimal.ONE.add(rate), ctx.amtPrecision);
            // For example, a total of 113.00 at 13% gives amount 100.00 and tax 13.00.
            amounts = new BigDecimal[]{amount, value.subtract(amount), value};
        }
        setAmounts(ctx, entry, amounts);
        // net is the mode's entered amount after discount, the base from which the entered price
        // is derived.
        BigDecimal net = ctx.taxMode == TAX_EXCLUDED ? amounts[0] : amounts[2];
        BigDecimal qty = entry.getBigDecimal(key.getQtyKey());
        // With zero quantity no unit price can be derived: the amounts just written stay, and the
        // discount amount and prices are left as stored.
        if (qty.signum() == 0) {
            return;
        }
        String discountType = discountType(entry, key);
        BigDecimal discountRate = entry.getBigDecimal(key.getDiscountRateKey());
        BigDecimal discount;
        // With no discount, the entered price is simply net per unit.
        if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
            discount = BigDecimal.ZERO;
        } else if (discountGiven) {
            // The entered discount is kept and the rate is rebuilt from gross = net + discount;
            // for example, net 90 and discount 10 give DISRATE 10.0000, UNITDIS 2.5 with qty 4,
            // and FIXEDDIS 10.
            discount = round(entry.getBigDecimal(key.getDiscountAmountKey()), ctx.amtPrecision);
            BigDecimal gross = net.add(discount);
            if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
                entry.set(key.getDiscountRateKey(), gross.signum() == 0 ? BigDecimal.ZERO
                        : discount.multiply(BigDecimalUtil.HUNDRED).divide(gross, RATE_SCALE, RoundingMode.HALF_UP));
            } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                entry.set(key.getDiscountRateKey(), divide(discount, qty, ctx.pricePrecision));
            } else {
                entry.set(key.getDiscountRateKey(), discount);
            }
        } else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            // A rate of 100 or more leaves no net to scale up from, so the discount amount and
            // prices stay as stored.
            if (discountRate.compareTo(BigDecimalUtil.HUNDRED) >= 0) {
                return;
            }
            // gross = net / (1 - d/100), so discount = net * d / (100 - d); for example, net 90 at
            // 10 gives 10.00.
            discount = round(divide(net.multiply(discountRate), BigDecimalUtil.HUNDRED.subtract(discountRate), CALC_SCALE), ctx.amtPrecision);
        } else {
            // UNITDIS and FIXEDDIS do not depend on gross, so zero is passed for it; a type that
            // matches none of them gives zero.
            discount = round(discountOf(entry, key, qty, BigDecimal.ZERO), ctx.amtPrecision);
        }
        entry.set(key.getDiscountAmountKey(), discount);
        // For example, net 90, discount 10 and qty 4 give an entered price of 25 at the price
        // precision.
        BigDecimal base = divide(net.add(discount), qty, ctx.pricePrecision);
        setPrices(ctx, entry, base, rate);
    }

    /** The local-currency amounts of a row, converted from its settlement amounts. */
    static void calcCurAmount(BillContext ctx, DynamicObject entry) {
        AmountPropertyKey key = ctx.key;
        // Only the presence of curamount is checked before all three cur* fields are written.
        if (!entry.containsProperty(key.getCurAmountKey())) {
            return;
        }
        BigDecimal curAmount = convertByExRate(entry.getBigDecimal(key.getAmountKey()), ctx.exchangeRate,
                ctx.indirectRate, ctx.curAmtPrecision);
        BigDecimal curTaxAmount = convertByExRate(entry.getBigDecimal(key.getTaxAmountKey()), ctx.exchangeRate,
                ctx.indirectRate, ctx.curAmtPrecision);
        entry.set(key.getCurAmountKey(), curAmount);
        entry.set(key.getCurTaxAmountKey(), curTaxAmount);
        // The local total is the sum of the converted parts, not a conversion of amountandtax, so
        // it always equals curamount + curtaxamount.
        entry.set(key.getCurAmountAndTaxKey(), curAmount.add(curTaxAmount));
    }

    /** Header totals summed from the entry rows. */
    static Map<String, BigDecimal> totals(DynamicObject bill, AmountPropertyKey key) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAllAmount = BigDecimal.ZERO;
        for (DynamicObject entry : bill.getDynamicObjectCollection(key.getEntryKey())) {
            totalAmount = totalAmount.add(entry.getBigDecimal(key.getAmountKey()));
            totalTaxAmount = totalTaxAmount.add(entry.getBigDecimal(key.getTaxAmountKey()));
            totalAllAmount = totalAllAmount.add(entry.getBigDecimal(key.getAmountAndTaxKey()));
        }
        // Insertion order is amount, tax, total, and writeTotals writes them in that order.
        Map<String, BigDecimal> result = new LinkedHashMap<>(4);
        result.put(key.getTotalAmountKey(), totalAmount);
        result.put(key.getTotalTaxAmountKey(), totalTaxAmount);
        result.put(key.getTotalAllAmountKey(), totalAllAmount);
        return result;
    }

    /** The row's discount type; a blank one counts as NULL. */
    static String discountType(DynamicObject entry, AmountPropertyKey key) {
        String discountType = entry.getString(key.getDiscountTypeKey());
        return discountType == null || discountType.trim().isEmpty() ? DiscountTypeEnum.NULL.getValue() : discountType;
    }

    /** Discount of a row by its type, unrounded; gross is qty * entered price. */
    private static BigDecimal discountOf(DynamicObject entry, AmountPropertyKey key, BigDecimal qty, BigDecimal gross) {
        String discountType = discountType(entry, key);
        BigDecimal discountRate = entry.getBigDecimal(key.getDiscountRateKey());
        if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            // No scale is needed, because dividing by 100 always terminates.
            return gross.multiply(discountRate).divide(BigDecimalUtil.HUNDRED);
        } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            return qty.multiply(discountRate);
        } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
            // For FIXEDDIS, the rate field holds the row's discount amount itself.
            return discountRate;
        }
        return BigDecimal.ZERO;
    }

    /** Writes the entered price and derives the other one. */
    private static void setPrices(BillContext ctx, DynamicObject entry, BigDecimal base, BigDecimal rate) {
        BigDecimal[] prices = prices(ctx.taxMode, base, rate, ctx.pricePrecision);
        entry.set(ctx.key.getPriceKey(), prices[0]);
        entry.set(ctx.key.getPriceAndTaxKey(), prices[1]);
    }

    /** {price, priceandtax} from the entered price of the tax mode. */
    private static BigDecimal[] prices(int taxMode, BigDecimal base, BigDecimal rate, int pricePrecision) {
        if (taxMode == TAX_EXCLUDED) {
            // For example, price 10 at 13% gives priceandtax 11.30 at precision 2.
            return new BigDecimal[]{base, round(base.multiply(BigDecimal.ONE.add(rate)), pricePrecision)};
        } else if (taxMode == IN_TAX) {
            // In-tax: for example, priceandtax 100 at 13% gives price 87.00.
            return new BigDecimal[]{round(base.multiply(BigDecimal.ONE.subtract(rate)), pricePrecision), base};
        }
        // Tax-inclusive: for example, priceandtax 113 at 13% gives price 100.00.
        return new BigDecimal[]{divide(base, BigDecimal.ONE.add(rate), pricePrecision), base};
    }

    /**
     * {amount, taxamount, amountandtax} from the row's net value: the amount on a tax-exclusive bill,
     * the total on a tax-inclusive or in-tax bill.
     */
    private static BigDecimal[] splitNet(int taxMode, BigDecimal net, BigDecimal rate, int amtPrecision) {
        if (taxMode == TAX_EXCLUDED) {
            // Tax on top: for example, 100.00 at 13% gives tax 13.00 and total 113.00.
            BigDecimal tax = round(net.multiply(rate), amtPrecision);
            return new BigDecimal[]{net, tax, net.add(tax)};
        }
        BigDecimal tax;
        if (taxMode == IN_TAX) {
            // The tax is r of the total: for example, 100.00 at 13% gives tax 13.00 and amount
            // 87.00.
            tax = round(net.multiply(rate), amtPrecision);
        } else {
            // The quotient is held at CALC_SCALE until one final rounding; for example, 113.00 at
            // 13% gives tax 13.00 and amount 100.00.
            tax = round(divide(net.multiply(rate), BigDecimal.ONE.add(rate), CALC_SCALE), amtPrecision);
        }
        // The amount is the remainder, so amount plus tax always equals the total exactly.
        return new BigDecimal[]{net.subtract(tax), tax, net};
    }

    private static void setAmounts(BillContext ctx, DynamicObject entry, BigDecimal[] amounts) {
        entry.set(ctx.key.getAmountKey(), amounts[0]);
        entry.set(ctx.key.getTaxAmountKey(), amounts[1]);
        entry.set(ctx.key.getAmountAndTaxKey(), amounts[2]);
        // Every write of the settlement amounts is followed by the local ones, so the two stay in
        // step.
        calcCurAmount(ctx, entry);
    }

    /** A percentage tax rate as a fraction (13 gives 0.13); null gives zero. */
    static BigDecimal taxRate(BigDecimal percent) {
        // Dividing by 100 is exact and needs no scale.
        return notNull(percent).divide(BigDecimalUtil.HUNDRED);
    }

    static BigDecimal notNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    static BigDecimal round(BigDecimal value, int precision) {
        // Also raises the scale, so 5 at precision 2 reads 5.00.
        return value.setScale(precision, RoundingMode.HALF_UP);
    }

    static BigDecimal divide(BigDecimal value, BigDecimal divisor, int precision) {
        return value.divide(divisor, precision, RoundingMode.HALF_UP);
    }
}
