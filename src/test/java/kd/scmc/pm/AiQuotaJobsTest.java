/*
 * Drives the price assistant on the order and application forms and the purchase quota push form
 * through runner command lines, then checks visible controls, runner output and the filled quota
 * result entries. Every test starts from the data set loaded in loadData, so ids such as 1001,
 * 7001, 7101 and 7201 refer to records in that file. The assistant tests follow a button order:
 * open a bill, load it, press price_analyze or analyze_refresh, then analyze_end, each step
 * checked against the visibility the one before left. The quota tests open the push form with
 * pattern B and read the rows of resultentryentity.
 */
package kd.scmc.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;

/** Price assistant and purchase quota. */
class AiQuotaJobsTest extends JobTestSupport {

    /**
     * Shared prefix for the quota form; only pattern B fills results, as
     * otherQuotaPatternDoesNothing shows with A, and the trailing space lets callers append scheme
     * and entry id parameters directly.
     */
    private static final String QUOTA = "open pm_purquotapushorder quotaPattern=B ";

    @BeforeEach
    void loadData() {
        // Reloading before each test keeps the tests independent of one another's edits and of run
        // order.
        run("data src/test/resources/data/aiquota.json");
    }

    private boolean collapsed() {
        // Reads the split panel state from the view so tests can tell whether the assistant area
        // is folded away; the cast requires splitpanelap1 to be a Container.
        return ((Container) view().getControl("splitpanelap1")).getCollapse();
    }

    @Test
    void bindGivesEmptyListHidesAssistantButtonsAndCollapses() {
        // Both bill forms share the same bind behaviour, so one loop checks them against the same
        // expectations.
        for (String form : new String[] {"pm_purorderbill", "pm_purapplybill"}) {
            String out = run("open " + form);
            // On open the client side is called with an empty list argument, which the output
            // shows as [[{}]].
            assertTrue(out.contains("client call fi_ai_price_analyze.priceAnalyze[[{}]]"), out);
            assertTrue(view().isVisible("price_analyze") && view().isVisible("addrow"), out);
            assertFalse(view().isVisible("analyze_refresh") || view().isVisible("analyze_end"), out);
            assertFalse(view().isVisible("tabpageap2"), out);
            assertTrue(collapsed(), out);
        }
    }

    @Test
    void analyzeStopsAtLicenceAndEndRestoresButtons() {
        // Order 1001 is loaded first because the analysis acts on the bill shown.
        run("open pm_purorderbill", "load 1001");
        String out = run("op price_analyze");
        assertTrue(out.contains("failed: kd.bos.exception.KDBizException: 没有“采购价格助手”许可"), out);
        // The licence check fails before the client call, so priceAnalyze must not appear anywhere
        // in the output.
        assertFalse(out.contains("priceAnalyze"), out);
        // Even after the failure the buttons are in the analysing state: gainprice and
        // price_analyze hidden, refresh and end shown.
        assertFalse(view().isVisible("gainprice") || view().isVisible("price_analyze"), out);
        assertTrue(view().isVisible("analyze_refresh") && view().isVisible("analyze_end"), out);

        // analyze_end reverses that switch and collapses the split panel again.
        out = run("op analyze_end");
        assertTrue(view().isVisible("gainprice") && view().isVisible("price_analyze"), out);
        assertFalse(view().isVisible("analyze_refresh") || view().isVisible("analyze_end"), out);
        assertTrue(out.contains("collapsed splitpanelap1"), out);
    }

    @Test
    void refreshOnApplicationAlsoStopsAtLicence() {
        // Refresh goes through the same licence check as analyze, here on application 7001.
        String out = run("open pm_purapplybill", "load 7001", "op analyze_refresh");
        assertTrue(out.contains("KDBizException: 没有“采购价格助手”许可"), out);
        // With the check failed, the quote control stays hidden and the panel is never expanded.
        assertFalse(view().isVisible("quote"), out);
        assertTrue(view().isVisible("analyze_end"), out);
        assertFalse(out.contains("expanded"), out);
    }

    @Test
    void changeSelectRowSelectsTheRowWithThatId() {
        // 7102 is the id of the second billentry row of application 7001, so the selection is row
        // index 1 and focus moves there.
        String out = run("open pm_purapplybill", "load 7001", "custom analyzeChangeSelectRow 7102");
        assertTrue(out.contains("selected billentry rows [1] focus 1"), out);
        // an id no row has selects nothing
        out = run("custom analyzeChangeSelectRow 9999");
        // No selection line appears at all, not even an empty one.
        assertFalse(out.contains("selected"), out);
    }

    @Test
    void quotaSplitsOpenBaseQuantityAmongSuppliers() {
        // Scheme 7201 over application entries 7101 and 7102 yields two result rows.
        String out = run(QUOTA + "quotascheme=7201 entryid=[7101,7102]");
        DynamicObjectCollection rows = model().getEntryEntity("resultentryentity");
        assertEquals(2, rows.size(), out);
        // 120 PCS less 20 carried into orders: SUP1 60 % first, SUP2 40 %, in boxes of 12
        Object[][] expected = {{1, 1L, "60", "5", "2", 2L, 7412L}, {2, 2L, "40", "3.33", "0.5", 1L, 7411L}};
        for (int i = 0; i < 2; i++) {
            DynamicObject row = rows.get(i);
            assertEquals(expected[i][0], row.get("supplyrank"));
            assertEquals(expected[i][1], row.getDynamicObject("resultsupplier").getPkValue());
            assertDecimal((String) expected[i][2], row.getBigDecimal("quotarate"));
            assertDecimal((String) expected[i][3], row.getBigDecimal("allotqty"));
            assertDecimal((String) expected[i][4], row.getBigDecimal("packingqty"));
            assertEquals(expected[i][5], row.get("packagebatchqty"));
            assertEquals(expected[i][6], row.get("purquotaentryid"));
            // Both rows carry the same source figures: 100 open base units and their 100 / 12 =
            // 8.33 boxes, plus the same quota, rule and source ids.
            assertDecimal("8.33", row.getBigDecimal("quotaqty"));
            assertDecimal("100", row.getBigDecimal("baseqty"));
            assertEquals(7401L, row.getDynamicObject("purquotanum").getPkValue());
            assertEquals(7301L, row.getDynamicObject("quotacalrule").getPkValue());
            assertEquals(7001L, row.get("srcbillid"));
            assertEquals(7101L, row.get("srcbillentryid"));
        }
        assertDecimal("50", rows.get(0).getBigDecimal("maxbillqty"));
        // The label sums up how many of the selected entries were split and into how many rows.
        assertEquals("按照配额计算，选中的2行采购申请单分录中有2行被拆分为2行。",
            ((Label) view().getControl("labelap")).getText());
        // Pattern B also hides the quotatype field.
        assertTrue(out.contains("hidden quotatype"), out);
        // a scheme that does not match on the material still shows it on the result rows
        out = run(QUOTA + "quotascheme=7203 entryid=[7101]");
        assertEquals(1L, model().getEntryEntity("resultentryentity").get(0).getDynamicObject("resultmaterial").getPkValue(), out);
    }

    @Test
    void schemeWithoutMatchKeysGivesNotice() {
        // Scheme 7202 has no match keys, so a notice is shown and no rows are filled.
        String out = run(QUOTA + "quotascheme=7202 entryid=[7101]");
        assertTrue(out.contains("notice: 未找到配额应用方案或者匹配条件为空。"), out);
        assertEquals(0, model().getEntryEntity("resultentryentity").size());
    }

    @Test
    void failedQuotaServiceShowsItsDetailAndFillsNothing() {
        // the only quota of M002 expired in 2021
        String out = run(QUOTA + "quotascheme=7201 entryid=[7102]");
        // The notice names entry 7102, for which no quota definition matched.
        assertTrue(out.contains("notice: 所选数据（7102）未找到匹配的采购配额定义。"), out);
        assertEquals(0, model().getEntryEntity("resultentryentity").size());
        // The summary label stays unset rather than being given text.
        assertNull(((Label) view().getControl("labelap")).getText());
    }

    @Test
    void otherQuotaPatternDoesNothing() {
        // Pattern A gets the same scheme and entry, yet nothing is hidden, no notice appears and
        // no rows are filled.
        String out = run("open pm_purquotapushorder quotaPattern=A quotascheme=7201 entryid=[7101]");
        assertFalse(out.contains("hidden") || out.contains("notice"), out);
        assertEquals(0, model().getEntryEntity("resultentryentity").size());
    }
}
