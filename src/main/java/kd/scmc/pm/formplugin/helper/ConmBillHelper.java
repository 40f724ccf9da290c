/*
 * Lets a form row pick a conm_purcontract entry and copies its data back. showConmBillF7 opens a
 * list of billType filtered by status fields and by the form's payment dimension, supplier,
 * current-row material, business date and organization. It registers a close callback with action
 * conmBill for the given plugin. closeConmBillF7 takes the returned selection, queries
 * conm_purcontract again through getInfo, and writes price, tax rate and contract references into
 * the current entry row. getInfo keys the query result by contract entry id.
 */
package kd.scmc.pm.formplugin.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.enums.StatusEnum;

public class ConmBillHelper {
    /**
     * 打开合作协议单F7
     */
    public static void showConmBillF7(String billType, IFormView view, String pluginName, int currentRow) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm(billType, true, 2);
        ListFilterParameter lfp = new ListFilterParameter();
        /*
         *
         * 合作协议单的单据状态=已审核
         * 生效状态=生效
         * 合作协议的物料=为空或者订单本次采购选择的存货
         * 源单日期在协议的业务开始日期与协议的业务结束日期之内。
         * 合作协议的适用范围=a. 适用全组织；b. 订单的主营业务组织包含于合作协议的业务组织或者适用组织；
         */
        lfp.getQFilters().add(new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue()));

        // Besides audited status, the list shows only rows with validstatus B, changestatus other
        // than B, and closestatus, cancelstatus and freezestatus all A.
        lfp.getQFilters().add(new QFilter("validstatus", "=", "B"));
        lfp.getQFilters().add(new QFilter("changestatus", "<>", "B"));
        lfp.getQFilters().add(new QFilter("closestatus", "=", "A"));
        lfp.getQFilters().add(new QFilter("cancelstatus", "=", "A"));
        lfp.getQFilters().add(new QFilter("freezestatus", "=", "A"));

        // 支付维度
        DynamicObject payDimension = (DynamicObject)view.getModel().getValue("paydimension");
        // With no payment dimension the filter still applies, comparing against 0L instead of
        // being dropped.
        Object payDimensionId = payDimension != null ? payDimension.getPkValue() : 0L;
        lfp.getQFilters().add(new QFilter("paydimension", "=", payDimensionId));

        // 供应商
        DynamicObject supplier = (DynamicObject)view.getModel().getValue("supplier");
        if (supplier != null) {
            lfp.getQFilters().add(new QFilter("supplier", "=", supplier.getPkValue()));
        }

        // 获取当前行的物料
        DynamicObject material = (DynamicObject)view.getModel().getValue("material", currentRow);
        if (material != null) {
            // A contract matches when one of its entries has the row's material or has no material
            // at all; with no material on the row, this condition is skipped.
            lfp.getQFilters().add(new QFilter("entryentity.material", "=", material.getPkValue())
                    .or("entryentity.material", "=", null));
        }

        // 源单日期
        Date biztime = (Date)view.getModel().getValue("biztime");
        if (biztime != null) {
            // Both bounds are inclusive, so a contract whose period starts or ends on biztime is
            // listed.
            lfp.getQFilters().add(new QFilter("biztimebegin", "<=", biztime));
            lfp.getQFilters().add(new QFilter("biztimeend", ">=", biztime));
        }

        // 主营业务组织
        DynamicObject org = (DynamicObject)view.getModel().getValue("org");
        if (org != null) {
            // suitscope A needs the contract org to equal the form org. B accepts that org or any
            // suitentry org. C matches regardless of org.
            QFilter qf1 = new QFilter("suitscope", "=", "A").and("org", "=", org.getPkValue());
            QFilter qf2 = new QFilter("suitscope", "=", "B")
                    .and(new QFilter("org", "=", org.getPkValue()).or("suitentry.suitorg", "=", org.getPkValue()));

            QFilter qf3 = new QFilter("suitscope", "=", "C");
            QFilter finQF = qf1.or(qf2).or(qf3);
            lfp.getQFilters().add(finQF);
        }

        lsp.setCustomParam("ismergerows", Boolean.FALSE);

        lsp.setListFilterParameter(lfp);
        // The returned selection reaches the named plugin's close callback under action id
        // conmBill.
        lsp.setCloseCallBack(new CloseCallBack(pluginName, "conmBill"));
        view.showForm(lsp);
    }

    /**
     * 动态表单单据体：协议单F7返回
     *
     * @param returnData 选中的协议单行
     */
    public static String closeConmBillF7(IDataModel model, String entryKey, Object returnData) {
        ListSelectedRowCollection coreBillCollection = (ListSelectedRowCollection)returnData;
        // A null or empty selection returns null and leaves the model untouched.
        if (ObjectUtils.isEmpty(coreBillCollection)) {
            return null;
        }
        List<Object> entryPrimaryKeylist = new ArrayList<>(Arrays.asList(coreBillCollection.getEntryPrimaryKeyValues()));
        // followingRowCount counts the rows below the current one; with 5 rows and row index 1
        // current, it is 3.
        int entryRowCount = model.getEntryRowCount(entryKey),

                currentRowIndex = model.getEntryCurrentRowIndex(entryKey),
                followingRowCount = entryRowCount - (currentRowIndex + 1);

        // The material is read from the billentry collection at the current row index of entryKey.
        DynamicObject material = model.getEntryEntity("billentry").get(currentRowIndex).getDynamicObject("material");
        QFilter qFilter = QFilter.of("1=1");
        if (material != null) {
            qFilter.and(new QFilter("billentry.material", "=", material.getPkValue()).or("billentry.material", "=", null));
        }
        // The entry-id filter is added only when the first selected entry key is a non-null,
        // nonzero Long. Otherwise every entry of the selected contracts that passes the material
        // check counts.
        if (entryPrimaryKeylist.size() > 0 && entryPrimaryKeylist.get(0) != null && ((Long)entryPrimaryKeylist.get(0)).compareTo(0L) != 0) {
            qFilter.and(new QFilter("billentry.id", "in", entryPrimaryKeylist));
        }
        HashMap<Object, Object> infoMap = getInfo(coreBillCollection, qFilter);
        // More than one matching contract entry returns error with nothing written. Zero matches
        // skip the loop and still return success.
        if (infoMap.size() > 1) {
            return "error";
        }
        // 如果需要新增的行大于剩余行，新增对应的分录
        if (infoMap.size() - 1 > followingRowCount) {
            model.appendEntryRow(entryKey, entryRowCount - 1, (infoMap.size() - 1) - followingRowCount);
        }
        // 按选择的协议单回填到分录中
        int i = 0;
        for (Map.Entry<Object, Object> entry : infoMap.entrySet()) {
            DynamicObject row = (DynamicObject)entry.getValue();
            //含税标识
            Boolean istax = (Boolean)model.getValue("istax");
            if (Boolean.TRUE.equals(istax)) {
                model.setValue("priceandtax", row.get("billentry.priceandtax"), currentRowIndex + i);
            } else {
                model.setValue("price", row.get("billentry.price"), currentRowIndex + i);
            }
            model.setValue("taxrateid", row.get("billentry.taxrateid"), currentRowIndex + i);
            model.setValue("conbillid", row.get("id"), currentRowIndex + i);
            model.setValue("conbillnumber", row.get("billno"), currentRowIndex + i);
            // 合作协议单分录Id
            model.setValue("conbillentryid", row.get("billentry.id"), currentRowIndex + i);
            // 合作协议单分录行号
            model.setValue("conbillrownum", row.get("billentry.lineno"), currentRowIndex + i);
            // 合作协议单分录序号
            model.setValue("conbillentryseq", row.get("billentry.seq"), currentRowIndex + i);
            // 设置协议单实体标识
            model.setValue("conbillentity", "conm_purcontract", currentRowIndex + i);
            i++;
        }
        return "success";
    }

    /**
     * 获取一些用到的信息
     */
    private static HashMap<Object, Object> getInfo(ListSelectedRowCollection selectedRow, QFilter qFilter) {
        // Header ids come from each selected row's primary key, which must be a Long.
        Set<Long> idset = new HashSet<>(selectedRow.size());
        for (ListSelectedRow row : selectedRow) {
            idset.add((Long)row.getPrimaryKeyValue());
        }
        QFilter entryqFilter = new QFilter("id", "in", idset);
        if (qFilter != null) {
            // The caller's filter is ANDed onto the id filter, narrowing the result within the
            // chosen contracts.
            entryqFilter.and(qFilter);
        }
        /*
         * 查询协议单分录的物料、行号、含税单价、单价、税率等信息，按分录Id归集
         */
        String selectFields =
                "id,billentry.id,billentry.material,billentry.materialmasterid,billentry.materialmasterid.number,billno,"
                        + "billentry.lineno,billentry.priceandtax,billentry.price,billentry.taxrateid,billentry.seq";
        DynamicObjectCollection rows = QueryServiceHelper.query(
                "conm_purcontract", selectFields,
                entryqFilter.toArray());
        HashMap<Object, Object> map = new HashMap<>(selectedRow.size());
        for (DynamicObject row : rows) {
            // Rows are keyed by entry id, so rows that share one entry id collapse to the last one
            // read. The map size is therefore the number of distinct matching entries.
            map.put(row.getLong("billentry.id"), row);
        }
        return map;
    }
}
