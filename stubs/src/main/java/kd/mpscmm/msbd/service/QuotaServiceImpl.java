/*
 * Replacement of the other app's (msbd) quota service "msbdQuotaService", reached through
 * DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "msbdQuotaService", ...), written from its caller
 * PurQuotaPushOrderPlugin: the match keys of a quota application scheme (msbd_quotascheme), and the split of
 * quantities among the suppliers of the matching purchase quota (pm_purquota) by their quota rates.
 */
package kd.mpscmm.msbd.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;

public class QuotaServiceImpl {

    /** The scheme's match keys (entryentity.matchkey: org, material, validdate), in entry order; empty when none. */
    public Set<String> quotaQueryMatchKey(Long quotaSchemeId) {
        Set<String> matchKeys = new LinkedHashSet<>();
        if (quotaSchemeId == null) {
            return matchKeys;
        }
        for (DynamicObject row : QueryServiceHelper.query("msbd_quotascheme", "id,entryentity.matchkey",
                new QFilter[]{new QFilter("id", "=", quotaSchemeId)}, "entryentity.seq")) {
            String key = row.getString("entryentity.matchkey");
            if (key != null && !key.trim().isEmpty()) {
                matchKeys.add(key.trim());
            }
        }
        return matchKeys;
    }

    /**
     * param: quotaSchemeID (Long) and dataInfos (Map: dataKey -> {org, material (master id), validdate
     * ("yyyy-MM-dd HH:mm:ss"), baseQty, baseUnit}; org, material and validdate only when they are match keys).
     * For each data the first pm_purquota (by id) matching org, material and validdate (effectdate <= date <=
     * expirydate, an empty expiry open) has its baseQty split among its supplier rows with a positive quota
     * rate, each getting baseQty * rate / (sum of rates) at the base unit's precision, the last one the rest.
     * Suppliers are ranked by quota rate, highest first; equal rates share a rank.
     * Answer: success (true when any data was split), detail (the failures' texts, "" when none),
     * quotaRecordDetails: one map per data {dataKey, dataSuccess, detail, quotaCalRuleID (the scheme's
     * quotacalrule id), quotaCalculateResultInfos: Map&lt;Integer rank, List of {purquotaentryid, quotaId, material,
     * supplier, quotarate, quotaedBaseQty, srcAdjustBaseQty (the data's baseQty), maxBaseQty, minBaseQty,
     * packageBaseQty}&gt;}.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> quotaCalculateService(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> details = new ArrayList<>();
        result.put("quotaRecordDetails", details);
        Object schemeId = param.get("quotaSchemeID");
        DynamicObject scheme = schemeId == null ? null : QueryServiceHelper.queryOne("msbd_quotascheme",
                "id,quotacalrule", new QFilter[]{new QFilter("id", "=", schemeId)});
        if (scheme == null) {
            result.put("success", Boolean.FALSE);
            result.put("detail", "未找到配额应用方案。");
            return result;
        }
        long calRuleId = scheme.getLong("quotacalrule");
        Map<String, Map<String, Object>> dataInfos = (Map<String, Map<String, Object>>) param.get("dataInfos");
        StringBuilder failures = new StringBuilder();
        boolean anySuccess = false;
        if (dataInfos != null) {
            for (Map.Entry<String, Map<String, Object>> data : dataInfos.entrySet()) {
                Map<String, Object> detail = calculate(data.getKey(), data.getValue());
                detail.put("quotaCalRuleID", calRuleId == 0L ? null : calRuleId);
                details.add(detail);
                if (Boolean.TRUE.equals(detail.get("dataSuccess"))) {
                    anySuccess = true;
                } else {
                    failures.append(detail.get("detail"));
                }
            }
        }
        result.put("success", anySuccess);
        result.put("detail", failures.toString());
        return result;
    }

    private Map<String, Object> calculate(String dataKey, Map<String, Object> info) {
        Map<String, Object> detail = new HashMap<>();
        detail.put("dataKey", dataKey);
        detail.put("dataSuccess", Boolean.FALSE);
        List<QFilter> filters = new ArrayList<>();
        if (info.containsKey("org")) {
            filters.add(new QFilter("org", "=", info.get("org")));
        }
        if (info.containsKey("material")) {
            filters.add(new QFilter("material", "=", info.get("material")));
        }
        if (info.get("validdate") != null) {
            Date date;
            try {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(info.get("validdate").toString());
            } catch (ParseException e) {
                throw new IllegalArgumentException("validdate " + info.get("validdate"), e);
            }
            filters.add(new QFilter("effectdate", "<=", date));
            filters.add(new QFilter("expirydate", ">=", date).or(new QFilter("expirydate", "=", null)));
        }
        DynamicObject[] quotas = BusinessDataServiceHelper.load("pm_purquota", "id,org,material,effectdate,expirydate,entryentity",
                filters.toArray(new QFilter[0]));
        if (quotas == null || quotas.length == 0) {
            detail.put("detail", String.format("（%s）未找到匹配的采购配额定义。", dataKey));
            return detail;
        }
        DynamicObject quota = Arrays.stream(quotas).min(Comparator.comparingLong(q -> q.getLong("id"))).get();
        List<DynamicObject> suppliers = new ArrayList<>();
        BigDecimal rateSum = BigDecimal.ZERO;
        for (DynamicObject row : quota.getDynamicObjectCollection("entryentity")) {
            if (row.getBigDecimal("quotarate").signum() > 0 && row.getDynamicObject("supplier") != null) {
                suppliers.add(row);
                rateSum = rateSum.add(row.getBigDecimal("quotarate"));
            }
        }
        if (suppliers.isEmpty()) {
            detail.put("detail", String.format("（%s）采购配额定义%s没有配额比例大于0的供应商。", dataKey, quota.getString("billno")));
            return detail;
        }
        // Highest rate first, entry order among equal rates.
        suppliers.sort(Comparator.comparing((DynamicObject r) -> r.getBigDecimal("quotarate")).reversed()
                .thenComparingInt(r -> r.getInt("seq")));

        BigDecimal baseQty = info.get("baseQty") == null ? BigDecimal.ZERO : new BigDecimal(info.get("baseQty").toString());
        DynamicObject baseUnit = info.get("baseUnit") == null ? null
                : BusinessDataServiceHelper.loadSingleFromCache(info.get("baseUnit"), "bd_measureunits");
        DynamicObject material = quota.getDynamicObject("material");

        Map<Integer, List<Map<String, Object>>> ranked = new TreeMap<>();
        BigDecimal allotted = BigDecimal.ZERO;
        BigDecimal previousRate = null;
        int rank = 0;
        for (int i = 0; i < suppliers.size(); i++) {
            DynamicObject row = suppliers.get(i);
            BigDecimal rate = row.getBigDecimal("quotarate");
            if (previousRate == null || rate.compareTo(previousRate) != 0) {
                rank++;
                previousRate = rate;
            }
            BigDecimal qty;
            if (i == suppliers.size() - 1) {
                qty = baseQty.subtract(allotted);
            } else {
                qty = baseQty.multiply(rate).divide(rateSum, 10, RoundingMode.HALF_UP);
                if (baseUnit != null) {
                    qty = qty.setScale(BillQtyAndUnitHelper.getPrecision(baseUnit), BillQtyAndUnitHelper.getUnitRoundingMode(baseUnit));
                }
            }
            allotted = allotted.add(qty);
            Map<String, Object> allocation = new HashMap<>();
            allocation.put("purquotaentryid", row.getPkValue());
            allocation.put("quotaId", quota.getPkValue());
            allocation.put("material", material == null ? null : material.getPkValue());
            allocation.put("supplier", row.getDynamicObject("supplier").getPkValue());
            allocation.put("quotarate", rate);
            allocation.put("quotaedBaseQty", qty);
            allocation.put("srcAdjustBaseQty", baseQty);
            allocation.put("maxBaseQty", row.getBigDecimal("maxbaseqty"));
            allocation.put("minBaseQty", row.getBigDecimal("minbaseqty"));
            allocation.put("packageBaseQty", row.getBigDecimal("packagebaseqty"));
            ranked.computeIfAbsent(rank, k -> new ArrayList<>()).add(allocation);
        }
        detail.put("dataSuccess", Boolean.TRUE);
        detail.put("quotaCalculateResultInfos", ranked);
        return detail;
    }
}
