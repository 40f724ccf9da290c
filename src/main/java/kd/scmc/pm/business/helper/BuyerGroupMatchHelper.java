/*
 * Builds a one-off lookup from material group id to buyer by loading every purchase operator group
 * visible to the org. It then resolves each given material through its group field. The groups are
 * loaded once, whatever the number of materials.
 */
package kd.scmc.pm.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Matches buyers to materials by material group: a buyer row of a purchase group
 * (bd_operatorgroup of type "CGZ" usable by the org) that names a material group
 * (entryentity.materialgroup) buys the materials of that group (bd_material.group).
 */
public class BuyerGroupMatchHelper {

    /**
     * For each material master (keyed by its id) whose group a valid buyer row names, the map
     * {"operator": buyer row id, "operatorgroup": purchase group id}; the first group and row in
     * stored order win. Materials without a match are left out.
     */
    public static Map<Long, Map<String, Object>> batchMatchByMaterialGroup(Long orgId, Map<Long, DynamicObject> materials) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        if (orgId == null || materials == null || materials.isEmpty()) {
            return result;
        }
        // When the org gives no base-data filter, only the type filter applies, and groups of
        // every org are loaded.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
        QFilter typeFilter = new QFilter("operatorgrouptype", "=", "CGZ");
        DynamicObject[] groups = BusinessDataServiceHelper.load("bd_operatorgroup", "id,operatorgrouptype,entryentity",
                orgFilter == null ? new QFilter[]{typeFilter} : new QFilter[]{orgFilter, typeFilter});
        // material group id -> buyer
        Map<Long, Map<String, Object>> buyerByMaterialGroup = new HashMap<>(16);
        for (DynamicObject group : groups) {
            DynamicObjectCollection operators = group.getDynamicObjectCollection("entryentity");
            for (DynamicObject operator : operators) {
                long materialGroupId = operator.getLong("materialgroup");
                // Rows without a material group, or marked invalid, are skipped. containsKey keeps
                // the first buyer met for a group, so a later group or row never overrides it.
                if (materialGroupId == 0L || operator.getBoolean("invalid")
                        || buyerByMaterialGroup.containsKey(materialGroupId)) {
                    continue;
                }
                Map<String, Object> buyer = new HashMap<>(2);
                buyer.put("operator", operator.getPkValue());
                buyer.put("operatorgroup", group.getPkValue());
                buyerByMaterialGroup.put(materialGroupId, buyer);
            }
        }
        for (Map.Entry<Long, DynamicObject> entry : materials.entrySet()) {
            DynamicObject material = entry.getValue();
            // A null material, or one without a group, reads as 0. Rows with group 0 are never
            // stored, so such a material gets no match.
            long materialGroupId = material == null ? 0L : material.getLong("group");
            Map<String, Object> buyer = buyerByMaterialGroup.get(materialGroupId);
            if (buyer != null) {
                // Each result gets its own copy, so materials of one group never share a map that
                // a caller might change.
                result.put(entry.getKey(), new HashMap<>(buyer));
            }
        }
        return result;
    }
}
