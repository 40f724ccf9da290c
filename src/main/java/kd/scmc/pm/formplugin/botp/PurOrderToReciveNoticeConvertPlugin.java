/*
 * After a conversion, rewrites the generated target entries from the variables of the operation
 * option, and does nothing when that map is empty. With splitstrategy "splitrow", an entry whose
 * mainbillentryid is itself a variable key is cloned once per map in the JSON list stored under
 * that key, and setEntryProp fills each clone. The clones then replace the entry collection, with
 * seq restarting at 1 for each bill. With "splitbill", setEntryProp fills each entry in place from
 * the full variables map. getDesQtyConv carries the entered quantity into the base and auxiliary
 * units through the material's unit conversion.
 */
package kd.scmc.pm.formplugin.botp;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class PurOrderToReciveNoticeConvertPlugin extends AbstractConvertPlugIn {
    private static Log logger = LogFactory.getLog(PurOrderToReciveNoticeConvertPlugin.class);

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        // The cast is needed to read the variables map; an option of any other type throws
        // ClassCastException here.
        OperateOptionPrivate option = (OperateOptionPrivate)this.getOption();
        Map<String, String> paramMap = option.getVariables();
        if (paramMap.size() == 0) {
            return;
        }
        Set<String> paramKeys = paramMap.keySet();
        String splitStrategy = paramMap.get("splitstrategy");
        // One formatter serves every date, so values must carry the time down to the second; dates
        // without a time part fail to parse and land in setEntryProp's catch.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
            DynamicObjectCollection splitBillEntrys = new DynamicObjectCollection();
            // seq restarts at 1 for each bill and counts only split clones.
            long seq = 1;
            for (DynamicObject billentry : billentrys) {

                String mainBillEntryId = billentry.getString("mainbillentryid");// 主单行Id
                if (paramKeys.contains(mainBillEntryId) && "splitrow".equals(splitStrategy)) { // 拆行
                    String entryParamStr = paramMap.get(mainBillEntryId);
                    // setEntryProp looks up each map in the list with the same suffixed keys as
                    // the flat variables, for example qty_ plus the entry's mainbillentryid.
                    List<Map<String, String>> entryParamList = SerializationUtils.fromJsonString(entryParamStr,
                            List.class);
                    for (Map<String, String> entryParamsMap : entryParamList) {
                        DynamicObject splitEntry = OrmUtils.clone(billentry, false, true);
                        // Gives the clone the same parent bill as the row it was cloned from.
                        splitEntry.setParent(billentry.getParent());

                        setEntryProp(entryParamsMap, splitEntry, sf);

                        splitEntry.set("seq", seq);
                        splitBillEntrys.add(splitEntry);
                        seq++;
                    }

                } else if ("splitbill".equals(splitStrategy)) { // 拆单
                    setEntryProp(paramMap, billentry, sf);
                }

            }
            // 覆盖单据体
            if (!splitBillEntrys.isEmpty()) {
                bill.set("billentry", splitBillEntrys);
            }
        }

    }

    /**
     * 设置收料通知单的单据体中的数量、批号、销售订单、生产/有效期等信息
     */
    private void setEntryProp(Map<String, String> paramMap, DynamicObject entry, SimpleDateFormat sf) {
        // Every value is read under its prefix plus this entry's mainbillentryid, for example
        // qty_1001 for entry 1001. A missing or blank value leaves that field as the conversion
        // set it.
        String mainBillEntryId = entry.getString("mainbillentryid");// 主单行Id
        String qtystr = paramMap.get("qty_" + mainBillEntryId);// 本次安排数量
        String saloutNo = paramMap.get("saloutNo_" + mainBillEntryId);// 源单销售订单号
        String saloutId = paramMap.get("saloutId_" + mainBillEntryId);// 源单销售订单Id
        String saloutEntryId = paramMap.get("saloutEntryId_" + mainBillEntryId);// 源单销售订单明细Id
        String suplot = paramMap.get("suplot_" + mainBillEntryId);// 供应商批号
        String proddate = paramMap.get("proddate_" + mainBillEntryId);// 生产日期
        String duedate = paramMap.get("duedate_" + mainBillEntryId);// 有效期至

        if (StringUtils.isNotBlank(qtystr)) {
            // Non-numeric text makes new BigDecimal throw NumberFormatException, which lies
            // outside the try below and is not caught here.
            BigDecimal qty = new BigDecimal(qtystr);

            DynamicObject material = entry.getDynamicObject("material");// 物料
            DynamicObject baseUnit = entry.getDynamicObject("baseunit");// 基本单位
            DynamicObject unit = entry.getDynamicObject("unit");// 单位
            DynamicObject auxUnit = entry.getDynamicObject("auxunit");// 辅助单位

            // qty is taken to be in the entry unit and baseqty converts it to the base unit.
            // auxqty then converts baseqty on to the auxiliary unit, so the auxiliary figure
            // depends on the base one.
            BigDecimal baseqty = getDesQtyConv(material, unit, qty, baseUnit);

            entry.set("qty", qty);// 收料数量
            entry.set("baseqty", baseqty);// 基本单位数量

            // 辅助数量
            BigDecimal auxQty = getDesQtyConv(material, baseUnit, baseqty, auxUnit);
            entry.set("auxqty", auxQty);// 辅助单位数量
        }

        if (StringUtils.isNotBlank(suplot)) {
            entry.set("supplierlot", suplot);// 供应商批号
        }
        if (StringUtils.isNotBlank(saloutNo)) {
            entry.set("soubillnumber", saloutNo);// 销售订单号
        }
        if (StringUtils.isNotBlank(saloutId)) {
            // Long.valueOf throws on non-numeric ids, and neither call is caught.
            entry.set("soubillid", Long.valueOf(saloutId));// 销售订单Id
        }
        if (StringUtils.isNotBlank(saloutEntryId)) {
            entry.set("soubillentryid", Long.valueOf(saloutEntryId));// 销售订单明细Id
        }
        // Both dates share one try. If producedate fails to parse, the error is logged, expirydate
        // is not attempted, and the conversion goes on.
        try {
            if (StringUtils.isNotBlank(proddate)) {
                entry.set("producedate", sf.parse(proddate));// 生产日期
            }
            if (StringUtils.isNotBlank(duedate)) {
                entry.set("expirydate", sf.parse(duedate));// 有效期至
            }
        } catch (Exception ex) {
            logger.error("时间格式转换异常");
        }

    }

    /**
     * Returns zero if any argument is null, and returns srcQty unchanged when both units share a
     * primary key. Otherwise it divides srcQty by denominator/numerator from the material's
     * conversion and rounds to the target unit's precision. Zero also comes back when no
     * conversion exists, the numerator is 0, the rate is 0, or precisionaccount is blank.
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
                                           DynamicObject desUnit) {
        BigDecimal qty = BigDecimal.ZERO;
        if (material == null || srcUnit == null || desUnit == null || srcQty == null) {
            qty = BigDecimal.ZERO;
            return qty;
        } else if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            qty = srcQty;
            return qty;
        } else {
            // The conversion is looked up by the material's master id, not by the material row's
            // own id.
            Long materialId = material.getLong("masterid.id");
            DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, (Long)srcUnit.getPkValue(),
                    (Long)desUnit.getPkValue());
            if (muConv != null && muConv.getInt("numerator") != 0) {
                // The rate keeps 10 decimals. For example, denominator 1 and numerator 12 give
                // 0.0833333333, and 2 units divided by that give 24.0000000096, which rounds to 24
                // at precision 0.
                BigDecimal unitRate = (new BigDecimal(muConv.getInt("denominator")))
                        .divide(new BigDecimal(muConv.getInt("numerator")), 10, BigDecimal.ROUND_HALF_UP);
                if (unitRate != null && unitRate.compareTo(BigDecimal.ZERO) != 0) {
                    int unitPrecision = desUnit.getInt("precision");
                    if (StringUtil.isNotBlank(desUnit.getString("precisionaccount"))) {
                        int account = desUnit.getInt("precisionaccount");
                        int unitPrecisionType = BigDecimal.ROUND_HALF_UP;
                        // precisionaccount 2 rounds down, 3 rounds up, and any other value rounds
                        // half up.
                        if (account == 2) {
                            unitPrecisionType = BigDecimal.ROUND_DOWN;
                        } else if (account == 3) {
                            unitPrecisionType = BigDecimal.ROUND_UP;
                        }

                        qty = srcQty.divide(unitRate, unitPrecision, unitPrecisionType);
                        return qty;
                    }
                }
            }
            return qty;
        }
    }

}
