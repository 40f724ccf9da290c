/*
 * Drives a side-panel price assistant on a purchase order form by collapsing it and swapping the
 * toolbar buttons as the user opens, refreshes or closes it. The flow matches the application-bill
 * plugin: load collapses the panel, and price_analyze or analyze_refresh checks the license and
 * collects entry rows. Those rows are sent as JSON to the "fi_ai_price_analyze" control, and
 * customEvent reselects the row the panel names. Here the settlement currency sets the precision
 * and sign. Each row's local tax-inclusive amount may fall back to the row's tax-inclusive amount,
 * and a 0/1 flag tells the panel when no local amount exists.
 */
package kd.scmc.pm.formplugin.ai;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 采购订单 - 采购价格背景助手
 */
public class PurOrderAIAnalyzePlugin extends AbstractFormPlugin {
    // 所有的按钮，进入采购价格助手后，隐藏①所有的按钮；②仅显示“价格助手刷新”、“价格助手关闭”按钮；
    // 关闭价格助手后，则恢复显示所有的按钮；
    private static final String[] ALL_OPERATE_BTN = {"price_analyze", "analyze_refresh", "analyze_end", "addrow", "deleterow", "splitrow",
            "batchfillentry", "rowoperation", "businessquery", "gainprice", "viewpricing", "gendeliverplan", "taldiscountamount"};
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // The control is called with a list holding one empty map before any data is bound, as in
        // the application-bill plugin.
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        List<Map<String,String>> materialList = new ArrayList<>(12);
        materialList.add(new HashMap<>());
        proxy.invokeControlMethod("fi_ai_price_analyze", "priceAnalyze",  JSON.toJSONString(materialList));
        // Show all first, then hide refresh and end; both are in ALL_OPERATE_BTN, so reversing
        // these calls would leave them visible.
        getView().setVisible(true , ALL_OPERATE_BTN);
        getView().setVisible(false , "analyze_refresh", "analyze_end");
        // The assistant tab is hidden and the split panel collapsed until price_analyze opens
        // them.
        getView().setVisible(false , "tabpageap2");
        Container splitc = this.getControl("splitpanelap1");
        splitc.setCollapse(true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey;
        Object source = args.getSource();

        // Only do-nothing operations carry the assistant keys; any other operation returns at once
        // and is processed as usual.
        if (!(source instanceof Donothing) ){
            return;
        }

        operateKey = ((Donothing) source).getOperateKey();
        //采购物料背景助手
        if ("price_analyze".equals(operateKey) || "analyze_refresh".equals(operateKey)){
            // 隐藏所有按钮
            getView().setVisible(false , ALL_OPERATE_BTN);
            // While the assistant is open only refresh and end stay visible, so the other toolbar
            // actions cannot change the rows being analyzed.
            getView().setVisible(true , "analyze_refresh", "analyze_end");
            // 用户id
            Long userId = RequestContext.get().getCurrUserId();
            // 组织id
            String orgId = this.getModel().getDataEntity(false).getDynamicObject("org").getString("id");
            // 校验是否有‘采购价格助手’许可
            LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PAI");
            LicenseCheckResult checkGrayResult = LicenseGrayServiceHelper.checkGrayLicense("price_ai_chat");
            // A null result counts as a pass and either license is enough; the exception needs
            // both to fail, so checkResult cannot be null when its message is read.
            boolean standardPass = checkResult == null || checkResult.getHasLicense();
            boolean grayPass = checkGrayResult == null || checkGrayResult.getHasLicense();
            if (!standardPass && !grayPass) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("没有“采购价格助手”许可，请联系管理员。信息：%1$s","PurOrderAIAnalyzePlugin_02",
                                "scmc-pm-formplugin"),checkResult.getMsg()));
            }
            String entityNumber = "pm_purorderbill";
            String permissionFlag = "02";
            String permissionEntityId = "5NFDQMCW4QYA";
            // The returned integer is passed through unchanged as a string in every row map.
            int hasDownLoadPermission = PermissionServiceHelper.checkPermission(userId, Long.valueOf(orgId), permissionFlag, "pm", entityNumber, permissionEntityId);
            DynamicObjectCollection billEntry = this.getModel().getEntryEntity("billentry");
            List<Map<String,String>> materialList = new ArrayList<>(12);
            for (int i = 0; i < billEntry.size(); i++ ){
                DynamicObject row = billEntry.get(i);
                // Skips rows without a material or masterid, or with zero quantity; the zero check
                // also guards the divide by qty below.
                if (row.getDynamicObject("material") == null || row.getDynamicObject("material").getDynamicObject("masterid") == null|| row.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0){
                    continue;
                }
                // Both header currencies are read per row, so a missing settlement currency raises
                // the error only if at least one row qualified.
                DynamicObject settleCurrency = this.getModel().getDataEntity(false).getDynamicObject("settlecurrency");
                DynamicObject currency = this.getModel().getDataEntity(false).getDynamicObject("currency");
                // Only the settlement currency is required; currency may be null and is used only
                // for the equality test further down.
                if (settleCurrency == null){
                    throw new KDBizException(ResManager.loadKDString("请设置币种后进行操作。", "PurOrderAIAnalyzePlugin_01",
                            "scmc-pm-formplugin"));
                }
                Map<String, String> materialInfo = new HashMap<>();
                materialInfo.put("rowIndex", String.valueOf(i + 1));
                materialInfo.put("rowId", row.getString("id"));

                materialInfo.put("hasDownLoadPermission", String.valueOf(hasDownLoadPermission));
                materialInfo.put("orgId", orgId);
                // All values sent for this row are scaled to the settlement currency's amount
                // precision, and its sign is sent as orderCurrency.
                int amtPrecision = settleCurrency.getInt("amtprecision");
                // 物料id
                materialInfo.put("materialId", row.getDynamicObject("material").getDynamicObject("masterid").getString("id"));

                // 含税本位币金额
                BigDecimal curamountandtax = row.getBigDecimal("curamountandtax");
                // 汇率
                BigDecimal exchangerate = this.getModel().getDataEntity(false).getBigDecimal("exchangerate");
                // 是否含税本位币金额为空？
                int isCurAmountAndTaxNull = 0;
                // Fallback applies only when both the rate and the local amount are zero: with
                // matching currencies the tax-inclusive amount stands in, e.g. 200 over qty 4
                // gives 50.00. Otherwise the flag becomes 1 and the local price stays 0.
                if (exchangerate.compareTo(BigDecimal.ZERO) == 0 && curamountandtax.compareTo(BigDecimal.ZERO) == 0){
                    // 结算币种与本位币相同时，使用含税金额
                    if (currency != null && settleCurrency.getPkValue().equals(currency.getPkValue())){
                        curamountandtax = row.getBigDecimal("amountandtax");
                    }else {
                        // 汇率为零，含税本位币也为零，含税本位币金额为空
                        isCurAmountAndTaxNull = 1;
                    }
                }
                // 采购数量
                BigDecimal qty = row.getBigDecimal("qty");
                // 会话币种金额（单位原币）：price
                materialInfo.put("price", row.getBigDecimal("priceandtax").setScale(amtPrecision, RoundingMode.HALF_UP).toString());

                // 含税本位币单价：curamountandtax / qty
                materialInfo.put("priceLocalCurrency", curamountandtax.divide(qty, amtPrecision, RoundingMode.HALF_UP).toString());

                // 会话币种总额（单位原币）：amount
                materialInfo.put("amount", row.getBigDecimal("amount").setScale(amtPrecision, RoundingMode.HALF_UP).toString());
                // The currency sign comes from the settlement currency, the same one that sets the
                // precision.
                materialInfo.put("orderCurrency", settleCurrency.getString("sign"));

                // The quantity is scaled with the amount precision, not a quantity-specific
                // precision.
                materialInfo.put("qty", row.getBigDecimal("qty").setScale(amtPrecision, RoundingMode.HALF_UP).toString());
                materialInfo.put("amtPrecision", String.valueOf(amtPrecision));
                // 含税本位币金额为空标识：curAmountAndTaxNullFlag
                materialInfo.put("curAmountAndTaxNullFlag", String.valueOf(isCurAmountAndTaxNull));

                // invOrgId is added only when the row has a receiving org.
                if (row.getDynamicObject("entryrecorg") != null) {
                    materialInfo.put("invOrgId", row.getDynamicObject("entryrecorg").getString("id"));
                }
                materialList.add(materialInfo);
            }

            // 空数据
            if (materialList.isEmpty()){
                // No qualifying rows: restore the closed layout and skip the control call;
                // tabpageap2 keeps whatever visibility it had.
                getView().setVisible(true , ALL_OPERATE_BTN);
                getView().setVisible(false , "analyze_refresh", "analyze_end");
                Container splitc = this.getControl("splitpanelap1");
                splitc.setCollapse(true);
                return;
            }
            IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
            // Sends all collected rows as one JSON array to the panel's priceAnalyze method.
            proxy.invokeControlMethod("fi_ai_price_analyze", "priceAnalyze", JSON.toJSONString(materialList));
            SplitContainer splitcontainerap = this.getControl("splitcontainerap");
            // Sets a 500 minimum sub-container width in the split container so the expanded panel
            // keeps a usable width.
            splitcontainerap.setSubContainerMinWidth(500);

            Container splitc = this.getControl("splitpanelap1");
            getView().setVisible(true , "tabpageap2");
            splitc.setCollapse(false);
        }

        // Closing only restores buttons and collapses the panel; it sends nothing to the control
        // and does not hide the tab.
        if ("analyze_end".equals(operateKey)){
            getView().setVisible(true , ALL_OPERATE_BTN);
            getView().setVisible(false , "analyze_refresh", "analyze_end");
            Container splitc = this.getControl("splitpanelap1");
            splitc.setCollapse(true);
        }
    }

    /**
     * 父页面在价格背景助手（前端html）中滚动或点击时，传参（行id）到customEvent事件，更新单据体选中行，
     * 进行联动
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();

        if ("analyzeChangeSelectRow".equals(eventName)) {
            // The argument is cast directly to String and taken as an entry row id; a null id is
            // ignored.
            String rowId = (String) e.getEventArgs();
            if (rowId != null) {
                DynamicObjectCollection billEntry = this.getModel().getEntryEntity("billentry");
                for (int i = 0; i < billEntry.size(); i++ ){
                    DynamicObject row = billEntry.get(i);
                    if (rowId.equals(row.getString("id"))){
                        EntryGrid entryGrid = this.getControl("billentry");
                        // Clearing with an empty array before selecting index i leaves exactly the
                        // matched row selected and focused; the loop stops at the first match.
                        entryGrid.selectRows(new int[0], 0);
                        entryGrid.selectRows(new int[]{i}, i);
                        break;
                    }
                }
            }
        }

    }

}
