/*
 * Replacement of the other app's (msbd) kd.mpscmm.msbd.business.helper.AmountPlanContextHelper, written from its
 * callers: what the bill's pay plan context says - whether a payment dimension drives the plan, and which plan
 * columns the form shows for the chosen pay condition.
 */
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AmountPlanContextHelper {

    /**
     * True when the bill (of entity entityId) carries a payment dimension (paydimension, filled from the pay
     * condition's recpaydim): its plan is then kept by the dimension and the form does not recalculate it for
     * added or deleted rows.
     */
    public static boolean hasDimensionConfigured(String entityId, DynamicObject bill) {
        return bill != null && bill.containsProperty("paydimension") && bill.getDynamicObject("paydimension") != null;
    }

    /**
     * Shows the plan's prepay columns (isprepay, pretimepoint) when prepayment can occur: no pay condition chosen,
     * a condition with a prepay row (ispre), or a prepaid plan row from a source bill (kept when the plan is
     * rebuilt from the condition, e.g. a contract prepayment); hides them otherwise.
     */
    public static void syncPlanColVisibility(IFormView view, DynamicObject bill) {
        boolean prepay = false;
        for (DynamicObject row : bill.getDynamicObjectCollection("purbillentry_pay")) {
            String srcEntity = row.getString("paysrcbillentity");
            prepay |= row.getBoolean("isprepay") && srcEntity != null && !srcEntity.isEmpty();
        }
        DynamicObject condition = bill.getDynamicObject("paycondition");
        if (condition == null) {
            prepay = true;
        } else {
            DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(condition.getPkValue(), "bd_paycondition");
            for (DynamicObject condRow : (stored == null ? condition : stored).getDynamicObjectCollection("entry")) {
                prepay |= condRow.getBoolean("ispre");
            }
        }
        view.setVisible(prepay, "isprepay", "pretimepoint");
    }
}
