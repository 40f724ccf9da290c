/*
 * Checks how order amounts are derived and kept consistent on pm_purorderbill when a user edits
 * prices, tax, quantities, currencies, discounts and gift flags, both normally and with
 * inputamount on, where an entered total is back-calculated into prices. Each test starts from the
 * amounts data set and a freshly opened order form, then loads order 9101 or 9102 and issues
 * runner lines such as set, op, confirm and close. Results are read back per row and from header
 * totals, which follow every row edit, so one row change is usually checked on both levels. Order
 * 9101 rows total 203.4, 52.5 and 31.9, 287.8 in all, which many worked numbers below build on.
 */
package kd.scmc.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Order amounts and amount-driven input. Order 9101: CNY, tax-inclusive, rows with
 * discounts A 10%, B 1/unit, C 2, a contract-prepay pay row. Order 9102: USD settled (rate 7), tax-exclusive, a gift.
 */
class AmountsJobsTest extends JobTestSupport {

    @BeforeEach
    void loadGroupData() {
        // Fresh data and a freshly opened form before each test keep bills unchanged by earlier
        // tests.
        run("data src/test/resources/data/amounts.json", "open pm_purorderbill");
    }

    private void assertValue(String expected, String key, int row) {
        // Expected values are decimal strings compared through assertDecimal.
        assertDecimal(expected, model().getValue(key, row));
    }

    private void assertHeader(String expected, String key) {
        // Header fields are read through the row variant at index 0.
        assertValue(expected, key, 0);
    }

    // A gift row gets rate discount 100, its amounts go to 0 and the totals drop by its 52.5 / 6.04 / 46.46.
    @Test
    void giftRowIsDiscountedInFullAndTotalsFollow() {
        // Row 1 is the 1/unit discount row; marking it a gift switches its discount to rate type
        // A.
        run("load 9101", "set ispresent true 1");
        assertEquals("A", model().getValue("discounttype", 1));
        assertValue("100", "discountrate", 1);
        // The discount equals the whole gross 57.5 of the row, leaving amountandtax at 0.
        assertValue("57.5", "discountamount", 1);
        assertValue("0", "amountandtax", 1);
        assertHeader("235.3", "totalallamount");
        assertHeader("27.07", "totaltaxamount");
        assertHeader("208.23", "totalamount");
    }

    // Price edits on a gift row set the discount; leaving the gift recalculates without discount.
    @Test
    void giftPriceEditsSetDiscountAndUngiftRecalculates() {
        // A zero price on a gift leaves nothing to discount, so the discount type reads NULL.
        run("load 9101", "set ispresent true 1", "set priceandtax 0 1");
        assertEquals("NULL", model().getValue("discounttype", 1));
        // Restoring price 11.5 brings back rate discount A at 100.
        run("set priceandtax 11.5 1");
        assertEquals("A", model().getValue("discounttype", 1));
        assertValue("100", "discountrate", 1);
        // Leaving the gift recalculates with no discount: 57.5 in total, tax 57.5 − 57.5 / 1.13 =
        // 6.62, header back at 292.8.
        run("set ispresent false 1");
        assertValue("57.5", "amountandtax", 1);
        assertValue("6.62", "taxamount", 1);
        assertHeader("292.8", "totalallamount");
    }

    // A taxamount edit on a tax-inclusive row keeps the total, amount = 203.4 - 60, tax total shifted by 36.6.
    @Test
    void taxAmountEditIsBackCalculated() {
        run("load 9101", "set taxamount 60 0");
        assertValue("143.4", "amount", 0);
        assertValue("203.4", "amountandtax", 0);
        // Row 0's tax rises from 23.4 to 60, so the header tax total goes from 33.11 to 69.71 and
        // totalamount falls from 254.69 to 218.09.
        assertHeader("69.71", "totaltaxamount");
        assertHeader("218.09", "totalamount");
    }

    // Out-of-range tax restored with a notice; isintax switches istax on and recalculates in-tax.
    @Test
    void taxAmountRangeAndInTaxLink() {
        // −1 lies outside 0 to amountandtax, so the old tax 23.4 is restored along with the
        // message.
        String out = run("load 9101", "set taxamount -1 0");
        assertTrue(out.contains("税额应大于等于0且小于等于价税合计。"), out);
        assertValue("23.4", "taxamount", 0);
        // Turning isintax on recalculates row 0 in-tax, giving tax 26.44 and price 19.662.
        run("set isintax true");
        assertValue("26.44", "taxamount", 0);
        assertValue("19.662", "price", 0);
        assertHeader("37.42", "totaltaxamount");
        // Turning istax off forces isintax off and locks it at header level, row −1.
        run("set istax false");
        assertEquals(Boolean.FALSE, model().getValue("isintax"));
        assertFalse(view().isEnabled("isintax", -1));
        // On tax-exclusive 9102 the link works the other way: isintax pulls istax on.
        run("load 9102", "set isintax true");
        assertEquals(Boolean.TRUE, model().getValue("istax"));
    }

    // Yes converts CNY to USD at 1/7: prices and unit/fixed discounts at 6 places, pay amounts at 2.
    @Test
    void settlementCurrencyYesConvertsByRate() {
        // Switching the settlement currency first asks; the output carries the prompt text.
        String out = run("load 9101", "set settlecurrency 2");
        assertTrue(out.contains("切换结算币后"), out);
        run("confirm Yes");
        // Yes divides by 7: 22.6 / 7 = 3.228571 and the unit discounts 1 / 7 = 0.142857, 2 / 7 =
        // 0.285714 at 6 places, while 203.4 / 7 = 29.06 and 287.8 / 7 = 41.11 at 2.
        assertValue("3.228571", "priceandtax", 0);
        assertValue("2.857142", "price", 0);
        assertValue("0.142857", "discountrate", 1);
        assertValue("0.285714", "discountrate", 2);
        assertValue("12.33", "payamount", 0);
        assertValue("29.06", "amountandtax", 0);
        assertHeader("41.11", "totalallamount");
    }

    // No recalculates only when a precision differs; no rate: notice.
    @Test
    void settlementCurrencyNoRecalculatesOnlyOnPrecisionChange() {
        // Currency 9104 keeps the precisions, so No redraws nothing.
        String out = run("load 9101", "set settlecurrency 9104", "confirm No");
        assertFalse(out.contains("view updated: billentry"), out);
        // No table rate exists between HK Dollar and Yuan, so even Yes stops at a notice and
        // leaves the rows alone.
        out = run("set settlecurrency 1", "confirm Yes");
        assertTrue(out.contains("汇率表中未查询到“HK Dollar”和“Yuan”间的有效汇率"), out);
        assertFalse(out.contains("view updated: billentry"), out);
        // With No on currency 2, row 1 keeps its 11.5 and only the price is rederived: 11.5 / 1.13
        // = 10.176991.
        run("set settlecurrency 2", "confirm No");
        assertValue("10.176991", "price", 1);
        assertValue("11.5", "priceandtax", 1);
    }

    // Gainprice takes tax rates from the codes, discounts the gift, computes tax-exclusive USD rows and CNY.
    @Test
    void gainPriceRecalculatesTheBill() {
        // On tax-exclusive USD order 9102 row 0 gets rate 13, net 180 after discount 20, tax 180 ×
        // 13 % = 23.4 and local amount 180 × 7 = 1260.
        run("load 9102", "op gainprice");
        assertValue("13", "taxrate", 0);
        assertValue("20", "discountamount", 0);
        assertValue("180", "amount", 0);
        assertValue("23.4", "taxamount", 0);
        assertValue("1260", "curamount", 0);
        assertValue("2.825", "priceandtax", 1);
        assertValue("10.17", "amountandtax", 1);
        // Row 2 is the gift, discounted by type A to amount 0.
        assertEquals("A", model().getValue("discounttype", 2));
        assertValue("0", "amount", 2);
        assertHeader("213.57", "totalallamount");
    }

    // Gainprice needs an org; batch fill skips gifts; contract-prepay pay rows cannot be deleted.
    @Test
    void gainPriceOrgBatchFillAndPayRowDelete() {
        // Without an org gainprice is cancelled with the prompt.
        String out = run("set settlecurrency 1", "op gainprice");
        assertTrue(out.contains("请选择采购组织。") && out.contains("gainprice cancelled"), out);
        out = run("set org 1", "set settlecurrency 2");
        assertTrue(out.contains("切换结算币后"), "a refused gainprice leaves no flag: " + out);
        // With row 1 a gift, batch fill of row 0's 10 % rate skips it, so row 1 keeps 100 while
        // row 2 takes 10.
        run("load 9101", "set ispresent true 1", "focus billentry 0 discountrate", "op batchfillentry");
        assertValue("100", "discountrate", 1);
        assertValue("10", "discountrate", 2);
        // The selection includes the contract-prepay row 0, so the whole delete is refused and
        // both rows stay; row 1 alone can be deleted.
        out = run("select purbillentry_pay 0,1", "op deleteentry_pay");
        assertTrue(out.contains("付款计划预付时点为采购合同不能删行。"), out);
        assertEquals(2, model().getEntryRowCount("purbillentry_pay"));
        run("select purbillentry_pay 1", "op deleteentry_pay");
        assertEquals(1, model().getEntryRowCount("purbillentry_pay"));
    }

    // Payaccordsetting needs a saved bill, confirms and refreshes; save re-locks; failed submit refreshes.
    @Test
    void payAccordSettingSaveAndFailedSubmit() {
        // On an unsaved bill payaccordsetting asks to save or refresh first.
        String out = run("set org 1", "op payaccordsetting");
        assertTrue(out.contains("请保存或刷新单据。"), out);
        // A new pay row marked prepay at point A from a purchase contract has its rate and amount
        // locked on save.
        out = run("addrow purbillentry_pay", "set isprepay true 0", "set pretimepoint A 0",
                "set paysrcbillentity conm_purcontract 0", "op save");
        assertTrue(out.contains("locked payrate[0]") && out.contains("locked payamount[0]"), out);
        // On saved order PO-AM01 the operation is first cancelled for a confirmation; Yes runs it
        // and then refreshes the form.
        out = run("load 9101", "op payaccordsetting");
        assertTrue(out.contains("PO-AM01") && out.contains("cancelled"), out);
        out = run("confirm Yes");
        assertTrue(out.contains("operation payaccordsetting done") && out.contains("operation refresh done"), out);
        out = run("op submit fail");
        // A failing submit still redraws billentry right after the failure line.
        assertTrue(out.contains("operation submit failed\n  view updated: billentry"), out);
    }

    // With inputamount on, only the entered amount is editable, on bound and added rows, following istax.
    @Test
    void inputAmountEnablesOnlyTheEnteredAmount() {
        // The row added after inputamount is switched on, index 3, gets the same locks as loaded
        // rows.
        run("load 9101", "set inputamount true", "addrow billentry");
        assertTrue(view().isEnabled("amountandtax", 3));
        assertFalse(view().isEnabled("priceandtax", 3));
        assertFalse(view().isEnabled("price", 0));
        // With istax off the editable amount moves from amountandtax to amount.
        run("set istax false");
        assertTrue(view().isEnabled("amount", 0));
        assertFalse(view().isEnabled("amountandtax", 0));
    }

    // Total 250 on the 10% row: discount 250*10/90, prices from it, header total shifted by 46.6.
    @Test
    void amountAndTaxEditBackCalculatesPrices() {
        // Row 0 has a 10 % rate discount, so gross = 250 / 0.9 = 277.78, discount 27.78, price and
        // tax 277.78 / 10 = 27.778 and price 27.778 / 1.13 = 24.5823.
        run("load 9101", "set inputamount true", "set amountandtax 250 0");
        assertValue("28.76", "taxamount", 0);
        assertValue("27.78", "discountamount", 0);
        assertValue("27.778", "priceandtax", 0);
        assertValue("24.5823", "price", 0);
        // The header grows by 250 − 203.4 to 334.4, and tax total 33.11 − 23.4 + 28.76 = 38.47.
        assertHeader("334.4", "totalallamount");
        assertHeader("38.47", "totaltaxamount");
    }

    // A negative total and a row with rate discount 100 are reverted with their messages.
    @Test
    void negativeAndFullDiscountEditsAreReverted() {
        String out = run("load 9101", "set discountrate 100 0", "set inputamount true", "set amountandtax -5 1");
        // Row 1's negative total is refused and its 52.5 restored.
        assertTrue(out.contains("物料分录第2行的价税合计不能小于0。"), out);
        assertValue("52.5", "amountandtax", 1);
        out = run("set amountandtax 250 0");
        // Row 0 now has a 100 rate discount, so no price can be back-calculated from 250 and 203.4
        // is restored.
        assertTrue(out.contains("无法反算价格"), out);
        assertValue("203.4", "amountandtax", 0);
        // Tax code 2 zeroes tax elsewhere, yet on this full-discount row the rate stays 13.
        run("set taxrateid 2 0");
        assertValue("13", "taxrate", 0);
    }

    // Qty 4 keeps 52.5 and the 1/unit discount: price and tax (52.5 + 4) / 4; tax code V0 drops the tax.
    @Test
    void quantityAndTaxCodeEditsKeepTheAmount() {
        // Qty 4 keeps row 1's 52.5; the 1/unit discount becomes 4, gross 56.5, price and tax 56.5
        // / 4 = 14.125 and price 14.125 / 1.13 = 12.5.
        run("load 9101", "set inputamount true", "set qty 4 1");
        assertValue("4", "baseqty", 1);
        assertValue("4", "receivebaseqtyup", 1);
        assertValue("4", "discountamount", 1);
        assertValue("14.125", "priceandtax", 1);
        assertValue("12.5", "price", 1);
        // Tax code 2 makes row 1 tax-free so its amount equals its 52.5 total; row 2 is redone at
        // a 5 % rate discount.
        run("set taxrateid 2 1", "set discountrate 5 2");
        assertValue("0", "taxamount", 1);
        assertValue("52.5", "amount", 1);
        assertValue("12.3", "priceandtax", 2);
        assertHeader("260.73", "totalamount");
    }

    // Exchange rate 2 doubles local amounts; the currency switch asks, Yes converts totals and derives prices.
    @Test
    void wholeBillRecalculations() {
        run("load 9101", "set inputamount true", "set exchangerate 2");
        // Exchange rate 2 doubles row 0's local amount to 2 × 180 = 360.
        assertValue("360", "curamount", 0);
        String out = run("set settlecurrency 2");
        assertTrue(out.contains("结算币切换后"), out);
        // Yes converts totals, 203.4 / 7 = 29.06, and derives prices from them at 3 places: 29.06
        // undone by the 10 % discount over qty 10 gives 3.229.
        run("confirm Yes");
        assertValue("29.06", "amountandtax", 0);
        assertValue("3.229", "priceandtax", 0);
        assertValue("2.5", "priceandtax", 1);
        assertHeader("41.12", "totalallamount");
        // With istax off row 0 shows net 29.06 / 1.13 = 25.72 and price 2.858.
        run("set istax false");
        assertValue("25.72", "amount", 0);
        assertValue("2.858", "price", 0);
    }

    // A total discount of 10 is spread by 203.4 / 52.5 / 31.9, the last row taking the remainder.
    @Test
    void totalDiscountIsSpreadOverRows() {
        String out = run("load 9101", "set inputamount true", "op discountamount");
        // The total discount is entered on a separate pm_discountamount form and returned when it
        // closes with 10.
        assertTrue(out.contains("form shown: pm_discountamount"), out);
        out = run("close pm_discountamount {\"discountamount\":10}");
        // 10 × 203.4 / 287.8 = 7.07 and 10 × 52.5 / 287.8 = 1.82; the last row takes 10 − 7.07 −
        // 1.82 = 1.11.
        assertValue("7.07", "discountamount", 0);
        assertValue("1.82", "discountamount", 1);
        assertValue("1.11", "discountamount", 2);
        // Rows switch to discount type C and keep their totals, so price and tax rises to (203.4 +
        // 7.07) / 10 = 21.047.
        assertEquals("C", model().getValue("discounttype", 0));
        assertValue("21.047", "priceandtax", 0);
        assertValue("203.4", "amountandtax", 0);
        // Once a total discount is spread, gainprice is refused.
        out = run("op gainprice");
        assertTrue(out.contains("不支持获取价格"), out);
    }

    // A price edit right after switching inputamount is reverted.
    @Test
    void priceEditRightAfterSwitchIsReverted() {
        run("load 9101", "set inputamount true", "set priceandtax 30 0");
        // 22.6 is the price and tax row 0 had before the edit.
        assertValue("22.6", "priceandtax", 0);
    }
}
