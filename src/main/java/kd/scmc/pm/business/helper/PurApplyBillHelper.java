/*
 * Completes purchase applications made through an API call and looks up buyers for materials.
 * completeBillInfo walks each bill with an org and takes status, biz type and the default line
 * type from PurOrderBillHelper. It fills the currency from CurrencyHelper and converts row
 * quantities through setAuxAndBaseQty and BillQtyAndUnitHelper. It then prices each row with
 * AmountHelper.getAmount and sums the header total. The bills are changed in place.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.pm.business.pojo.AmountInfo;

/**
 * Purchase application look-ups and the completion of applications made by an API call, which get
 * the same defaults and amounts the file import sets.
 */
public class PurApplyBillHelper {

    /**
     * Fills what each application lacks: status, biz type and line type defaults, the org's base
     * currency, and per row with a material the name, units, quantities, tax rate and amounts, with
     * the bill total.
     */
    public static void completeBillInfo(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            DynamicObject org = bill.getDynamicObject("org");
            // Bills without an org are skipped whole, since the currency default comes from the
            // org.
            if (org == null) {
                continue;
            }
            // The returned default line type id may be null; it is used below only for rows that
            // have no line type.
            Long lineTypeId = PurOrderBillHelper.completeStatusAndBizType(bill, "pm_purapplybill");
            // An existing currency is kept, and a missing one becomes the org's base currency,
            // which may itself be null.
            if (bill.getDynamicObject("currency") == null) {
                bill.set("currency", CurrencyHelper.getCurrency((Long) org.getPkValue()));
            }
            DynamicObject currency = bill.getDynamicObject("currency");
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
                // Rows without a material or a material master are left untouched and add nothing
                // to the total.
                if (master == null) {
                    continue;
                }
                if (entry.getDynamicObject("linetype") == null && lineTypeId != null) {
                    entry.set("linetype", lineTypeId);
                }
                // materialmasterid is always overwritten with the chosen material's master.
                entry.set("materialmasterid", master);
                if (entry.getString("materialname").isEmpty()) {
                    entry.set("materialname", master.getString("name"));
                }
                // The purchase unit is only a default, while the base and auxiliary units are
                // always overwritten from the master.
                if (entry.getDynamicObject("unit") == null) {
                    entry.set("unit", material.getDynamicObject("purchaseunit"));
                }
                entry.set("baseunit", master.getDynamicObject("baseunit"));
                entry.set("auxunit", master.getDynamicObject("auxptyunit"));
                BigDecimal qty = entry.getBigDecimal("applyqty");
                // no base quantity given: it is always converted from the quantity
                setAuxAndBaseQty(entry, master, entry.getDynamicObject("unit"), qty, entry.getDynamicObject("baseunit"),
                        null, Set.of());
                // Without a currency there is no amount or price precision. The row's prices and
                // amounts stay as given and add nothing to the total, but its quantities are still
                // converted.
                if (currency == null) {
                    continue;
                }
                DynamicObject taxRate = entry.getDynamicObject("taxrateid");
                AmountInfo amountInfo = new AmountInfo();
                amountInfo.setTax(bill.getBoolean("istax"));
                amountInfo.setQty(qty);
                amountInfo.setPrice(entry.getBigDecimal("price"));
                amountInfo.setPriceAndTax(entry.getBigDecimal("priceandtax"));
                // A row without a tax rate object is priced at rate 0.
                amountInfo.setTaxRate(taxRate == null ? BigDecimal.ZERO : taxRate.getBigDecimal("taxrate"));
                amountInfo.setSettleAmtPrecision(currency.getInt("amtprecision"));
                amountInfo.setSettlePricePrecision(currency.getInt("priceprecision"));
                amountInfo = AmountHelper.getAmount(amountInfo);
                // qty is set from applyqty, so the row quantity always equals the applied
                // quantity.
                entry.set("qty", qty);
                entry.set("taxrate", amountInfo.getTaxRate());
                entry.set("price", amountInfo.getPrice());
                entry.set("priceandtax", amountInfo.getPriceAndTax());
                entry.set("taxamount", amountInfo.getTaxAmount());
                entry.set("amount", amountInfo.getAmount());
                entry.set("amountandtax", amountInfo.getAmountAndTax());
                total = total.add(amountInfo.getAmountAndTax());
            }
            // The total is written even when no row was priced, so such a bill ends with 0.
            bill.set("totalallamount", total);
        }
    }

    /**
     * The buyer that buys each material master for the org, from the materials' purchase info
     * (bd_materialpurchaseinfo purchaser and purchasergroup) visible to the org: a map by master id of
     * {"operator": buyer id, "operatorgroup": purchase group id}. Materials without a buyer are left out.
     */
    public static Map<Long, Map<String, Object>> getMaterialFitOperatorNew(Long orgId, Set<Long> materialMasterIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        QFilter filter = new QFilter("masterid", "in", materialMasterIds);
        filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialpurchaseinfo", orgId));
        for (DynamicObject row : QueryServiceHelper.query("bd_materialpurchaseinfo", "masterid,purchaser,purchasergroup",
                filter.toArray())) {
            // Purchaser 0 means unset and is skipped. The first row per master wins, so later rows
            // visible to the org never replace it, and purchasergroup may be 0 when only a buyer
            // is set.
            if (row.getLong("purchaser") != 0L && !result.containsKey(row.getLong("masterid"))) {
                Map<String, Object> buyer = new HashMap<>(2);
                buyer.put("operator", row.getLong("purchaser"));
                buyer.put("operatorgroup", row.getLong("purchasergroup"));
                result.put(row.getLong("masterid"), buyer);
            }
        }
        return result;
    }

    /**
     * The row's base quantity is the quantity converted into the base unit when it has none; its
     * auxiliary quantity is the base quantity converted into the material's auxiliary unit when the
     * row has none or was imported without one (its id in auxQtyEmptyEntryIds), zero without an
     * auxiliary unit.
     */
    public static void setAuxAndBaseQty(DynamicObject entry, DynamicObject materialMaster, DynamicObject unit,
                                        BigDecimal qty, DynamicObject baseUnit, BigDecimal baseQty,
                                        Set<Long> auxQtyEmptyEntryIds) {
        Long masterId = (Long) materialMaster.getPkValue();
        // A zero base quantity counts as missing, so even a deliberate zero is replaced by the
        // converted quantity. A null unit, quantity or base unit makes the conversion give zero.
        if (baseQty == null || baseQty.signum() == 0) {
            baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, unit, qty, baseUnit);
            entry.set("baseqty", baseQty);
        }
        // When called from completeBillInfo, this is the auxiliary unit just set from the master's
        // auxptyunit.
        DynamicObject auxUnit = entry.getDynamicObject("auxunit");
        if (auxUnit == null) {
            entry.set("auxqty", BigDecimal.ZERO);
        } else if (entry.getBigDecimal("auxqty").signum() == 0 || auxQtyEmptyEntryIds.contains(entry.getPkValue())) {
            entry.set("auxqty", BillQtyAndUnitHelper.getDesQtyConv(masterId, baseUnit, baseQty, auxUnit));
        }
    }
}
