package kd.scmc.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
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

    private static final String NOTICE_RULE = "pm_purorderbill_pm_receiptnotice";

    @BeforeEach
    void loadData() {
        run("data src/test/resources/data/changebill.json");
    }

    private BigDecimal dec(String key, int row) {
        return (BigDecimal) model().getValue(key, row);
    }

    private DynamicObjectCollection rows(String entry) {
        return model().getDataEntity(true).getDynamicObjectCollection(entry);
    }

    /** Converts order 1102 to a receipt notice with the variables (values may hold spaces, unlike runner lines). */
    private static DynamicObject notice(Map<String, String> variables) {
        return ConvertEngine.convert(NOTICE_RULE, List.of(1102L), variables, new PrintStream(new ByteArrayOutputStream()))
            .get(0);
    }

    private static DynamicObjectCollection entries(DynamicObject bill) {
        return bill.getDynamicObjectCollection("billentry");
    }

    @Test
    void orderToChangeBillMapsStatusesAndDropsSourceIdZeroRows() {
        String out = run("convert pm_purorderbill_pm_xspurorderbill 1101");
        assertTrue(out.contains("billentry[0].rowclosestatus = B") && out.contains("billentry[0].rowterminatestatus = A")
            && out.contains("billentry[1].rowterminatestatus = B"), out);
        assertFalse(out.contains("billentry[2]") || out.contains("profitcenter =") || out.contains("purbillentry_pay[0]")
            || out.contains("billentry[0].purbillentry_deliver"), out);
        assertTrue(out.contains("billentry[1].purbillentry_deliver[1].sourcedeliverentryid = 4103"), out);
    }

    @Test
    void splitRowClonesEntriesWithQuantitiesInBaseUnit() {
        DynamicObjectCollection entries = entries(notice(Map.of("splitstrategy", "splitrow",
            "2201", "[{\"qty_2201\":\"2\",\"suplot_2201\":\"L1\",\"proddate_2201\":\"2026-12-01 08:00:00\","
                + "\"duedate_2201\":\"2027-12-01 08:00:00\"},{\"qty_2201\":\"3\",\"saloutNo_2201\":\"SO-9\","
                + "\"saloutId_2201\":\"77\",\"saloutEntryId_2201\":\"78\"}]")));
        assertEquals(2, entries.size());
        DynamicObject first = entries.get(0);
        DynamicObject second = entries.get(1);
        assertEquals(0, new BigDecimal(24).compareTo(first.getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal(2).compareTo(first.getBigDecimal("auxqty")));
        assertEquals("L1", first.getString("supplierlot"));
        assertTrue(first.getDate("producedate") != null && first.getDate("expirydate") != null);
        assertEquals(0, new BigDecimal(36).compareTo(second.getBigDecimal("baseqty")));
        assertEquals("SO-9", second.getString("soubillnumber"));
        assertEquals(78L, second.getLong("soubillentryid"));
        assertEquals(2L, second.getLong("seq"));
    }

    @Test
    void splitBillWritesSuffixedValuesAndABadDateSkipsBothDates() {
        DynamicObjectCollection entries = entries(notice(Map.of("splitstrategy", "splitbill", "qty_2201", "1.5",
            "suplot_2201", "L3", "proddate_2201", "2026/12/01", "duedate_2201", "2027-12-01 00:00:00", "qty_2202", "4")));
        assertEquals(0, new BigDecimal(18).compareTo(entries.get(0).getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal("1.5").compareTo(entries.get(0).getBigDecimal("auxqty")));
        assertEquals("L3", entries.get(0).getString("supplierlot"));
        assertTrue(entries.get(0).getDate("producedate") == null && entries.get(0).getDate("expirydate") == null);
        assertEquals(0, new BigDecimal(4).compareTo(entries.get(1).getBigDecimal("baseqty")));
        // without variables the entries stay as converted
        String out = run("convert " + NOTICE_RULE + " 1102");
        assertTrue(out.contains("billentry[0].qty = 10") && out.contains("billentry[0].baseqty = 120"), out);
    }

    @Test
    void openingLocksBillTypeAndContractPrepayPayRows() {
        run("open pm_xspurorderbill", "load 1201");
        assertFalse(view().isEnabled("billtype", -1));
        for (String key : new String[] {"payrate", "payamount", "isprepay", "pretimepoint"}) {
            assertFalse(view().isEnabled(key, 0), key);
        }
        assertTrue(view().isEnabled("payrate", 1) && view().isEnabled("isprepay", 1));
        assertFalse(view().isEnabled("pretimepoint", 1));
        assertTrue(view().isEnabled("payrate", 2));
        String out = run("addrow purbillentry_pay", "set paysrcbillentity conm_purcontract 3", "set pretimepoint A 3",
            "set isprepay true 3", "rowclick purbillentry_pay 3");
        assertTrue(out.contains("locked payrate[3]") && out.contains("locked pretimepoint[3]"), out);
        // a change bill made by the project's rule knows its source bill: a contract row's prepay point is locked
        out = run("convert pm_purorderbill_pm_xspurorderbill 1102");
        run("open pm_xspurorderbill", "load " + out.replaceAll("(?s).*pm_xspurorderbill id (\\d+).*", "$1"));
        assertFalse(view().isEnabled("pretimepoint", 0));
    }

    @Test
    void rowCancelZeroesRowAndCancelsOrDropsDeliveryRows() {
        run("open pm_xspurorderbill", "load 1201", "select billentry 0", "item tbmainentry modifyrow");
        DynamicObjectCollection deliver = rows("billentry").get(0).getDynamicObjectCollection("purbillentry_deliver");
        assertEquals("B", deliver.get(2).getString("delentrychangetype"));
        assertEquals("A", deliver.get(1).getString("delentrychangetype"));
        run("item tbmainentry deleterow");
        assertEquals(0, dec("qty", 0).signum());
        assertEquals(2, deliver.size());
        assertEquals("C", deliver.get(0).getString("delentrychangetype"));
        assertEquals("C", deliver.get(1).getString("delentrychangetype"));
        String out = run("focus billentry 1", "item toolbar_deliver addrow_deliver");
        assertTrue(out.contains("当前物料明细行的变更方式为“取消”"), out);
        out = run("focus billentry 0", "item toolbar_deliver addrow_deliver");
        assertFalse(out.contains("notice"), out);
    }

    @Test
    void rowCancelSkipsMixedSelectionsAndBillTypesWithoutRowCancel() {
        run("open pm_xspurorderbill", "load 1201", "select billentry 0,1", "item tbmainentry deleterow");
        assertEquals(0, new BigDecimal(10).compareTo(dec("qty", 0)));
        // with amount input the amount side is zeroed too
        run("set inputamount true", "select billentry 0", "item tbmainentry deleterow");
        assertEquals(0, dec("amountandtax", 0).signum());
        assertEquals(0, new BigDecimal(113).compareTo((BigDecimal) model().getValue("totalallamount")));
        DataStore.find("bos_billparameter", 2L).set("isenabledeleteline", false);
        run("load 1201", "select billentry 0", "item tbmainentry modifyrow", "item tbmainentry deleterow");
        assertEquals(0, new BigDecimal(10).compareTo(dec("qty", 0)));
        assertEquals("", rows("billentry").get(0).getDynamicObjectCollection("purbillentry_deliver").get(2)
            .getString("delentrychangetype"));
    }

    @Test
    void lineTypeSwitchOnNewRowAsks() {
        run("open pm_xspurorderbill", "load 1201", "addrow billentry", "focus billentry 2", "set entrychangetype A 2",
            "set linetype 1 2", "confirm Yes", "set material 1 2");
        String out = run("set linetype 2 2", "confirm No");
        assertTrue(out.contains("切换“行类型”将清除当前分录物料信息"), out);
        assertEquals(1L, ((DynamicObject) model().getValue("linetype", 2)).getPkValue());
        run("set linetype 2 2", "confirm Yes");
        assertNull(model().getValue("material", 2));
        assertEquals(2L, ((DynamicObject) model().getValue("linetype", 2)).getPkValue());
    }

    @Test
    void lineTypeSwitchSkipsSameServiceAttributeAndOldRowsAndRestoresACleared() {
        run("open pm_xspurorderbill", "load 1201", "addrow billentry", "focus billentry 2", "set entrychangetype A 2",
            "set linetype 2 2", "confirm Yes", "set material 1 2");
        String out = run("set linetype 1 2", "set linetype 2 0", "set linetype null 2");
        assertFalse(out.contains("confirm"), out);
        assertEquals(1L, ((DynamicObject) model().getValue("linetype", 2)).getPkValue());
        assertEquals(1L, ((DynamicObject) model().getValue("material", 2)).getPkValue());
    }

    @Test
    void payPlanRecalculatedOnModifyPayRowWithSelectionAndOnPayRowDelete() {
        run("open pm_xspurorderbill", "load 1201", "item toolbar_pay modifyrow_pay");
        assertEquals(0, new BigDecimal(60).compareTo(dec("payamount", 2)));
        run("select purbillentry_pay 2", "item toolbar_pay modifyrow_pay");
        assertEquals(0, new BigDecimal("67.8").compareTo(dec("payamount", 2)));
        run("load 1201", "delrow purbillentry_pay 1");
        assertEquals(0, new BigDecimal("67.8").compareTo(dec("payamount", 1)));
        // with a pay dimension only this form recalculates, after the row is gone: 20 % of 10.05
        run("load 1201", "set paydimension 1", "set totalallamount 10.05", "delrow purbillentry_pay 1");
        assertEquals(0, new BigDecimal("2.01").compareTo(dec("payamount", 1)));
    }

    @Test
    void operationsResetPayChangeTypesAndSyncAmountUp() {
        run("open pm_xspurorderbill", "load 1201", "set iscontrolamountup true 1", "set amountup 100 1", "op save");
        assertEquals(0, new BigDecimal(226).compareTo(dec("amountup", 0)));
        assertEquals(0, new BigDecimal(100).compareTo(dec("amountup", 1)));
        run("op submit");
        assertEquals("B", model().getValue("payentrychangetype", 0));
        run("set entrychangetype C 0", "op submit");
        for (DynamicObject pay : rows("purbillentry_pay")) {
            assertEquals("C", pay.getString("payentrychangetype"));
        }
        run("op unaudit");
        for (DynamicObject pay : rows("purbillentry_pay")) {
            assertEquals("B", pay.getString("payentrychangetype"));
        }
    }

    @Test
    void importZeroesCancelledRowsAndRecalculatesAndContractPrepayBlocks() {
        String out = run("import pm_xspurorderbill src/test/resources/data/changebill-import.json");
        assertTrue(out.contains("付款计划预付时点为采购合同不能删行") && out.contains("import cancelled after import"), out);
        DynamicObject bill = DataStore.all("pm_xspurorderbill").stream()
            .filter(b -> "XS-IMP1".equals(b.getString("billno"))).findFirst().orElseThrow();
        DynamicObject cancelled = entries(bill).get(1);
        assertEquals(0, cancelled.getBigDecimal("qty").signum() + cancelled.getBigDecimal("amountandtax").signum());
        DynamicObjectCollection deliver = cancelled.getDynamicObjectCollection("purbillentry_deliver");
        assertEquals(1, deliver.size());
        assertEquals("C", deliver.get(0).getString("delentrychangetype"));
        assertEquals(0, new BigDecimal(226).compareTo(bill.getBigDecimal("totalallamount")));
        assertEquals(0, new BigDecimal("90.4").compareTo(bill.getDynamicObjectCollection("purbillentry_pay").get(0)
            .getBigDecimal("payamount")));
        assertFalse(DataStore.all("pm_xspurorderbill").stream().anyMatch(b -> "XS-IMP2".equals(b.getString("billno"))));
    }

    @Test
    void importRefusedUnlessNewChangeBillEnabled() {
        DataStore.find("bos_billparameter", 1L).set("isenablexspurorderbill", false);
        String out = run("import pm_xspurorderbill src/test/resources/data/changebill-import.json");
        assertTrue(out.contains("启用新采购订单变更单") && !out.contains("imported"), out);
    }
}
