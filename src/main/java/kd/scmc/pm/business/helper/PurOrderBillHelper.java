/*
 * Fills in purchase orders that arrive without the form, so they can be saved with the defaults a
 * file import would give them. completeBillInfo walks each bill once and writes into it in place.
 * It first sets the header's status, date, biz type and currencies, then takes the related
 * suppliers and pay condition from the ordering supplier, then completes every entry row,
 * optionally recalculates amounts, and last rebuilds the pay plan from the header total. The bill
 * is the only state the steps share, so their order matters: biztime, for example, feeds both the
 * rate date and the row delivery dates.
 */
package kd.scmc.pm.business.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.enums.ExchangeTypeEnum;
import kd.scmc.pm.enums.OwnerTypeEnum;
import kd.scmc.pm.enums.StatusEnum;

/**
 * Purchase order look-ups and the completion of orders made without the form (by an API call or a
 * conversion), which get the same defaults the file import sets.
 */
public class PurOrderBillHelper {

    /**
     * The pay plan field keys of an order-like bill, as the pay plan helpers read them: the plan
     * entry, its rate, amount and prepay fields, the by-rate switch, the total, the pay condition,
     * the settlement currency and, on the change bill, the pay row change type.
     */
    public static Map<String, String> getPayPlanCommonText(String entityId) {
        // Keys are the logical names the pay plan helpers look up and values are this bill's field
        // names; a capacity of 16 holds all nine entries without a resize.
        Map<String, String> keys = new HashMap<>(16);
        keys.put("entry", "purbillentry_pay");
        keys.put("rate", "payrate");
        keys.put("amount", "payamount");
        keys.put("prepay", "isprepay");
        keys.put("byrate", "ispayrate");
        keys.put("total", "totalallamount");
        keys.put("condition", "paycondition");
        keys.put("currency", "settlecurrency");
        // completeBillInfo always asks with pm_purorderbill, so the map it passes never holds this
        // key.
        if ("pm_xspurorderbill".equals(entityId)) {
            keys.put("changetype", "payentrychangetype");
        }
        return keys;
    }

    /** Completes bills about to be saved by a conversion; their amounts stay as converted. */
    public static void completeBillInfo(List<DynamicObject> bills) {
        // calcAmount is false here, so prices and amounts from the conversion are kept and only
        // the pay plan is rebuilt from the existing total.
        completeBillInfo(bills, false);
    }

    /**
     * Fills what each bill lacks: status, business date, biz type and line type defaults, currencies,
     * rate table and exchange rate, related suppliers, owners, delivery date, material master and name,
     * base and auxiliary units and quantities, tax rate and receive limits of uncontrolled rows, the pay condition
     * of the supplier (as the file import takes it), its pay dimension and the pay plan. With calcAmount the
     * amounts and header totals are calculated forward first.
     */
    public static void completeBillInfo(List<DynamicObject> bills, boolean calcAmount) {
        // Each bill is completed on its own and written in place; nothing is returned.
        for (DynamicObject bill : bills) {
            DynamicObject org = bill.getDynamicObject("org");
            // Without an org the bill is left exactly as given, so not even its status or date is
            // filled.
            if (org == null) {
                continue;
            }
            // The date is set first because completeCurrency copies it into the rate date and each
            // row copies it into its delivery date.
            if (bill.getDate("biztime") == null) {
                bill.set("biztime", new Date());
            }
            // Must run before biztype is read on the next line, since it may fill the biz type
            // from the bill type; the line type it returns is used only for rows without one.
            Long lineTypeId = completeStatusAndBizType(bill, "pm_purorderbill");
            DynamicObject bizType = bill.getDynamicObject("biztype");
            completeCurrency(bill, (Long) org.getPkValue());
            DynamicObject supplier = bill.getDynamicObject("supplier");
            if (supplier != null) {
                // Filled fields are kept; a supplier with no related supplier stored puts its own
                // id into all three fields, since getOtherSupplierId falls back to it.
                setIfEmpty(bill, "providersupplier", SupplierHelper.getOtherSupplierId(supplier, "deliversupplierid"));
                setIfEmpty(bill, "invoicesupplier", SupplierHelper.getOtherSupplierId(supplier, "invoicesupplierid"));
                setIfEmpty(bill, "receivesupplier", SupplierHelper.getOtherSupplierId(supplier, "receivingsupplierid"));
                DynamicObject payCond = supplier.getDynamicObject("paycond");
                // as the file import: only a pay condition for order bills or with a pay dimension
                if (bill.getDynamicObject("paycondition") == null && payCond != null
                        && (payCond.getBoolean("orderbill") || payCond.get("recpaydim") != null)) {
                    bill.set("paycondition", payCond);
                }
            }
            DynamicObject payCondition = bill.getDynamicObject("paycondition");
            // The pay dimension follows the pay condition whether the condition was given or just
            // taken from the supplier.
            if (payCondition != null && bill.getDynamicObject("paydimension") == null) {
                bill.set("paydimension", payCondition.get("recpaydim"));
            }
            // A VMI biz type makes the ordering supplier the owner of every row.
            boolean vmi = bizType != null && BizCategoryHelper.isVMI((Long) bizType.getPkValue());
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                if (entry.getDynamicObject("linetype") == null && lineTypeId != null) {
                    entry.set("linetype", lineTypeId);
                }
                // On VMI bills the owner is overwritten even when the row has one, and it becomes
                // null when the bill has no supplier.
                if (vmi) {
                    entry.set("ownertype", OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue());
                    entry.set("owner", supplier);
                } else if (entry.getDynamicObject("owner") == null) {
                    entry.set("ownertype", OwnerTypeEnum.OWNERTYPE_ORG.getValue());
                    DynamicObject recOrg = entry.getDynamicObject("entryrecorg");
                    entry.set("owner", recOrg == null ? org : recOrg);
                }
                if (entry.getDate("deliverdate") == null) {
                    entry.set("deliverdate", bill.getDate("biztime"));
                }
                // Runs before the receive limits below, so baseqty is already converted when it is
                // copied into the base limits.
                completeQty(entry);
                DynamicObject taxRate = entry.getDynamicObject("taxrateid");
                // The numeric rate is copied from the chosen tax rate record every time, replacing
                // any rate typed on the row.
                if (taxRate != null) {
                    entry.set("taxrate", taxRate.getBigDecimal("taxrate"));
                }
                // A row without quantity control gets both limits equal to its quantities, e.g.
                // qty 10 and baseqty 20 give receive limits 10 to 10 and base limits 20 to 20;
                // controlled rows keep their own limits.
                if (!entry.getBoolean("iscontrolqty")) {
                    entry.set("receiveqtyup", entry.getBigDecimal("qty"));
                    entry.set("receiveqtydown", entry.getBigDecimal("qty"));
                    entry.set("receivebaseqtyup", entry.getBigDecimal("baseqty"));
                    entry.set("receivebaseqtydown", entry.getBigDecimal("baseqty"));
                }
            }
            // Amounts are recalculated only after all rows are complete, so the tax rates and
            // quantities just filled are used; each returned key and value is written onto the
            // bill.
            if (calcAmount) {
                AmountHelper.calcAllAmount(bill, AmountPropertyKey.getInstance()).forEach(bill::set);
            }
            // The pay plan is split from the total, so it is rebuilt last; a zero or negative
            // total leaves the plan as it is.
            if (bill.getBigDecimal("totalallamount").signum() > 0) {
                AmountPlanHelper.changeAmountConditionForDynamicObject(getPayPlanCommonText("pm_purorderbill"), bill);
            }
        }
    }

    /**
     * A blank status becomes saved and a missing biz type the default of the bill type's parameter on the
     * entity; returns the default line type of the bill's biz type, or null.
     */
    static Long completeStatusAndBizType(DynamicObject bill, String entity) {
        if (bill.getString("billstatus").isEmpty()) {
            bill.set("billstatus", StatusEnum.SAVE.getValue());
        }
        DynamicObject billType = bill.getDynamicObject("billtype");
        // The biz type default needs a bill type; without one the biz type stays empty and null is
        // returned.
        if (bill.getDynamicObject("biztype") == null && billType != null) {
            bill.set("biztype", BizTypeHelper.getDefaultBizType(entity, (Long) billType.getPkValue(),
                    "pm_billtypeparameter"));
        }
        DynamicObject bizType = bill.getDynamicObject("biztype");
        // The line type comes from the biz type whether it was given or just defaulted.
        return bizType == null ? null : BizTypeHelper.getDefaultLineType((Long) bizType.getPkValue());
    }

    /** Currency and settlement currency default to the org's base currency, with its rate table and rate. */
    private static void completeCurrency(DynamicObject bill, Long orgId) {
        // The ids in the map go only into empty fields; a null map leaves currency and rate table
        // as they are.
        Map<String, Long> currencyMap = CurrencyHelper.getCurrencyAndExRateTable(orgId);
        if (currencyMap != null) {
            setIfEmpty(bill, "currency", currencyMap.get("baseCurrencyID"));
            setIfEmpty(bill, "exratetable", currencyMap.get("exchangeRateTableID"));
        }
        // The settlement currency copies the bill currency, so unless either was given both end up
        // as the org's base currency.
        if (bill.getDynamicObject("settlecurrency") == null) {
            bill.set("settlecurrency", bill.getDynamicObject("currency"));
        }
        // Relies on the caller having filled biztime.
        if (bill.getDate("exratedate") == null) {
            bill.set("exratedate", bill.getDate("biztime"));
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        DynamicObject exRateTable = bill.getDynamicObject("exratetable");
        // A nonzero rate on the bill is kept; the look-up needs both currencies, while the rate
        // table may be null.
        if (currency == null || settleCurrency == null || bill.getBigDecimal("exchangerate").signum() != 0) {
            return;
        }
        // The settlement currency is passed first and the bill currency second, together with the
        // rate table and the rate date.
        Map<String, Object> exRate = CurrencyHelper.getExRateMap((Long) settleCurrency.getPkValue(),
                (Long) currency.getPkValue(), exRateTable == null ? null : (Long) exRateTable.getPkValue(),
                bill.getDate("exratedate"));
        bill.set("exchangerate", exRate.get("exchangerate"));
        // Falls back to direct when the map has no type, in line with ExchangeTypeEnum, where an
        // unknown type also counts as direct.
        bill.set("exchangetype", exRate.getOrDefault("exchangetype", ExchangeTypeEnum.DIRECT.getValue()));
    }

    /**
     * The row gets its material master and, when it has none, its name; the base and auxiliary units come from the
     * master, the base quantity is the quantity converted into the base unit and the auxiliary quantity the base
     * quantity converted into the auxiliary unit.
     */
    private static void completeQty(DynamicObject entry) {
        DynamicObject material = entry.getDynamicObject("material");
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        // A row without material, or whose material has no master, keeps its units and quantities
        // untouched.
        if (master == null) {
            return;
        }
        // The master is always written, replacing any master already on the row.
        entry.set("materialmasterid", master);
        if (entry.getString("materialname").isEmpty()) {
            entry.set("materialname", master.getString("name"));
        }
        if (entry.getDynamicObject("unit") == null) {
            // The unit default is the material's purchase unit, not a unit of the master.
            entry.set("unit", material.getDynamicObject("purchaseunit"));
        }
        setIfEmpty(entry, "baseunit", master.getDynamicObject("baseunit"));
        // The auxiliary unit is always replaced by the master's, even when that is null.
        entry.set("auxunit", master.getDynamicObject("auxptyunit"));
        // Unit and base unit are read back after the defaults above, so the conversion uses the
        // completed values.
        PurApplyBillHelper.setAuxAndBaseQty(entry, master, entry.getDynamicObject("unit"), entry.getBigDecimal("qty"),
                entry.getDynamicObject("baseunit"), entry.getBigDecimal("baseqty"), Set.of());
    }

    /**
     * A null value never clears a field and a filled field is never overwritten, so callers can
     * pass look-up results without checking them.
     */
    private static void setIfEmpty(DynamicObject obj, String key, Object value) {
        if (obj.get(key) == null && value != null) {
            obj.set(key, value);
        }
    }
}
