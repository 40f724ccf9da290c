/*
 * Names the bill fields that an amount calculation reads and writes, so the calculation code works
 * on any bill that uses these keys. PurOrderBillHelper passes the one shared instance to
 * AmountHelper.calcAllAmount. Every key is a final constant and the constructor is private, so the
 * instance holds no changing state and getInstance always returns the same object.
 */
package kd.scmc.pm.business.pojo;

/**
 * The field keys of an order-like bill that take part in the amount calculation: the header's tax
 * switches, currencies, exchange rate and totals, and the entry's quantity, prices, discount and
 * amounts (settlement currency) with their local-currency (cur*) counterparts.
 */
public class AmountPropertyKey {

    /**
     * Created once, when the class loads.
     */
    private static final AmountPropertyKey INSTANCE = new AmountPropertyKey();

    /**
     * The entry collection whose rows carry the row keys below; it is the same billentry that
     * PurOrderBillHelper completes.
     */
    private final String entryKey = "billentry";

    private final String isTaxKey = "istax";

    private final String isInTaxKey = "isintax";

    /**
     * The row amounts are in settlecurrency and the cur* amounts in currency; exchangerate and
     * exchangetype link the two as ExchangeTypeEnum describes.
     */
    private final String settleCurrencyKey = "settlecurrency";

    private final String currencyKey = "currency";

    private final String exchangeRateKey = "exchangerate";

    private final String exchangeTypeKey = "exchangetype";

    /**
     * Header totals; totalallamount is also the total that PurOrderBillHelper checks before
     * rebuilding the pay plan.
     */
    private final String totalAmountKey = "totalamount";

    private final String totalTaxAmountKey = "totaltaxamount";

    private final String totalAllAmountKey = "totalallamount";

    private final String qtyKey = "qty";

    private final String priceKey = "price";

    private final String priceAndTaxKey = "priceandtax";

    private final String taxRateKey = "taxrate";

    /**
     * discounttype holds a DiscountTypeEnum value, which tells whether discountrate is a
     * percentage or a money amount per unit or per row.
     */
    private final String discountTypeKey = "discounttype";

    private final String discountRateKey = "discountrate";

    private final String discountAmountKey = "discountamount";

    /**
     * Row amounts in the settlement currency; each has a cur* partner below.
     */
    private final String amountKey = "amount";

    private final String taxAmountKey = "taxamount";

    private final String amountAndTaxKey = "amountandtax";

    /**
     * The same three row amounts in the bill's local currency.
     */
    private final String curAmountKey = "curamount";

    private final String curTaxAmountKey = "curtaxamount";

    private final String curAmountAndTaxKey = "curamountandtax";

    private final String isPresentKey = "ispresent";

    /**
     * Private, so INSTANCE is the only instance that can exist.
     */
    private AmountPropertyKey() {
    }

    public static AmountPropertyKey getInstance() {
        return INSTANCE;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getIsTaxKey() {
        return isTaxKey;
    }

    public String getIsInTaxKey() {
        return isInTaxKey;
    }

    public String getSettleCurrencyKey() {
        return settleCurrencyKey;
    }

    public String getCurrencyKey() {
        return currencyKey;
    }

    public String getExchangeRateKey() {
        return exchangeRateKey;
    }

    public String getExchangeTypeKey() {
        return exchangeTypeKey;
    }

    public String getTotalAmountKey() {
        return totalAmountKey;
    }

    public String getTotalTaxAmountKey() {
        return totalTaxAmountKey;
    }

    public String getTotalAllAmountKey() {
        return totalAllAmountKey;
    }

    public String getQtyKey() {
        return qtyKey;
    }

    public String getPriceKey() {
        return priceKey;
    }

    public String getPriceAndTaxKey() {
        return priceAndTaxKey;
    }

    public String getTaxRateKey() {
        return taxRateKey;
    }

    public String getDiscountTypeKey() {
        return discountTypeKey;
    }

    public String getDiscountRateKey() {
        return discountRateKey;
    }

    public String getDiscountAmountKey() {
        return discountAmountKey;
    }

    public String getAmountKey() {
        return amountKey;
    }

    public String getTaxAmountKey() {
        return taxAmountKey;
    }

    public String getAmountAndTaxKey() {
        return amountAndTaxKey;
    }

    public String getCurAmountKey() {
        return curAmountKey;
    }

    public String getCurTaxAmountKey() {
        return curTaxAmountKey;
    }

    public String getCurAmountAndTaxKey() {
        return curAmountAndTaxKey;
    }

    public String getIsPresentKey() {
        return isPresentKey;
    }
}
