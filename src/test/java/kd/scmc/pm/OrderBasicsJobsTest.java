/*
 * These tests check purchase order behaviour end to end: they send command lines to the runner,
 * then assert on printed output, control visibility and enablement, and model values. Each test
 * starts from the example data plus this group's data file, which loadGroupData loads after the
 * base class setup. Most tests then open pm_purorderbill and load bill 1101 or 1001 from that
 * data. Row indexes in commands and model reads are zero based.
 */
package kd.scmc.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.DataStore;

/** Purchase order basics: new order, opening, rows, receive limits, material, supplier, orgs, project. */
class OrderBasicsJobsTest extends JobTestSupport {

    @BeforeEach
    void loadGroupData() {
        run("data src/test/resources/data/orderbasics.json");
    }

    // A new order takes the user's org and a material row, owned by its receiving org's default settlement org.
    @Test
    void newOrderGivesDefaultsAndOwner() {
        // "user 1 3" switches the current org to 3 before the form opens, so the new bill takes
        // org 3 and prints it as DEPT1#3.
        String out = run("user 1 3", "open pm_purorderbill");
        assertTrue(out.contains("org = DEPT1#3"), out);
        assertEquals(3L, value("entryrecorg", 0));
        assertEquals(1L, value("owner", 0), "default settlement org of receiving org 3");
    }

    // Opening a credit order from a link, with a contract row and a contract prepay row.
    @Test
    void openingOrderSetsToolbarAndLocks() {
        // The isFromUrl flag is passed when the form opens. The load that follows is run
        // separately so its output can be checked for the paymode lock.
        run("open pm_purorderbill isFromUrl=true");
        String out = run("load 1101");
        assertFalse(view().isVisible("imageap"));
        assertFalse(view().isVisible("bar_change"));
        assertTrue(view().isVisible("bar_bizchange"));
        assertTrue(out.contains("locked paymode"), out);
        // Row 0 is the contract prepay row, so its rate and time point are locked; row 1 is an
        // ordinary pay row and stays editable.
        assertFalse(view().isEnabled("payrate", 0));
        assertFalse(view().isEnabled("pretimepoint", 0));
        assertTrue(view().isEnabled("payrate", 1));
        assertFalse(view().isEnabled("settlecurrency", -1));
        assertTrue(view().isEnabled("inputamount", -1), "BackCalculationPlugin runs first");
        assertFalse(view().isEnabled("taxamount", -1));
        assertFalse(view().isEnabled("isintax", -1));
    }

    // Parameter off, standard tax-inclusive bill without contract rows, no link.
    @Test
    void openingStandardOrderWithParameterOffEnablesAll() {
        // Replaces the stored bill parameter with one holding only id and formid, which leaves the
        // parameter off for this bill type.
        DataStore.loadJson(JSON.parseObject("{\"bos_billparameter\":[{\"id\":1,\"formid\":\"pm_purorderbill\"}]}"));
        run("open pm_purorderbill", "load 1001");
        assertTrue(view().isVisible("imageap"));
        assertTrue(view().isVisible("bar_change"));
        assertFalse(view().isVisible("bar_bizchangelog"));
        assertTrue(view().isEnabled("paymode", -1));
        assertTrue(view().isEnabled("settlecurrency", -1));
        assertTrue(view().isEnabled("taxamount", -1));
        assertTrue(view().isEnabled("isintax", -1));
        assertTrue(view().isEnabled("payrate", 0));
    }

    // Org and VMI row owners, delivery plan rows from the focused row, pay row added recalculates.
    @Test
    void addingRowsFillsOwnerDeliveryAndPayPlan() {
        // A new order already has row 0, so this addrow creates row 1; with org 2 current, that
        // row's owner is org 2.
        run("user 1 2", "open pm_purorderbill", "addrow billentry");
        assertEquals(2L, value("owner", 1));
        // With biztype 2 and supplier 1, the next row (row 2) is owned by the supplier: ownertype
        // bd_supplier, owner 1 and the owner field locked.
        run("set biztype 2", "set supplier 1", "addrow billentry");
        assertEquals(1L, value("owner", 2));
        assertEquals("bd_supplier", model().getValue("ownertype", 2));
        assertFalse(view().isEnabled("owner", 2));
        run("set unit 2 0", "set qty 10 0", "set deliverdate 2026-12-24 0");

        // No material row is focused yet, so adding a delivery plan row is refused with a notice.
        String out = run("item toolbar_deliver addrow_deliver");
        assertTrue(out.contains("notice: 请选择物料明细。"), out);

        // Row 0 was given qty 10. The first plan row takes 4, so the second plan row gets the
        // remainder 10 - 4 = 6, along with row 0's unit 2 and its delivery date.
        run("focus billentry 0", "addrow purbillentry_deliver", "set planqty 4 0");
        run("addrow purbillentry_deliver");
        assertEquals(2L, value("planunit", 1));
        assertEquals("2026-12-24", kd.bos.runner.Runner.format(model().getValue("plandeliverdate", 1)));
        assertDecimal("6", model().getValue("planqty", 1));

        // Without a payment dimension, adding or deleting a pay row recalculates the plan and
        // prints a view update. The new pay row 2 has its time point locked.
        out = run("addrow purbillentry_pay");
        assertTrue(out.contains("view updated: purbillentry_pay"), out);
        assertFalse(view().isEnabled("pretimepoint", 2));
        out = run("delrow purbillentry_pay 2");
        assertTrue(out.contains("view updated: purbillentry_pay"), out);
    }

    // Remaining plan quantity: cancelled plan rows are not counted, and it never goes below zero.
    @Test
    void deliveryRemainderSkipsCancelledRowsAndStopsAtZero() {
        // Change type C on the focused row's existing plan row marks it cancelled, so the next
        // plan row gets the full quantity 10.
        run("open pm_purorderbill", "load 1101", "focus billentry 0", "set delentrychangetype C 0");
        run("addrow purbillentry_deliver");
        assertDecimal("10", model().getValue("planqty", 1));
        // Plan row 1 is raised to 12. The remainder 10 - 12 = -2 is clamped, so plan row 2 gets 0.
        run("set planqty 12 1", "addrow purbillentry_deliver");
        assertDecimal("0", model().getValue("planqty", 2));
    }

    // With a payment dimension from the pay condition, adding or deleting pay rows leaves the plan alone.
    @Test
    void payRowsWithPaymentDimensionAreNotRecalculated() {
        // Supplier 4's pay condition carries payment dimension 1, which is what stops the pay plan
        // recalculation below.
        run("open pm_purorderbill", "load 1101", "set supplier 4");
        assertEquals(1L, value("paydimension", 0));
        String out = run("addrow purbillentry_pay", "delrow purbillentry_pay 2");
        assertFalse(out.contains("view updated: purbillentry_pay"), out);
    }

    // Receive limits from the material's rates, rate edits, day and amount controls, aux quantity.
    @Test
    void receiveLimitsFollowControlsAndQuantities() {
        // Turning on quantity control takes the material's rates: upper 10% of qty 10 gives 11 and
        // lower 5% gives 9.5. The base limits are those values times 12 base units per unit: 132
        // and 114.
        run("open pm_purorderbill", "load 1101", "set iscontrolqty true 0");
        assertDecimal("10", model().getValue("receiverateup", 0));
        assertDecimal("11", model().getValue("receiveqtyup", 0));
        assertDecimal("9.5", model().getValue("receiveqtydown", 0));
        assertDecimal("132", model().getValue("receivebaseqtyup", 0));
        assertDecimal("114", model().getValue("receivebaseqtydown", 0));
        // An upper rate of 20 gives 10 × 1.2 = 12 and 12 × 12 = 144 base. Day control gives 3 days
        // up, and amount control caps the amount at 200.
        run("set receiverateup 20 0", "set iscontrolday true 0", "set iscontrolamountup true 0");
        assertDecimal("12", model().getValue("receiveqtyup", 0));
        assertDecimal("144", model().getValue("receivebaseqtyup", 0));
        assertEquals(3, model().getValue("receivedayup", 0));
        assertDecimal("200", model().getValue("amountup", 0));
        // A quantity change rescales the limit with the current rate: 20 × 1.2 = 24.
        run("set qty 20 0");
        assertDecimal("24", model().getValue("receiveqtyup", 0));
        // Editing the aux quantity on row 1 recomputes that row's base upper limit to 50.
        run("set auxqty 5 1");
        assertDecimal("50", model().getValue("receivebaseqtyup", 1));
    }

    // Switching the controls off: limits back to the quantities, days and amount cap to zero.
    @Test
    void receiveControlsOffResetLimits() {
        run("open pm_purorderbill", "load 1101", "set iscontrolqty true 0", "set iscontrolday true 0",
            "set iscontrolamountup true 0");
        // Turning the controls off resets the rate to 0, puts the limits back to the quantity (10,
        // and 120 base), and sets the days and the amount cap to 0.
        run("set iscontrolqty false 0", "set iscontrolday false 0", "set iscontrolamountup false 0");
        assertDecimal("0", model().getValue("receiverateup", 0));
        assertDecimal("10", model().getValue("receiveqtyup", 0));
        assertDecimal("120", model().getValue("receivebaseqtydown", 0));
        assertEquals(0, model().getValue("receivedaydown", 0));
        assertDecimal("0", model().getValue("amountup", 0));
    }

    // Material change clears contract and outsourcing, takes controls, zeroes plan; unit change rescales.
    @Test
    void materialChangeResetsRowAndUnitChangeRescalesPlan() {
        // Material 4 on row 0 clears the contract number to empty and the contract id to 0, zeroes
        // the plan quantity and sets the plan unit to 2.
        run("open pm_purorderbill", "load 1101", "focus billentry 0", "set material 4 0");
        assertEquals("", model().getValue("conbillnumber", 0));
        assertEquals(0L, model().getValue("conbillid", 0));
        assertDecimal("0", model().getValue("planqty", 0));
        assertEquals(2L, value("planunit", 0));
        // Material 1 brings its receive controls (quantity control on, lower rate 5, lower days 2)
        // and clears the outsourcing fields.
        run("focus billentry 1", "set material 1 1");
        assertEquals(Boolean.TRUE, model().getValue("iscontrolqty", 1));
        assertDecimal("5", model().getValue("receiveratedown", 1));
        assertEquals(2, model().getValue("receivedaydown", 1));
        assertEquals(Boolean.FALSE, model().getValue("mftdirect", 1));
        assertNull(model().getValue("mftsupplier", 1));

        // After the unit changes to 1, the plan unit follows and the plan quantity 2.345 comes
        // back as 2. The receive upper limit stays at 10.
        run("focus billentry 0", "set planqty 2.345 0", "set unit 1 0");
        assertEquals(1L, value("planunit", 0));
        assertDecimal("2", model().getValue("planqty", 0));
        assertDecimal("10", model().getValue("receiveqtyup", 0));
    }

    // Price list cleared, pay condition from the supplier, supplier-owned rows follow.
    @Test
    void supplierChangeUpdatesPayConditionAndOwners() {
        // Sets up a supplier-owned row 1 under supplier 1 and a price list, so the supplier change
        // below has something to clear and follow.
        run("open pm_purorderbill", "set org 1", "set biztype 2", "set supplier 1", "addrow billentry",
            "set pricelist 41");
        // Changing the supplier clears the price list, takes pay condition 2 from supplier 4 and
        // moves the supplier-owned row's owner to 4.
        run("set supplier 4");
        assertNull(model().getValue("pricelist"));
        assertEquals(2L, value("paycondition", 0));
        assertEquals(4L, value("owner", 1));
        // Clearing the supplier empties the supplier-owned row's owner but leaves the pay
        // condition as it was.
        run("set supplier null");
        assertEquals(2L, value("paycondition", 0), "kept when the supplier is cleared");
        assertNull(model().getValue("owner", 1));
    }

    // Owner by org relations (requesting org's settlement org first), warehouse/location, mftdirect.
    @Test
    void ownerFollowsOrgsAndStoreFieldsClear() {
        // Changing the receiving org clears the row's warehouse and location, and the owner
        // becomes receiving org 2's default settlement org.
        run("open pm_purorderbill", "load 1101", "set entryrecorg 2 1");
        assertEquals(2L, value("owner", 1), "default settlement org of receiving org 2");
        assertNull(model().getValue("warehouse", 1));
        assertNull(model().getValue("location", 1));
        // The requesting org's settlement org is tried first: org 2 is related to receiving org 1,
        // so it becomes the owner.
        run("set entryreqorg 2 1", "set entryrecorg 1 1");
        assertEquals(2L, value("owner", 1), "requesting org's settlement org 2 is related to org 1");
        run("set entryreqorg 1 1");
        assertEquals(1L, value("owner", 1));
        run("set entryreqorg 3 1");
        assertEquals(2L, value("owner", 1), "DEPT1's settlement org is its parent ORG2");
        // Clearing the warehouse also clears the location set under it, and unticking mftdirect
        // clears mftsupplier.
        run("set warehouse 1 1", "set location 1 1", "set warehouse null 1");
        assertNull(model().getValue("location", 1));
        run("set mftdirect false 1");
        assertNull(model().getValue("mftsupplier", 1));
    }

    // WBS sets the project; a manual project change clears the WBS, the WBS's own change does not.
    @Test
    void projectAndWbsStayInStep() {
        // Choosing WBS 2 fills the row's project with 2 and keeps the WBS itself.
        run("open pm_purorderbill", "load 1101", "set wbs 2 1");
        assertEquals(2L, value("project", 1));
        assertEquals(2L, value("wbs", 1));
        // A manual project change clears the WBS, while WBS 1 then sets project 1 without clearing
        // itself.
        run("set project 1 1");
        assertNull(model().getValue("wbs", 1));
        run("set wbs 1 1");
        assertEquals(1L, value("project", 1));
        assertEquals(1L, value("wbs", 1));
    }
}
