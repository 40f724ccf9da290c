/*
 * Covers the order change bill pm_xspurorderbill and the conversions from orders into a change
 * bill and into a receipt notice. Conversions run either through the runner's convert command,
 * whose output lists each mapped field, or directly through ConvertEngine in notice, which returns
 * target bills whose fields can be read. Form tests open change bill 1201 and use toolbar items
 * and pay or delivery row actions, then read the model. A few tests switch features off by editing
 * bill parameters straight in DataStore, and the data set is reloaded before each test.
 */
package kd.scmc.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.ConvertEngine;
import kd.bos.orm.DataStore;

/** Change bill pm_xspurorderbill and the order conversions. */
class ChangeBillJobsTest extends JobTestSupport {

    /**
     * Order to receipt notice rule, used both with ConvertEngine and through the runner.
     */
    private static final String NOTICE_RULE = "pm_purorderbill_pm_receiptnotice";

    @BeforeEach
    void loadData() {
        run("data src/test/resources/data/changebill.json");
    }

    /** Converts order 1102 to a receipt notice with the variables (values may hold spaces, unlike runner lines). */
    private static DynamicObject notice(Map<String, String> variables) {
        // Only order 1102 is converted and the first target bill is taken; the engine's log goes
        // to a discarded in-memory stream.
        return ConvertEngine.convert(NOTICE_RULE, List.of(1102L), variables, new PrintStream(new ByteArrayOutputStream()))
            .get(0);
    }

    private static DynamicObjectCollection entries(DynamicObject bill) {
        return bill.getDynamicObjectCollection("billentry");
    }

    @Test
    void orderToChangeBillMapsStatusesAndDropsSourceIdZeroRows() {
        // Order 1101 maps row close and terminate statuses onto the change bill rows.
        String out = run("convert pm_purorderbill_pm_xspurorderbill 1101");
        assertTrue(out.contains("billentry[0].rowclosestatus = B") && out.contains("billentry[0].rowterminatestatus = A")
            && out.contains("billentry[1].rowterminatestatus = B"), out);
        // Rows with source id zero are left out: no third row, no pay rows, no delivery rows on
        // row 0, and profitcenter is not mapped.
        assertFalse(out.contains("billentry[2]") || out.contains("profitcenter =") || out.contains("purbillentry_pay[0]")
            || out.contains("billentry[0].purbillentry_deliver"), out);
        // Delivery rows keep the id of their source delivery entry.
        assertTrue(out.contains("billentry[1].purbillentry_deliver[1].sourcedeliverentryid = 4103"), out);
    }

    @Test
    void splitRowClonesEntriesWithQuantitiesInBaseUnit() {
        // splitrow with a JSON array for entry 2201 makes one notice row per array element.
        DynamicObjectCollection entries = entries(notice(Map.of("splitstrategy", "splitrow",
            "2201", "[{\"qty_2201\":\"2\",\"suplot_2201\":\"L1\",\"proddate_2201\":\"2026-12-01 08:00:00\","
                + "\"duedate_2201\":\"2027-12-01 08:00:00\"},{\"qty_2201\":\"3\",\"saloutNo_2201\":\"SO-9\","
                + "\"saloutId_2201\":\"77\",\"saloutEntryId_2201\":\"78\"}]")));
        assertEquals(2, entries.size());
        DynamicObject first = entries.get(0);
        DynamicObject second = entries.get(1);
        // Quantities are given in boxes of 12 base units: 2 boxes are 24 and 3 boxes are 36.
        assertDecimal("24", first.getBigDecimal("baseqty"));
        assertDecimal("2", first.getBigDecimal("auxqty"));
        assertEquals("L1", first.getString("supplierlot"));
        assertTrue(first.getDate("producedate") != null && first.getDate("expirydate") != null);
        assertDecimal("36", second.getBigDecimal("baseqty"));
        // The second element carries its sales out number and entry id onto its row, and the rows
        // are numbered in order.
        assertEquals("SO-9", second.getString("soubillnumber"));
        assertEquals(78L, second.getLong("soubillentryid"));
        assertEquals(2L, second.getLong("seq"));
    }

    @Test
    void splitBillWritesSuffixedValuesAndABadDateSkipsBothDates() {
        // splitbill reads flat variables suffixed with the entry id, one value per entry.
        DynamicObjectCollection entries = entries(notice(Map.of("splitstrategy", "splitbill", "qty_2201", "1.5",
            "suplot_2201", "L3", "proddate_2201", "2026/12/01", "duedate_2201", "2027-12-01 00:00:00", "qty_2202", "4")));
        // 1.5 boxes of 12 give 18 base units.
        assertDecimal("18", entries.get(0).getBigDecimal("baseqty"));
        assertDecimal("1.5", entries.get(0).getBigDecimal("auxqty"));
        assertEquals("L3", entries.get(0).getString("supplierlot"));
        // The slash date does not parse, and then neither date is written.
        assertTrue(entries.get(0).getDate("producedate") == null && entries.get(0).getDate("expirydate") == null);
        assertDecimal("4", entries.get(1).getBigDecimal("baseqty"));
        // without variables the entries stay as converted
        String out = run("convert " + NOTICE_RULE + " 1102");
        // Without variables 10 boxes stay 120 base units.
        assertTrue(out.contains("billentry[0].qty = 10") && out.contains("billentry[0].baseqty = 120"), out);
    }

    @Test
    void openingLocksBillTypeAndContractPrepayPayRows() {
        run("open pm_xspurorderbill", "load 1201");
        // The bill type is locked at header level, row −1.
        assertFalse(view().isEnabled("billtype", -1));
        // Pay row 0 has all four fields locked, row 1 its prepay point only, and row 2 its rate
        // open.
        for (String key : new String[] {"payrate", "payamount", "isprepay", "pretimepoint"}) {
            assertFalse(view().isEnabled(key, 0), key);
        }
        assertTrue(view().isEnabled("payrate", 1) && view().isEnabled("isprepay", 1));
        assertFalse(view().isEnabled("pretimepoint", 1));
        assertTrue(view().isEnabled("payrate", 2));
        // A new row turned into a contract prepay row and clicked is locked the same way.
        String out = run("addrow purbillentry_pay", "set paysrcbillentity conm_purcontract 3", "set pretimepoint A 3",
            "set isprepay true 3", "rowclick purbillentry_pay 3");
        assertTrue(out.contains("locked payrate[3]") && out.contains("locked pretimepoint[3]"), out);
        // a change bill made by the project's rule knows its source bill: a contract row's prepay point is locked
        out = run("convert pm_purorderbill_pm_xspurorderbill 1102");
        // The new change bill id is cut out of the convert output with a regex and loaded.
        run("open pm_xspurorderbill", "load " + out.replaceAll("(?s).*pm_xspurorderbill id (\\d+).*", "$1"));
        assertFalse(view().isEnabled("pretimepoint", 0));
    }

    @Test
    void rowCancelZeroesRowAndCancelsOrDropsDeliveryRows() {
        // modifyrow on row 0 sets its delivery change types, B on the last and A on the middle,
        // before the row is cancelled.
        run("open pm_xspurorderbill", "load 1201", "select billentry 0", "item tbmainentry modifyrow");
        DynamicObjectCollection deliver = model().getEntryEntity("billentry").get(0).getDynamicObjectCollection("purbillentry_deliver");
        assertEquals("B", deliver.get(2).getString("delentrychangetype"));
        assertEquals("A", deliver.get(1).getString("delentrychangetype"));
        // deleterow cancels the row: qty goes to 0, one delivery row is dropped and the remaining
        // two become C.
        run("item tbmainentry deleterow");
        assertDecimal("0", model().getValue("qty", 0));
        assertEquals(2, deliver.size());
        assertEquals("C", deliver.get(0).getString("delentrychangetype"));
        assertEquals("C", deliver.get(1).getString("delentrychangetype"));
        // Row 1, whose change type is cancel, is refused a new delivery row; row 0 gets no notice.
        String out = run("focus billentry 1", "item toolbar_deliver addrow_deliver");
        assertTrue(out.contains("当前物料明细行的变更方式为“取消”"), out);
        out = run("focus billentry 0", "item toolbar_deliver addrow_deliver");
        assertFalse(out.contains("notice"), out);
    }

    @Test
    void rowCancelSkipsMixedSelectionsAndBillTypesWithoutRowCancel() {
        // Two rows selected together count as mixed, so deleterow leaves qty at 10.
        run("open pm_xspurorderbill", "load 1201", "select billentry 0,1", "item tbmainentry deleterow");
        assertDecimal("10", model().getValue("qty", 0));
        // with amount input the amount side is zeroed too
        run("set inputamount true", "select billentry 0", "item tbmainentry deleterow");
        assertDecimal("0", model().getValue("amountandtax", 0));
        // With row 0's total zeroed the header total drops to 113.
        assertDecimal("113", model().getValue("totalallamount"));
        // Clearing isenabledeleteline on bill parameter 2 stops row cancel: qty stays 10 and the
        // delivery change type stays empty.
        DataStore.find("bos_billparameter", 2L).set("isenabledeleteline", false);
        run("load 1201", "select billentry 0", "item tbmainentry modifyrow", "item tbmainentry deleterow");
        assertDecimal("10", model().getValue("qty", 0));
        assertEquals("", model().getEntryEntity("billentry").get(0).getDynamicObjectCollection("purbillentry_deliver").get(2)
            .getString("delentrychangetype"));
    }

    @Test
    void lineTypeSwitchOnNewRowAsks() {
        // A new row with change type A, line type 1 confirmed and material 1 is the starting
        // state.
        run("open pm_xspurorderbill", "load 1201", "addrow billentry", "focus billentry 2", "set entrychangetype A 2",
            "set linetype 1 2", "confirm Yes", "set material 1 2");
        // Line type 2 would clear the material, so the switch asks and No keeps line type 1.
        String out = run("set linetype 2 2", "confirm No");
        assertTrue(out.contains("切换“行类型”将清除当前分录物料信息"), out);
        assertEquals(1L, ((DynamicObject) model().getValue("linetype", 2)).getPkValue());
        // Yes applies line type 2 and clears the material.
        run("set linetype 2 2", "confirm Yes");
        assertNull(model().getValue("material", 2));
        assertEquals(2L, ((DynamicObject) model().getValue("linetype", 2)).getPkValue());
    }

    @Test
    void lineTypeSwitchSkipsSameServiceAttributeAndOldRowsAndRestoresACleared() {
        // This time the row starts on line type 2 with material 1.
        run("open pm_xspurorderbill", "load 1201", "addrow billentry", "focus billentry 2", "set entrychangetype A 2",
            "set linetype 2 2", "confirm Yes", "set material 1 2");
        // Line type 1 shares the service attribute, old row 0 is not asked and a cleared value is
        // put back, so no confirm appears and the row keeps line type 1 and material 1.
        String out = run("set linetype 1 2", "set linetype 2 0", "set linetype null 2");
        assertFalse(out.contains("confirm"), out);
        assertEquals(1L, ((DynamicObject) model().getValue("linetype", 2)).getPkValue());
        assertEquals(1L, ((DynamicObject) model().getValue("material", 2)).getPkValue());
    }

    @Test
    void payPlanRecalculatedOnModifyPayRowWithSelectionAndOnPayRowDelete() {
        // Without a selection modifyrow_pay leaves pay row 2 at 60; with row 2 selected it is
        // recalculated to 67.8.
        run("open pm_xspurorderbill", "load 1201", "item toolbar_pay modifyrow_pay");
        assertDecimal("60", model().getValue("payamount", 2));
        run("select purbillentry_pay 2", "item toolbar_pay modifyrow_pay");
        assertDecimal("67.8", model().getValue("payamount", 2));
        // Deleting pay row 1 recalculates the rest, so the old row 2, now row 1, holds 67.8.
        run("load 1201", "delrow purbillentry_pay 1");
        assertDecimal("67.8", model().getValue("payamount", 1));
        // with a pay dimension only this form recalculates, after the row is gone: 20 % of 10.05
        run("load 1201", "set paydimension 1", "set totalallamount 10.05", "delrow purbillentry_pay 1");
        assertDecimal("2.01", model().getValue("payamount", 1));
    }

    @Test
    void operationsResetPayChangeTypesAndSyncAmountUp() {
        // Save syncs amountup: row 0 gets 226 while row 1, with iscontrolamountup on, keeps its
        // entered 100.
        run("open pm_xspurorderbill", "load 1201", "set iscontrolamountup true 1", "set amountup 100 1", "op save");
        assertDecimal("226", model().getValue("amountup", 0));
        assertDecimal("100", model().getValue("amountup", 1));
        // Submit sets pay change type B; after billentry row 0 is set to C, every pay row becomes
        // C.
        run("op submit");
        assertEquals("B", model().getValue("payentrychangetype", 0));
        run("set entrychangetype C 0", "op submit");
        for (DynamicObject pay : model().getEntryEntity("purbillentry_pay")) {
            assertEquals("C", pay.getString("payentrychangetype"));
        }
        // Unaudit resets all pay rows to B.
        run("op unaudit");
        for (DynamicObject pay : model().getEntryEntity("purbillentry_pay")) {
            assertEquals("B", pay.getString("payentrychangetype"));
        }
    }

    @Test
    void importZeroesCancelledRowsAndRecalculatesAndContractPrepayBlocks() {
        // The file holds two bills: XS-IMP1 is stored, while XS-IMP2 hits the contract-prepay
        // delete rule and is never stored.
        String out = run("import pm_xspurorderbill src/test/resources/data/changebill-import.json");
        assertTrue(out.contains("付款计划预付时点为采购合同不能删行") && out.contains("import cancelled after import"), out);
        DynamicObject bill = DataStore.all("pm_xspurorderbill").stream()
            .filter(b -> "XS-IMP1".equals(b.getString("billno"))).findFirst().orElseThrow();
        DynamicObject cancelled = entries(bill).get(1);
        // The cancelled row ends with zero quantity and zero total.
        assertEquals(0, cancelled.getBigDecimal("qty").signum() + cancelled.getBigDecimal("amountandtax").signum());
        DynamicObjectCollection deliver = cancelled.getDynamicObjectCollection("purbillentry_deliver");
        assertEquals(1, deliver.size());
        assertEquals("C", deliver.get(0).getString("delentrychangetype"));
        // Totals are recalculated after import: 226 in all, and pay row 0 at 40 % of 226 = 90.4.
        assertDecimal("226", bill.getBigDecimal("totalallamount"));
        assertDecimal("90.4", bill.getDynamicObjectCollection("purbillentry_pay").get(0)
            .getBigDecimal("payamount"));
        assertFalse(DataStore.all("pm_xspurorderbill").stream().anyMatch(b -> "XS-IMP2".equals(b.getString("billno"))));
    }

    @Test
    void importRefusedUnlessNewChangeBillEnabled() {
        // With the new change bill off in bill parameter 1, the import is refused before any bill
        // is made.
        DataStore.find("bos_billparameter", 1L).set("isenablexspurorderbill", false);
        String out = run("import pm_xspurorderbill src/test/resources/data/changebill-import.json");
        assertTrue(out.contains("启用新采购订单变更单") && !out.contains("imported"), out);
    }
}
