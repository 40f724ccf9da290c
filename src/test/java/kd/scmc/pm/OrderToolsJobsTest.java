/*
 * These tests cover the purchase order's toolbar items, F7 lists, contract pick, pay plan and
 * delivery plan, driven through command lines. They assert on printed text, model values and the
 * forms the view records as shown. Confirm dialogs are answered by a later "confirm Yes" or
 * "confirm No" command. Child form results come back through "close" commands carrying the chosen
 * ids. Before each test, loadGroupData loads this group's data file on top of the example data.
 */
package kd.scmc.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Purchase order tools: line type, pay plan, addresses, F7 filters, contract pick, delivery plan, toolbar. */
class OrderToolsJobsTest extends JobTestSupport {

    @BeforeEach
    void loadGroupData() {
        run("data src/test/resources/data/ordertools.json");
    }

    /**
     * Each argument is "rate/amount" for pay row i in order; for example, "30/300" expects payrate
     * 30 and payamount 300 on row 0. The final row count check makes missing or extra pay rows
     * fail too.
     */
    private void assertPlan(String... rateAmount) {
        for (int i = 0; i < rateAmount.length; i++) {
            String[] pair = rateAmount[i].split("/");
            assertDecimal(pair[0], model().getValue("payrate", i));
            assertDecimal(pair[1], model().getValue("payamount", i));
        }
        assertEquals(rateAmount.length, model().getEntryRowCount("purbillentry_pay"));
    }

    /**
     * Shown forms are kept in show order, so the last one is the newest; this throws if nothing
     * has been shown.
     */
    private FormShowParameter lastForm() {
        List<FormShowParameter> forms = view().getShownForms();
        return forms.get(forms.size() - 1);
    }

    /** Org 1, supplier 2, two rows of line type goods with materials M001 and M002. */
    private void twoRows() {
        // "addrow billentry 2" adds two rows. Both get line type 1, and rows 0 and 1 get materials
        // 1 and 2.
        run("open pm_purorderbill", "set org 1", "set supplier 2", "set biztime 2026-12-01", "addrow billentry 2",
                "set linetype 1 0", "set linetype 1 1", "set material 1 0", "set material 2 1");
    }

    // Switching to a line type outside the material's service attributes asks; No restores, Yes clears.
    @Test
    void lineTypeSwitchAsksThenRestoresOrClears() {
        twoRows();
        // Row 1 gets an expense item so the Yes path below can be seen clearing it.
        run("set expenseitem 1 1");
        // Line type 2 lies outside material 1's service attributes, so a YesNo confirm is printed
        // before anything is cleared.
        String out = run("set linetype 2 0");
        assertTrue(out.contains("confirm (YesNo): 切换“行类型”"), out);
        // No puts line type 1 back and keeps the material.
        run("confirm No");
        assertEquals(1L, value("linetype", 0));
        assertEquals(1L, value("material", 0));
        // Yes keeps line type 2 and clears both the material and the expense item on row 1.
        run("set linetype 2 1", "confirm Yes");
        assertEquals(2L, value("linetype", 1));
        assertNull(model().getValue("material", 1));
        assertNull(model().getValue("expenseitem", 1));
    }

    // Clearing a line type restores it; a line type within the material's service attributes does not ask.
    @Test
    void lineTypeClearedOrMatchingMaterialDoesNotAsk() {
        twoRows();
        // Clearing the line type restores the previous one without printing a confirm.
        String out = run("set linetype null 0");
        assertFalse(out.contains("confirm"), out);
        assertEquals(1L, value("linetype", 0));
        // Material 3 allows line type 2, so the switch goes through without a confirm and the
        // material stays.
        out = run("set material 3 1", "set linetype 2 1");
        assertFalse(out.contains("confirm"), out);
        assertEquals(3L, value("material", 1));
    }

    // The supplier's pay condition PC01 (30% prepay + 70%) gives the plan by rate; total and rate edits recompute it.
    @Test
    void payPlanByRateFollowsTotalAndRates() {
        // Supplier 1 brings PC01, which is by rate: on a total of 1000, 30% gives 300 and 70%
        // gives 700, and row 0 is a prepay row with time point B.
        run("open pm_purorderbill", "set org 1", "set supplier 1", "set totalallamount 1000");
        assertEquals(Boolean.TRUE, model().getValue("ispayrate"));
        assertPlan("30/300", "70/700");
        assertEquals(Boolean.TRUE, model().getValue("isprepay", 0));
        assertEquals("B", model().getValue("pretimepoint", 0));
        // A rate edit recomputes only its own row's amount (40% of 1000 = 400). The other row
        // stays at 70, even though the rates now sum to 110.
        run("set payrate 40 0");
        assertPlan("40/400", "70/700");
        run("set payrate 60 1");
        assertPlan("40/400", "60/600");
        // by rate, an amount edit is recomputed from the rate
        run("set payamount 500 1");
        // The typed 500 is replaced by 60% of 1000 = 600.
        assertPlan("40/400", "60/600");
        // Unticking prepay clears the time point and locks it; ticking it again brings back B.
        run("set isprepay false 0");
        assertEquals("", model().getValue("pretimepoint", 0));
        assertFalse(view().isEnabled("pretimepoint", 0));
        run("set isprepay true 0");
        assertEquals("B", model().getValue("pretimepoint", 0));
    }

    // PC02 gives amounts (200 prepay + 800) and a pay dimension: the plan is kept by amount, rates follow.
    @Test
    void payPlanByAmountKeepsAmountsAndFillsDimension() {
        // Pay condition 901 is by amount (ispayrate false), fills payment dimension 1 and gives
        // 200 and 800, which are 20% and 80% of 1000.
        run("open pm_purorderbill", "set org 1", "set totalallamount 1000", "set paycondition 901");
        assertEquals(Boolean.FALSE, model().getValue("ispayrate"));
        assertEquals(1L, value("paydimension", 0));
        assertPlan("20/200", "80/800");
        // By amount, the amounts stay fixed and the rates follow the new total: 200/2000 = 10 and
        // 800/2000 = 40.
        run("set totalallamount 2000");
        assertPlan("10/200", "40/800");
        // An amount edit recomputes its rate: 1200/2000 = 60.
        run("set payamount 1200 1");
        assertPlan("10/200", "60/1200");
        // another condition replaces the rows; the dimension already chosen stays
        run("set paycondition 1");
        // PC01's rates are applied on the current total of 2000: 30% gives 600 and 70% gives 1400.
        assertPlan("30/600", "70/1400");
        assertEquals(1L, value("paydimension", 0));
    }

    // A copied order re-applies its pay condition: the stale 100% row of order 901 becomes 30/70 of 500.
    @Test
    void copiedOrderReappliesPayCondition() {
        // The copy of order 901 has a total of 500, so PC01 gives 150 and 350.
        run("open pm_purorderbill", "copy 901");
        assertPlan("30/150", "70/350");
        assertEquals("B", model().getValue("pretimepoint", 0));
    }

    // The address click opens the address F7 of the supplier; choosing one writes its text.
    @Test
    void addressClickOpensF7AndChoiceWritesText() {
        run("open pm_purorderbill");
        // Without an org, clicking the address only prints a notice and shows no form.
        String out = run("click address");
        assertTrue(out.contains("请选择采购组织。"), out);
        assertTrue(view().getShownForms().isEmpty());
        run("set org 1", "set supplier 2");
        // The provider address needs a providing supplier, which is still empty here.
        out = run("click provideraddress");
        assertTrue(out.contains("请选择供货供应商。"), out);
        out = run("click address");
        // The address F7 lists only valid addresses of supplier 2.
        assertTrue(out.contains("form shown: bd_address list of bd_address filters [supplierid in 2, invalid = false]"), out);
        // Each F7 choice writes the chosen address's text into the matching text field.
        run("set addressf7 901", "set providersupplier 1", "click provideraddress", "set provideraddressf7 1");
        assertEquals("9 Mill Lane", model().getValue("address"));
        assertEquals("1 Harbour Rd", model().getValue("provideraddress"));
    }

    // Each F7 lists what its filter lets through.
    @Test
    void f7FiltersLimitTheLists() {
        twoRows();
        // Row 0 gets the values that the location, owner and WBS filters depend on.
        run("set entryrecorg 1 0", "set warehouse 902 0", "set ownertype bos_org 0", "set project 902 0");
        String out = run("f7 supplier", "f7 location 0", "f7 owner 0", "f7 addressf7", "f7 pricelist", "f7 material 0",
                "f7 configuredcode 1", "f7 wbs 0", "f7 entrysettleorg 0", "f7 paydimension", "f7 paycondition");
        // Each entry pairs the entity and filter an F7 printed with the ids it listed; the address
        // F7 is checked only by its listed ids, which end the line.
        for (String listed : new String[]{"f7 bd_supplier filters [purchasehold = false] lists [1, 2]",
                "f7 bd_location filters [id in [902]] lists [902]", "f7 bos_org filters [id in [2, 1]] lists [1, 2]",
                "lists [901]\n", "f7 pm_purpricelist filters [id in [901, 902]] lists [901, 902]",
                "f7 bd_materialpurchaseinfo filters [masterid in [1, 3]] lists [1, 3]",
                "f7 bd_configuredcode filters [material = 2] lists [902]", "f7 bd_wbs filters [project = 902] lists [902]",
                "f7 bd_paydimension filters [status = C and (enable = 1) and (ispay = true)] lists [1]"}) {
            assertTrue(out.contains(listed), listed + " in " + out);
        }
        // The pay condition list is checked only by the end of its filter and its result, 1 and
        // 901.
        assertTrue(out.contains("orderbill = true)))] lists [1, 901]"), out);
        // without material control (org 2) the material list is open
        out = run("set org 2", "f7 material 0");
        assertTrue(out.contains("f7 bd_materialpurchaseinfo filters [] lists [1, 2, 3]"), out);
    }

    // F7s are cancelled with a notice when org, supplier, receiving org or material is missing.
    @Test
    void f7CancelledWhenPrerequisiteMissing() {
        run("open pm_purorderbill", "addrow billentry");
        String out = run("f7 material 0");
        // The material F7 needs a purchasing org first and is cancelled with a notice.
        assertTrue(out.contains("f7 cancelled") && out.contains("请选择采购组织。"), out);
        run("set org 1");
        // Each pair holds an F7 command and the notice it must print. The location F7 without a
        // warehouse is checked only for the cancel.
        String[][] cases = {{"f7 pricelist", "请选择订货供应商。"}, {"f7 addressf7", "请选择订货供应商。"},
                {"f7 provideraddressf7", "请选择供货供应商。"}, {"f7 warehouse 0", "请选择收货组织。"},
                {"f7 configuredcode 0", "请选择物料信息。"}, {"f7 location 0", "f7 cancelled"}};
        for (String[] c : cases) {
            out = run(c[0]);
            assertTrue(out.contains("f7 cancelled") && out.contains(c[1]), c[0] + ": " + out);
        }
    }

    // The contract list is filtered to usable contracts; one chosen row writes price, tax rate and contract.
    @Test
    void contractPickWritesPriceTaxAndContract() {
        twoRows();
        // With istax on, the contract price is written as the tax-inclusive price. Clicking the
        // contract number shows the contract list.
        run("set istax true", "focus billentry 0", "click conbillnumber");
        ListShowParameter list = (ListShowParameter) lastForm();
        List<Object> ids = new ArrayList<>();
        // The list's own filters are run against the store to see which contracts they let
        // through: 901 and 902.
        for (DynamicObject contract : BusinessDataServiceHelper.load("conm_purcontract", null,
                list.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
            ids.add(contract.getPkValue());
        }
        assertEquals(List.of(901L, 902L), ids);
        // The result [[901,9011]] picks contract 901's row 9011. It writes price 20.34, tax rate
        // 1, the contract number, row id and entity.
        run("close conmBill [[901,9011]]");
        assertDecimal("20.34", model().getValue("priceandtax", 0));
        assertEquals(1L, value("taxrateid", 0));
        assertEquals("CT-001", model().getValue("conbillnumber", 0));
        assertEquals(9011L, model().getValue("conbillentryid", 0));
        assertEquals("conm_purcontract", model().getValue("conbillentity", 0));
    }

    // A contract chosen without its row where several rows fit the material warns and writes nothing; no choice does nothing.
    @Test
    void contractPickWithSeveralMatchingRowsWarns() {
        twoRows();
        run("focus billentry 0", "click conbillnumber");
        // [902] comes without a row id while several rows of 902 fit the material, so a warning is
        // printed and conbillid stays 0. The empty result changes nothing.
        String out = run("close conmBill [902]", "close conmBill []");
        assertTrue(out.contains("请选择单行数据。"), out);
        assertEquals(0L, model().getValue("conbillid", 0));
        // Here istax was never set, so row 9021's price lands in price, as 17.
        run("close conmBill [[902,9021]]");
        assertDecimal("17", model().getValue("price", 0));
        assertEquals(902L, model().getValue("conbillid", 0));
    }

    // Rows lacking unit, qty or date are listed; complete rows get one plan row; existing plans ask first.
    @Test
    void deliveryPlanGeneration() {
        twoRows();
        // Row 0 is complete while row 1 lacks unit, quantity and date. Both are selected, so the
        // second row is reported as incomplete.
        run("set unit 2 0", "set qty 10 0", "set deliverdate 2026-12-20 0", "select billentry 0,1");
        String out = run("item tbmainentry gendeliverplan");
        assertTrue(out.contains("物料明细第2行的物料编码、计量单位、数量和交货日期存在空值。"), out);
        // With row 1 completed, it gets one plan row with quantity 5, unit 1 and change type B.
        run("set unit 1 1", "set qty 5 1", "set deliverdate 2026-12-22 1", "item tbmainentry gendeliverplan");
        DynamicObject plan = model().getEntryEntity("billentry").get(1).getDynamicObjectCollection("purbillentry_deliver").get(0);
        assertDecimal("5", plan.getBigDecimal("planqty"));
        assertEquals(1L, plan.getDynamicObject("planunit").getPkValue());
        assertEquals("B", plan.getString("delentrychangetype"));
        run("set qty 12 0", "select billentry 0");
        // Row 0 already has a plan, so a confirm is shown; No keeps the existing plan.
        out = run("item tbmainentry gendeliverplan", "confirm No");
        assertTrue(out.contains("物料明细第1行已存在交货计划。"), out);
        // Yes replaces row 0's plan with a single row for the new quantity 12.
        run("item tbmainentry gendeliverplan", "confirm Yes");
        assertEquals(1, model().getEntryEntity("billentry").get(0).getDynamicObjectCollection("purbillentry_deliver").size());
        assertDecimal("12", model().getEntryEntity("billentry").get(0)
                .getDynamicObjectCollection("purbillentry_deliver").get(0).getBigDecimal("planqty"));
    }

    // Logistics (new or edit), execution report, price history (selection and date required), gated items.
    @Test
    void otherToolbarItems() {
        run("open pm_purorderbill");
        Toolbar deliver = view().getControl("toolbar_deliver");
        Toolbar main = view().getControl("tbmainentry");
        // itemClick returns false for gated items: adding a plan row needs a focused material row,
        // and draw needs an org.
        assertFalse(deliver.itemClick("addrow_deliver"));
        assertFalse(main.itemClick("draw"));
        String out = run("set org 1", "item tbmainentry bar_logistics");
        // On an unsaved bill, logistics opens a new record with id 0.
        assertTrue(out.contains("form shown: pm_logisticsinfo {id=0, billno=} ADDNEW"), out);
        assertTrue(main.itemClick("draw"));
        run("load 1001");
        // After load 1001, logistics opens for edit and price history without a selected row
        // prints a notice. The execution report is filtered to bill 1001.
        out = run("item tbmainentry bar_logistics", "item tbmainentry biz_hispricequery", "item tbmainentry biz_billexecquery");
        assertTrue(out.contains("form shown: pm_logisticsinfo EDIT id 1001"), out);
        assertTrue(out.contains("请选择有效的物料明细分录行。"), out);
        ReportShowParameter exec = (ReportShowParameter) lastForm();
        assertEquals("pm_purorderbillrpt_new", exec.getFormId());
        assertEquals(List.of(1001L), exec.getQueryParam().getFilter().getFilterItems().get("selectbill"));
        // With row 0 selected, the price history report is filtered to its material 1.
        run("select billentry 0", "item tbmainentry biz_hispricequery");
        ReportShowParameter history = (ReportShowParameter) lastForm();
        assertEquals("pur_historicalprice_new", history.getFormId());
        assertEquals(List.of(1L), history.getQueryParam().getFilter().getFilterItems().get("materialfield"));
        // Price history also needs the order date, so clearing it gives a notice.
        out = run("set biztime null", "item tbmainentry biz_hispricequery");
        assertTrue(out.contains("请录入“订单日期”。"), out);
        run("focus billentry 0");
        assertTrue(deliver.itemClick("addrow_deliver"));
    }
}
