/*
 * Carries one row's pricing figures into and out of AmountHelper.getAmount as plain mutable fields
 * with no checks. A caller sets quantity, prices, tax rate, the tax switch and the precisions,
 * then reads the filled-in price and amounts back from the same object. An unset BigDecimal field
 * stays null and an unset precision stays 0.
 */
package kd.scmc.pm.business.pojo;

import java.math.BigDecimal;

/**
 * The figures of one row handed to AmountHelper.getAmount: quantity, prices, tax rate (a
 * percentage), whether the price includes tax, and the precisions to round to. getAmount fills in
 * the other price and the amounts.
 */
public class AmountInfo {

    private boolean tax;

    private BigDecimal qty;

    /**
     * Price without tax, in the settlement currency.
     */
    private BigDecimal price;

    /**
     * Price including tax, in the settlement currency.
     */
    private BigDecimal priceAndTax;

    /**
     * A percentage, so 13 stands for thirteen percent, not 0.13.
     */
    private BigDecimal taxRate;

    /**
     * Row amount without tax.
     */
    private BigDecimal amount;

    /**
     * Tax part of the row amount.
     */
    private BigDecimal taxAmount;

    /**
     * Row amount including tax.
     */
    private BigDecimal amountAndTax;

    /** Amount precision of the local currency; kept with the row, the row amounts use the settlement one. */
    private int currencyAmtPrecision;

    /**
     * Precision that the three row amounts are rounded to.
     */
    private int settleAmtPrecision;

    /**
     * Precision that the two prices are rounded to.
     */
    private int settlePricePrecision;

    public boolean isTax() {
        return tax;
    }

    public void setTax(boolean tax) {
        this.tax = tax;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPriceAndTax() {
        return priceAndTax;
    }

    public void setPriceAndTax(BigDecimal priceAndTax) {
        this.priceAndTax = priceAndTax;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getAmountAndTax() {
        return amountAndTax;
    }

    public void setAmountAndTax(BigDecimal amountAndTax) {
        this.amountAndTax = amountAndTax;
    }

    public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
        this.currencyAmtPrecision = currencyAmtPrecision;
    }

    public int getSettleAmtPrecision() {
        return settleAmtPrecision;
    }

    public void setSettleAmtPrecision(int settleAmtPrecision) {
        this.settleAmtPrecision = settleAmtPrecision;
    }

    public int getSettlePricePrecision() {
        return settlePricePrecision;
    }

    public void setSettlePricePrecision(int settlePricePrecision) {
        this.settlePricePrecision = settlePricePrecision;
    }
}
