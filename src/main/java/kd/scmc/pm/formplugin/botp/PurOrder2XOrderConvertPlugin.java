/*
 * Adjusts a BOTP conversion whose target bill has pay, entry and delivery collections. In
 * initVariable it appends two field mappings to the rule so that the row close and row terminate
 * statuses copy across under the same keys. In afterConvert it goes over each generated bill of
 * the target main type. There it drops a lone pay row whose source pay id is 0 and drops every
 * entry row whose source entry id is 0. On the entry rows that stay, it clears both profit center
 * fields and drops a lone delivery row whose source id is 0. The two hooks share no state.
 */
package kd.scmc.pm.formplugin.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldMapPolicy;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.scmc.pm.utils.CommonUtils;

public class PurOrder2XOrderConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void initVariable(InitVariableEventArgs e) {
        super.initVariable(e);

        // 增加行关闭状态、行终止状态的字段映射
        FieldMapPolicy fieldMapPolicy = this.getRule().getFieldMapPolicy();
        List<FieldMapItem> fieldMaps = fieldMapPolicy.getFieldMaps();
        // Each mapping uses the same key on source and target, and the terminate mapping is added
        // ahead of the close mapping.
        FieldMapItem rowclose = new FieldMapItem();
        rowclose.setSourceFieldKey("rowclosestatus");
        rowclose.setTargetFieldKey("rowclosestatus");
        FieldMapItem rowterminate = new FieldMapItem();
        rowterminate.setSourceFieldKey("rowterminatestatus");
        rowterminate.setTargetFieldKey("rowterminatestatus");
        fieldMaps.add(rowterminate);
        fieldMaps.add(rowclose);

    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection payBillEntrys = bill.getDynamicObjectCollection("purbillentry_pay");
            // The pay rule acts only when there is exactly one pay row, so the loop runs at most
            // once. If that row's sourcepayentryid is the Long 0, it is removed and the collection
            // is left empty. With two or more rows nothing is removed, not even rows whose id is
            // 0.
            if (!CommonUtils.isNull(payBillEntrys) && payBillEntrys.size() == 1) {
                for (int index = 0; index < payBillEntrys.size(); index++) {
                    DynamicObject payBillEntry = payBillEntrys.get(index);
                    Object srcBillPayEntryID = payBillEntry.get("sourcepayentryid");
                    // The instanceof check keeps rows whose id is null or is not a Long.
                    if (srcBillPayEntryID instanceof Long && ((Long) srcBillPayEntryID).equals(0L)) {
                        payBillEntrys.remove(index);
                        break;
                    }
                }
            }
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            if (!CommonUtils.isNull(billEntrys)) {
                // 过滤掉来源ID为0的行
                for (int index = 0; index < billEntrys.size(); index++) {
                    DynamicObject billEntry = billEntrys.get(index);
                    Object srcBillEntryID = billEntry.get("sourceentryid");
                    if (srcBillEntryID instanceof Long && ((Long) srcBillEntryID).equals(0L)) {
                        // Decrementing index makes the next pass look at the row that moved into
                        // the removed slot. For source ids [0, 0, 5], both zero rows are removed
                        // and the row with 5 is kept.
                        billEntrys.remove(index--);
                        continue;
                    }
                    // 清空利润中心
                    billEntry.set("profitcenter", null);
                    billEntry.set("cprofitcenter", null);
                    // 移除来源交货计划行ID为0的行
                    DynamicObjectCollection deliverBillEntrys = billEntry.getDynamicObjectCollection("purbillentry_deliver");
                    // Delivery rows follow the same single-row rule as pay rows, checked under
                    // each entry row that passed the zero-id filter.
                    if (!CommonUtils.isNull(deliverBillEntrys) && deliverBillEntrys.size() == 1) {
                        for (int deliverIndex = 0; deliverIndex < deliverBillEntrys.size(); deliverIndex++) {
                            DynamicObject deliverBillEntry = deliverBillEntrys.get(deliverIndex);
                            Object srcBillDeliverEntryID = deliverBillEntry.get("sourcedeliverentryid");
                            if (srcBillDeliverEntryID instanceof Long && ((Long) srcBillDeliverEntryID).equals(0L)) {
                                deliverBillEntrys.remove(deliverIndex);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

}
