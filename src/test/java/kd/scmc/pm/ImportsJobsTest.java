/*
 * Imports orders and purchase applications from JSON through the runner, both as file imports
 * checked bill by bill and as API calls that skip some checks, and reads the completed bill back
 * from the model. importJson writes JSON text to a temporary file first, so single bills can be
 * built inline from the ORG1 and PO_STD fragments. After an import the model holds the last bill
 * taken in, and v formats values as the runner prints them, references as number#id. The last test
 * saves a converted order with ctsave and checks what its save fills in.
 */
package kd.scmc.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.runner.Runner;

/** Order import and API, application import, save hook of converted orders. */
class ImportsJobsTest extends JobTestSupport {

    private static final String DATA = "src/test/resources/data/";

    /**
     * JSON fragment for an org reference looked up by number; the trailing comma lets it be
     * concatenated before other fields.
     */
    private static final String ORG1 = "\"org\":{\"importprop\":\"number\",\"number\":\"ORG1\"},";

    /**
     * Bill type reference by number, concatenated the same way.
     */
    private static final String PO_STD = "\"billtype\":{\"importprop\":\"number\",\"number\":\"PO-STD\"},";

    /**
     * JUnit gives each test its own temporary directory.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void ownData() {
        run("data " + DATA + "imports.json");
    }

    private String importJson(String form, String json) throws IOException {
        // Every call overwrites the same bills.json, so each import reads only the latest text.
        Path file = Files.writeString(dir.resolve("bills.json"), json);
        return run("import " + form + " " + file);
    }

    private String v(String key) {
        // Formats through the runner so values compare as the text the runner prints.
        return Runner.format(model().getValue(key));
    }

    private String v(String key, int row) {
        return Runner.format(model().getValue(key, row));
    }

    @Test
    void orderFileImportRefusesBadBillsAndCompletesTheGoodOne() {
        // The file holds several bills, each failing a different check; only one is imported.
        String out = run("import pm_purorderbill " + DATA + "imports-order.json");
        assertTrue(out.contains("第1行委外直送为“是”，请填写委外加工商。"), out);
        assertTrue(out.contains("采购组织“ORG2”不在用户权限范围内。"), out);
        assertTrue(out.contains("采购组织“2”不在用户权限范围内。"), out);
        assertTrue(out.contains("订货供应商“SUP4”不在该采购组织的使用范围内。"), out);
        assertTrue(out.contains("单据类型不符，无法导入。"), out);
        assertTrue(out.contains("供货供应商“SUP3”没有供货职能，不允许导入。"), out);
        assertTrue(out.contains("订货供应商“SUP2”不是可VMI的供应商。"), out);
        assertTrue(out.contains("业务员“OP9”不在该采购组织的使用范围内。"), out);
        // One bill fails on a property bd_operator does not have.
        assertTrue(out.contains("import failed: No property 'operatornumber' on bd_operator"), out);
        // Splitting on the marker gives n + 1 parts for n matches, so exactly one bill was
        // imported.
        assertEquals(1, out.split("imported pm_purorderbill").length - 1, out);
        // defaults: creation type, status, operator and group found by the operator, dept of its user
        assertEquals("1", v("billcretype"));
        assertEquals("A", v("billstatus"));
        assertEquals("OP2#102", v("operator"));
        assertEquals("OG2#2", v("operatorgroup"));
        assertEquals("DEPT1#3", v("dept"));
        assertEquals("110#1", v("biztype"));
        assertEquals("CNY#1", v("settlecurrency"));
        assertEquals("1", v("exchangerate"));
        assertEquals("SUP1#1", v("providersupplier"));
        assertEquals("010#1", v("linetype", 0));
        assertEquals("ORG1#1", v("owner", 0));
        assertEquals("2026-12-01", v("deliverdate", 0));
        assertEquals("2026-12-24", v("deliverdate", 1));
        // units, quantities and receive limits (10 BOX = 120 PCS, +10 % / -5 %)
        assertEquals("PCS#1", v("baseunit", 0));
        // 10 boxes × 12 = 120 base; limits 10 × 1.1 = 11 and 10 × 0.95 = 9.5, in base 132 and 114.
        assertEquals("120", v("baseqty", 0));
        assertEquals("11", v("receiveqtyup", 0));
        assertEquals("9.5", v("receiveqtydown", 0));
        assertEquals("132", v("receivebaseqtyup", 0));
        assertEquals("114", v("receivebaseqtydown", 0));
        assertEquals("5", v("receivebaseqtyup", 1));
        // tax rate, amounts, discount clamped to 100, totals and the supplier's pay plan
        assertEquals("13", v("taxrate", 0));
        // Row 0 net 200 at 13 % gives 226 total and 26 tax; row 1 is fully discounted and adds
        // nothing.
        assertEquals("200", v("amount", 0));
        assertEquals("100", v("discountrate", 1));
        assertEquals("0", v("amountandtax", 1));
        assertEquals("226", v("totalallamount"));
        assertEquals("26", v("totaltaxamount"));
        assertEquals("PC01#1", v("paycondition"));
        // The pay condition splits 226 into 30 % = 67.8 and 70 % = 158.2.
        assertEquals("67.8", v("payamount", 0));
        assertEquals("B", v("pretimepoint", 0));
        assertEquals("158.2", v("payamount", 1));
    }

    @Test
    void orderApiCallIsCompletedByTheHelper() throws IOException {
        String out = run("import pm_purorderbill " + DATA + "imports-order-api.json");
        assertTrue(out.contains("imported pm_purorderbill"), out);
        // The API bill gets no creation type, unlike the file import's 1.
        assertEquals("", v("billcretype"));
        assertEquals("A", v("billstatus"));
        assertEquals("M001#1", v("materialmasterid", 0));
        assertEquals("Bolt", v("materialname", 0));
        assertEquals("24", v("baseqty", 0));
        assertEquals("BOX#2", v("auxunit", 0));
        assertEquals("2", v("auxqty", 0));
        assertEquals("bd_supplier", v("ownertype", 0));
        assertEquals("SUP1#1", v("owner", 0));
        assertEquals("45.2", v("totalallamount"));
        // The first pay row is 30 % of 45.2 = 13.56.
        assertEquals("13.56", v("payamount", 0));
        // the supplier's pay condition only when it is for orders or has a pay dimension, which the bill takes
        // an API bill is not skipped: the form handles its istax change
        out = importJson("pm_purorderbill", "[{\"org\":{\"number\":\"ORG1\"},\"supplier\":{\"number\":\"SUP5\"},"
                + "\"isintax\":true}]");
        // SUP5's pay condition is neither for orders nor has a pay dimension, so it is not taken.
        assertEquals("", v("paycondition"));
        // The form's istax handling runs for the API bill and enables taxamount.
        assertTrue(out.contains("enabled taxamount"), out);
        // SUP6 brings its pay dimension and its deliver supplier SUP1.
        importJson("pm_purorderbill", "[{\"org\":{\"number\":\"ORG1\"},\"supplier\":{\"number\":\"SUP6\"}}]");
        assertEquals("PD01#1", v("paydimension"));
        assertEquals("SUP1#1", v("providersupplier"), "SUP6's deliver supplier");
        // an API call keeps the org check but skips the bill type and supplier checks
        out = importJson("pm_purorderbill", "[{\"org\":{\"number\":\"ORG2\"}},"
                + "{\"org\":{\"number\":\"ORG1\"},\"billtype\":{\"number\":\"PA-STD\"},\"supplier\":{\"number\":\"SUP3\"}}]");
        assertTrue(out.contains("采购组织“ORG2”不在用户权限范围内。"), out);
        assertFalse(out.contains("单据类型不符"), out);
        // Bill type PA-STD and SUP3 pass unchecked, and SUP3 becomes the provider.
        assertEquals("SUP3#3", v("providersupplier"));
    }

    @Test
    void orderImportWithInputAmountRefusesRowsThatCannotBeBackCalculated() throws IOException {
        // Row 0 has a 100 rate discount and row 1 no quantity, so neither price can come from its
        // total and the import is cancelled.
        String out = importJson("pm_purorderbill", "[{" + ORG1 + "\"inputamount\":true,\"istax\":true,\"billentry\":["
                + "{\"material\":{\"importprop\":\"number\",\"number\":\"M002\"},\"qty\":2,\"amountandtax\":20,"
                + "\"discounttype\":\"A\",\"discountrate\":100},"
                + "{\"material\":{\"importprop\":\"number\",\"number\":\"M002\"},\"amountandtax\":5}]}]");
        assertTrue(out.contains("import cancelled after import"), out);
        assertTrue(out.contains("0,0=[单位折扣(率)为100，无法反算价格，请修改。]"), out);
        assertTrue(out.contains("1,0=[数量为0，无法反算价格，请修改。]"), out);
    }

    @Test
    void orderImportChecksAuxiliaryPropertyValues() throws IOException {
        // Template whose %s is the auxpty object; five bills each try one property value.
        String bill = "{" + ORG1 + PO_STD + "\"billentry\":[{\"material\":{\"importprop\":\"number\",\"number\":\"M001\"},"
                + "\"auxpty\":{%s}}]}";
        String out = importJson("pm_purorderbill", "[" + String.join(",",
                String.format(bill, "\"Color\":\"Crimson\""), String.format(bill, "\"Length\":\"abc\""),
                String.format(bill, "\"Length\":\"150\""), String.format(bill, "\"Length\":\"12.34\""),
                String.format(bill, "\"Length\":\"12.5\",\"Color\":\"Red\"")) + "]");
        // Crimson is too long, abc not numeric, 150 out of range and 12.34 of wrong precision;
        // only 12.5 with Red passes.
        assertTrue(out.contains("物料“Bolt”的辅助属性值“Crimson”字符大小超过值最大长度"), out);
        assertTrue(out.contains("辅助属性值“abc”不是数字类型"), out);
        assertTrue(out.contains("辅助属性值“150”不在设置的值域范围"), out);
        assertTrue(out.contains("辅助属性值“12.34”与辅助属性定义“Length”设置的精度不符"), out);
        assertEquals(1, out.split("imported pm_purorderbill").length - 1, out);
    }

    @Test
    void orderImportInSettlementCurrencyTakesTheTableRate() throws IOException {
        // USD settlement at table rate 7 keeps local CNY: 2 × 10 = 20 in USD and 140 in local
        // amount.
        importJson("pm_purorderbill", "[{" + ORG1 + "\"settlecurrency\":{\"importprop\":\"number\",\"number\":\"USD\"},"
                + "\"biztime\":\"2026-12-01\",\"istax\":true,\"billentry\":[{\"material\":{\"importprop\":\"number\","
                + "\"number\":\"M002\"},\"qty\":2,\"priceandtax\":10}]}]");
        assertEquals("CNY#1", v("currency"));
        assertEquals("7", v("exchangerate"));
        assertEquals("20", v("amountandtax", 0));
        assertEquals("140", v("curamountandtax", 0));
    }

    @Test
    void applyFileImportRefusesBadBillsAndCompletesTheGoodOne() {
        // Same pattern for applications: several refused bills and one imported.
        String out = run("import pm_purapplybill " + DATA + "imports-apply.json");
        assertTrue(out.contains("申请组织“ORG2”不在用户权限范围内。"), out);
        assertTrue(out.contains("申请组织“2”不在用户权限范围内。"), out);
        assertTrue(out.contains("单据类型不符，无法导入。"), out);
        assertTrue(out.contains("供应商“SUP4”不在该采购组织的使用范围内。"), out);
        assertTrue(out.contains("供应商“SUP2”不属于“可VMI”的供应商。"), out);
        assertEquals(1, out.split("imported pm_purapplybill").length - 1, out);
        assertEquals("1", v("billcretype"));
        assertEquals("A", v("billstatus"));
        assertEquals("110#1", v("biztype"));
        assertEquals("CNY#1", v("currency"));
        assertEquals("010#1", v("linetype", 0));
        assertEquals("Bolt", v("materialname", 0));
        assertEquals("24", v("baseqty", 0));
        assertEquals("2", v("auxqty", 0));
        // 2 boxes are 24 base; net 40 with 13 % tax gives 45.2.
        assertEquals("40", v("amount", 0));
        assertEquals("45.2", v("amountandtax", 0));
        assertEquals("56.59", v("totalallamount"));
        // buyer of the material's purchase info, buyer of its material group, given buyer with its group
        assertEquals("OP1#1", v("entryoperator", 0));
        assertEquals("OG1#1", v("entryoperatorgroup", 0));
        assertEquals("OP2#102", v("entryoperator", 1));
        assertEquals("OG2#2", v("entryoperatorgroup", 1));
        assertEquals("OP2#102", v("entryoperator", 2));
        assertEquals("OG2#2", v("entryoperatorgroup", 2));
    }

    @Test
    void applyApiCallIsCompletedByTheHelper() {
        // The API application likewise gets no creation type and is completed with master id,
        // quantities and totals.
        run("import pm_purapplybill " + DATA + "imports-apply-api.json");
        assertEquals("", v("billcretype"));
        assertEquals("A", v("billstatus"));
        assertEquals("CNY#1", v("currency"));
        assertEquals("M001#1", v("materialmasterid", 0));
        assertEquals("24", v("baseqty", 0));
        assertEquals("2", v("auxqty", 0));
        assertEquals("45.2", v("totalallamount"));
    }

    @Test
    void ctSaveCompletesTheConvertedOrder() {
        // ctsave on converted order 1101 fills status, currency, master id, base quantity 60 and
        // owner.
        String out = run("ctsave pm_purorderbill 1101");
        assertTrue(out.contains("billstatus = A"), out);
        assertTrue(out.contains("currency = CNY#1"), out);
        assertTrue(out.contains("billentry[0].materialmasterid = M001#1"), out);
        assertTrue(out.contains("billentry[0].baseqty = 60"), out);
        assertTrue(out.contains("billentry[0].owner = ORG1#1"), out);
        // amounts stay as converted; the pay plan follows the supplier's pay condition
        assertTrue(out.contains("billentry[0].amountandtax = 113"), out);
        assertTrue(out.contains("billentry[0].price = 0"), out);
        // The pay rows are 30 % and 70 % of 113: 33.9 and 79.1.
        assertTrue(out.contains("purbillentry_pay[0].payamount = 33.9"), out);
        assertTrue(out.contains("purbillentry_pay[1].payamount = 79.1"), out);
    }
}
