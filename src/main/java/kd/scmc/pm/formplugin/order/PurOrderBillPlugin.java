/*
 * Runs the purchase order form: it narrows F7 pickers, fills row defaults such as owner, receipt
 * limits and delivery-plan quantities, recalculates amounts and the payment plan, and guards
 * operations with prompts. Field edits arrive in propertyChanged, which routes each change by
 * field key to a private handler that writes back through the model. The page cache holds the
 * shared state. The stopChange flag mutes propertyChanged while a handler writes values itself,
 * billcretype marks import or API creation, and other keys carry old values from a confirm dialog
 * to confirmCallBack. Several flows run in two events: a confirm in the first, the real work in
 * confirmCallBack.
 */
package kd.scmc.pm.formplugin.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.BackCalculationHelper;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.BillParameterHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.BizCategoryHelper;
import kd.scmc.pm.business.helper.CurrencyHelper;
import kd.scmc.pm.business.helper.InTaxCalculateHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.business.helper.PurOrderBillHelper;
import kd.scmc.pm.business.helper.WBSHelper;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.enums.ChangeTypeEnum;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.ExchangeTypeEnum;
import kd.scmc.pm.enums.OwnerTypeEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.enums.UnitConvertDirEnum;
import kd.scmc.pm.formplugin.helper.ConmBillHelper;
import kd.scmc.pm.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Besides its bill events, the plugin acts as the before-F7 listener for many base-data fields, as
 * the row-click listener of the material grid, and as the data-bind listener of the material and
 * payment grids. registerListener wires each role only to the controls the form actually contains.
 */
@SdkDeprecated
public class PurOrderBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener,
        RowClickEventListener, EntryGridBindDataListener {

    /**
     * 临时缓存数据，使用 Map 存储，避免每次都需要重新获取
     */
    private final Map<String, Object> tempCache = new HashMap<>();

    private static final Log log = LogFactory.getLog(PurOrderBillPlugin.class);

    public static final String ENTRY_ITEMNAME = "itemname";

    public static final String ENTRY_ISPRE = "ispre";

    public static final String ENTRY_AMOUNT = "amount";

    public static final String ENTRY_RATE = "rate";

    /** 收货地址（收货组织） */
    private final String ADDRESSF7 = "addressf7";

    /** 供货地址（供应商） */
    private final String PROVIDERADDRESSF7 = "provideraddressf7";

    /** 币种精度-金额 */
    private final String CUR_AMTPRECISION = "amtprecision";

    /** 币种精度-单价 */
    private final String CUR_PRICEPRECISION = "priceprecision";

    /** 启用物料管控 */
    private static final String OPERMATERCTRL = "opermaterctrl";

    /**
     * 行类型变更弹窗标识
     */
    private static final String CONFIRM_LINETYPE = "confirm_linetype";
    /**
     * 缓存发生变更的行类型记录（旧的）
     */
    private static final String CACHE_LINETYPE = "cache_linetype";

    /**
     * 付款计划预付时点 - 采购合同
     */
    private static final String PRETIMEPOINT_CONM = "A";
    /**
     * 源單實體ID - 采购合同
     */
    private static final String CONM_PURCONTRACT = "conm_purcontract";

    /**
     * Every control is looked up and wired only when it is found, so a form layout without one of
     * these controls still opens. Each BasedataEdit registered here sends its picker through
     * beforeF7Select, which first requires a purchase organisation.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 单据体
        EntryGrid entry = this.getControl("billentry");
        // The material grid gets row-click and data-bind listeners here; the payment grid gets its
        // data-bind listener later, in beforeBindData.
        if (entry != null) {
            entry.addRowClickListener(this);
            entry.addDataBindListener(this);
        }

        // 收货仓库、库位
        BasedataEdit warehouse = getView().getControl("warehouse");
        // Warehouse and location pickers are linked: beforeF7Select blocks the warehouse without a
        // receiving organisation and limits locations to the chosen warehouse.
        if (warehouse != null) {
            warehouse.addBeforeF7SelectListener(this);
        }
        BasedataEdit location = getView().getControl("location");
        if (location != null) {
            location.addBeforeF7SelectListener(this);
        }

        // 供应商
        BasedataEdit supplier = getView().getControl("supplier");
        if (supplier != null) {
            supplier.addBeforeF7SelectListener(this);
        }

        // 货主
        BasedataEdit owner = getView().getControl("owner");
        if (owner != null) {
            owner.addBeforeF7SelectListener(this);
        }

        // 工具栏
        Toolbar deliverToolbar = getView().getControl("toolbar_deliver");
        // Clicks on either toolbar reach itemClick and beforeItemClick, where keys such as
        // gendeliverplan, bar_logistics, addrow_deliver and draw are handled.
        if (deliverToolbar != null) {
            deliverToolbar.addItemClickListener(this);
        }
        Toolbar entryToolbar = getView().getControl("tbmainentry");
        if (entryToolbar != null) {
            entryToolbar.addItemClickListener(this);
        }

        // 收货地址及供货地址
        if (this.getControl("address") != null) {
            // The address text fields get click listeners so that click can open the matching
            // ADDRESSF7 or PROVIDERADDRESSF7 picker for them.
            this.addClickListeners(new String[]{"address"});
        }
        if (this.getControl("provideraddress") != null) {
            this.addClickListeners(new String[]{"provideraddress"});
        }
        BasedataEdit addressF7 = (BasedataEdit) this.getControl(ADDRESSF7);
        if (addressF7 != null) {
            addressF7.addBeforeF7SelectListener(this);
        }
        BasedataEdit providerAddressF7 = (BasedataEdit) this.getControl(PROVIDERADDRESSF7);
        if (providerAddressF7 != null) {
            providerAddressF7.addBeforeF7SelectListener(this);
        }

        // 价目表
        BasedataEdit priceList = (BasedataEdit) this.getControl("pricelist");
        if (priceList != null) {
            priceList.addBeforeF7SelectListener(this);
        }

        // 物料编码
        BasedataEdit material = (BasedataEdit) this.getControl("material");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }

        // 结算组织
        BasedataEdit entrySettleOrg = (BasedataEdit) this.getControl("entrysettleorg");
        if (entrySettleOrg != null) {
            entrySettleOrg.addBeforeF7SelectListener(this);
        }

        // 配置编码
        BasedataEdit configuredCode = (BasedataEdit) this.getControl("configuredcode");
        if (configuredCode != null) {
            configuredCode.addBeforeF7SelectListener(this);
        }

        // 采购合同跳转
        this.addClickListeners(new String[]{"conbillnumber"});

        // 委外加工商
        BasedataEdit mftsupplier = (BasedataEdit) this.getControl("mftsupplier");
        if (mftsupplier != null) {
            mftsupplier.addBeforeF7SelectListener(this);
        }

        //项目和WBS
        BasedataEdit wbsEdit = (BasedataEdit) this.getControl("wbs");
        if (wbsEdit != null) {
            wbsEdit.addBeforeF7SelectListener(this);
        }

        // 付款条件F7
        BasedataEdit payCondition = (BasedataEdit) this.getControl("paycondition");
        if (payCondition != null) {
            payCondition.addBeforeF7SelectListener(this);
        }

        // 付款条件款项类型F7
        BasedataEdit payDimension = (BasedataEdit) this.getControl("paydimension");
        if (payDimension != null) {
            payDimension.addBeforeF7SelectListener(this);
        }

    }

    /**
     * Import and skip creation modes return at once. Otherwise, once a purchase organisation is
     * set, every prefilled material row gets its owner type and owner, and every payment row gets
     * its prepayment-point value and lock.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The creation mode sits in the page cache under billcretype; BillImportHelper reads it
        // here and in propertyChanged, beforeImportData and afterImportData.
        String billcretype = this.getPageCache().get("billcretype");
        if (BillImportHelper.isImport(billcretype)) {
            // 导入时不处理
            return;
        }
        if (BillImportHelper.isSkip(billcretype)) {
            // 跳过时不处理
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Without an organisation the method ends before setAllPreTimePoint, so the payment rows
        // also keep their loaded state.
        if (org == null) {
            return;
        }
        Long orgId = (Long) org.getPkValue();
        int entryCount = model.getEntryRowCount("billentry");
        // The supplier is read once and handed to initOwner for each row; a missing supplier
        // passes null, which becomes the owner of rows with supplier owner type.
        if (entryCount > 0) {
            // 分录的货主信息
            DynamicObject supplier = (DynamicObject) model.getValue("supplier");
            Long supplierId = supplier == null ? null : (Long) supplier.getPkValue();
            for (int i = 0; i < entryCount; i++) {
                initOwner(orgId, supplierId, i);
            }
        }

        setAllPreTimePoint();
    }

    /**
     * Sets visibility and enablement that depend on the form parameters, the system parameter and
     * the business type before the data is shown.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        EntryGrid entryGrid = this.getView().getControl("purbillentry_pay");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }

        // isFromUrl arrives as a custom form-show parameter; only a true value hides the four
        // image controls, and an absent parameter leaves them visible.
        if (null != this.getView().getFormShowParameter()
                && null != this.getView().getFormShowParameter().getCustomParam("isFromUrl")) {
            boolean openFromUrl = (Boolean) this.getView().getFormShowParameter().getCustomParam("isFromUrl");
            if (openFromUrl) {
                this.getView().setVisible(false, "imageap", "imageap1", "imageap2", "imageap3");
            }
        }

        String entity = this.getModel().getDataEntityType().getName();

        // Only the pm_purorderbill entity switches change buttons: with the parameter on, the
        // bar_bizchange group replaces bar_change, otherwise the reverse; a null parameter counts
        // as off.
        if ("pm_purorderbill".equals(entity)) {
            Boolean isEnableXSPurOrderBill = BillParameterHelper.getIsEnableXSPurOrderBill();
            if (isEnableXSPurOrderBill != null && isEnableXSPurOrderBill) {
                // 采购订单做变更界面需要隐藏原来控件
                this.getView().setVisible(Boolean.FALSE, "bar_change");
                this.getView().setVisible(Boolean.TRUE, "bar_bizchange", "bar_bizchangelog", "bar_bizchangeresume");
            } else {
                this.getView().setVisible(Boolean.TRUE, "bar_change");
                this.getView().setVisible(Boolean.FALSE, "bar_bizchange", "bar_bizchangelog", "bar_bizchangeresume");
            }
        }
        // 业务类型为赊销时付款方式不可编辑
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        // Enablement is set on both branches, so a bill whose business type is not the credit kind
        // gets paymode back.
        if (bizType != null && BizCategoryHelper.isCredit((Long) bizType.getPkValue())) {
            this.getView().setEnable(Boolean.FALSE, "paymode");
        } else {
            this.getView().setEnable(Boolean.TRUE, "paymode");
        }
    }

    /**
     * Applies the locks that depend on loaded values: the inputamount switch, contract-sourced
     * prepayment rows, the settlement currency and the two tax switches.
     */
    @Override
    public void afterBindData(EventObject e) {

        // inputamount stays editable only when the page cache holds "1" under the same key; any
        // other value, including none, disables it.
        if (!"1".equals(this.getPageCache().get("inputamount"))) {
            this.getView().setEnable(Boolean.FALSE, "inputamount");
        }

        setAllPreTimePoint();

        // Payment rows are scanned one by one, and only a row that is a prepayment with point A
        // and source entity conm_purcontract has its four plan fields locked; other rows keep the
        // enablement they already have.
        DynamicObjectCollection payentrys = (DynamicObjectCollection) this.getModel().getValue("purbillentry_pay");
        for (int i = 0; i < payentrys.size(); i++) {
            DynamicObject entry = payentrys.get(i);
            if (entry != null) {
                Boolean isprepay = entry.getBoolean("isprepay");
                String paysrcbillentity = entry.getString("paysrcbillentity");
                String pretimepoint = entry.getString("pretimepoint");
                if (isprepay && PRETIMEPOINT_CONM.equals(pretimepoint) && CONM_PURCONTRACT.equals(paysrcbillentity)) {
                    // 付款计划源單單據類型為采购合同且預付时点为A时，不允许修改付比、付款金额、是否预付款、付款预付时点
                    this.getView().setEnable(Boolean.FALSE, i, "payrate");
                    this.getView().setEnable(Boolean.FALSE, i, "payamount");
                    this.getView().setEnable(Boolean.FALSE, i, "isprepay");
                    this.getView().setEnable(Boolean.FALSE, i, "pretimepoint");
                }
            }

        }
        // One material row with source entity conm_purcontract is enough to lock the settlement
        // currency of the whole bill; further rows cannot unset the flag.
        DynamicObjectCollection matentrys = (DynamicObjectCollection) this.getModel().getValue("billentry");
        boolean isFromCont = false;
        for (int j = 0; j < matentrys.size(); j++) {
            DynamicObject matentry = matentrys.get(j);
            if (matentry != null) {
                String matsrcbillentity = matentry.getString("srcbillentity");
                if (CONM_PURCONTRACT.equals(matsrcbillentity)) {
                    isFromCont = true;
                }
            }
        }

        if (isFromCont) {
            this.getView().setEnable(Boolean.FALSE, "settlecurrency");
        } else {
            this.getView().setEnable(Boolean.TRUE, "settlecurrency");
        }

        // istax drives both the row tax-amount column and the isintax switch, so both are
        // refreshed after every bind.
        setTaxAmountEnable();
        setInTaxEnable();

    }

    public void beforeAddRow(BeforeAddRowEventArgs e) {
    }

    /**
     * Fills defaults into rows just added, by which entry grew: material rows get an owner,
     * delivery-plan rows get unit, date and the still unplanned quantity of the focused material
     * row, payment rows get a recomputed plan and prepayment point.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        if (rowDataEntities == null || rowDataEntities.length < 1) {
            return;
        }
        // 组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // All three branches need the purchase organisation, so with none the new rows keep their
        // blank defaults, including delivery and payment rows.
        if (org == null) {
            return;
        }
        Long orgId = (Long) org.getPkValue();
        String entryName = e.getEntryProp().getName();
        if ("billentry".equals(entryName)) {
            // 添加购货分录
            DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
            Long supplierId = supplier == null ? null : (Long) supplier.getPkValue();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                initOwner(orgId, supplierId, rowIndex);
            }
        } else if ("purbillentry_deliver".equals(entryName)) {
            // 添加交货计划
            AbstractGrid entry = this.getControl("billentry");
            // A delivery plan belongs to the material row that has focus; with no focused row the
            // index is -1 and nothing is defaulted.
            int focusRow = entry.getEntryState().getFocusRow();
            if (focusRow > -1) {
                IDataModel model = this.getModel();
                // 获取单位、交货日期、数量
                DynamicObject unit = (DynamicObject) model.getValue("unit", focusRow);
                Date deliverDate = (Date) model.getValue("deliverdate", focusRow);
                BigDecimal qty = BigDecimalUtil.getNotNull(model.getValue("qty", focusRow));
                // Defaults are skipped only when unit and delivery date are both empty; a missing
                // quantity counts as zero through BigDecimalUtil.getNotNull.
                if (unit == null && deliverDate == null) {
                    return;
                }
                // 设置当前的单位、日期和数量
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    // qty is not reset between added rows, so when several plan rows arrive at
                    // once each later row subtracts from what the earlier pass left.
                    int rowIndex = rowDataEntity.getRowIndex();
                    int entryRowCount = model.getEntryRowCount("purbillentry_deliver");
                    // Planned quantities of earlier plan rows, except those marked cancelled, are
                    // taken from the material quantity. The bound entryRowCount - 1 leaves the
                    // last row out, and rowIndex > i keeps rows at or after the new one out.
                    // Example: qty 100, rows 0 and 1 plan 30 and 50, new row is 2 of 3; i runs 0
                    // and 1, so qty becomes 100 - 30 - 50 = 20.
                    for (int i = 0; i < entryRowCount - 1; i++) {
                        if (rowIndex > i) {
                            String changeType = (String)model.getValue("delentrychangetype",i);
                            if(!(ChangeTypeEnum.CANCEL.getValue()).equals(changeType)){
                                BigDecimal planQty = BigDecimalUtil.getNotNull(model.getValue("planqty", i));
                                qty = qty.subtract(planQty);
                            }
                        }
                    }
                    if (unit != null) {
                        model.setValue("planunit", unit.getPkValue(), rowIndex);
                    }
                    if (deliverDate != null) {
                        model.setValue("plandeliverdate", deliverDate, rowIndex);
                    }
                    // When earlier plans already exceed the material quantity the remainder is
                    // negative, for example 100 - 70 - 50 = -20; the default is clamped to 0
                    // instead.
                    if (BigDecimalUtil.lessThan(qty,BigDecimalUtil.ZERO)){
                        qty =BigDecimalUtil.ZERO;
                    }
                    model.setValue("planqty", qty, rowIndex);
                    model.updateCache();
                }
            }
        } else if ("purbillentry_pay".equals(entryName)) {
            // The plan is recomputed here only when AmountPlanContextHelper finds no payment
            // dimension configured for this entity and bill.
            if(!AmountPlanContextHelper
                    .hasDimensionConfigured(getView().getEntityId(), getModel().getDataEntity())) {
                AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper
                        .getPayPlanCommonText(getView().getEntityId()), getView());
            }
            // Each new payment row gets its pretimepoint enablement first and then its value, both
            // taken from the row's isprepay.
            if (rowDataEntities != null && rowDataEntities.length > 0) {
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    Boolean isprepay = (Boolean) this.getModel().getValue("isprepay", rowIndex);
                    setPreTimePointEnable(isprepay, rowIndex);
                    setPreTimePointValue(isprepay, rowIndex);
                }
            }
        }
    }

    /**
     * Removing payment rows changes the plan, so it is recomputed under the same no-dimension
     * condition used when rows are added.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if ("purbillentry_pay".equals(entryName) && !AmountPlanContextHelper.hasDimensionConfigured(getView().getEntityId(), getModel().getDataEntity())) {
            AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(getView().getEntityId()),
                    getView());
        }
    }

    /**
     * Dispatches field edits. It returns at once while stopChange is "true", which changeLineType,
     * changeMaterial, changeDeliverUnit and checkChangeTaxAmount set around their own writes, and
     * during import or skip creation, so handler writes do not cascade and imported values are not
     * rewritten. Each change record is then checked for a real change and routed by field key.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String stopChange = this.getPageCache().get("stopChange");
        if ("true".equals(stopChange)) {
            return;
        }

        String billcretype = this.getPageCache().get("billcretype");
        if (BillImportHelper.isImport(billcretype)) {
            // 导入时不处理
            return;
        }
        if (BillImportHelper.isSkip(billcretype)) {
            // 跳过时不处理
            return;
        }

        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();

        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            // These checks use return, so a record that changed nothing ends handling of the whole
            // event. Base data is compared by primary key, and decimals through
            // BigDecimalUtil.equals rather than BigDecimal.equals, which would also compare scale.
            if (newValue == null && oldValue == null) {
                return;
            }
            if (newValue != null && newValue.equals(oldValue)) {
                return;
            }
            if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
                if (((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                    return;
                }
            }
            // totalallamount is exempt from the decimal check, so even a numerically equal new
            // total reaches changeTotalAllAmount and rebuilds the payment plan.
            if (!"totalallamount".equals(fieldKey) && (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) && BigDecimalUtil.equals((BigDecimal) oldValue,
                    (BigDecimal) newValue)) {
                return;
            }

            switch (fieldKey) {
                case "totalallamount":
                    changeTotalAllAmount(newValue);
                    break;
                case "paycondition":
                    changePayCondition(newValue);
                    break;
                case "payrate":
                    changePayRate(newValue, rowIndex);
                    break;
                case "payamount":
                    changePayAmount(newValue, rowIndex);
                    break;
                case "entryrecorg":
                    changeEntryRecOrg(rowIndex);
                    break;
                case "warehouse":
                    // A location is chosen within a warehouse, so any warehouse change clears it;
                    // the location picker then lists only the new warehouse's locations.
                    this.getModel().setValue("location", null, rowIndex);
                    break;
                case "entryreqorg":
                    changeEntryReqOrg(rowIndex);
                    break;
                case "supplier":
                    changeSupplier(newValue);
                    break;
                // The material handler runs first, then changeDeliverUnit with true, which zeroes
                // every planned quantity because those plans were made for the previous material.
                case "material":
                    changeMaterial(oldValue, newValue, rowIndex);
                    changeDeliverUnit(rowIndex, true);
                    break;
                case "qty":
                    changeQty(newValue, rowIndex);
                    break;
                // A unit change recomputes receipt limits at the new unit precision and then
                // rescales plan quantities without clearing them.
                case "unit":
                    changeUnit(rowIndex);
                    changeDeliverUnit(rowIndex, false);
                    break;
                case "auxqty":
                    changeAuxQty(newValue, rowIndex);
                    break;
                case "price":
                case "priceandtax":
                    // On a gift row the discount follows the price just entered: a zero price
                    // means no discount type and rate 0, any other price means DISRATE at 100.
                    // Non-gift rows are not touched here.
                    boolean isPresent = (boolean) this.getModel().getValue("ispresent", rowIndex);
                    if (isPresent) {
                        BigDecimal price = (BigDecimal) newValue;
                        if (BigDecimalUtil.isZero(price)) {
                            this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
                            this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
                        } else {
                            this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
                            this.getModel().setValue("discountrate", BigDecimalUtil.HUNDRED, rowIndex);
                        }
                    }
                    break;
                case "ispresent":
                    // The ispresent marker brackets the recalculation so the taxamount writes made
                    // by AmountHelper.calcAmount are ignored by the taxamount case. Every row of
                    // the change set gets its discount reset and amounts recalculated before the
                    // header totals are summed and the marker removed.
                    this.getPageCache().put("ispresent", "true");
                    for (int i = 0; i < changeSet.length; i++) {
                        int index = changeSet[i].getRowIndex();
                        changeIsPresent(newValue, index);
                        AmountHelper.calcAmount(this.getModel().getDataEntity(true), AmountPropertyKey.getInstance(),
                                index);
                    }
                    calcTotalAmount();
                    this.getView().updateView("billentry", rowIndex);
                    this.getPageCache().remove("ispresent");
                    break;
                case "iscontrolqty":
                    changeIsControlQty(newValue, rowIndex);
                    break;
                case "iscontrolday":
                    changeIsControlDay(newValue, rowIndex);
                    break;
                case "iscontrolamountup":
                    changeIsControlAmount(newValue, rowIndex);
                    break;
                case "receiverateup":
                    changeReceiveRateUp(newValue, rowIndex);
                    break;
                case "receiveratedown":
                    changeReceiveRateDown(newValue, rowIndex);
                    break;
                // The F7 holds the chosen address record and its detailaddress text is copied into
                // the plain address field; clearing the F7 leaves the text as it was.
                case ADDRESSF7:
                    DynamicObject addressF7 = (DynamicObject) changeSet[0].getNewValue();
                    // 收货地址
                    if (addressF7 != null) {
                        this.getModel().setValue("address", addressF7.getString("detailaddress"));
                    }
                    break;
                case PROVIDERADDRESSF7:
                    DynamicObject providerAddressF7 = (DynamicObject) changeSet[0].getNewValue();
                    // 供货地址
                    if (providerAddressF7 != null) {
                        this.getModel().setValue("provideraddress", providerAddressF7.getString("detailaddress"));
                    }
                    break;
                case "settlecurrency":
                    // 结算币种
                    changeSettleCurrency(oldValue, newValue);
                    break;
                case "linetype":
                    String entityId = getView().getEntityId();
                    // 服务订单子单据体行类型不能修改
                    final boolean serviceOrder = "pm_xpurorderbill".equals(entityId)
                            || "pm_xspurorderbill".equals(entityId);
                    if (!serviceOrder) {
                        changeLineType(oldValue, newValue, rowIndex);
                    }
                    break;
                case "isprepay":
                    // 是否预付改变时更新预付时点
                    if (newValue != null) {
                        Boolean isprepay = (Boolean) newValue;
                        setPreTimePointEnable(isprepay, rowIndex);
                        setPreTimePointValue(isprepay, rowIndex);
                    }
                    break;
                case "mftdirect":
                    // 委外直送
                    if (newValue != null) {
                        Boolean mftdirect = (Boolean) newValue;
                        if (!mftdirect) {
                            // 委外直送为否时，清空委外加工商
                            this.getModel().setValue("mftsupplier", null, rowIndex);
                        }
                    }
                    break;
                case "project":
                    //如果是WBS触发的项目改变,则不处理,避免死循环
                    if (WBSHelper.isWbsTriggeredProjectChange(getView())) {
                        break;
                    }
                    WBSHelper.clearWBS(rowIndex, this.getView(), "wbs");
                    break;
                case "wbs":
                    //联动wbs改变项目
                    WBSHelper.changeProjectWithWBS(newValue, rowIndex,
                            this.getView(), "project");
                    break;
                // The tax-amount column follows istax, and switching istax off also clears
                // isintax, so an in-tax bill is always a tax bill.
                case "istax":
                    setTaxAmountEnable();
                    setInTaxEnableAndValue();
                    break;
                // Switching isintax on forces istax on first; in both directions all rows are then
                // recalculated as if priceandtax had changed.
                case "isintax":
                    if (Boolean.TRUE.equals(newValue)) {
                        setInTaxLinkTax();
                    }
                    calcAllAmount("priceandtax");
                    break;
                // A tax-amount edit is ignored during gift switching, reverted by
                // checkChangeTaxAmount when it falls outside 0 to amountandtax, and otherwise
                // back-calculated into the row, with the header tax total moved by the difference.
                case "taxamount":
                    if ("true".equals(this.getPageCache().get("ispresent"))) {
                        // 赠品切换过程中不处理税额变化
                        return;
                    }
                    // 按税额反算
                    DynamicObject bill = this.getModel().getDataEntity(true);
                    // A first entry into an empty tax amount is measured from zero, so the delta
                    // below still applies.
                    if (oldValue == null) {
                        oldValue = BigDecimal.ZERO;
                    }
                    if (!checkChangeTaxAmount(oldValue, rowIndex)) {
                        break;
                    }
                    BackCalculationHelper.backCalculationByTaxAmount(bill, new int[]{rowIndex});
                    // The header total moves by new minus old, read after the back calculation.
                    // Example: old 13, new 15, totaltaxamount 130 becomes 132.
                    if (null != newValue && null != oldValue && newValue instanceof BigDecimal
                            && oldValue instanceof BigDecimal) {
                        BigDecimal newValueBigDecimal = (BigDecimal) newValue;
                        BigDecimal oldValueBigDecimal = (BigDecimal) oldValue;
                        BigDecimal totalBalance = BigDecimal.ZERO;
                        BigDecimal balance = newValueBigDecimal.subtract(oldValueBigDecimal);
                        totalBalance = totalBalance.add(balance);
                        this.getModel().setValue("totaltaxamount", bill.getBigDecimal("totaltaxamount").add(totalBalance));
                    }
                    this.getView().updateView("billentry", rowIndex);
                    this.getView().updateView("totalallamount");
                    this.getView().updateView("totaltaxamount");
                    this.getView().updateView("totalamount");
                default:
                    break;
            }
        }
    }

    /**
     * Decides what a new line type means for the row's material, either silently or through a
     * Yes/No confirm answered in confirmCallBack under CONFIRM_LINETYPE.
     */
    private void changeLineType(Object oldValue, Object newValue, int rowIndex) {

        // A line type cannot be cleared: the old one is written back while stopChange is "true",
        // so the restore does not re-enter propertyChanged.
        if (oldValue != null && newValue == null) {
            this.getPageCache().put("stopChange", "true");
            this.getModel().setValue("linetype", ((DynamicObject) oldValue).getPkValue(), rowIndex);
            this.getPageCache().put("stopChange", "false");
            return;
        }

        // 有来源单据的行不处理
        Long srcBillId = (Long) this.getModel().getValue("srcbillid", rowIndex);
        Long srcBillEntryId = (Long) this.getModel().getValue("srcbillentryid", rowIndex);
        // A non-zero srcbillid or srcbillentryid marks a row copied from another bill; either one
        // is enough to keep its material without asking.
        if ((srcBillId != null && !srcBillId.equals(0L)) || (srcBillEntryId != null && !srcBillEntryId.equals(0L))) {
            return;
        }
        // 新行类型的服务属性属于物料服务属性时不提示
        DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
        // If the new type's serviceattribute id is among the material master's serviceattribute
        // ids, the material still fits and no confirm is shown.
        DynamicObject materialMaster = material != null ? material.getDynamicObject("masterid") : null;
        if (materialMaster != null && newValue != null) {
            DynamicObjectCollection materialServiceAttribute = materialMaster.getDynamicObjectCollection(
                    "serviceattribute");
            if (materialServiceAttribute != null) {
                // 获取物料服务属性id集合
                List<Object> attributeIds = materialServiceAttribute.stream()
                        .map(dym -> dym.get("fbasedataid_id")).collect(Collectors.toList());
                long newServiceAttributeId = ((DynamicObject) newValue).getDynamicObject("serviceattribute").getLong(
                        "id");
                if (attributeIds.contains(newServiceAttributeId)) {
                    // 行类型是物料服务属性的子集
                    return;
                }
            }
        }
        // The row index travels as the confirm's custom value, and confirmCallBack uses it to
        // clear the material or restore the old type.
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_LINETYPE, this);
        this.getView().showConfirm(ResManager.loadKDString(
                        "切换“行类型”将清除当前分录物料信息，是否切换？", "PurOrderBillPlugin_37",
                        "scmc-pm-formplugin"), "",
                MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack, null, String.valueOf(rowIndex));
        // The old type id is stored as text under CACHE_LINETYPE; a null old type is stored as
        // null, which confirmCallBack turns back into a null line type.
        this.getView().getPageCache().put(CACHE_LINETYPE,
                oldValue == null ? null : ((DynamicObject) oldValue).getPkValue().toString());
    }

    /**
     * Narrows or blocks each picker before it opens. The purchase organisation is required for
     * every field except org; without it the picker is cancelled with a tip. Suppliers, plus the
     * row's receiving organisation and warehouse, are read once for the cases below, and row is
     * the grid row of the picker.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        int row = e.getRow();
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (!"org".equals(fieldKey) && org == null) {
            // 请先选择采购组织
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择采购组织。", "BillTplPlugin_25", "scmc-pm-formplugin"));
            e.setCancel(true);
            return;
        }

        DynamicObject supplier = (DynamicObject) model.getValue("supplier");
        DynamicObject providerSupplier = (DynamicObject) model.getValue("providersupplier");
        DynamicObject entryRecOrg = (DynamicObject) model.getValue("entryrecorg", row);
        DynamicObject wareHouse = (DynamicObject) model.getValue("warehouse", row);
        switch (fieldKey) {
            // Suppliers with purchasehold set are left out of the list.
            case "supplier":
                // 过滤暂停采购的供应商
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("purchasehold", "=", false));
                break;
            case "warehouse":
                // 收货组织为空时不允许弹出
                if (entryRecOrg == null) {
                    // 请选择收货组织。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择收货组织。", "PurOrderBillPlugin_0", "scmc-pm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                break;
            case "location":
                // Without a warehouse there is no location list to narrow, so the picker is
                // cancelled without a tip.
                if (wareHouse == null) {
                    e.setCancel(true);
                    return;
                }

                // 只显示该仓库下的库位
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();

                // Only locations listed in the warehouse's entryentity are offered; a warehouse
                // with no such entries adds no id filter, and the list is not narrowed.
                DynamicObjectCollection entryEntity = wareHouse.getDynamicObjectCollection("entryentity");
                if (entryEntity != null && entryEntity.size() > 0) {
                    List<Long> ids = new ArrayList<>();
                    for (DynamicObject obj : entryEntity) {
                        DynamicObject location = obj.getDynamicObject("location");
                        ids.add(location.getLong("id"));
                    }
                    QFilter filter = new QFilter("id", "in", ids);
                    qFilters.add(filter);
                }

                break;
            case "owner":
                // For organisation owners the candidates come from OrgHelper.getOrgRelation on the
                // receiving organisation. With none, any accounting organisation is offered;
                // otherwise the receiving organisation's own settlement organisation is added if
                // absent. Example: relations give [11, 12] and getSettleOrg returns 13, so the
                // filter is id in [11, 12, 13]. Supplier owners get no filter here.
                String ownerType = (String) model.getValue("ownertype", row);
                if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)) {
                    List<Long> orgIds = new ArrayList<>();
                    Long recOrgId = null;
                    if (entryRecOrg != null) {
                        recOrgId = (Long) entryRecOrg.getPkValue();
                        // 获取结算组织集合
                        Map<String, Object> orgRelation = OrgHelper.getOrgRelation(recOrgId, "10", "05", "fromorg");
                        if (orgRelation != null && orgRelation.get("orgId") != null) {
                            orgIds = (List<Long>) orgRelation.get("orgId");
                        }
                    }
                    QFilter filter;
                    if (orgIds == null || orgIds.isEmpty()) {
                        // 如果orgIds为空，则查询会计组织
                        filter = new QFilter("fisaccounting", "=", Boolean.TRUE);
                    } else {
                        if (recOrgId != null) {
                            Long recSettleOrg = getSettleOrg(recOrgId);
                            if (!orgIds.contains(recSettleOrg)) {
                                orgIds.add(recSettleOrg);
                            }
                        }
                        filter = new QFilter("id", "in", orgIds);
                    }
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
                break;
            case ADDRESSF7:
                if (supplier == null) {
                    // 请选择订货供应商。
                    this.getView().showTipNotification(ResManager.loadKDString("请选择订货供应商。", "PurOrderBillPlugin_29",
                            "scmc-pm-formplugin"));
                    e.setCancel(true);
                    break;
                }
                // setQFilters replaces the picker's whole filter list, unlike the add calls
                // elsewhere, so only non-invalid addresses of the order supplier remain.
                QFilter supplierFilter = new QFilter("supplierid", "in", supplier.getPkValue().toString());
                QFilter validFilter = new QFilter("invalid", "=", Boolean.FALSE);

                showParameter.getListFilterParameter().setQFilters(Arrays.asList(supplierFilter, validFilter));
                break;
            case PROVIDERADDRESSF7:
                if (providerSupplier == null) {
                    // 请选择供货供应商。
                    this.getView().showTipNotification(ResManager.loadKDString("请选择供货供应商。", "PurOrderBillPlugin_28",
                            "scmc-pm-formplugin"));
                    e.setCancel(true);
                    break;
                }
                // The supply address picker uses the same rule keyed on providersupplier, with the
                // same replacement of any earlier filters.
                supplierFilter = new QFilter("supplierid", "in", providerSupplier.getPkValue().toString());
                validFilter = new QFilter("invalid", "=", Boolean.FALSE);
                showParameter.getListFilterParameter().setQFilters(Arrays.asList(supplierFilter, validFilter));
                break;
            case "pricelist":
                // 价目表F7过滤
                if (supplier == null) {
                    // 请选择订货供应商
                    this.getView().showTipNotification(ResManager.loadKDString("请选择订货供应商。", "PurOrderBillPlugin_29",
                            "scmc-pm-formplugin"));
                    e.setCancel(true);
                    break;
                }
                // Offered price lists are audited, enabled, owned by the purchase organisation,
                // with supplierid equal to the order supplier or to 0, and with a price entry
                // whose effective and expiry dates enclose biztime. Matching lists are loaded
                // first and their keys become an id filter; a null result adds none.
                QFilter q1 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                QFilter q2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                QFilter q3 = new QFilter("org", "=", org.getPkValue());
                Long[] supplierIds = new Long[]{(Long) supplier.getPkValue(), 0L};
                QFilter q4 = new QFilter("supplierid", "in", supplierIds);
                // 当前价目表生效日期与业务日期相匹配（[价格生效日期<=业务日期]且[价格失效日期>=业务日期]）
                Date bizTime = (Date) model.getValue("biztime");
                QFilter q5 = new QFilter("priceentryentity.priceeffectdate", "<=", bizTime);
                QFilter q6 = new QFilter("priceentryentity.priceexpirydate", ">=", bizTime);
                Map<Object, DynamicObject> priceLists = BusinessDataServiceHelper.loadFromCache("pm_purpricelist",
                        "id,org,supplierid", new QFilter[]{q1, q2, q3, q4, q5, q6});
                if (priceLists != null) {
                    QFilter q = new QFilter("id", "in", priceLists.keySet());
                    showParameter.getListFilterParameter().getQFilters().add(q);
                }
                break;
            case "material":
                // 物料管控
                Boolean operMatControl = (Boolean) SysParamHelper.getSysParam4pm((Long) org.getPkValue(),
                        OPERMATERCTRL);
                // When the organisation's opermaterctrl parameter is true, the allowed-material
                // filter comes from the DataCtrlService business service, given the current bill;
                // a null filter adds nothing.
                if (Boolean.TRUE.equals(operMatControl)) {
                    QFilter allowMaterialQFilter = (QFilter) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "DataCtrlService", "getQfilter", new Object[]{getModel().getDataEntity(false), "pm_purorderbill", "billentry.material.masterid"});
                    if (allowMaterialQFilter != null) {
                        showParameter.getListFilterParameter().getQFilters().add(allowMaterialQFilter);
                    }
                }
                break;
            case "configuredcode":
                // Configuration codes are listed for the row's material master; a row without
                // material, or without a master, cancels the picker with a tip.
                DynamicObject material = (DynamicObject) getModel().getValue("material", row);
                if (material != null && material.getDynamicObject("masterid") != null) {
                    QFilter qFilter = new QFilter("material", "=", material.getDynamicObject("masterid").getPkValue());
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                } else {
                    // 请选择物料信息。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择物料信息。", "PurOrderBillPlugin_35", "scmc-pm-formplugin"));
                    e.setCancel(true);
                }
                break;
            case "wbs":
                WBSHelper.beforeF7WBS(showParameter, row, this.getModel(), "project");
                break;
            case "entrysettleorg":
                OrgHelper.beforeF7EntrySettleOrg(showParameter, (DynamicObject) this.getModel().getValue("org"), this.getPageCache());
                break;
            case "paydimension":
                // Payment dimensions are limited to audited, enabled records marked ispay, joined
                // into one filter.
                QFilter dimStatus = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                QFilter dimEnable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                QFilter dimIsPay = new QFilter("ispay", "=", Boolean.TRUE);
                showParameter.getListFilterParameter().getQFilters().add(dimStatus.and(dimEnable).and(dimIsPay));
                break;
            case "paycondition":
                // Payment conditions must be audited and enabled, and either carry a receive/pay
                // dimension marked ispay or carry none (recpaydim 0) while flagged orderbill.
                QFilter qFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
                QFilter withDim = new QFilter("recpaydim.ispay", "=", Boolean.TRUE);
                QFilter noDim = new QFilter("recpaydim", "=", 0L).and(new QFilter("orderbill", "=", true));
                showParameter.getListFilterParameter().getQFilters().add(qFilter.and(withDim.or(noDim)));
                break;
            default:
                ;
        }

    }

    /**
     * Clicks on the two address fields and the contract number all need a purchase organisation
     * first. The address fields forward the click to their F7 companions so the picker opens;
     * conbillnumber opens the purchase contract picker.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if (key.equals("provideraddress") || key.equals("address") || key.equals("conbillnumber")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                // 请选择採购组织
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请选择采购组织。", "PurOrderBillPlugin_5", "scmc-pm-formplugin"));
                return;
            }
        }
        if (key.equalsIgnoreCase("provideraddress")) {
            BasedataEdit providerAddressF7 = (BasedataEdit) this.getControl(PROVIDERADDRESSF7);
            providerAddressF7.click();
        } else if (c.getKey().equalsIgnoreCase("address")) {
            BasedataEdit addressF7 = (BasedataEdit) this.getControl(ADDRESSF7);
            addressF7.click();
        } else if (c.getKey().equalsIgnoreCase("conbillnumber")) {
            showCoreBillF7();
        }
    }

    /**
     * Opens the contract list form conm_purcontractf7_1 for the current material row;
     * closedCallBack passes the returned data under action id conmBill to
     * ConmBillHelper.closeConmBillF7.
     */
    private void showCoreBillF7() {
        int currentRow = getModel().getEntryCurrentRowIndex("billentry");
        String billtype = "conm_purcontractf7_1";
        ConmBillHelper.showConmBillF7(billtype, getView(), getPluginName(), currentRow);

    }

    /**
     * Intercepts gainprice, batchfillentry, deleteentry_pay and payaccordsetting before they run;
     * setting cancel on e stops the platform operation itself.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        IDataModel model = this.getModel();
        OperateOption option = operate.getOption();
        if ("gainprice".equals(operateKey)) {
            // With input amounts the method returns without cancelling, so the price fetch still
            // runs, but the gainprice flag is not raised.
            if (isBackCalculate()) {
                return;
            }

            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org == null) {
                // 取价前须选择采购组织
                e.setCancel(true);
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请选择采购组织。", "PurOrderBillPlugin_5", "scmc-pm-formplugin"));
                return;
            }

            // The gainprice flag stays "1" until afterDoOperation resets it; meanwhile
            // changeSettleCurrency recalculates without asking.
            this.getPageCache().put("gainprice", "1");
        }
        // Applies only when the focused field is discounttype or discountrate with a non-null
        // value: the value is written from the focused row to the last row, gift rows skipped, and
        // the platform fill is cancelled. Example: focus on row 2 of 5, rows 2 to 4 get the value
        // unless they are gifts.
        if ("batchfillentry".equals(operateKey)) {
            // 批量填充处理
            EntryGrid entry = this.getControl("billentry");
            String focusField = entry.getEntryState().getFocusField();
            int focusRow = entry.getEntryState().getFocusRow();
            List<String> fields = Arrays.asList("discounttype", "discountrate");
            if (focusRow > -1 && fields.contains(focusField)) {
                Object value = this.getModel().getValue(focusField, focusRow);
                if (value != null) {
                    // 赠品行不处理
                    for (int i = focusRow; i < this.getModel().getEntryRowCount("billentry"); i++) {
                        boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);
                        if (isPresent) {
                            continue;
                        }

                        this.getModel().setValue(focusField, value, i);
                    }
                    e.setCancel(true);
                }
            }
        }

        // 删除付款计划前校验：付款计划.预付时点！=采购合同时 才允许删除
        String entity = this.getModel().getDataEntityType().getName();
        // One selected row with point A and source entity conm_purcontract is enough to cancel the
        // deletion; rows are checked by their grid indexes.
        if ("pm_purorderbill".equals(entity) && "deleteentry_pay".equals(operateKey)) {
            EntryGrid entry = this.getControl("purbillentry_pay");
            int[] selectRows = entry.getEntryState().getSelectedRows();
            for (int row : selectRows) {
                String preTimePoint = (String) this.getModel().getValue("pretimepoint", row);
                String paysrcbillentity = (String) this.getModel().getValue("paysrcbillentity", row);
                if (!StringUtils.isEmpty(preTimePoint) && PRETIMEPOINT_CONM.equals(preTimePoint)
                        && !StringUtils.isEmpty(paysrcbillentity) && CONM_PURCONTRACT.equals(paysrcbillentity)) {
                    // 单据体中存在付款计划预付时点为采购合同的，不允许删除付款计划。
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("付款计划预付时点为采购合同不能删行。", "PurOrderBillPlugin_38",
                                            "scmc-pm-formplugin"));
                    e.setCancel(true);
                }
            }
        }

        // Switching overpayment allowance runs in two passes. The bill must be saved, loaded from
        // the database and unchanged. The first pass, lacking option variable payaccordsetting =
        // "true", shows a confirm worded by the current isallowoverpay and cancels; a Yes in
        // confirmCallBack re-invokes the operation with that variable, the second pass goes
        // through, and afterDoOperation refreshes.
        if ("payaccordsetting".equals(operateKey)) {
            DynamicObject bill = this.getModel().getDataEntity();
            Object pkValue = bill.getPkValue();
            boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
            boolean dataChanged = this.getModel().getDataChanged();
            if (pkValue == null || pkValue.equals(0L) || !isFromDataBase || dataChanged) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请保存或刷新单据。", "PurOrderBillPlugin_41",
                        "scmc-pm-formplugin"));
                return;
            }
            // The default "" for a missing variable makes the first pass always ask.
            if (!"true".equals(option.getVariableValue("payaccordsetting", ""))) {
                // 切换“允许超额付款”前先确认
                boolean isOverPay = (boolean)this.getModel().getValue("isallowoverpay");
                String billNo = (String)this.getModel().getValue("billno");
                String msg;
                if (isOverPay){
                    msg = String.format(
                            ResManager.loadKDString("单据（编号：%1$s）的“允许超额付款”由“是”更改为“否”后，将严格控制付款金额不允许超过单据价税合计，是否继续？",
                                    "PurOrderBillPlugin_39", "scmc-pm-formplugin"),billNo);
                }else {
                    msg = String.format(
                            ResManager.loadKDString("单据（编号：%1$s）的“允许超额付款”由“否”更改为“是”后，将允许付款金额超过单据价税合计，是否继续？",
                                    "PurOrderBillPlugin_40", "scmc-pm-formplugin"),billNo);
                }
                ConfirmCallBackListener listener = new ConfirmCallBackListener( "payaccordsetting", this);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
                e.setCancel(true);
                return;
            }
        }

    }

    /**
     * Post-processing by operation key: price fetch, overpayment switch, save-like operations and
     * failed submit.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("gainprice".equals(operateKey)) {
            // The flag returns to "0" so settlement-currency changes ask again.
            this.getPageCache().put("gainprice", "0");
            // 按税率资料重新带出税率值
            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
            // Each row's taxrate is reset from its taxrateid record, or 0 when the row has none;
            // the values go straight into the data entity rather than through setValue.
            for (int i = 0; i < billEntry.size(); i++) {
                DynamicObject entry = billEntry.get(i);
                DynamicObject taxRate = entry.getDynamicObject("taxrateid");
                BigDecimal taxRateValue;
                if (taxRate != null) {
                    taxRateValue = taxRate.getBigDecimal("taxrate");
                } else {
                    taxRateValue = BigDecimalUtil.ZERO;
                }
                entry.set("taxrate", taxRateValue);
            }
            gainPriceChangeIsPresent(bill);
        } else if ("payaccordsetting".equals(operateKey)) {
            // The refresh operation reloads the bill so the switched allowance flag is shown.
            this.getView().invokeOperation("refresh");
        } else if ("save".equals(operateKey) || "unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
            // 保存/撤销提交/反审核后，重新设置付款计划的可编辑状态
            int entryCount = this.getModel().getEntryRowCount("purbillentry_pay");
            // After save, unsubmit or unaudit each payment row gets the same enablement
            // afterBindData gives it: prepayment-point enablement from isprepay, and the
            // contract-sourced prepayment rows locked.
            for (int i = 0; i < entryCount; i++) {
                Boolean isprepay = (Boolean) this.getModel().getValue("isprepay", i);
                String pretimepoint = (String) this.getModel().getValue("pretimepoint", i);
                String paysrcbillentity = (String) this.getModel().getValue("paysrcbillentity", i);
                setPreTimePointEnable(isprepay, i);
                if (CONM_PURCONTRACT.equals(paysrcbillentity) && isprepay && PRETIMEPOINT_CONM.equals(pretimepoint)) {
                    // 付款计划源單單據類型為采购合同且預付时点为A时，不允许修改付比、付款金额、是否预付款、付款预付时点
                    this.getView().setEnable(Boolean.FALSE, i, "payrate");
                    this.getView().setEnable(Boolean.FALSE, i, "payamount");
                    this.getView().setEnable(Boolean.FALSE, i, "isprepay");
                    this.getView().setEnable(Boolean.FALSE, i, "pretimepoint");
                }
            }
        } else if ("submit".equals(operateKey)) {
            // A failed submit repaints the material grid.
            boolean isSuccess = e.getOperationResult().isSuccess();
            // 提交失败后刷新物料明细
            if (!isSuccess) {
                this.getView().updateView("billentry");
            }
        }

    }

    private void gainPriceChangeIsPresent(DynamicObject bill) {

        // Gift rows get their discount from the price the fetch produced: on a tax bill
        // priceandtax decides, otherwise price; zero means no discount type and rate 0, any other
        // value DISRATE at 100. The method reads a fresh data entity and then recalculates all
        // amounts as if priceandtax had changed.
        bill = this.getModel().getDataEntity(true);
        boolean isTax = bill.getBoolean("istax");
        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
        for (int i = 0; i < billEntry.size(); i++) {
            DynamicObject entry = billEntry.get(i);
            BigDecimal price = entry.getBigDecimal("price");
            boolean isPresent = entry.getBoolean("ispresent");
            BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
            if (isPresent) {
                if (isTax) {
                    if (BigDecimalUtil.isZero(priceAndTax)) {
                        entry.set("discounttype", DiscountTypeEnum.NULL.getValue());
                        entry.set("discountrate", BigDecimal.ZERO);
                    } else {
                        entry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
                        entry.set("discountrate", BigDecimalUtil.HUNDRED);
                    }
                } else {
                    if (BigDecimalUtil.isZero(price)) {
                        entry.set("discounttype", DiscountTypeEnum.NULL.getValue());
                        entry.set("discountrate", BigDecimal.ZERO);
                    } else {
                        entry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
                        entry.set("discountrate", BigDecimalUtil.HUNDRED);

                    }
                }
            }
        }
        calcAllAmount("priceandtax");

    }

    /**
     * Handles toolbar items: delivery-plan generation, the logistics form, the execution report
     * and the historical price report.
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String itemKey = e.getItemKey();
        // Selected material rows must each have unit, quantity and delivery date; rows that
        // already have plans need a confirm to overwrite; then generateDeliverPlan replaces each
        // selected row's plan with one row.
        if ("gendeliverplan".equals(itemKey)) {
            // 生成交货计划
            EntryGrid entryGrid = this.getControl("billentry");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length < 1) {
                // 请选择物料明细
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择物料明细。", "PurOrderBillPlugin_20", "scmc-pm-formplugin"));
                return;
            }
            // 校验
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");

            boolean hasNullValue = false;// 校验不通过的标识
            List<Integer> rowIndexList = new ArrayList<>(16);
            // 默认必填字段
            for (int i = 0; i < selectRows.length; i++) {
                int rowIndex = selectRows[i];
                // 计量单位、数量、交货日期
                DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
                BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
                Date deliverDate = (Date) model.getValue("deliverdate", rowIndex);
                // Failing rows are collected 1-based for the message, so grid row 0 is reported as
                // 1.
                if (unit == null || BigDecimalUtil.isBlank(qty) || deliverDate == null) {
                    rowIndexList.add(rowIndex + 1);
                    hasNullValue = true;
                }
            }
            // 默认字段校验不通过,弹窗提示：物料明细第rowIdx行的物料编码、计量单位、数量和交货日期存在空值。
            if (hasNullValue && rowIndexList.size() > 0) {
                // Row list formatting: [1, 3] loses its brackets, commas become the ideographic
                // separator and spaces are removed, giving 1、3.
                String rowIndexStr = rowIndexList.toString().replaceAll("\\[|\\]", "");
                rowIndexStr = rowIndexStr.replaceAll("\\,", "、").replaceAll(" ", "");
                String tip = String.format(
                        ResManager.loadKDString("物料明细第%1$s行的物料编码、计量单位、数量和交货日期存在空值。", "PurOrderBillPlugin_21",
                                "scmc-pm-formplugin"),
                        rowIndexStr);
                this.getView()
                        .showConfirm(ResManager.loadKDString("物料编码、计量单位、数量和交货日期存在空值。",
                                "PurOrderBillPlugin_23", "scmc-pm-formplugin"), tip,
                                MessageBoxOptions.OK, ConfirmTypes.Default, null);
                return;
            }

            // 2、交货计划为非空，再次生成是否覆盖
            boolean deliverEntryisNotEmpty = false;
            // rowIndexList is still empty here, because any entry from the first check has already
            // returned, so it now collects only rows that have plans.
            for (int i = 0; i < selectRows.length; i++) {
                int rowIndex = selectRows[i];
                DynamicObject billentry = billentrys.get(rowIndex);
                DynamicObjectCollection deliverEntry = billentry.getDynamicObjectCollection("purbillentry_deliver");
                if (deliverEntry != null && deliverEntry.size() > 0) {
                    deliverEntryisNotEmpty = true;
                    rowIndexList.add(rowIndex + 1);
                }
            }
            if (deliverEntryisNotEmpty && rowIndexList.size() > 0) {
                String rowIndexStr = rowIndexList.toString().replaceAll("\\[|\\]", "");
                rowIndexStr = rowIndexStr.replaceAll("\\,", "、").replaceAll(" ", "");
                String tip = String.format(
                        ResManager.loadKDString("物料明细第%1$s行已存在交货计划。", "PurOrderBillPlugin_24", "scmc-pm-formplugin"),
                        rowIndexStr);
                // The callback id is the item key gendeliverplan, and confirmCallBack regenerates
                // only on Yes.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(itemKey, this);
                this.getView()
                        .showConfirm(
                                ResManager.loadKDString("分录行物料已经存在交货计划，是否重新生成？", "PurOrderBillPlugin_25", "scmc-pm-formplugin"),
                                tip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                return;
            }
            generateDeliverPlan();
        }
        // The logistics record shares the order's id. With no pm_logisticsinfo record of that id a
        // new one opens with the order id and bill number as parameters; otherwise the existing
        // one opens for editing, in both cases as a modal form.
        if ("bar_logistics".equals(itemKey)) {
            Long orderId = (Long) this.getModel().getValue("id");
            BillShowParameter fsp = new BillShowParameter();
            fsp.setFormId("pm_logisticsinfo");
            QFilter filter = new QFilter("id", "=", orderId);
            DynamicObject logisticsInfo = BusinessDataServiceHelper.loadSingleFromCache("pm_logisticsinfo", "id",
                    new QFilter[]{filter});
            if (logisticsInfo == null) {
                fsp.setStatus(OperationStatus.ADDNEW);
                fsp.setCustomParam("id", orderId);
                fsp.setCustomParam("billno", this.getModel().getValue("billno"));
            } else {
                fsp.setStatus(OperationStatus.EDIT);
                fsp.setPkId(logisticsInfo.getPkValue());
            }
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }

        if ("biz_billexecquery".equals(itemKey)) {
            showBillExecForm();
        }

        if ("biz_hispricequery".equals(itemKey)) {
            showHistoryPriceForm();
        }
    }

    /**
     * Only import and API creation are checked: on each material row mftdirect true requires an
     * mftsupplier and false forbids one. Messages carry 1-based row numbers; any error cancels the
     * import and stops afterImportData from firing.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);

        String billcretype = this.getPageCache().get("billcretype");
        if (!(BillImportHelper.isImport(billcretype) || BillImportHelper.isAPI(billcretype))) {
            return;
        }

        // 校验导入数据
        Map<?, ?> materialMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("billentry"));
        // BillImportHelper.format4ImportAndApi reshapes the raw billentry data; its sourceData
        // list is what gets checked, and a missing list ends the check.
        if (materialMap != null) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> billentrys = (List<Map<String, Object>>) materialMap.get("sourceData");
            List<String> errLists = new ArrayList<>();
            if (billentrys == null) {
                return;
            }
            for (int i = 0; i < billentrys.size(); i++) {
                Map<String, Object> entry = billentrys.get(i);

                if (entry != null) {
                    // Rows without mftdirect are not checked at all.
                    if (entry.get("mftdirect") != null) {
                        Boolean mftdirect = (Boolean) entry.get("mftdirect");
                        if (mftdirect != null && mftdirect && entry.get("mftsupplier") == null) {
                            // 第%1$s行委外直送为是，请填写委外加工商。
                            errLists.add(String
                                    .format(ResManager.loadKDString("第%1$s行委外直送为\u201C是\u201D，请填写委外加工商。",
                                                    "PurOrderBillPlugin_26", "scmc-pm-formplugin"),
                                            (i + 1)));
                        }
                        if (mftdirect != null && !mftdirect && entry.get("mftsupplier") != null) {
                            // 第%1$s行委外直送为否，委外加工商应为空。
                            errLists.add(String
                                    .format(ResManager.loadKDString("第%1$s行委外直送为\u201C否\u201D，委外加工商应为空。",
                                                    "PurOrderBillPlugin_27", "scmc-pm-formplugin"),
                                            (i + 1)));
                        }
                    }
                }
            }

            if (errLists != null && errLists.size() > 0) {
                e.setCancel(true);
                // 校验导入结果弹窗提示
                e.setCancelMessages(0, 0, errLists);
                e.setFireAfterImportData(false);
                return;
            }
        }
    }

    /**
     * Completes an imported or API-created bill. Gift rows and the back-calculation checks run
     * first; import mode then defaults business type, line type, owner, delivery date, receipt
     * limits, amounts, payment condition and payment plan, while API mode hands the bill to
     * PurOrderBillHelper.completeBillInfo.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {

        IDataModel model = this.getModel();
        String billcretype = this.getPageCache().get("billcretype");

        DynamicObject importBill = model.getDataEntity(true);
        // An in-tax bill must be a tax bill, so istax is forced on before it is read for the gift
        // logic and amounts.
        if (InTaxCalculateHelper.isInTaxBill(importBill) && !importBill.getBoolean("istax")) {
            model.setValue("istax", Boolean.TRUE);
        }
        boolean isTax = (Boolean) this.getModel().getValue("istax");
        DynamicObjectCollection billentrys = (DynamicObjectCollection) model.getValue("billentry");
        for (int i = 0; i < billentrys.size(); i++) {
            DynamicObject billEntry = billentrys.get(i);
            // 赠品行重置折扣及金额
            Boolean isPresent = billEntry.getBoolean("ispresent");
            if (isPresent == null) {
                isPresent = Boolean.FALSE;
            }
            // Gift rows get discount DISRATE 100 when the governing price is above zero, else no
            // discount, and all six amount fields, with and without the cur prefix, are zeroed.
            if (isPresent) {
                if (isTax) {
                    BigDecimal priceAndTax = billEntry.getBigDecimal("priceandtax");
                    if (priceAndTax.compareTo(BigDecimal.ZERO) > 0) {
                        billEntry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
                        billEntry.set("discountrate", BigDecimalUtil.HUNDRED);
                    } else {
                        billEntry.set("discounttype", DiscountTypeEnum.NULL.getValue());
                        billEntry.set("discountrate", BigDecimal.ZERO);

                    }
                } else {
                    BigDecimal price = billEntry.getBigDecimal("price");
                    if (price.compareTo(BigDecimal.ZERO) > 0) {
                        billEntry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
                        billEntry.set("discountrate", BigDecimalUtil.HUNDRED);
                    } else {
                        billEntry.set("discounttype", DiscountTypeEnum.NULL.getValue());
                        billEntry.set("discountrate", BigDecimal.ZERO);

                    }
                }

                billEntry.set("amount", BigDecimalUtil.ZERO);
                billEntry.set("curamount", BigDecimalUtil.ZERO);

                billEntry.set("taxamount", BigDecimalUtil.ZERO);
                billEntry.set("curtaxamount", BigDecimalUtil.ZERO);

                billEntry.set("amountandtax", BigDecimalUtil.ZERO);
                billEntry.set("curamountandtax", BigDecimalUtil.ZERO);
            }
        }

        // A missing inputamount is stored as false so later reads can unbox it.
        Boolean inputAmount = (Boolean) model.getValue("inputamount");
        if (inputAmount == null) {
            inputAmount = Boolean.FALSE;
            model.setValue("inputamount", Boolean.FALSE);
        }
        // 反算价格时，非赠品行折扣率为100或数量为0的无法反算，取消导入
        if ((inputAmount && (BillImportHelper.isImport(billcretype) || BillImportHelper.isAPI(billcretype))) && billentrys != null) {
            // With input amounts, prices come from amounts, and the messages say a non-gift row
            // with DISRATE 100 or a zero or empty quantity cannot be back-calculated. Each failing
            // row adds its own message, and the method stops once any was added.
            for (int i = 0; i < billentrys.size(); i++) {
                DynamicObject billEntry = billentrys.get(i);
                String discountType = billEntry.getString("discounttype");
                BigDecimal discountRate = billEntry.getBigDecimal("discountrate");
                BigDecimal qty = billEntry.getBigDecimal("qty");
                Boolean isPresent = billEntry.getBoolean("ispresent");
                if (isPresent == null) {
                    isPresent = Boolean.FALSE;
                }
                if (!isPresent && DiscountTypeEnum.DISRATE.getValue().equals(discountType) && (discountRate != null
                        && BigDecimalUtil.HUNDRED.compareTo(discountRate) == 0)) {
                    String msg = String.format(
                            ResManager.loadKDString("单位折扣(率)为100，无法反算价格，请修改。", "PurOrderBillPlugin_42",
                                    "scmc-pm-formplugin"));
                    e.setCancel(true);
                    e.addCancelMessage(i, 0, msg);
                }
                if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
                    String msg = String.format(
                            ResManager.loadKDString("数量为0，无法反算价格，请修改。", "PurOrderBillPlugin_43",
                                    "scmc-pm-formplugin"));
                    e.setCancel(true);
                    e.addCancelMessage(i, 0, msg);
                }
            }
            if (e.isCancel()) {
                return;
            }
        }

        // Import mode only: defaults for fields the import may leave empty.
        if (BillImportHelper.isImport(billcretype)) {
            // 给非必填默认值
            DynamicObject billType = (DynamicObject) model.getValue("billtype");
            // 当单据类型存在的时候，获取默认业务类型
            DynamicObject bizType = (DynamicObject) model.getValue("biztype");
            if (billType != null && bizType == null) {
                // The default business type per bill type is looked up once per plugin instance
                // and kept in tempCache under "<billTypeId>-biztype", for example 42-biztype; a
                // null lookup is not cached and is retried next time.
                Long bizTypeId = (Long) tempCache.get(billType.getPkValue() + "-biztype");
                if (bizTypeId == null) {
                    bizTypeId = BizTypeHelper.getDefaultBizType("pm_purorderbill", (Long) billType.getPkValue(),
                            "pm_billtypeparameter");
                    if (bizTypeId != null) {
                        tempCache.put(billType.getPkValue() + "-biztype", bizTypeId);
                    }
                }
                if (bizTypeId != null) {
                    model.setValue("biztype", bizTypeId);
                }
            }
            // 默认行类型
            DynamicObject defaultLineType = null;
            // 当业务类型存在的时候，获取默认行类型
            bizType = (DynamicObject) model.getValue("biztype");
            // The default line type comes from whichever business type is now set, possibly the
            // one just defaulted.
            if (bizType != null) {
                Long lineTypeId = BizTypeHelper.getDefaultLineType((Long) bizType.getPkValue());
                if (lineTypeId != null) {
                    defaultLineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
                }
            }
            DynamicObject org = (DynamicObject) model.getValue("org");
            // Without an organisation no further defaults are applied, including amounts and
            // payment plan.
            if (org == null) {
                return;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date biztime = calendar.getTime();
            // 交货日期默认取业务日期
            biztime = (Date) model.getValue("biztime");
            Map<String, BigDecimal> amountMaps = null;
            if (billentrys != null) {
                for (int i = 0; i < billentrys.size(); i++) {
                    DynamicObject billentry = billentrys.get(i);
                    // 接收上限、接收下限设置
                    DynamicObject unit = billentry.getDynamicObject("unit");
                    DynamicObject owner = billentry.getDynamicObject("owner");
                    DynamicObject lineType = billentry.getDynamicObject("linetype");
                    if (lineType == null && defaultLineType != null) {
                        // 默认行类型
                        billentry.set("linetype", defaultLineType);
                    }
                    // VMI business types make the supplier the owner of every row; other types use
                    // organisation owners and compute one through getOrgOwner only where the
                    // imported row has none. With no business type the owners stay as imported.
                    if (bizType != null) {
                        if (BizCategoryHelper.isVMI((Long) bizType.getPkValue())) {
                            // 货主类型
                            model.setValue("ownertype", OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue(), i);
                            model.setValue("owner", model.getValue("supplier"), i);
                        } else {
                            model.setValue("ownertype", OwnerTypeEnum.OWNERTYPE_ORG.getValue(), i);
                            if (owner == null) {
                                model.setValue("owner", getOrgOwner(i), i);
                            }
                        }
                    }

                    // 交货日期
                    Date deliverdate = (Date) billentry.get("deliverdate");
                    // An empty delivery date takes the bill's biztime.
                    if (deliverdate == null) {
                        billentry.set("deliverdate", biztime);
                    }

                    BigDecimal qty = billentry.getBigDecimal("qty");
                    BigDecimal baseQty = billentry.getBigDecimal("baseqty");
                    // With control on and both rates present, the four limit quantities are
                    // rebuilt from qty and baseqty; with a rate missing the row stays as imported.
                    Boolean isControlQty = (Boolean) billentry.get("iscontrolqty");

                    DynamicObject baseUnit = billentry.getDynamicObject("baseunit");
                    if (isControlQty) {
                        BigDecimal receiveRateUp = billentry.getBigDecimal("receiverateup");
                        BigDecimal receiveRateDown = billentry.getBigDecimal("receiveratedown");

                        if (receiveRateUp != null && receiveRateDown != null) {
                            BigDecimal receiveQtyUp = getReceiveQtyUp(qty, receiveRateUp, unit);
                            BigDecimal receiveQtyDown = getReceiveQtyDown(qty, receiveRateDown, unit);
                            BigDecimal receiveBaseQtyUp = getReceiveQtyUp(baseQty, receiveRateUp, baseUnit);
                            BigDecimal receiveBaseQtyDown = getReceiveQtyDown(baseQty, receiveRateDown, baseUnit);
                            billentry.set("iscontrolqty", Boolean.TRUE);
                            billentry.set("receiverateup", receiveRateUp);
                            billentry.set("receiveratedown", receiveRateDown);
                            billentry.set("receiveqtyup", receiveQtyUp);
                            billentry.set("receiveqtydown", receiveQtyDown);
                            billentry.set("receivebaseqtyup", receiveBaseQtyUp);
                            billentry.set("receivebaseqtydown", receiveBaseQtyDown);
                        }
                    } else {
                        // With control off the rates are 0 and each limit equals its quantity; qty
                        // 50 gives receiveqtyup and receiveqtydown of 50.
                        billentry.set("receiverateup", BigDecimalUtil.ZERO);
                        billentry.set("receiveratedown", BigDecimalUtil.ZERO);
                        billentry.set("receiveqtyup", qty);
                        billentry.set("receiveqtydown", qty);
                        billentry.set("receivebaseqtyup", baseQty);
                        billentry.set("receivebaseqtydown", baseQty);
                    }
                }
                // Without input amounts, amounts run forward from prices: in-tax bills through the
                // InTaxCalculateHelper algorithm from priceandtax, others through
                // AmountHelper.calcAllAmount, whose totals are written to the header below.
                if (!inputAmount) {
                    if (InTaxCalculateHelper.isInTaxBill(model.getDataEntity(true))) {
                        InTaxCalculateHelper.recalcAllEntriesByAlgorithm(model, getView(), "priceandtax");
                    } else {
                        amountMaps = AmountHelper.calcAllAmount(model.getDataEntity(true),
                                AmountPropertyKey.getInstance());
                    }
                }

            }

            // amountMaps stays null for in-tax bills and for bills without rows; only non-in-tax
            // bills then get zero totals, since the in-tax algorithm has already set its own.
            if (!inputAmount) {
                if (amountMaps == null) {
                    if (!InTaxCalculateHelper.isInTaxBill(model.getDataEntity(true))) {
                        model.setValue("totalamount", BigDecimalUtil.ZERO);
                        model.setValue("totaltaxamount", BigDecimalUtil.ZERO);
                        model.setValue("totalallamount", BigDecimalUtil.ZERO);
                    }
                } else {
                    for (Map.Entry<String, BigDecimal> entry : amountMaps.entrySet()) {
                        model.setValue(entry.getKey(), entry.getValue());
                    }
                }
            } else {
                // With input amounts, default discount rates are filled first, and prices are then
                // back-calculated for the whole bill.
                BackCalculationHelper.defBackDiscountRate(model.getDataEntity(true));
                BackCalculationHelper.backCalculationWholeBillIsTax(model.getDataEntity(true), isTax, model);
            }

            DynamicObject bill = this.getModel().getDataEntity(true);
            // A supplier's payment condition is reloaded with id, orderbill and recpaydim, and
            // copied only if it is flagged for orders or has a receive/pay dimension.
            DynamicObject payCond = bill.getDynamicObject("paycondition");
            if (payCond == null) {
                // 带出供应商上的付款条件
                DynamicObject supplier = bill.getDynamicObject("supplier");
                if (supplier != null) {
                    payCond = supplier.getDynamicObject("paycond");
                    if (payCond != null) {
                        payCond = BusinessDataServiceHelper.loadSingleFromCache(payCond.getPkValue(), "bd_paycondition",
                                "id,orderbill,recpaydim");
                        if (payCond != null && (Boolean.TRUE.equals(payCond.getBoolean("orderbill")) || payCond.get(
                                "recpaydim") != null)) {
                            bill.set("paycondition", payCond);
                        }
                    }
                }
            }

            // 带出付款条件上的款项类型
            if (payCond != null && bill.getDynamicObject("paydimension") == null) {
                // The payment dimension defaults from the condition's recpaydim when the bill has
                // none; containsProperty guards conditions loaded without that field.
                if (payCond.containsProperty("recpaydim")) {
                    bill.set("paydimension", payCond.get("recpaydim"));
                }
            }

            // 价税合计大于0时重算付款计划
            model.getEntryRowCount("purbillentry_pay");
            // The plan is rebuilt from the condition only when the total with tax is positive; a
            // zero or empty total leaves the payment rows as imported.
            BigDecimal totalallamount = (BigDecimal) this.getModel().getValue("totalallamount");
            if (totalallamount != null && totalallamount.compareTo(BigDecimal.ZERO) > 0) {
                AmountPlanHelper.changeAmountConditionForDynamicObject(
                        PurOrderBillHelper.getPayPlanCommonText("pm_purorderbill"), bill);
                DynamicObjectCollection payEntrys = (DynamicObjectCollection) model.getValue("purbillentry_pay");
                for (DynamicObject entry : payEntrys) {
                    if (entry == null) {
                        continue;
                    }

                    // Each pay row is marked UPDATE; rows whose isprepay is false lose their
                    // pretimepoint, and other rows without one get B.
                    entry.set("payentrychangetype", ChangeTypeEnum.UPDATE.getValue());

                    Boolean isPrepay = entry.getBoolean("isprepay");
                    if (isPrepay == null) {
                        entry.set("isprepay", Boolean.FALSE);
                    }
                    if ((isPrepay != null && !isPrepay)) {
                        entry.set("pretimepoint", "");
                    } else {
                        String pretimepoint = entry.getString("pretimepoint");
                        if (kd.bos.util.StringUtils.isEmpty(pretimepoint)) {
                            entry.set("pretimepoint", "B");
                        }
                    }
                }
            }
        } else if (BillImportHelper.isAPI(billcretype)) {
            // API creation fills missing required fields through
            // PurOrderBillHelper.completeBillInfo on the single bill.
            DynamicObject bill = model.getDataEntity(true);
            // 补全必填字段
            PurOrderBillHelper.completeBillInfo(Collections.singletonList(bill), true);
        }
    }

    /**
     * Handles the contract picker result.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        e.getVarMap();
        Object returnData = e.getReturnData();
        switch (id) {
            case "conmBill":
                // closeConmBillF7 writes the chosen contract into billentry and answers success or
                // error; success repaints the grid, error asks for a single row, and any other
                // answer does nothing.
                String msg = ConmBillHelper.closeConmBillF7(this.getModel(), "billentry", returnData);
                if ("success".equalsIgnoreCase(msg)) {
                    this.getView().updateView("billentry");
                } else if ("error".equalsIgnoreCase(msg)) {
                    // 请选择单行数据。
                    String tip = String.format(ResManager.loadKDString("请选择单行数据。", "PurOrderBillPlugin_36", "scmc-pm-formplugin"));
                    this.getView().showTipNotification(tip);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Second half of the confirm flows started elsewhere, keyed by callback id.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String key = messageBoxClosedEvent.getCallBackId();
        switch (key) {
            case "gendeliverplan":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    generateDeliverPlan();
                }
                break;

            // Yes converts prices and amounts by exchange rate. Any other answer keeps the new
            // currency without conversion and recalculates only when its amount or price precision
            // differs from the old one that changeSettleCurrency cached; for example an amount
            // precision change from 2 to 0 recalculates from priceandtax.
            case "switchsettlecurrency":
                DynamicObject newSettleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");

                if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
                    confirmSettleCurrency(newSettleCurrency);
                } else {
                    boolean amtFlag =
                            Integer.parseInt(this.getPageCache().get("oldAmtprecision")) == newSettleCurrency
                                    .getInt(this.CUR_AMTPRECISION);
                    boolean priceFlag =
                            Integer.parseInt(this.getPageCache().get("oldPriceprecision")) == newSettleCurrency
                                    .getInt(this.CUR_PRICEPRECISION);
                    if (amtFlag && priceFlag) {
                        return;
                    }
                    calcAllAmount("priceandtax");
                }
                break;
            case CONFIRM_LINETYPE:
                // The custom value is the row index sent by changeLineType; a blank value ends
                // handling.
                String customValue = messageBoxClosedEvent.getCustomVaule();
                if (StringUtils.isBlank(customValue)) {
                    return;
                }
                int rowIndex = Integer.parseInt(customValue);
                // Yes keeps the new line type and clears material and expense item; clearing
                // material goes through propertyChanged, so changeMaterial and changeDeliverUnit
                // also run.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    this.getModel().setValue("material", null, rowIndex);
                    // 清空费用项目
                    this.getModel().setValue("expenseitem", null, rowIndex);
                } else {
                    // 恢复为旧行类型
                    String lineTypeId = this.getView().getPageCache().get(CACHE_LINETYPE);
                    // No restores the cached old type between beginInit and endInit so
                    // changeLineType is not triggered again; updateView then shows it and the
                    // cache entry is removed.
                    this.getModel().beginInit();
                    this.getModel().setValue("linetype", lineTypeId == null ? null : Long.parseLong(lineTypeId),
                            rowIndex);
                    this.getModel().endInit();
                    this.getView().updateView("linetype", rowIndex);
                    this.getView().getPageCache().remove(CACHE_LINETYPE);
                }
                break;
            // Yes re-invokes payaccordsetting with variable payaccordsetting = "true", which
            // beforeDoOperation lets pass without another confirm.
            case "payaccordsetting":
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("payaccordsetting", "true");
                    this.getView().invokeOperation("payaccordsetting", option);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adding a delivery plan row needs a focused material row, since afterAddRow defaults the plan
     * from it; draw needs a purchase organisation.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        String itemKey = e.getItemKey();
        IDataModel model = this.getModel();
        switch (itemKey) {
            case "addrow_deliver":
                // 请选择物料明细。
                AbstractGrid entryGrid = this.getControl("billentry");
                int focusRow = entryGrid.getEntryState().getFocusRow();
                if (focusRow == -1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择物料明细。", "PurOrderBillPlugin_1", "scmc-pm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                break;
            case "draw":
                // 请选择采购组织。
                DynamicObject org = (DynamicObject) model.getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择采购组织。", "PurOrderBillPlugin_2", "scmc-pm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                break;
            default:
                ;
        }
    }

    /**
     * A copied bill keeps its payment condition, so changePayCondition runs again to fill an empty
     * payment dimension, sync plan columns, rebuild the plan and reset prepayment points.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        DynamicObject payCondition = (DynamicObject) this.getModel().getValue("paycondition");
        if (payCondition != null) {
            this.changePayCondition(payCondition);
        }
    }

    /**
     * 按是否预付设置所有付款计划行的预付时点值及可编辑状态
     */
    private void setAllPreTimePoint() {
        // Sets value before enablement on every payment row; null rows in the collection are
        // skipped.
        DynamicObjectCollection payentrys = (DynamicObjectCollection) this.getModel().getValue("purbillentry_pay");
        for (int i = 0; i < payentrys.size(); i++) {
            DynamicObject entry = payentrys.get(i);
            if (entry != null) {
                Boolean isprepay = entry.getBoolean("isprepay");
                setPreTimePointValue(isprepay, i);
                setPreTimePointEnable(isprepay, i);
            }
        }
    }

    /**
     * 设置预付时点值
     *
     * @param isPrepay   是否预付
     * @param entryIndex 付款计划行
     */
    private void setPreTimePointValue(Boolean isPrepay, int entryIndex) {
        // 不是预付款 预付时点为 空 ， 是预付款 填充隐藏值（B）
        if (isPrepay != null && !isPrepay) {
            // Only an explicit false clears the point; a null isprepay falls into the prepayment
            // branch and gets B if empty.
            this.getModel().setValue("pretimepoint", "", entryIndex);
        } else {
            // 是预付款
            String pretimepoint = (String) this.getModel().getValue("pretimepoint", entryIndex);
            if (StringUtils.isEmpty(pretimepoint)) {
                // 默认值 B
                this.getModel().setValue("pretimepoint", "B", entryIndex);
            }
        }
    }

    /**
     * 非预付时预付时点不可编辑，否则可编辑
     *
     * @param isPrepay   是否预付
     * @param entryIndex 付款计划行
     */
    private void setPreTimePointEnable(Boolean isPrepay, int entryIndex) {
        // Likewise only an explicit false locks the field, so a null isprepay leaves it editable.
        if (isPrepay != null && !isPrepay) {
            this.getView().setEnable(Boolean.FALSE, entryIndex, "pretimepoint");
        } else {
            this.getView().setEnable(Boolean.TRUE, entryIndex, "pretimepoint");
        }
    }

    /**
     * 判断是否是反算
     *
     * @return
     */
    private boolean isBackCalculate() {
        // True when inputamount is set: amounts are entered and prices follow from them, so
        // forward price and currency recalculation are skipped by callers.
        return (Boolean) this.getModel().getValue("inputamount");
    }

    /**
     * 切换结算币种
     *
     * @param oldValue 源结算币种
     * @param newValue 目标结算币种
     */
    private void changeSettleCurrency(Object oldValue, Object newValue) {
        // With input amounts a currency change triggers no recalculation and no prompt.
        if (this.isBackCalculate()) {
            return;
        }
        DynamicObject oldSettleCurrency = (DynamicObject) oldValue;
        DynamicObject newSettleCurrency = (DynamicObject) newValue;
        // A confirm appears only on pm_purorderbill when both currencies are set and the
        // changeSupplier and gainprice flags are absent or "0"; changes made during a price fetch
        // recalculate without asking.
        String entityName = this.getModel().getDataEntityType().getName();
        // 进行 提示
        if (oldSettleCurrency != null && newSettleCurrency != null && entityName.equals("pm_purorderbill") && (
                this.getPageCache().get("changeSupplier") == null || this.getPageCache().get("changeSupplier")
                        .equals("0")) && (this.getPageCache().get("gainprice") == null || this.getPageCache()
                .get("gainprice").equals("0"))) {

            // The old currency's id, precisions and name are parked in the page cache because
            // confirmSettleCurrency and the No branch of confirmCallBack run in a later event and
            // see only the new currency in the model.
            this.getPageCache().put("oldSettleCurrency", String.valueOf(oldSettleCurrency.getPkValue()));
            // 缓存旧币精度（单价、金额精度各按其名存放）
            this.getPageCache().put("oldAmtprecision", String.valueOf(oldSettleCurrency.getInt(this.CUR_AMTPRECISION)));
            this.getPageCache()
                    .put("oldPriceprecision", String.valueOf(oldSettleCurrency.getInt(this.CUR_PRICEPRECISION)));

            this.getPageCache().put("oldSettleCurrencyName", oldSettleCurrency.getString("name"));
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("switchsettlecurrency",
                    PurOrderBillPlugin.class.getTypeName());
            this.getView().showConfirm(ResManager.loadKDString("切换结算币后，“单价”和“金额”是否重新计算（按照新旧币种间的汇率）？",
                    "PurOrderBillPlugin_31", "scmc-pm-formplugin"), MessageBoxOptions.YesNo, confirmCallBack);
            return;
        }
        // Both flags are reset to "0" on the no-confirm path, so the next user change asks again.
        this.getPageCache().put("changeSupplier", "0");
        this.getPageCache().put("gainprice", "0");
        // 新旧值均为币种对象且精度未变时不重算
        if ((oldValue instanceof DynamicObject) && (newValue instanceof DynamicObject)) {
            // When both are currency records and both precisions match, for example price 4 to 4
            // and amount 2 to 2, nothing is recalculated.
            if (oldSettleCurrency.getInt(this.CUR_PRICEPRECISION) == newSettleCurrency.getInt(this.CUR_PRICEPRECISION)
                    && oldSettleCurrency.getInt(this.CUR_AMTPRECISION) == newSettleCurrency
                    .getInt(this.CUR_AMTPRECISION)) {
                return;
            }
        }

        // Otherwise all rows are recalculated as if quantity had changed, re-rounding at the new
        // precision.
        calcAllAmount("qty");

    }

    /**
     * 切换结算币后按新旧币种间的汇率重新计算单价、付款金额及金额；
     * 未取到汇率时仅在精度变化时重算金额
     *
     * @param newSettleCurrency 新的结算币种
     */
    private void confirmSettleCurrency(DynamicObject newSettleCurrency) {
        // The rate is looked up old to new currency in the bill's exratetable at exratedate;
        // without a table the rate stays zero.
        DynamicObject exRateTable = (DynamicObject) this.getModel().getValue("exratetable");
        Date bizTime = (Date) this.getModel().getValue("exratedate");
        BigDecimal exchange = BigDecimalUtil.ZERO;
        boolean isIndirectRate = false;
        if (exRateTable != null) {
            Map<String, Object> exRateMap = CurrencyHelper.getExRateMap(
                    Long.valueOf(this.getPageCache().get("oldSettleCurrency")),
                    (Long) newSettleCurrency.getPkValue(),
                    (Long) exRateTable.getPkValue(),
                    bizTime);
            exchange = (BigDecimal) exRateMap.get("exchangerate");
            isIndirectRate = ExchangeTypeEnum.isIndirectRate(exRateMap.get("exchangetype"));
        }
        // A blank rate means no conversion: the tip names both currencies, and amounts are
        // re-rounded only if a precision changed.
        if (BigDecimalUtil.isBlank(exchange)) {
            // 汇率表中未查询到“%1$s”和“%2$s”间的有效汇率，单价、金额信息未更新。
            String oldName = this.getPageCache().get("oldSettleCurrencyName");
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("汇率表中未查询到“%1$s”和“%2$s”间的有效汇率，单价、金额信息未更新。",
                                    "PurOrderBillPlugin_32", "scmc-pm-formplugin"), oldName,
                            newSettleCurrency.getString("name")));
            // 精度变动后，刷新金额
            boolean amtFlag = Integer.parseInt(this.getPageCache().get("oldAmtprecision")) == newSettleCurrency
                    .getInt(this.CUR_AMTPRECISION);
            boolean priceFlag = Integer.parseInt(this.getPageCache().get("oldPriceprecision")) == newSettleCurrency
                    .getInt(this.CUR_PRICEPRECISION);
            if (amtFlag && priceFlag) {
                return;
            }
            calcAllAmount("priceandtax");

        } else {
            // The converted price is priceandtax on tax bills, otherwise price;
            // AmountHelper.convertByExRate applies the rate directly or inversely by the exchange
            // type.
            Boolean isTax = (Boolean) this.getModel().getValue("istax");
            int pricePrecision =
                    newSettleCurrency == null ? 10 : newSettleCurrency.getInt(this.CUR_PRICEPRECISION);
            int amtPrecision =
                    newSettleCurrency == null ? 10 : newSettleCurrency.getInt(this.CUR_AMTPRECISION);
            // 修改价格
            String priceKey;
            if (isTax) {
                priceKey = "priceandtax";
            } else {
                priceKey = "price";
            }
            setPriceAndDiscountRateByExRate(priceKey, exchange, isIndirectRate, pricePrecision, amtPrecision);
            // 载入付款计划
            int entryRowCount = getModel().getEntryRowCount("purbillentry_pay");
            // Payment amounts are converted only when the plan is not rate-based; rate-based plans
            // follow the new totals.
            boolean isPayRate = (Boolean) this.getModel().getValue("ispayrate");
            if (!isPayRate) {
                // 修改付款金额
                for (int i = 0; i < entryRowCount; i++) {
                    BigDecimal payAmount = BigDecimalUtil.getNotNull(this.getModel().getValue("payamount", i));
                    payAmount = AmountHelper.convertByExRate(payAmount, exchange, isIndirectRate, amtPrecision);
                    this.getModel().setValue("payamount", payAmount, i);
                }
            }

            // 重新计算订单金额
            calcAllAmount(priceKey);
        }

    }

    /**
     * 切换结算币种更新单价时，同步修改单位折扣和定额折扣
     *
     * @param priceKey             价格key
     * @param exchange             汇率
     * @param isIndirectRate       是否间接汇率
     * @param pricePrecision  币种单价精度
     * @param amountPrecision 币种金额精度
     */
    private void setPriceAndDiscountRateByExRate(String priceKey,
                                                 BigDecimal exchange,
                                                 boolean isIndirectRate,
                                                 int pricePrecision,
                                                 int amountPrecision) {
        // Writes run between beginInit and endInit so price edits do not reach propertyChanged.
        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        this.getModel().beginInit();
        for (int i = 0; i < entryRowCount; i++) {
            BigDecimal price = BigDecimalUtil.getNotNull(this.getModel().getValue(priceKey, i));
            price = AmountHelper.convertByExRate(price, exchange, isIndirectRate, pricePrecision);
            this.getModel().setValue(priceKey, price, i);
            String discountType = (String) this.getModel().getValue("discounttype", i);
            // Only unit and fixed discounts are converted at price precision; DISRATE rates stay
            // as they are.
            if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType) || DiscountTypeEnum.FIXEDDIS.getValue().equals(
                    discountType)) {
                BigDecimal discountRate = BigDecimalUtil.getNotNull(this.getModel().getValue("discountrate", i));
                discountRate =
                        AmountHelper.convertByExRate(discountRate, exchange, isIndirectRate, pricePrecision);
                this.getModel().setValue("discountrate", discountRate, i);
            }

        }
        this.getModel().endInit();
    }

    /**
     * 初始化货主
     *
     * @param orgId      订货组织
     * @param supplierId 供应商
     * @param i          单据体行
     */
    private void initOwner(Long orgId, Long supplierId, int i) {
        // Sets owner type and owner on one material row.
        IDataModel model = this.getModel();

        // 业务类型为VMI供应商管控的，货主只能选择供应商。
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        // VMI business types force supplier owner type and lock ownertype and owner on that row.
        if (bizType != null && BizCategoryHelper.isVMI((Long) bizType.getPkValue())) {
            model.setValue("ownertype", OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue(), i);
            getView().setEnable(Boolean.FALSE, i, "ownertype", "owner");
        }

        // 货主类型
        String ownerType = (String) model.getValue("ownertype", i);
        // The owner then follows the type: the supplier id for supplier type, getOrgOwner for
        // organisation type; other types stay untouched.
        if (OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue().equals(ownerType)) {
            // 货主类型为供应商：货主带出当前供应商。
            model.setValue("owner", supplierId, i);
        } else if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)) {
            // 货主类型为组织：货主带出当前业务关系下的结算组织。
            model.setValue("owner", getOrgOwner(i), i);
        }
    }

    /**
     * 需求组织改变事件
     *
     * @param i 当前行
     */
    private void changeEntryReqOrg(int i) {
        // Organisation owners depend on requirement and receiving organisation, so the owner is
        // recomputed here; supplier owners are left alone.
        IDataModel model = this.getModel();
        String ownerType = (String) model.getValue("ownertype", i);
        if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)) {
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org != null) {
                Long orgOwner = getOrgOwner(i);
                model.setValue("owner", orgOwner, i);
            }
        }
    }

    /**
     * 收货组织改变事件
     *
     * @param i 当前行
     */
    private void changeEntryRecOrg(int i) {
        // The warehouse is cleared first, and through the warehouse case in propertyChanged its
        // location too; an organisation owner is then recomputed.
        IDataModel model = this.getModel();
        model.setValue("warehouse", null, i);// 收货组织改变时，收货仓库清空。

        String ownerType = (String) model.getValue("ownertype", i);
        if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)) {
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org != null) {
                Long orgOwner = getOrgOwner(i);
                model.setValue("owner", orgOwner, i);
            }
        }
    }

    /**
     * 改变供应商
     *
     * @param newValue 供应商值
     */
    private void changeSupplier(Object newValue) {

        // Reacts to a new supplier across the header and every material row.
        IDataModel model = this.getModel();
        DynamicObject supplier = newValue instanceof DynamicObject ? (DynamicObject) newValue : null;

        // Price lists are filtered by supplier, so the old one is cleared.
        model.setValue("pricelist", null);// 清空价目表
        // The payment condition follows only a new supplier; clearing the supplier keeps the
        // current condition.
        if (supplier != null) {
            DynamicObject payCondition = supplier.getDynamicObject("paycond");
            if (payCondition == null) {
                model.setValue("paycondition", null);
            } else {
                model.setValue("paycondition", payCondition.getPkValue());
            }
        }

        // 处理单据所有货主
        DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("billentry");
        // A bill without material rows needs no owner update.
        if (entrys == null || entrys.isEmpty()) {
            return;
        }
        // 只有ownertype、owner字段需要设置
        DataEntityPropertyCollection properties = entrys.get(0).getDynamicObjectType().getProperties();
        DynamicProperty ownerTypeP = properties.get("ownertype");
        DynamicProperty ownerP = properties.get("owner");
        // Owner fields are written with setValueFast inside beginInit, so no per-row change events
        // fire, and updateView then repaints the grid; supplier-owner rows take the new supplier,
        // or null when it was cleared.
        model.beginInit();
        for (DynamicObject entry : entrys) {
            String ownerType = (String) ownerTypeP.getValueFast(entry);
            // 货主类型为供应商的，带出该供应商。
            if (OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue().equals(ownerType)) {
                ownerP.setValueFast(entry, supplier);
            }
        }
        model.endInit();
        this.getView().updateView("billentry");
    }

    /**
     * 物料改变事件
     *
     * @param oldValue 旧物料
     * @param newValue 新物料
     * @param rowIndex 当前行
     */
    private void changeMaterial(Object oldValue, Object newValue, int rowIndex) {
        // All writes here happen while stopChange is "true", so none reaches propertyChanged; the
        // limit quantities reset to zero stay zero until a later quantity, unit or rate edit
        // recomputes them.
        IDataModel model = this.getModel();

        // 物料改变时：清空合同信息、配置编码，重置接收控制信息，清空委外直送及委外加工商
        this.getPageCache().put("stopChange", "true");
        // Contract link and configuration code belonged to the previous material, so they are
        // cleared only when there was one.
        if (oldValue != null) {
            model.setValue("conbillnumber", null, rowIndex);
            model.setValue("conbillrownum", null, rowIndex);
            model.setValue("conbillid", 0, rowIndex);
            model.setValue("conbillentryid", 0, rowIndex);

            // 清空配置编码
            model.setValue("configuredcode", null, rowIndex);
        }

        // Tolerance flags and rates are copied from the new material record; its rates and day
        // limits are copied only where its control is on.
        if (newValue instanceof DynamicObject) {
            DynamicObject material = (DynamicObject) newValue;
            // 重置数量控制，再按物料带出
            model.setValue("iscontrolqty", Boolean.FALSE, rowIndex);
            model.setValue("receiverateup", BigDecimal.ZERO, rowIndex);
            model.setValue("receiveratedown", BigDecimal.ZERO, rowIndex);
            model.setValue("receiveqtyup", BigDecimalUtil.ZERO, rowIndex);
            model.setValue("receiveqtydown", BigDecimalUtil.ZERO, rowIndex);
            model.setValue("receivebaseqtyup", BigDecimalUtil.ZERO, rowIndex);
            model.setValue("receivebaseqtydown", BigDecimalUtil.ZERO, rowIndex);
            boolean isControlQty = material.getBoolean("iscontrolqty");
            if (isControlQty) {
                BigDecimal receiveRateUp = material.getBigDecimal("receiverateup");
                BigDecimal receiveRateDown = material.getBigDecimal("receiveratedown");
                model.setValue("iscontrolqty", isControlQty, rowIndex);
                model.setValue("receiverateup", receiveRateUp, rowIndex);
                model.setValue("receiveratedown", receiveRateDown, rowIndex);
            }
            // 重置日期控制，再按物料带出
            model.setValue("iscontrolday", Boolean.FALSE, rowIndex);
            model.setValue("receivedayup", 0, rowIndex);
            model.setValue("receivedaydown", 0, rowIndex);
            boolean isControlDay = material.getBoolean("iscontrolday");
            if (isControlDay) {
                int receiveDayUp = material.getInt("receivedayup");
                int receiveDayDown = material.getInt("receivedaydown");
                model.setValue("iscontrolday", isControlDay, rowIndex);
                model.setValue("receivedayup", receiveDayUp, rowIndex);
                model.setValue("receivedaydown", receiveDayDown, rowIndex);
            }
        }

        // Outsourced direct delivery and its supplier are cleared for any material change,
        // including clearing the material.
        model.setValue("mftdirect", null, rowIndex);
        model.setValue("mftsupplier", null, rowIndex);
        this.getPageCache().put("stopChange", "false");

    }

    /**
     * 辅助单位数量改变事件
     *
     * @param newValue 辅助单位数量
     * @param rowIndex 当前行
     */
    private void changeAuxQty(Object newValue, int rowIndex) {
        // Recomputes receipt limits only when material and auxiliary unit are set and the master's
        // unitconvertdir is U2ND_UINV or UINVANDU2ND; quantities are read as they are in the model
        // at this point.
        IDataModel model = this.getModel();

        if (newValue instanceof BigDecimal) {
            DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
            DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
            if (material == null || auxUnit == null) {
                return;
            }
            DynamicObject master = material.getDynamicObject("masterid");
            if (master != null) {
                String unitConvertDir = master.getString("unitconvertdir");
                if (UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
                        || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                    // 辅助单位和基本单位可以互相换算
                    DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("baseunit", rowIndex);
                    DynamicObject unit = (DynamicObject) this.getModel().getValue("unit", rowIndex);
                    BigDecimal qty = BigDecimalUtil.getNotNull(model.getValue("qty", rowIndex));
                    BigDecimal baseQty = BigDecimalUtil.getNotNull(model.getValue("baseqty", rowIndex));
                    BigDecimal receiveRateUp = BigDecimalUtil.getNotNull(model.getValue("receiverateup", rowIndex));
                    BigDecimal receiveRateDown = BigDecimalUtil.getNotNull(model.getValue("receiveratedown", rowIndex));

                    BigDecimal receiveQtyUp = getReceiveQtyUp(qty, receiveRateUp, unit);
                    BigDecimal receiveQtyDown = getReceiveQtyDown(qty, receiveRateDown, unit);
                    BigDecimal receiveBaseQtyUp = getReceiveQtyUp(baseQty, receiveRateUp, baseUnit);
                    BigDecimal receiveBaseQtyDown = getReceiveQtyDown(baseQty, receiveRateDown, baseUnit);

                    model.setValue("receiveqtyup", receiveQtyUp, rowIndex);
                    model.setValue("receiveqtydown", receiveQtyDown, rowIndex);
                    model.setValue("receivebaseqtyup", receiveBaseQtyUp, rowIndex);
                    model.setValue("receivebaseqtydown", receiveBaseQtyDown, rowIndex);
                }
            }
        }

    }

    /**
     * 数量改变事件
     *
     * @param newValue 新的数量
     * @param rowIndex 当前行
     */
    private void changeQty(Object newValue, int rowIndex) {

        // Recomputes the four receipt limits for the new quantity with the model's baseqty.
        // Example: receiverateup 10 passes 0.1 to getByGrowRate, and the result is rounded by the
        // unit's precision and rounding mode.
        IDataModel model = this.getModel();
        DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("baseunit", rowIndex);
        DynamicObject unit = (DynamicObject) this.getModel().getValue("unit", rowIndex);

        // Non-decimal values, such as a cleared quantity, change nothing.
        if (newValue instanceof BigDecimal) {
            BigDecimal qty = (BigDecimal) newValue;
            BigDecimal baseQty = BigDecimalUtil.getNotNull(model.getValue("baseqty", rowIndex));
            BigDecimal receiveRateUp = BigDecimalUtil.getNotNull(model.getValue("receiverateup", rowIndex));
            BigDecimal receiveRateDown = BigDecimalUtil.getNotNull(model.getValue("receiveratedown", rowIndex));

            BigDecimal receiveQtyUp = getReceiveQtyUp(qty, receiveRateUp, unit);
            BigDecimal receiveQtyDown = getReceiveQtyDown(qty, receiveRateDown, unit);
            BigDecimal receiveBaseQtyUp = getReceiveQtyUp(baseQty, receiveRateUp, baseUnit);
            BigDecimal receiveBaseQtyDown = getReceiveQtyDown(baseQty, receiveRateDown, baseUnit);

            model.setValue("receiveqtyup", receiveQtyUp, rowIndex);
            model.setValue("receiveqtydown", receiveQtyDown, rowIndex);
            model.setValue("receivebaseqtyup", receiveBaseQtyUp, rowIndex);
            model.setValue("receivebaseqtydown", receiveBaseQtyDown, rowIndex);
        }

    }

    /**
     * 改变计量单位
     *
     * @param rowIndex 当前行
     */
    private void changeUnit(int rowIndex) {
        // The same four limits are recomputed because rounding precision and mode come from the
        // unit.
        IDataModel model = this.getModel();
        DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("baseunit", rowIndex);
        DynamicObject unit = (DynamicObject) this.getModel().getValue("unit", rowIndex);
        BigDecimal baseQty = BigDecimalUtil.getNotNull(model.getValue("baseqty", rowIndex));
        BigDecimal qty = BigDecimalUtil.getNotNull(model.getValue("qty", rowIndex));
        BigDecimal receiveRateUp = BigDecimalUtil.getNotNull(model.getValue("receiverateup", rowIndex));
        BigDecimal receiveRateDown = BigDecimalUtil.getNotNull(model.getValue("receiveratedown", rowIndex));

        BigDecimal receiveQtyUp = getReceiveQtyUp(qty, receiveRateUp, unit);
        BigDecimal receiveQtyDown = getReceiveQtyDown(qty, receiveRateDown, unit);
        BigDecimal receiveBaseQtyUp = getReceiveQtyUp(baseQty, receiveRateUp, baseUnit);
        BigDecimal receiveBaseQtyDown = getReceiveQtyDown(baseQty, receiveRateDown, baseUnit);

        model.setValue("receiveqtyup", receiveQtyUp, rowIndex);
        model.setValue("receiveqtydown", receiveQtyDown, rowIndex);
        model.setValue("receivebaseqtyup", receiveBaseQtyUp, rowIndex);
        model.setValue("receivebaseqtydown", receiveBaseQtyDown, rowIndex);
    }

    /**
     * 改变计量单位、物料时改变交货计划计量单位
     *
     * @param rowIndex   当前行
     * @param clearPlanQty 清空交货数量
     */
    private void changeDeliverUnit(int rowIndex, boolean clearPlanQty) {
        // Works on the delivery-plan rows the model returns for purbillentry_deliver, with
        // stopChange set; without plan rows nothing happens.
        IDataModel model = this.getModel();
        DynamicObjectCollection purBillEntryDeliver = (DynamicObjectCollection) model.getValue("purbillentry_deliver");

        if (purBillEntryDeliver == null || purBillEntryDeliver.size() == 0) {
            // 无交货计划时不处理
            return;
        }

        // Every plan row takes the material row's unit, then either zero quantity or its quantity
        // re-rounded to that unit.
        DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
        getPageCache().put("stopChange", "true");
        for (int i = 0; i < purBillEntryDeliver.size(); i++) {
            DynamicObject entry = purBillEntryDeliver.get(i);
            // 1、将主分录“计量单位”联动更新到“交货计划”中的“计划单位”
            model.setValue("planunit", unit, i);
            // 2、物料改变时清空“交货计划”中的“交货数量”
            if (clearPlanQty) {
                model.setValue("planqty", BigDecimal.ZERO, i);
            } else {
                // 更换计量单位后，不清空交货数量，按更换后计量单位进行精度转换
                if (unit != null) {
                    // Example: 10.456 under a two-decimal unit becomes 10.45 or 10.46 depending on
                    // the unit's rounding mode; blank quantities and a null unit leave the
                    // quantity as it is.
                    BigDecimal planQty = entry.getBigDecimal("planqty");
                    if (BigDecimalUtil.isNotBlank(planQty)) {
                        planQty = planQty.setScale(BillQtyAndUnitHelper.getPrecision(unit),
                                BillQtyAndUnitHelper.getUnitRoundingMode(unit));
                        model.setValue("planqty", planQty, i);
                    }
                }
            }
        }
        getPageCache().put("stopChange", "false");

    }

    /**
     * 是否启用控制数量接收上下限改变事件
     *
     * @param newValue 是否启用
     * @param rowIndex 当前行
     */
    private void changeIsControlQty(Object newValue, int rowIndex) {
        // Both units must be set, or nothing changes.
        IDataModel model = this.getModel();

        if (newValue instanceof Boolean) {
            boolean isControlQty = (Boolean) newValue;
            BigDecimal qty = BigDecimalUtil.getNotNull(model.getValue("qty", rowIndex));
            BigDecimal baseQty = BigDecimalUtil.getNotNull(model.getValue("baseqty", rowIndex));
            DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
            DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
            if (unit == null || baseUnit == null) {
                return;
            }
            // Writes are made between beginInit and endInit, so the rate changes do not trigger
            // changeReceiveRateUp or changeReceiveRateDown. Each field is then refreshed by
            // updateView.
            model.beginInit();
            // On: rates come from the material record and the four limits are rebuilt from them.
            if (isControlQty) {
                DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
                BigDecimal receiveRateUp = material.getBigDecimal("receiverateup");
                BigDecimal receiveRateDown = material.getBigDecimal("receiveratedown");
                BigDecimal receiveQtyUp = this.getReceiveQtyUp(qty, receiveRateUp, unit);
                BigDecimal receiveQtyDown = this.getReceiveQtyDown(qty, receiveRateDown, unit);
                BigDecimal receiveBaseQtyUp = this.getReceiveQtyUp(baseQty, receiveRateUp, baseUnit);
                BigDecimal receiveBaseQtyDown = this.getReceiveQtyDown(baseQty, receiveRateDown, baseUnit);
                model.setValue("receiverateup", receiveRateUp, rowIndex);
                model.setValue("receiveratedown", receiveRateDown, rowIndex);
                model.setValue("receiveqtyup", receiveQtyUp, rowIndex);
                model.setValue("receiveqtydown", receiveQtyDown, rowIndex);
                model.setValue("receivebaseqtyup", receiveBaseQtyUp, rowIndex);
                model.setValue("receivebaseqtydown", receiveBaseQtyDown, rowIndex);
            } else {
                // Off: rates are 0 and each limit equals its quantity, so qty 50 gives both limits
                // 50.
                model.setValue("receiverateup", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("receiveratedown", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("receiveqtyup", qty, rowIndex);
                model.setValue("receiveqtydown", qty, rowIndex);
                model.setValue("receivebaseqtyup", baseQty, rowIndex);
                model.setValue("receivebaseqtydown", baseQty, rowIndex);
            }

            model.endInit();
            IFormView view = getView();
            view.updateView("receiverateup", rowIndex);
            view.updateView("receiveratedown", rowIndex);
            view.updateView("receiveqtyup", rowIndex);
            view.updateView("receiveqtydown", rowIndex);
            view.updateView("receivebaseqtyup", rowIndex);
            view.updateView("receivebaseqtydown", rowIndex);
        }
    }

    /**
     * 是否启用控制金额接收上限改变事件
     *
     * @param newValue 是否启用
     * @param rowIndex 当前行
     */
    private void changeIsControlAmount(Object newValue, int rowIndex) {
        // amountup copies amountandtax at the moment control is switched on; later amount edits do
        // not move it here, and switching off sets 0.
        IDataModel model = this.getModel();
        if (newValue instanceof Boolean) {
            boolean isControlAmount = (boolean) newValue;
            if (isControlAmount) {
                BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", rowIndex);
                model.setValue("amountup", amountAndTax, rowIndex);
            } else {
                model.setValue("amountup", BigDecimalUtil.ZERO, rowIndex);
            }
        }
    }

    /**
     * 是否启用控制日期
     *
     * @param newValue 是否启用
     * @param rowIndex 当前行
     */
    private void changeIsControlDay(Object newValue, int rowIndex) {
        // A row without material is left unchanged.
        IDataModel model = this.getModel();

        if (newValue instanceof Boolean) {
            boolean isControlDay = (Boolean) newValue;
            DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
            if (material == null) {
                return;
            }
            // Writes are silenced by beginInit and then shown by updateView; on copies the
            // material's day limits, off sets both to 0.
            model.beginInit();
            if (isControlDay) {
                BigDecimal receiveDayUp = material.getBigDecimal("receivedayup");
                BigDecimal receiveDayDown = material.getBigDecimal("receivedaydown");
                model.setValue("receivedayup", receiveDayUp, rowIndex);
                model.setValue("receivedaydown", receiveDayDown, rowIndex);
            } else {
                model.setValue("receivedayup", 0, rowIndex);
                model.setValue("receivedaydown", 0, rowIndex);
            }
            model.endInit();
            IFormView view = getView();
            view.updateView("receivedayup", rowIndex);
            view.updateView("receivedaydown", rowIndex);
        }

    }

    /**
     * 接收下限改变事件
     *
     * @param newValue 新的接收下限
     * @param rowIndex 当前行
     */
    private void changeReceiveRateDown(Object newValue, int rowIndex) {
        // Only the lower limits are recomputed; both units must be set.
        IDataModel model = this.getModel();

        if (newValue instanceof BigDecimal) {
            BigDecimal receiveRateDown = (BigDecimal) newValue;
            BigDecimal qty = BigDecimalUtil.getNotNull(model.getValue("qty", rowIndex));
            BigDecimal baseQty = BigDecimalUtil.getNotNull(model.getValue("baseqty", rowIndex));
            DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
            DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
            if (unit == null || baseUnit == null) {
                return;
            }
            BigDecimal receiveQtyDown = this.getReceiveQtyDown(qty, receiveRateDown, unit);
            BigDecimal receiveBaseQtyDown = this.getReceiveQtyDown(baseQty, receiveRateDown, baseUnit);
            model.setValue("receiveqtydown", receiveQtyDown, rowIndex);
            model.setValue("receivebaseqtydown", receiveBaseQtyDown, rowIndex);
        }

    }

    /**
     * 接收上限改变事件
     *
     * @param newValue 新的接收上限
     * @param rowIndex 当前行
     */
    private void changeReceiveRateUp(Object newValue, int rowIndex) {
        // Only the upper limits are recomputed; both units must be set.
        IDataModel model = this.getModel();
        if (newValue instanceof BigDecimal) {
            BigDecimal receiveRateUp = (BigDecimal) newValue;
            BigDecimal qty = BigDecimalUtil.getNotNull(model.getValue("qty", rowIndex));
            BigDecimal baseQty = BigDecimalUtil.getNotNull(model.getValue("baseqty", rowIndex));
            DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
            DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
            if (unit == null || baseUnit == null) {
                return;
            }
            BigDecimal receiveQtyUp = this.getReceiveQtyUp(qty, receiveRateUp, unit);
            BigDecimal receiveBaseQtyUp = this.getReceiveQtyUp(baseQty, receiveRateUp, baseUnit);
            model.setValue("receiveqtyup", receiveQtyUp, rowIndex);
            model.setValue("receivebaseqtyup", receiveBaseQtyUp, rowIndex);
        }
    }

    /**
     * 是否赠品改变事件
     *
     * @param newValue 是否赠品
     * @param rowIndex 当前行
     */
    private void changeIsPresent(Object newValue, int rowIndex) {
        // Runs inside beginInit so the discount writes raise no events; the caller recalculates
        // amounts afterwards.
        if (newValue instanceof Boolean) {
            IDataModel model = this.getModel();
            boolean isPresent = (Boolean) newValue;
            boolean isTax = (Boolean) this.getModel().getValue("istax");
            model.beginInit();
            // A gift row takes DISRATE 100 for a positive governing price and no discount for
            // zero; a negative price matches neither branch and keeps its discount.
            if (isPresent) {
                // 赠品按单价设置折扣
                BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
                BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
                // 是否是含税
                if (isTax) {
                    if (priceAndTax.compareTo(BigDecimal.ZERO) > 0) {
                        this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
                        this.getModel().setValue("discountrate", BigDecimalUtil.HUNDRED, rowIndex);
                    } else if (priceAndTax.compareTo(BigDecimal.ZERO) == 0) {
                        this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
                        this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
                    }
                } else {
                    if (price.compareTo(BigDecimal.ZERO) > 0) {
                        this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
                        this.getModel().setValue("discountrate", BigDecimalUtil.HUNDRED, rowIndex);
                    } else if (price.compareTo(BigDecimal.ZERO) == 0) {
                        this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
                        this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
                    }
                }
            } else {
                // A row that stops being a gift loses any discount.
                model.setValue("discountrate", BigDecimal.ZERO, rowIndex);
                model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
            }
            model.endInit();
        }

    }

    /******************************************************************************
     * 付款计划
     ********************************************************************************/
    private void changeTotalAllAmount(Object newValue) {
        // Any new total redistributes the payment plan; the new value is not used, the helper
        // reads the view.
        AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(this.getView().getEntityId()),
                getView());
    }

    /**
     * Reacts to a new payment condition; clearing it changes nothing.
     */
    private void changePayCondition(Object newValue) {
        if (newValue == null) {
            return;
        }
        // The dimension is filled from the condition's recpaydim only when empty, written silently
        // and then shown.
        Object payDim = this.getModel().getValue("paydimension");
        if (payDim == null) {

            DynamicObject recPayDim = ((DynamicObject) newValue).getDynamicObject("recpaydim");

            this.getModel().beginInit();
            this.getModel().setValue("paydimension", recPayDim);
            this.getModel().endInit();
            this.getView().updateView("paydimension");
        }
        // Plan columns are synced, the plan is rebuilt by condition, and prepayment points are
        // reset.
        AmountPlanContextHelper.syncPlanColVisibility(this.getView(), this.getModel().getDataEntity());
        AmountPlanHelper.changeAmountConditionForView(
                PurOrderBillHelper.getPayPlanCommonText(this.getView().getEntityId()), getView());

        setAllPreTimePoint();
    }

    /**
     * A rate edit in a plan row re-runs the whole plan calculation for the view; the row index is
     * not used.
     */
    private void changePayRate(Object newValue, int rowIndex) {
        AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(this.getView().getEntityId()),
                getView());
    }

    /**
     * An amount edit re-runs the same whole-plan calculation.
     */
    private void changePayAmount(Object newValue, int rowIndex) {
        AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(this.getView().getEntityId()),
                getView());
    }

    /******************************************************************************
     * 公共方法
     ********************************************************************************/

    /**
     * 获取组织货主
     *
     * @param rowIndex 当前行
     * @return 货主组织
     */
    private Long getOrgOwner(int rowIndex) {

        // Owner for organisation owner type. Both organisations are needed, or the result is null.
        IDataModel model = this.getModel();

        Long ownerId = null;
        DynamicObject entryReqOrg = (DynamicObject) model.getValue("entryreqorg", rowIndex);
        DynamicObject entryRecOrg = (DynamicObject) model.getValue("entryrecorg", rowIndex);

        // 优先级：需求组织的结算组织（属于收货组织的结算关系时） > 收货组织的默认结算组织
        if (entryReqOrg != null && entryRecOrg != null) {
            // A missing key on either organisation returns null without caching.
            if (entryReqOrg.getPkValue() == null || entryRecOrg.getPkValue() == null) {
                return ownerId;
            }

            Long reqOrgId = (Long) entryReqOrg.getPkValue();
            Long recOrgId = (Long) entryRecOrg.getPkValue();
            // 按需求组织、收货组织缓存货主
            String ownerCacheKey = reqOrgId + "&" + recOrgId + "&owner";
            // Cached per pair as "reqId&recId&owner", for example "100&200&owner"; an empty string
            // records that no owner was found, so that lookup is not repeated.
            String ownerCache = this.getPageCache().get(ownerCacheKey);
            if (ownerCache != null) {
                if (StringUtils.isNotBlank(ownerCache)) {
                    return Long.valueOf(ownerCache);
                } else {
                    return null;
                }
            }
            // 获取结算组织集合
            Map<String, Object> orgRelation = OrgHelper.getOrgRelation(recOrgId, "10", "05", "fromorg");
            // Example: related organisations [11, 12] and a requirement organisation settling
            // under 12 give owner 12.
            List<Long> orgIds = (List<Long>) orgRelation.get("orgId");
            Long reqSettleId = this.getSettleOrg(reqOrgId);
            // If it settles under 13 instead, the entry in data with isDefault true supplies the
            // owner; with none the result is null.
            if (reqSettleId != null && orgIds != null && orgIds.contains(reqSettleId)) {
                ownerId = reqSettleId;
            } else {
                // 获取结算组织明细
                List<Map<String, Object>> detailList = (List<Map<String, Object>>) orgRelation.get("data");
                if (detailList != null) {
                    for (Map<String, Object> detailMap : detailList) {
                        Boolean isDefault = (Boolean) detailMap.get("isDefault");
                        // 取收货组织的默认结算组织
                        if (isDefault != null && isDefault) {
                            ownerId = (Long) detailMap.get("orgId");
                            break;
                        }
                    }
                }
            }

            // Both outcomes are cached, the empty string standing for none.
            if (ownerId != null) {
                this.getPageCache().put(ownerCacheKey, ownerId.toString());
            } else {
                this.getPageCache().put(ownerCacheKey, "");
            }
        }
        return ownerId;
    }

    /**
     * @Description 获取付款组织
     * @params settleOrg 结算组织
     * @return org
     */
    private Long getPayOrg(Long settleOrgId) {
        Long payOrgId = null;
        if (settleOrgId != null) {
            String cacheKey = settleOrgId + "&payorg";
            String cacheValue = this.getPageCache().get(cacheKey);
            if (cacheValue == null) {
                payOrgId = OrgHelper.getToOrg("10", "08", settleOrgId, true);
                if (payOrgId == null) {
                    this.getPageCache().put(cacheKey, "");
                } else {
                    this.getPageCache().put(cacheKey, payOrgId.toString());
                }
            } else if (StringUtils.isNotBlank(cacheValue)) {
                payOrgId = Long.valueOf(cacheValue);
            }
        }
        return payOrgId;
    }

    /**
     * @Description 获取组织所属的结算组织
     * @params orgId 组织
     * @return org
     */
    private Long getSettleOrg(Long orgId) {
        // Settlement organisation via OrgHelper.getCompanyByOrg, cached per organisation under
        // "<orgId>&settleorg"; a null input returns null without caching.
        if (orgId != null) {
            String cacheKey = orgId + "&settleorg";
            String settleOrgCache = this.getPageCache().get(cacheKey);
            if (settleOrgCache != null) {
                if (StringUtils.isNotBlank(settleOrgCache)) {
                    return Long.valueOf(settleOrgCache);
                } else {
                    return null;
                }
            }
            // A result without id is cached as an empty string so the lookup is not repeated.
            Map<String, Object> map = OrgHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
            if (map != null && map.get("id") != null) {
                Long settleOrgId = (Long) map.get("id");
                this.getPageCache().put(cacheKey, settleOrgId.toString());
                return settleOrgId;
            }
            this.getPageCache().put(cacheKey, "");
            return null;
        } else {
            return null;
        }
    }

    private QFilter getSettleOrgF7(Long orgId, Long reqOrgId) {
        QFilter qFilter1 = null;
        Long purSettleOrgId = getSettleOrg(orgId);
        if (purSettleOrgId != null) {
            qFilter1 = new QFilter("id", "=", purSettleOrgId);
        }
        QFilter qFilter2 = null;
        Long reqSettleOrgId = getSettleOrg(reqOrgId);
        if (reqSettleOrgId != null) {
            qFilter2 = new QFilter("id", "=", reqSettleOrgId);
        }
        if (qFilter1 == null) {
            return qFilter2;
        } else {
            if (qFilter2 == null) {
                return qFilter1;
            } else {
                // 取并集
                return qFilter1.or(qFilter2);
            }
        }
    }

    /**
     * 生成交货计划
     */
    private void generateDeliverPlan() {
        // Re-reads the grid selection instead of taking it as an argument; it is called after
        // validation in itemClick or after a Yes in confirmCallBack.
        EntryGrid entryGrid = this.getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            DynamicObject billEntry = billentrys.get(rowIndex);
            // 获取单位、数量、交货日期
            DynamicObject unit = billEntry.getDynamicObject("unit");
            BigDecimal qty = billEntry.getBigDecimal("qty");
            Date deliverDate = billEntry.getDate("deliverdate");
            DynamicObjectCollection deliverEntry = billEntry.getDynamicObjectCollection("purbillentry_deliver");
            // 校验通过的行，清空交货计划的数据。
            deliverEntry.clear();
            // 增加一行交货计划数据。
            DynamicObject planRow = deliverEntry.addNew();
            // Each selected row's plan is replaced by one row with seq 1 holding its full quantity
            // and unit, plus its delivery date when set.
            planRow.set("seq", 1);
            planRow.set("planqty", qty);
            planRow.set("planunit", unit);
            if (deliverDate != null) {
                planRow.set("plandeliverdate", deliverDate);
            }
            // Rows are marked UPDATE; writes go straight into the data entity, so the grid is
            // repainted once at the end.
            planRow.set("delentrychangetype", ChangeTypeEnum.UPDATE.getValue());
        }
        getView().updateView("purbillentry_deliver");
    }

    /**
     * 根据比率计算上限数量
     *
     * @param qty  数量
     * @param rate 比率
     * @param unit 计量单位
     * @return 结果
     */
    private BigDecimal getReceiveQtyUp(BigDecimal qty, BigDecimal rate, DynamicObject unit) {
        // The rate is a percentage: div100 turns 10 into 0.1 for getByGrowRate, and the result
        // takes the unit's precision and rounding mode.
        return BigDecimalUtil.getByGrowRate(qty, BigDecimalUtil.div100(rate))
                .setScale(BillQtyAndUnitHelper.getPrecision(unit), BillQtyAndUnitHelper.getUnitRoundingMode(unit));
    }

    /**
     * 根据比率计算下限数量
     *
     * @param qty  数量
     * @param rate 比率
     * @param unit 计量单位
     * @return 结果
     */
    private BigDecimal getReceiveQtyDown(BigDecimal qty, BigDecimal rate, DynamicObject unit) {
        // Lower limits use getByReduceRate with the same percentage handling and unit rounding.
        return BigDecimalUtil.getByReduceRate(qty, BigDecimalUtil.div100(rate))
                .setScale(BillQtyAndUnitHelper.getPrecision(unit), BillQtyAndUnitHelper.getUnitRoundingMode(unit));
    }

    /**
     * 计算所有分录的金额和税额
     */
    private void calcAllAmount() {
        this.calcAllAmount(null);
    }

    /**
     * 计算所有分录的金额和税额
     */
    private void calcAllAmount(String changeProp) {
        // In-tax bills whose changed field is an in-tax field go through InTaxCalculateHelper over
        // all rows and return.
        IDataModel model = this.getModel();
        if (InTaxCalculateHelper.isInTaxBill(model.getDataEntity(true)) && InTaxCalculateHelper.isInTaxField(changeProp)) {
            InTaxCalculateHelper.recalcAllEntriesByAlgorithm(model, getView(), changeProp);
            return;
        }
        Map<String, BigDecimal> totalAmountMap =
                AmountHelper.calcAllAmount(model.getDataEntity(true), AmountPropertyKey.getInstance());
        // Otherwise rows are recalculated and repainted, and header totals written with setValue;
        // a totalallamount among them fires propertyChanged and rebuilds the plan.
        this.getView().updateView("billentry");
        for (Map.Entry<String, BigDecimal> entry : totalAmountMap.entrySet()) {
            model.setValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 计算合计（明细行金额和税额相加进行赋值）
     */
    private void calcTotalAmount() {
        // Only header totals are summed from the current row values; rows are not recalculated.
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity(true);
        Map<String, BigDecimal> totalAmountMap = AmountHelper.calcTotalAmount(bill);
        for (Map.Entry<String, BigDecimal> entry : totalAmountMap.entrySet()) {
            model.setValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 显示订单执行状况
     */
    private void showBillExecForm() {
        // Opens the execution report in a new main tab, filtered to this bill, its organisation, a
        // date range starting and ending at biztime, and fixed status codes.
        IDataModel model = this.getView().getModel();
        String billId = String.valueOf(model.getValue("id"));
        String orgId = String.valueOf(((DynamicObject) model.getValue("org")).get("id"));
        Object fromDate = model.getValue("biztime");
        List<Long> ids = new ArrayList<Long>(1);
        ids.add(Long.valueOf(billId));
        ReportShowParameter formParam = new ReportShowParameter();
        formParam.setFormId("pm_purorderbillrpt_new");
        formParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.getCustomParam().put("isFormBill", "1");
        FilterInfo filter = queryParam.getFilter();
        filter.addFilterItem("selectbill", ids);
        filter.addFilterItem("orgfield", orgId);
        filter.addFilterItem("startdate", fromDate);
        filter.addFilterItem("enddate", fromDate);
        filter.addFilterItem("billstatusfield", "A");
        filter.addFilterItem("rowstatusfield", "C");
        filter.addFilterItem("closestatusfield", "C");

        formParam.setQueryParam(queryParam);
        this.getView().showForm(formParam);
    }

    /**
     * 显示历史价格分析
     */
    private void showHistoryPriceForm() {
        // Only selected rows with material count; with none a tip is shown.
        List<DynamicObject> rows = getSelectRow();
        if (CommonUtils.isNull(rows)){
            // 请选择有效的物料明细分录行。
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择有效的物料明细分录行。", "PurOrderBillPlugin_34", "scmc-pm-formplugin"));
            return;
            }
        ReportShowParameter formParam = new ReportShowParameter();

        // createShowFormParam may refuse when the order date is empty, and then no form opens.
        if (!createShowFormParam(rows, formParam))
            return;

        this.getView().showForm(formParam);
    }

    /**
     * 根据参数选定组装报表过滤条件
     * @param rows
     * @param formParam
     * @return
     */
    private Boolean createShowFormParam(List<DynamicObject> rows,ReportShowParameter formParam) {
        // Fills the historical price report parameters; an empty biztime returns false with a tip.
        IDataModel model = this.getView().getModel();
        Object bizDate = model.getDataEntity().getDate("biztime");
        if(bizDate == null){
            this.getView().showTipNotification(ResManager.loadKDString("请录入“订单日期”。","PurOrderBillPlugin_33", "scmc-pm-formplugin"));
            return Boolean.FALSE;
        }

        formParam.setFormId("pur_historicalprice_new");
        formParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        //物料
        List<Object> materialIds = new ArrayList<Object>(rows.size());
        // Material master ids are collected from rows and deduplicated before use.
        rows.forEach(row -> {
            DynamicObject material = row.getDynamicObject("material");
            if (material != null) {
                materialIds.add(material.getLong("masterid.id"));
            }
        });

        //生效日期
        Date fromDate = DateUtils.addYears((Date) bizDate, -1);
        // Range: an order date D gives D minus one year plus one day through D.
        fromDate = DateUtils.addDays(fromDate, 1);

        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.getCustomParam().put("isFormBill", "1");
        FilterInfo filter = queryParam.getFilter();
        filter.addFilterItem("orgfield", getDynamicObjectId("org"));
        filter.addFilterItem("biztypefield", getDynamicObjectId("biztype"));
        filter.addFilterItem("supplierfield", getDynamicObjectId("supplier"));
        filter.addFilterItem("deptfield", getDynamicObjectId("dept"));
        filter.addFilterItem("operatorgroupfield", getDynamicObjectId("operatorgroup"));
        filter.addFilterItem("operatorfield", getDynamicObjectId("operator"));
        filter.addFilterItem("biztypefield", getDynamicObjectId("biztype"));
        filter.addFilterItem("virtualfield", Boolean.TRUE);
        filter.addFilterItem("startdate", fromDate);
        filter.addFilterItem("enddate", bizDate);
        filter.addFilterItem("materialfield", materialIds.stream().distinct().collect(Collectors.toList()));
        // The price source is this form's own entity record in bos_entityobject.
        filter.addFilterItem("pricesourceentityfield",
                BusinessDataServiceHelper.loadSingle(this.getView().getEntityId(),"bos_entityobject"));

        formParam.setQueryParam(queryParam);
        return Boolean.TRUE;
    }

    /**
     * 设置过滤字段Id
     * @param fieldKey
     * @return
     */
    private Object getDynamicObjectId(String fieldKey){
        // Returns the id of a header base-data field, or null when the field is empty.
        IDataModel model = this.getView().getModel();
        DynamicObject obj = (DynamicObject) model.getValue(fieldKey);
        if (null == obj){
            return null;
        }
        return obj.get("id");
    }

    /**
     * 校验改变税额
     */
    private boolean checkChangeTaxAmount(Object oldValue, int rowIndex) {
        // Only tax bills are checked, and tax must satisfy 0 <= tax <= amountandtax; non-tax bills
        // always pass.
        boolean passFlag = true;
        IDataModel model = this.getModel();
        boolean isTax = (boolean) this.getModel().getValue("istax");
        BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", rowIndex);
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
        boolean taxAmountCheck = isTax
                && (taxAmount.compareTo(amountAndTax) > 0 || taxAmount.compareTo(BigDecimal.ZERO) < 0);
        // Example: amountandtax 113 with tax 120 is reverted under stopChange so the restore does
        // not return through propertyChanged; false makes the caller skip back-calculation.
        if (taxAmountCheck) {
            this.getPageCache().put("stopChange", "true");
            this.getModel().setValue("taxamount", oldValue, rowIndex);
            this.getPageCache().put("stopChange", "false");
            // 税额应大于等于0且小于等于价税合计。
            getView().showTipNotification(
                    ResManager.loadKDString("税额应大于等于0且小于等于价税合计。", "PM-E-042587", "scmc-pm-formplugin"));
            passFlag = false;
        }
        return passFlag;
    }

    /**
     * Tax amounts are editable only on tax bills.
     */
    private void setTaxAmountEnable() {
        Boolean isTax = (Boolean) this.getModel().getValue("istax");
        if (isTax) {
            this.getView().setEnable(Boolean.TRUE, -1, "taxamount");
        } else {
            this.getView().setEnable(Boolean.FALSE, -1, "taxamount");

        }
    }

    private void setInTaxEnable() {
        // isintax is editable only on tax bills; a null istax counts as false.
        Boolean isTax = (Boolean) this.getModel().getValue("istax");
        this.getView().setEnable(Boolean.TRUE.equals(isTax), "isintax");
    }

    private void setInTaxEnableAndValue() {
        // Switching istax off also clears isintax; setInTaxLinkTax covers the other direction.
        setInTaxEnable();
        Boolean isTax = (Boolean) this.getModel().getValue("istax");
        if (!Boolean.TRUE.equals(isTax)) {
            Boolean isInTax = (Boolean) this.getModel().getValue("isintax");
            if (Boolean.TRUE.equals(isInTax)) {
                this.getModel().setValue("isintax", Boolean.FALSE);
            }
        }
    }

    private void setInTaxLinkTax() {
        // Switching isintax on forces istax on.
        Boolean isTax = (Boolean) this.getModel().getValue("istax");
        if (!Boolean.TRUE.equals(isTax)) {
            this.getModel().setValue("istax", Boolean.TRUE);
        }
    }

    /**
     * Returns null when nothing is selected, otherwise the selected rows that have a material,
     * possibly an empty list.
     */
    public List<DynamicObject> getSelectRow(){
        //获取物料单据体选中的有物料的行
        int[] selectRows = ((EntryGrid) getControl("billentry")).getSelectRows();
        if (selectRows == null || selectRows.length < 1) {
            return null;
        }
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");
        List<DynamicObject> rows = new ArrayList<>(selectRows.length);
        for (int i : selectRows) {
            DynamicObject billEntry = billentrys.get(i);
            DynamicObject material = billEntry.getDynamicObject("material");
            if (material != null) {
                rows.add(billEntry);
            }
        }
        return rows;
    }
}
