/*
 * Replacement of the other app's (msbd) kd.mpscmm.msbd.business.helper.AmountPlanHelper, written from its callers:
 * the bill's pay plan (purbillentry_pay) built from the rows of its pay condition (bd_paycondition, entry "entry":
 * itemname, ispre, rate, amount) and kept in step with the bill total (totalallamount), by rate or by amount as
 * the bill's ispayrate says. Prepay rows are plan rows like the others.
 *
 * commonText is what PurOrderBillHelper.getPayPlanCommonText gives for the entity: a Map whose String values
 * override the default field keys below (keys: entry, rate, amount, prepay, byrate, total, condition, currency,
 * changetype); anything else (or null) keeps the defaults.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

public class AmountPlanHelper {

    /** Scale of a pay rate (a percentage). */
    private static final int RATE_SCALE = 2;

    /** Amount scale when the bill has no settlement currency. */
    private static final int DEFAULT_AMT_SCALE = 2;

    /** Recomputes the plan of the form's bill against its total and refreshes the plan grid. */
    public static void calAmountPlanForView(Object commonText, IFormView view) {
        Keys keys = new Keys(commonText);
        calAmountPlan(keys, view.getModel().getDataEntity(true));
        view.updateView(keys.entry);
    }

    /** Rebuilds the plan of the form's bill from its pay condition, recomputes it and refreshes the form. */
    public static void changeAmountConditionForView(Object commonText, IFormView view) {
        Keys keys = new Keys(commonText);
        DynamicObject bill = view.getModel().getDataEntity(true);
        changeAmountCondition(keys, bill);
        if (bill.containsProperty(keys.byRate)) {
            view.updateView(keys.byRate);
        }
        view.updateView(keys.entry);
    }

    /** Rebuilds the plan of the bill from its pay condition and recomputes it. */
    public static void changeAmountConditionForDynamicObject(Object commonText, DynamicObject bill) {
        changeAmountCondition(new Keys(commonText), bill);
    }

    /**
     * Without a pay condition the existing plan is only recomputed. With one, the plan rows that came from a
     * source bill (paysrcbillentity set, e.g. a contract prepayment) are kept, the others are replaced by one row
     * per condition row in its order (rate, amount, prepay flag), and the bill is set by rate when any condition
     * row gives a rate or none gives an amount, by amount otherwise.
     */
    private static void changeAmountCondition(Keys keys, DynamicObject bill) {
        DynamicObject condition = bill.getDynamicObject(keys.condition);
        if (condition != null) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(condition.getPkValue(), "bd_paycondition");
            if (stored != null) {
                condition = stored;
            }
            List<DynamicObject> condRows = new ArrayList<>(condition.getDynamicObjectCollection("entry"));
            condRows.sort(Comparator.comparingInt(r -> r.getInt("seq")));
            boolean anyRate = false;
            boolean anyAmount = false;
            for (DynamicObject condRow : condRows) {
                anyRate |= condRow.getBigDecimal("rate").signum() != 0;
                anyAmount |= condRow.getBigDecimal("amount").signum() != 0;
            }
            boolean byRate = anyRate || !anyAmount;

            DynamicObjectCollection plan = bill.getDynamicObjectCollection(keys.entry);
            Iterator<DynamicObject> it = plan.iterator();
            while (it.hasNext()) {
                DynamicObject row = it.next();
                boolean fromSource = row.containsProperty("paysrcbillentity")
                        && row.getString("paysrcbillentity") != null && !row.getString("paysrcbillentity").isEmpty();
                if (!fromSource) {
                    it.remove();
                }
            }
            for (DynamicObject condRow : condRows) {
                DynamicObject row = plan.addNew();
                row.set(keys.rate, byRate ? condRow.getBigDecimal("rate") : BigDecimal.ZERO);
                row.set(keys.amount, byRate ? BigDecimal.ZERO : condRow.getBigDecimal("amount"));
                row.set(keys.prepay, condRow.getBoolean("ispre"));
            }
            for (int i = 0; i < plan.size(); i++) {
                plan.get(i).set("seq", i + 1);
            }
            if (bill.containsProperty(keys.byRate)) {
                bill.set(keys.byRate, byRate);
            }
        }
        calAmountPlan(keys, bill);
    }

    /**
     * By rate: each row's amount is total * rate / 100 at the settlement currency's amount precision, and when
     * the rates make 100 the last row takes what is left of the total. By amount: each row's rate is
     * amount / total * 100, and when the amounts make the total the last row takes what is left of 100.
     * Cancelled rows (change type "C") are left out.
     */
    private static void calAmountPlan(Keys keys, DynamicObject bill) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(keys.entry)) {
            if (!(row.containsProperty(keys.changeType) && "C".equals(row.getString(keys.changeType)))) {
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            return;
        }
        BigDecimal total = bill.getBigDecimal(keys.total);
        int amtScale = DEFAULT_AMT_SCALE;
        if (bill.containsProperty(keys.currency)) {
            DynamicObject currency = bill.getDynamicObject(keys.currency);
            if (currency != null && currency.containsProperty("amtprecision")) {
                amtScale = currency.getInt("amtprecision");
            }
        }
        boolean byRate = !bill.containsProperty(keys.byRate) || bill.getBoolean(keys.byRate);
        int last = rows.size() - 1;
        if (byRate) {
            BigDecimal rateSum = BigDecimal.ZERO;
            BigDecimal amountSum = BigDecimal.ZERO;
            for (int i = 0; i < rows.size(); i++) {
                BigDecimal rate = rows.get(i).getBigDecimal(keys.rate);
                rateSum = rateSum.add(rate);
                BigDecimal amount = total.multiply(rate).divide(BigDecimalUtil.HUNDRED, amtScale, RoundingMode.HALF_UP);
                if (i == last && rateSum.compareTo(BigDecimalUtil.HUNDRED) == 0) {
                    amount = total.subtract(amountSum).setScale(amtScale, RoundingMode.HALF_UP);
                }
                amountSum = amountSum.add(amount);
                rows.get(i).set(keys.amount, amount);
            }
        } else {
            BigDecimal amountSum = BigDecimal.ZERO;
            BigDecimal rateSum = BigDecimal.ZERO;
            for (int i = 0; i < rows.size(); i++) {
                BigDecimal amount = rows.get(i).getBigDecimal(keys.amount);
                amountSum = amountSum.add(amount);
                BigDecimal rate = total.signum() == 0 ? BigDecimal.ZERO
                        : amount.multiply(BigDecimalUtil.HUNDRED).divide(total, RATE_SCALE, RoundingMode.HALF_UP);
                if (i == last && total.signum() != 0 && amountSum.compareTo(total) == 0) {
                    rate = BigDecimalUtil.HUNDRED.subtract(rateSum).setScale(RATE_SCALE, RoundingMode.HALF_UP);
                }
                rateSum = rateSum.add(rate);
                rows.get(i).set(keys.rate, rate);
            }
        }
    }

    /** The pay plan field keys, defaults overridden by the common text map. */
    private static final class Keys {
        final String entry;
        final String rate;
        final String amount;
        final String prepay;
        final String byRate;
        final String total;
        final String condition;
        final String currency;
        final String changeType;

        Keys(Object commonText) {
            Map<?, ?> map = commonText instanceof Map ? (Map<?, ?>) commonText : null;
            entry = key(map, "entry", "purbillentry_pay");
            rate = key(map, "rate", "payrate");
            amount = key(map, "amount", "payamount");
            prepay = key(map, "prepay", "isprepay");
            byRate = key(map, "byrate", "ispayrate");
            total = key(map, "total", "totalallamount");
            condition = key(map, "condition", "paycondition");
            currency = key(map, "currency", "settlecurrency");
            changeType = key(map, "changetype", "payentrychangetype");
        }

        private static String key(Map<?, ?> map, String name, String def) {
            Object value = map == null ? null : map.get(name);
            return value instanceof String && !((String) value).isEmpty() ? (String) value : def;
        }
    }
}
