/*
 * Drives a side-panel price assistant on a purchase application bill form by collapsing it and
 * swapping the toolbar buttons as the user opens, refreshes or closes it. On load the panel is
 * collapsed, its tab hidden, and the control "fi_ai_price_analyze" gets a list holding one empty
 * map. On price_analyze or analyze_refresh it checks the license and reads a permission value. It
 * then turns each usable entry row into a map of strings and sends the list as JSON to that
 * control's priceAnalyze method. The panel can report a row id through customEvent, and the
 * matching grid row is then selected.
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
import kd.scmc.pm.business.helper.CurrencyHelper;

/**
 * 采购申请单 - 采购价格助手
 */
public class PurApplyOrderAIAnalyzePlugin extends AbstractFormPlugin{
    // 所有的按钮，进入采购价格助手后，隐藏①所有的按钮；②仅显示“价格助手刷新”、“价格助手关闭”按钮；
    // 关闭价格助手后，则恢复显示所有的按钮；
    private static final String[] ALL_OPERATE_BTN = new String[] {"price_analyze", "quote", "analyze_refresh", "analyze_end", "addrow", "deleterow", "splitrow", "rowoperation", "batchfillentry", "viewpricing", "scmcavbinvquery", "openorderbillquery", "scmcinvquery"};
    //注册事件监听
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
    }

    // 初始化界面
    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);

        // The list holds one empty map, not zero maps, so the control is called with a single
        // blank material entry before any data is bound.
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        List<Map<String,String>> materialList = new ArrayList<>(12);
        materialList.add(new HashMap<>());
        proxy.invokeControlMethod("fi_ai_price_analyze", "priceAnalyze", JSON.toJSONString(materialList));

        // ALL_OPERATE_BTN includes analyze_refresh and analyze_end, so showing all first and
        // hiding those two afterwards must keep this order or the assistant buttons would stay
        // visible.
        getView().setVisible(true , ALL_OPERATE_BTN);
        getView().setVisible(false , "analyze_refresh", "analyze_end");

        // The split panel is collapsed and its tab hidden so the assistant takes no space until
        // price_analyze opens it.
        Container splitc = this.getControl("splitpanelap1");
        getView().setVisible(false , "tabpageap2");
        splitc.setCollapse(true);
    }

    /**
     * Runs before any form operation; only the three assistant keys do anything here, and every
     * other key falls through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        String operateKey;
        Object source = args.getSource();

        // Assistant buttons are bound to do-nothing operations, so any other operation type is
        // ignored and its own processing is not affected.
        if (!(source instanceof Donothing)){
            return;
        }

        operateKey = ((Donothing) source).getOperateKey();

        if ("price_analyze".equals(operateKey) || "analyze_refresh".equals(operateKey)){
            // 隐藏所有按钮
            getView().setVisible(false , ALL_OPERATE_BTN);
            // Same order as on load, reversed: hide every button, then re-show only refresh and
            // end while the assistant is open.
            getView().setVisible(true , "analyze_refresh", "analyze_end");

            DynamicObjectCollection billEntry = this.getModel().getEntryEntity("billentry");
            // 用户id
            Long userId = RequestContext.get().getCurrUserId();
            // 组织id
            String orgId = this.getModel().getDataEntity(false).getDynamicObject("org").getString("id");
            // 校验是否有‘采购价格助手’许可
            LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PAI");
            LicenseCheckResult checkGrayResult = LicenseGrayServiceHelper.checkGrayLicense("price_ai_chat");
            // A null result counts as a pass, and either license is enough; the exception fires
            // only when both fail, so checkResult is non-null when its message is read.
            boolean standardPass = checkResult == null || checkResult.getHasLicense();
            boolean grayPass = checkGrayResult == null || checkGrayResult.getHasLicense();
            if (!standardPass && !grayPass) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("没有“采购价格助手”许可，请联系管理员。信息：%1$s","PurOrderAIAnalyzePlugin_02",
                                "scmc-pm-formplugin"),checkResult.getMsg()));
            }

            String entityNumber = "pm_purapplybill";
            String permissionFlag = "02";
            String permissionEntityId = "5NFDQMCW4QYA";
            // The integer result is not interpreted here; it is copied into every row map as a
            // string for the panel to use.
            int hasDownLoadPermission = PermissionServiceHelper.checkPermission(userId, Long.valueOf(orgId), permissionFlag, "pm", entityNumber, permissionEntityId);
            List<Map<String,String>> materialList = new ArrayList<>(12);
            for (int i = 0; i < billEntry.size(); i++ ){
                DynamicObject row = billEntry.get(i);
                // Rows lacking a material or its masterid, or with zero quantity, are skipped;
                // skipping zero quantity also keeps the later divide by qty from dividing by zero.
                if (row.getDynamicObject("material") == null || row.getDynamicObject("material").getDynamicObject("masterid") == null || row.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0){
                    continue;
                }

                // 获取币种
                DynamicObject currency = this.getModel().getDataEntity(false).getDynamicObject("currency");
                // The currency is checked inside the loop, so a missing currency raises the error
                // only when at least one row qualified; with no qualifying rows the empty branch
                // below runs instead.
                if (currency == null){
                    throw new KDBizException(ResManager.loadKDString("请设置币种后进行操作。", "PurOrderAIAnalyzePlugin_01",
                            "scmc-pm-formplugin"));
                }
                // 获取组织本位币
                DynamicObject baseCurrency = CurrencyHelper.getCurrency(Long.valueOf(orgId));

                Map<String, String> materialInfo = new HashMap<>();
                // The flag is put only when the org has no base currency or the bill currency
                // differs from it; otherwise the key is absent rather than "0".
                if (baseCurrency == null || !currency.getPkValue().equals(baseCurrency.getPkValue())){
                    materialInfo.put("curAmountAndTaxNullFlag", "1");
                }

                // rowIndex is 1-based for display, while rowId is the entry's own id that
                // customEvent later matches to reselect the row.
                materialInfo.put("rowIndex", String.valueOf(i + 1));
                materialInfo.put("hasDownLoadPermission", String.valueOf(hasDownLoadPermission));
                materialInfo.put("orgId", orgId);
                materialInfo.put("rowId", row.getString("id"));
                // The currency's amount precision scales every numeric value sent, including the
                // quantity.
                int amtPrecision = currency.getInt("amtprecision");
                // 物料id
                materialInfo.put("materialId", row.getDynamicObject("material").getDynamicObject("masterid").getString("id"));
                // 含税金额
                BigDecimal amountAndTax = row.getBigDecimal("amountandtax");

                // 采购数量
                BigDecimal qty = row.getBigDecimal("qty");

                // 会话币种金额；price采购申请单币种价（单位原币）： priceandtax
                materialInfo.put("price", row.getBigDecimal("priceandtax").setScale(amtPrecision, RoundingMode.HALF_UP).toString());
                // 含税金额及由其折算的单价
                materialInfo.put("amount",  amountAndTax.setScale(amtPrecision, RoundingMode.HALF_UP).toString());
                // Unit price is derived from the tax-inclusive amount, not read from priceandtax:
                // amount 100, qty 3 and precision 2 give 33.33 after HALF_UP rounding.
                materialInfo.put("priceLocalCurrency", amountAndTax.divide(qty,amtPrecision, RoundingMode.HALF_UP).toString());
                materialInfo.put("orderCurrency", currency.getString("sign"));

                materialInfo.put("qty", qty.setScale(amtPrecision, RoundingMode.HALF_UP).toString());

                materialInfo.put("amtPrecision", String.valueOf(amtPrecision));
                // invOrgId is sent only when the row has a receiving org; otherwise the key is
                // left out.
                if (row.getDynamicObject("entryrecorg") != null) {
                    materialInfo.put("invOrgId", row.getDynamicObject("entryrecorg").getString("id"));
                }
                materialList.add(materialInfo);
            }

            // 空数据
            if (materialList.isEmpty()){
                // With nothing to analyze the buttons and collapsed panel return to the closed
                // state and the control is not called; the tab's visibility is left as it was.
                getView().setVisible(true , ALL_OPERATE_BTN);
                getView().setVisible(false , "analyze_refresh", "analyze_end");

                Container splitc = this.getControl("splitpanelap1");
                splitc.setCollapse(true);
                return;
            }
            IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
            // Sends the row maps as a JSON array to the panel's priceAnalyze method; refresh
            // repeats this with the current rows.
            proxy.invokeControlMethod("fi_ai_price_analyze", "priceAnalyze", JSON.toJSONString(materialList));

            SplitContainer splitcontainerap = this.getControl("splitcontainerap");
            // Sets a 500 minimum sub-container width in the split container so the expanded panel
            // keeps a usable width.
            splitcontainerap.setSubContainerMinWidth(500);

            Container splitc = this.getControl("splitpanelap1");
            getView().setVisible(true , "tabpageap2");
            splitc.setCollapse(false);
        }

        // Closing restores all buttons and collapses the panel; the tab is not hidden again and no
        // data is sent to the control.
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
            // The event argument is cast straight to String and taken as the id of an entry row.
            String rowId = (String) e.getEventArgs();
            if (rowId != null) {
                DynamicObjectCollection billEntry = this.getModel().getEntryEntity("billentry");
                for (int i = 0; i < billEntry.size(); i++ ){
                    DynamicObject row = billEntry.get(i);
                    if (rowId.equals(row.getString("id"))){
                        EntryGrid entryGrid = this.getControl("billentry");
                        // Selecting an empty array first clears the old selection, so only the
                        // matched row stays selected, with focus on index i.
                        entryGrid.selectRows(new int[0], 0);
                        entryGrid.selectRows(new int[]{i}, i);
                        break;
                    }
                }
            }
        }

    }
}
