/*
 * Drives a purchase-order change bill form by reacting to grid, toolbar, import, property-change
 * and operation events on the material rows (billentry), payment plan (purbillentry_pay) and
 * delivery plan (purbillentry_deliver). Material-row cancel and modify buttons, and import, push
 * change types down into each row's delivery plan, zeroing quantities and amounts of cancelled
 * rows. Line-type changes on add-new rows open a Yes/No prompt whose answer comes back through
 * confirmCallBack, with the row index in the dialog's custom value and the old line type in the
 * page cache. Payment rows from a purchase contract get fields locked by setPreTimePoint on bind
 * and on row click. Save and submit sync amountup to amountandtax, and submit, unsubmit and
 * unaudit reset payment change types when every material row is cancelled.
 */
package kd.scmc.pm.formplugin.order;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.BillParameterHelper;
import kd.scmc.pm.business.helper.PurOrderBillHelper;
import kd.scmc.pm.enums.ChangeTypeEnum;
import kd.scmc.pm.enums.DiscountTypeEnum;

/**
 * 采购订单变更单单据插件
 */
public class XSPurorderBillPlugin extends AbstractBillPlugIn implements RowClickEventListener, ClickListener,
    EntryGridBindDataListener {

    /**
     * Toolbar item keys matched against the clicked item key in beforeItemClick and itemClick;
     * MODIFYROW is matched case-insensitively, the other keys exactly.
     */
    private static final String MODIFYROW = "modifyrow";
    private static final String MODIFYPAYROW = "modifyrow_pay";
    private static final String DELETEROW = "deleterow";
    private static final String ADDROW_DELIVER = "addrow_deliver";
    private static final String DELETEROW_DELIVER = "deleterow_deliver";
    private static final String MODIFYROW_DELIVER = "modifyrow_deliver";

    private static final String BIZVALID = "bizvalid";

    /**
     * Callback id given to the line-type confirmation in changeLineType and matched in
     * confirmCallBack to route the user's answer back to the right row.
     */
    private static final String CONFIRM_LINETYPE="confirm_linetype";

    /**
     * Page-cache key that carries the old line type's primary key as a string from changeLineType
     * to the No branch of confirmCallBack; it holds null when the row had no earlier line type.
     */
    private static final String CACHE_LINETYPE="cache_linetype";

    /**
     * 付款计划的'A'预付时点
     */
    private static final String PRETIMEPOINT_CONM = "A";
    /**
     * 合同来源
     */
    private static final String CONM_PURCONTRACT = "conm_purcontract";
	/**
	 * Each control is looked up by key and may not exist on a given layout, so a listener is
	 * attached only when the lookup is non-null. The three toolbars send clicks to beforeItemClick
	 * and itemClick, and all three grids send row clicks to entryRowClick.
	 */
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getView().getControl("tbmainentry");
        Toolbar payEntrytoolbar = this.getView().getControl("toolbar_pay");
        Toolbar deliverEntrytoolbar = this.getView().getControl("toolbar_deliver");
        if (payEntrytoolbar != null) {
            payEntrytoolbar.addItemClickListener(this);
        }
        if (deliverEntrytoolbar != null) {
            deliverEntrytoolbar.addItemClickListener(this);
        }
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }

        EntryGrid entryGrid = this.getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
            entryGrid.addDataBindListener(this);
        }

        // entryRowClick does not check which grid fired, so a row index from the payment or
        // delivery grid is used as a payment-plan row index in setPreTimePoint.
        EntryGrid payEntryGrid = this.getView().getControl("purbillentry_pay");
        if (payEntryGrid != null) {
            payEntryGrid.addRowClickListener(this);
        }

        EntryGrid deliverEntryGrid = this.getView().getControl("purbillentry_deliver");
        if (deliverEntryGrid != null) {
            deliverEntryGrid.addRowClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 变更单单据类型锁住
        this.getView().setEnable(Boolean.FALSE, new String[] {"billtype"});
        // Locking runs only for a bill built from a source bill, with a non-empty source entity
        // and a source id; every payment row is passed to setPreTimePoint once after binding.
        Object sourcebillid = getModel().getValue("sourcebillid");
        String sourcebillentity = (String) getModel().getValue("sourcebillentity");
        if (!sourcebillentity.isEmpty() && sourcebillid != null) {
            // 由源单生成的变更单，按预付时点锁定付款计划行字段
            int payEntryCount = this.getModel().getEntryRowCount("purbillentry_pay");
            for (int i = 0; i < payEntryCount; i++) {
                setPreTimePoint(i);
            }
        }
    }

    /**
     * Adds this plugin as data-bind listener on the payment grid; the material grid gets the same
     * listener in registerListener.
     */
    @Override
    public void initialize() {
        EntryGrid payEntryGrid = this.getControl("purbillentry_pay");
        if (payEntryGrid != null) {
            payEntryGrid.addDataBindListener(this);
        }
    }

    /**
     * The clicked row index goes straight to setPreTimePoint, so clicking a row re-applies the
     * contract locks for that payment row.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        setPreTimePoint(evt.getRow());
    }

    /**
     * Only deletions from the payment-plan entry call the payment plan helper; deletions in other
     * entries, or an event without row indexes, do nothing here.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        int[] rowIndexs = e.getRowIndexs();
        if (rowIndexs == null || rowIndexs.length == 0) {
            return;
        }
        if ("purbillentry_pay".equals(entryName)) {
            if (rowIndexs == null || rowIndexs.length == 0) {
                return;
            }
            // The helper gets the payment-plan text for this entity id and the whole view, not the
            // deleted indexes.
            AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(this.getView().getEntityId()),
                this.getView());
        }
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // While the bill parameter for the new purchase-order change bill is off, a cancel message
        // is registered on the import event so the import does not go on.
        Boolean isEnableXSPurOrderBill = BillParameterHelper.getIsEnableXSPurOrderBill();
        if (!isEnableXSPurOrderBill) {
            String msg = ResManager.loadKDString("请先启用“基础服务云>公共设置>单据参数”中采购订单的“启用新采购订单变更单”。",
                "PM-E-281351", "scmc-pm-formplugin");
            e.setCancelMessages(0, 0, 0, Collections.singletonList(msg));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // changeLineType sets stopChange to "true" around its own write-back of the old line type,
        // so the change raised by that write is ignored here instead of running the line-type
        // logic again.
        String stopChange = getPageCache().get("stopChange");
        if("true".equals(stopChange)){
            return;
        }
        // 如果是导入时，不执行后续的逻辑。excel导入，直接导入金额，不进行计算
        String billcretype = getPageCache().get("billcretype");
        // When BillImportHelper reports import or skip mode for the cached billcretype, the
        // handler stops before any field logic.
        if (BillImportHelper.isImport(billcretype)) {
            return;
        }
        if (BillImportHelper.isSkip(billcretype)) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            if(newValue==null && oldValue==null){
                // 新旧值都是空的不做处理
                return;
            }
            if(newValue!=null && newValue.equals(oldValue)){
                // 新值不为空，且新旧值相等的，不做处理
                return;
            }
            // Two base-data values with the same primary key count as unchanged even when they are
            // different objects, e.g. picking the same line type again.
            if(oldValue instanceof DynamicObject  && newValue instanceof DynamicObject  &&
                    (((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue()))){
                // 如果是基础资料的新旧值相等，不做处理
                return;
            }
            // A line-type change goes to changeLineType with the changed row; an inputamount
            // change only refreshes the billentry grid view.
            switch (fieldKey) {
                case "linetype":
                    changeLineType(oldValue, newValue, rowIndex);
                    break;
                case "inputamount":
                    getView().updateView("billentry");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only payment rows whose source is a purchase contract are touched. A pre-payment row with
     * time point "A" gets payrate, payamount, isprepay and pretimepoint disabled; any other
     * contract row gets only pretimepoint disabled. Rows from other sources are left as they are,
     * and nothing here enables a field again.
     */
    private void setPreTimePoint(int row) {
        Boolean isprepay = (Boolean)getModel().getValue("isprepay", row);
        String pretimepoint = (String) getModel().getValue("pretimepoint", row);
        String paysrcbillentity = (String)getModel().getValue("paysrcbillentity", row);

        // 源单为合同的逻辑
        if (CONM_PURCONTRACT.equals(paysrcbillentity)) {
            if (isprepay && PRETIMEPOINT_CONM.equals(pretimepoint)) {
                this.getView().setEnable(Boolean.FALSE, row, new String[] {"payrate"});
                this.getView().setEnable(Boolean.FALSE, row, new String[] {"payamount"});
                this.getView().setEnable(Boolean.FALSE, row, new String[] {"isprepay"});
                this.getView().setEnable(Boolean.FALSE, row, new String[] {"pretimepoint"});
            } else if (!isprepay || !PRETIMEPOINT_CONM.equals(pretimepoint)) {
                this.getView().setEnable(Boolean.FALSE, row, new String[] {"pretimepoint"});
            }
        }
    }
    /**
     * 切换行类型逻辑
     * @param oldValue oldValue
     * @param newValue newValue
     * @param rowIndex rowIndex
     */
    private void changeLineType(Object oldValue, Object newValue, int rowIndex){
        //基础资料不能为空，为空就设置为旧值
        if(oldValue!=null && newValue==null){
            // The cleared line type is written back to the old primary key, with stopChange
            // bracketing the write so propertyChanged skips it, and nothing else runs for this
            // change.
            getPageCache().put("stopChange", "true");
            getModel().setValue("linetype", ((DynamicObject) oldValue).getPkValue(),rowIndex);
            getPageCache().put("stopChange", "false");
            return;
        }
        //若为新增行，则切换行类型时提示确认
        if(ChangeTypeEnum.ADDNEW.getValue().equals(getModel().getValue("entrychangetype",rowIndex))){
            // The prompt is skipped only when the row's material master lists the new line type's
            // service attribute; with no material, no master or no service-attribute collection
            // the flag stays false and the user is asked.
            boolean isSameAttribute = false;
            DynamicObject material = (DynamicObject)getModel().getValue("material",rowIndex);
            DynamicObject materialMaster =  material == null?null:material.getDynamicObject("masterid");
            if(materialMaster != null && newValue != null){
                DynamicObjectCollection materialServiceAttribute = materialMaster.getDynamicObjectCollection("serviceattribute");
                if(materialServiceAttribute != null){
                    // Ids are taken from fbasedataid_id of each service-attribute row and compared
                    // with the id of the new line type's serviceattribute.
                    List<Object> attributeIds = materialServiceAttribute.stream().map(dym -> dym.get("fbasedataid_id")).collect(Collectors.toList());
                    long newServiceAttributeId = ((DynamicObject)newValue).getDynamicObject("serviceattribute").getLong("id");
                    if(attributeIds.contains(newServiceAttributeId)){
                        isSameAttribute = true;
                    }
                }
            }
            if(!isSameAttribute){
                //物料的服务属性包含新行类型的服务属性时，不需要提示
                ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_LINETYPE, this);
                getView().showConfirm(
                        ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？",
                                "XSPurorderBillPlugin_0", "scmc-pm-formplugin"), "",
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack, null, String.valueOf(rowIndex));
                getView().getPageCache().put(CACHE_LINETYPE,oldValue==null?null:((DynamicObject)oldValue).getPkValue().toString());
            }
        }
    }
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        IDataModel model = this.getModel();
        String cancelRowOpMsg = ResManager.loadKDString("当前物料明细行的变更方式为“取消”，不允许执行当前操作。",
            "XSPurorderBillPlugin_1", "scmc-pm-formplugin");
        // Modify row on the material grid, when the bill type allows row cancel: every
        // delivery-plan row under each selected material row that already has a change type other
        // than add-new is set to update; add-new rows and rows with a null change type keep
        // theirs.
        if (MODIFYROW.equalsIgnoreCase(itemKey)) {
            EntryGrid entryGrid = this.getView().getControl("billentry");
            int[] rows = entryGrid.getSelectRows();
            // 根据单据类型是否启用单据体行取消
            Boolean cancelDelete = BillParameterHelper.getIsEnableDeleteLine(model.getDataEntityType().getName());
            // 如果不可以行取消则返回
            if (!cancelDelete) {
                return;
            }
            // 如果可以行取消则进行后续操作
            DynamicObjectCollection billEntryList =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");

            for (int index : rows) {
                // Selected grid indexes are used directly as positions in the billentry collection
                // of the data entity.
                DynamicObject billEntry = billEntryList.get(index);
                DynamicObjectCollection purBillEntryDeliver =
                    billEntry.getDynamicObjectCollection("purbillentry_deliver");
                if (purBillEntryDeliver == null || purBillEntryDeliver.isEmpty()) {
                    // 交货计划行为空，后续不执行
                    continue;
                }
                Iterator<DynamicObject> iterator = purBillEntryDeliver.iterator();
                while (iterator.hasNext()) {
                    DynamicObject subRow = iterator.next();
                    // 获取交货计划分录行的行交货变更方式
                    String delentrychangetype = subRow.getString("delentrychangetype");
                    // 若交货计划行的变更方式值不为空且不为新增行，才更新否则不更新
                    if (delentrychangetype != null && !ChangeTypeEnum.ADDNEW.getValue().equals(delentrychangetype)) {
                        // 将交货计划行的变更方式置为“修改”
                        subRow.set("delentrychangetype", ChangeTypeEnum.UPDATE.getValue());
                    }
                }
            }
            // 更新交货计划界面以显示行交货计划变更方式状态
            this.getView().updateView("purbillentry_deliver");
        }

        else if (DELETEROW.equals(itemKey)) {
            // Delete row on the material grid works as a row cancel when the parameter allows it:
            // the selected rows' quantity and amount fields are zeroed, add-new delivery rows
            // under them are removed, and the other delivery rows are marked cancel.
            EntryGrid entryGrid = this.getView().getControl("billentry");
            DynamicObjectCollection billEntryList =
                this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("billentry");
            int[] rows = entryGrid.getSelectRows();
            // 根据单据类型是否启用单据体行取消
            Boolean cancelDelete = BillParameterHelper.getIsEnableDeleteLine(model.getDataEntityType().getName());
            // 如果不可以行取消则返回
            if (!cancelDelete) {
                return;
            }
            // The selection must share one entrychangetype; a mix, e.g. one update row and one
            // add-new row, gives a set of size two and nothing is changed.
            Set<String> changeTypes = new HashSet<>(8);
            // 遍历选中的行，有不同行变更状态，则返回
            for (int rowIndex : rows) {
                String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);
                changeTypes.add(changeType);
            }
            if (changeTypes.size() > 1) {
                return;
            }

            Boolean isTax = (Boolean)model.getValue("istax");
            Boolean inputAmount = (Boolean)model.getValue("inputamount");

            // In amount-input mode the tax-inclusive or tax-exclusive amount, quantity and
            // discount rate are zeroed, and a present (gift) row also has its discount type
            // cleared first; otherwise only quantity is set to zero.
            for (int index : rows) {
                if (inputAmount == Boolean.TRUE) {
                    Boolean isPresent = (Boolean)this.getModel().getValue("ispresent", index);
                    if (isPresent != null && isPresent) {
                        model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), index);
                    }
                    if (isTax == Boolean.TRUE) {
                        model.setValue("amountandtax", BigDecimal.ZERO, index);
                        model.setValue("qty", BigDecimal.ZERO, index);
                        model.setValue("discountrate", BigDecimal.ZERO, index);
                    } else {
                        model.setValue("amount", BigDecimal.ZERO, index);
                        model.setValue("qty", BigDecimal.ZERO, index);
                        model.setValue("discountrate", BigDecimal.ZERO, index);
                    }
                } else {
                    model.setValue("qty", BigDecimal.ZERO, index);
                }
                DynamicObject billEntry = billEntryList.get(index);
                DynamicObjectCollection purBillEntryDeliver =
                    billEntry.getDynamicObjectCollection("purbillentry_deliver");
                if (purBillEntryDeliver == null || purBillEntryDeliver.isEmpty()) {
                    // 交货计划行为空，后续不执行
                    continue;
                }
                // Removing through the iterator keeps the walk valid while add-new delivery rows
                // are dropped; every other row, including one with a null change type, is set to
                // cancel.
                Iterator<DynamicObject> iterator = purBillEntryDeliver.iterator();
                while (iterator.hasNext()) {
                    DynamicObject subRow = iterator.next();
                    // 获取交货计划分录行的行交货变更方式
                    String delentrychangetype = subRow.getString("delentrychangetype");
                    // 变更方式为新增且不为空的删除
                    if (delentrychangetype != null && ChangeTypeEnum.ADDNEW.getValue().equals(delentrychangetype)) {
                        iterator.remove();
                    } else {
                        subRow.set("delentrychangetype", ChangeTypeEnum.CANCEL.getValue());
                    }
                }
            }
            // 更新交货计划界面以显示行交货计划变更方式状态
            this.getView().updateView("purbillentry_deliver");
        }

        else if (ADDROW_DELIVER.equals(itemKey) || DELETEROW_DELIVER.equals(itemKey)
            || MODIFYROW_DELIVER.equals(itemKey)) {
            // Delivery-plan add, delete and modify clicks are cancelled with a tip when the
            // current material row's change type is cancel; a click another listener has already
            // cancelled is left as it is.
            if (evt.isCancel()) {
                return;
            }
            // 获取物料明细分录行索引
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("billentry");
            // 获取物料明细分录行变更方式
            String changeType = (String)this.getModel().getValue("entrychangetype", entryCurrentRowIndex);
            // 如果物料明细分录行变更方式为取消，则不执行
            if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                // 不执行
                evt.setCancel(true);
                this.getView().showTipNotification(cancelRowOpMsg);
                return;
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        IDataModel dataModel = this.getModel();
        DynamicObject bill = dataModel.getDataEntity(true);
        // 根据单据类型是否启用单据体行取消
        Boolean cancelDelete = BillParameterHelper.getIsEnableDeleteLine(dataModel.getDataEntityType().getName());
        if (cancelDelete) {
            DynamicObjectCollection billEntryList = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject billEntry : billEntryList) {
                // 变更方式
                String changeType = billEntry.getString("entrychangetype");
                // C - Cancel
                if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                    billEntry.set("discountrate", BigDecimal.ZERO);
                    billEntry.set("qty", BigDecimal.ZERO);
                    billEntry.set("baseqty", BigDecimal.ZERO);
                    billEntry.set("auxqty", BigDecimal.ZERO);
                    billEntry.set("amount", BigDecimal.ZERO);
                    billEntry.set("curamount", BigDecimal.ZERO);
                    billEntry.set("taxamount", BigDecimal.ZERO);
                    billEntry.set("curtaxamount", BigDecimal.ZERO);
                    billEntry.set("amountandtax", BigDecimal.ZERO);
                    billEntry.set("curamountandtax", BigDecimal.ZERO);
                    billEntry.set("discountamount", BigDecimal.ZERO);
                    // 处理对应的交货计划行
                    DynamicObjectCollection purBillEntryDeliver =
                        billEntry.getDynamicObjectCollection("purbillentry_deliver");
                    if (purBillEntryDeliver == null || purBillEntryDeliver.isEmpty()) {
                        continue;
                    }
                    Iterator<DynamicObject> iterator = purBillEntryDeliver.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject subRow = iterator.next();
                        // 获取交货计划分录行的行交货变更方式
                        String delentrychangetype = subRow.getString("delentrychangetype");
                        // 变更方式为新增的删除
                        if (ChangeTypeEnum.ADDNEW.getValue().equals(delentrychangetype)) {
                            iterator.remove();
                        } else {
                            subRow.set("delentrychangetype", ChangeTypeEnum.CANCEL.getValue());
                        }
                    }
                }
            }
        }
        // 更新单据合计金额
        Map<String, BigDecimal> calcTotalAmount = AmountHelper.calcTotalAmount(bill);
        for (Map.Entry<String, BigDecimal> entry : calcTotalAmount.entrySet()) {
            dataModel.setValue(entry.getKey(), entry.getValue());
        }
        // 刷新付款计划
        AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(this.getView().getEntityId()),
            this.getView());

        // 获取付款计划分录
        DynamicObjectCollection payBillEntryList = bill.getDynamicObjectCollection("purbillentry_pay");
        // A cancelled payment row whose time point is "A" and whose source is a purchase contract
        // cancels the import event and shows a tip; the loop keeps going, so the tip can appear
        // once for each such row.
        for (DynamicObject payBillEntry : payBillEntryList) {
            if (ChangeTypeEnum.CANCEL.getValue().equals(payBillEntry.getString("payentrychangetype"))) {
                String preTimePoint = payBillEntry.getString("pretimepoint");
                String paysrcbillentity = payBillEntry.getString("paysrcbillentity");
                // 预付时点是采购合同，不允许删除
                if ((!StringUtils.isEmpty(preTimePoint) && PRETIMEPOINT_CONM.equals(preTimePoint)
                    && !StringUtils.isEmpty(paysrcbillentity) && CONM_PURCONTRACT.equals(paysrcbillentity))) {
                    // 预付时点为采购合同不能删行
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("付款计划预付时点为采购合同不能删行。", "PurOrderBillPlugin_38", "scmc-pm-formplugin"));
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the modify-pay-row button with at least one selected payment row reaches the helper
        // call; every other item key and an empty selection return early.
        String itemKey = evt.getItemKey();
        // 刷新付款计划
        if (MODIFYPAYROW.equals(itemKey)) {
            EntryGrid entryGrid = this.getView().getControl("purbillentry_pay");
            int[] rows = entryGrid.getSelectRows();
            if (rows == null || rows.length == 0) {
                return;
            }
        } else {
            return;
        }
        // 刷新付款计划
        AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(this.getView().getEntityId()),
            this.getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // 提交、撤销、反审核时，重置付款计划的变更方式
        if ("submit".equals(operateKey) || "unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
            // Submit passes through this reset first and then through the amount sync below.
            resetPurBillEntryPay(operateKey);
        }
        // 金额计划与价税合计不等时，同步更新金额计划与价税合计字段
        if("save".equalsIgnoreCase(operateKey) || "submit".equalsIgnoreCase(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");
            if(billEntrys == null || billEntrys.isEmpty()) {
                return;
            }
            for(DynamicObject entry: billEntrys) {
                BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
                BigDecimal amountUp = entry.getBigDecimal("amountup");
                boolean isControlAmountUp = entry.getBoolean("iscontrolamountup");
                if(amountAndTax != null && amountUp != null && !isControlAmountUp) {
                    //价税合计不为空且金额计划不为空:如果金额计划不等于价税合计，则同步修改为价税合计
                    if(amountUp.compareTo(amountAndTax)!=0) {
                        entry.set("amountup", amountAndTax);
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        switch (messageBoxClosedEvent.getCallBackId()){
            case CONFIRM_LINETYPE:
                // The custom value is the row index that changeLineType put on the dialog; a blank
                // value ends the callback.
                String customValue = messageBoxClosedEvent.getCustomVaule();
                if(StringUtils.isBlank(customValue)){
                    return;
                }
                int rowIndex = Integer.parseInt(customValue);
                //切换行类型前已弹框提示切换后会清除数据
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    //用户选择是，则清空原材料或 费用项目的值
                    getModel().setValue("material",null,rowIndex);
                    getModel().setValue("expenseitem",null,rowIndex);
                }else{
                    //当点击否的时候，字段值为缓存的旧字段值
                    String lineTypeId = getView().getPageCache().get(CACHE_LINETYPE);
                    //在初始化模式下回填旧值
                    getModel().beginInit();
                    // The cached string is parsed back to a long id, or null when the row had no
                    // earlier line type; the write runs between beginInit and endInit, and the
                    // cell is then refreshed with updateView.
                    getModel().setValue("linetype",lineTypeId==null?null:Long.parseLong(lineTypeId),rowIndex);
                    getModel().endInit();
                    getView().updateView("linetype",rowIndex);
                    // The cache entry is removed only after a No answer; a Yes answer leaves it
                    // until the next prompt overwrites it.
                    getView().getPageCache().remove(CACHE_LINETYPE);
                }
                break;
            default:
        }
    }

    /**
     * 提交、撤销、反审核时，物料明细行全部为取消的，重置付款计划的变更方式
     * 
     * @param opSymbol ：提交、撤销、反审核 的操作标记
     */
    private void resetPurBillEntryPay(String opSymbol) {
        DynamicObject bill = getModel().getDataEntity(true);
        // 根据单据类型是否启用单据体行取消
        Boolean rowCancel = BillParameterHelper.getIsEnableDeleteLine(bill.getDataEntityType().getName());
        if (!rowCancel) {
            return;
        }
        // 物料明细行变更方式是否都为取消
        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
        // allCancelled starts true, so an empty billentry collection also counts as all cancelled
        // and the payment rows are reset.
        boolean allCancelled = true;
        for (DynamicObject row : billEntry) {
            String entryChangeType = row.getString("entrychangetype");
            if (!ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
                allCancelled = false;
                break;
            }
        }

        if (allCancelled) {
            DynamicObjectCollection billEntryPay = bill.getDynamicObjectCollection("purbillentry_pay");
            int size = billEntryPay.size();
            // Submit sets every payment row to cancel; unsubmit and unaudit set every payment row
            // to update. For example, three cancelled material rows and two payment rows give two
            // rows set to cancel on submit.
            if ("submit".equals(opSymbol)) {
                for (int i = 0; i < size; i++) {
                    DynamicObject entryPay = billEntryPay.get(i);
                    entryPay.set("payentrychangetype", ChangeTypeEnum.CANCEL.getValue());
                }
            }
            if ("unsubmit".equals(opSymbol) || "unaudit".equals(opSymbol)) {
                for (int i = 0; i < size; i++) {
                    DynamicObject entryPay = billEntryPay.get(i);
                    entryPay.set("payentrychangetype", ChangeTypeEnum.UPDATE.getValue());
                }
            }
            // The payment grid is refreshed only when the rows were reset.
            this.getView().updateView("purbillentry_pay");
        }
    }
}
