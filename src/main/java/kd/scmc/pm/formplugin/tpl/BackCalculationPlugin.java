/*
 * Keeps purchase-bill entry prices, amounts and header totals consistent when the header switch
 * "inputamount" is on, so that users type amounts and prices are worked back from them.
 * propertyChanged dispatches on the changed field name; most branches skip unchanged values,
 * validate the row with BackCalculationHelper.checkDiscountRateToOther and revert it if rejected,
 * then recalculate through InTaxCalculateHelper for in-tax bills or BackCalculationHelper
 * otherwise, and finally refresh entry and header fields. Page-cache keys carry shared state:
 * "stopChange" mutes this handler while it writes old values back, "ispresent" suppresses amount
 * and discount recalculation, and a timestamp of the last inputamount toggle lets price or amount
 * edits arriving within 500 ms be undone. A settlement-currency switch on a purchase order goes
 * through a Yes/No confirm handled in confirmCallBack. The total-discount operation opens a modal
 * form whose returned total closedCallBack spreads across rows.
 */
package kd.scmc.pm.formplugin.tpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.BackCalculationHelper;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.CurrencyHelper;
import kd.scmc.pm.business.helper.InTaxCalculateHelper;
import kd.scmc.pm.business.helper.PurOrderBillHelper;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.ExchangeTypeEnum;
import kd.scmc.pm.enums.UnitConvertDirEnum;
import kd.scmc.pm.utils.CommonUtils;

/**
 * @Description 录入金额模式下单价、金额的反算逻辑
 */
public class BackCalculationPlugin extends AbstractBillPlugIn implements RowClickEventListener,EntryGridBindDataListener{

	/**
	 * Upper bound for a discount rate given in percent; changeDiscountInfo rejects any rate above
	 * it.
	 */
	private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
	/**
	 * Page-cache key holding the millisecond timestamp of the last inputamount toggle, written in
	 * propertyChanged and read then removed by isReturnOld.
	 */
	private static final String CHANGE_INPUTAMOUNT_CACHE = "changeinputamountcache";
	/**
	 * Window in milliseconds after an inputamount toggle within which isReturnOld writes a price
	 * or amount change back to its old value.
	 */
	private static final long CHANGETIME = 500L;
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entry = this.getControl("billentry");
		if(entry != null) {
			entry.addRowClickListener(this);
			entry.addDataBindListener(this);
		}
		// 重新注册表格页签的子菜单行事件监听
		Toolbar toolbar = (Toolbar) this.getView().getControl("tbmainentry");
		if (toolbar != null) {
			toolbar.addItemClickListener(this);
		}
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		changeInputAmount();
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// When amount-entry mode is off this returns before super.beforeDoOperation, so no
		// operation is checked or cancelled here in that mode.
		if(!isBackCalculate()) return;
		super.beforeDoOperation(args);
		if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) args.getSource();
            String key = operate.getOperateKey();
			switch (key) {
         	// The total-discount operation needs a settlement currency and at least one row that
         	// is not a gift and has a positive amountandtax, since closedCallBack can only spread
         	// a discount over such rows; otherwise the operation is cancelled with a tip.
         	case "discountamount":{
        		DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
        		if(settleCurrency == null) {
        			this.getView().showTipNotification(ResManager.loadKDString("请选择结算币。", "BackCalculationPlugin_10", "scmc-pm-formplugin"));
        			args.setCancel(true);
        			return;
        		}
        		int rowCount = this.getModel().getEntryRowCount("billentry");
        		Boolean isHasRow = Boolean.FALSE;
        		// The scan stops at the first qualifying row; one is enough to allow the
        		// operation.
        		for(int i=0;i<rowCount;i++) {
        			BigDecimal amountAndTax = (BigDecimal)this.getModel().getValue("amountandtax", i);
        			boolean isPresent = (boolean)this.getModel().getValue("ispresent", i);
        			if(!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
        				isHasRow = Boolean.TRUE;
        				break;
        			}
        		}
        		if(!isHasRow) {
        			this.getView().showTipNotification(ResManager.loadKDString("赠品或“价税合计”为0时，不允许录入总折扣额。", "BackCalculationPlugin_11", "scmc-pm-formplugin"));
                    args.setCancel(true);
                    return;
        		}
        		break;
        	}
         		// Fetching prices would overwrite the prices worked back from entered amounts, so
         		// it is always cancelled in this mode.
         		case "gainprice": {
                    this.getView().showTipNotification(ResManager.loadKDString("“录入金额”开关为“是”时不支持获取价格，请把“录入金额”开关置为“否”，再进行获取价格。",
                            "BackCalculationPlugin_2", "scmc-pm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                default:break;
            }
        }
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) { 
		// Bills flagged by the cached creation type (as judged by BillImportHelper.isSkip) bypass
		// all recalculation here.
		String billcretype = this.getPageCache().get("billcretype");
		if(BillImportHelper.isSkip(billcretype)) return;
        // stopChange is "true" only while this plugin writes a value back itself, so that write
        // does not trigger another recalculation.
        String stopChange = this.getPageCache().get("stopChange");
        if("true".equals(stopChange)) {
        	return;
        }
        ChangeData[] valueSet = e.getChangeSet();
        String propName = e.getProperty().getName();
        // For any field other than inputamount: with amount entry off, an amount or amountandtax
        // change inside the 500 ms window after a toggle is reverted and handling ends; with it
        // on, the same applies to price and priceandtax, and any other change falls through to the
        // switch. Example: toggle stored at 1000 ms, price change at 1300 ms, 300 < 500, so the
        // price returns to its old value.
        if(!"inputamount".equals(propName)){
            if(!isBackCalculate()){
                List<String>fields = getFieldList(new String[]{"amount","amountandtax"});
                isReturnOld(propName,fields,valueSet);
                return;
            }else{
                List<String>fields = getFieldList(new String[]{"price","priceandtax"});
                boolean isFlag = isReturnOld(propName,fields,valueSet);
                if(isFlag) return;
            }
        }
        switch(propName) {
	        // Secondary quantity changed: derive baseqty and qty from it for each really changed
	        // row that passes the discount check, then rework the row's price from its amount.
	        case "auxqty":{
	        	DynamicObject bill = this.getModel().getDataEntity(true);
	        	for(int i = 0; i < valueSet.length; i++) {
	        		// 数据无变化，不进入逻辑处理
					if (!CommonUtils.isRealChanged(valueSet[i])) {
						continue;
					}
	        		int rowIndex = valueSet[i].getRowIndex();
	        		boolean isFlag = isCheckDiscountRate(rowIndex, propName, valueSet[i]);
	        		if(!isFlag) continue;
	        		Object newValue = valueSet[i].getNewValue();
	        		changeAuxQty(newValue, rowIndex); 
					// In-tax bills rerun their algorithm with amountandtax as the driving field;
					// other bills back-calculate the price from the existing amount.
					if(InTaxCalculateHelper.isInTaxBill(bill)){
						InTaxCalculateHelper.recalcEntryByAlgorithm(this.getModel(),this.getView(),"amountandtax", rowIndex);
					}else{
						BackCalculationHelper.backCalculationPrice(bill,new int[] {rowIndex});
					}
	        	}
	        	// Refresh only after the whole batch so a multi-row paste updates the grid once.
	        	doRefresh(valueSet);
				doRefreshHeadAmount();
	        	break;
	        }
	        // Unit changed: rescale qty to the new unit and reconvert baseqty and auxqty, then
	        // rework the price as for a quantity change.
	        case "unit":{
	        	DynamicObject bill = this.getModel().getDataEntity(true);
	        	for(int i = 0; i < valueSet.length; i++) {
	        		// 数据无变化，不进入逻辑处理
					if (!CommonUtils.isRealChanged(valueSet[i])) {
						continue;
					}
	        		int rowIndex = valueSet[i].getRowIndex();
	        		boolean isFlag = isCheckDiscountRate(rowIndex, propName, valueSet[i]);
	        		if(!isFlag) continue;
	        		Object newValue = valueSet[i].getNewValue();
	        		changeUnit(newValue, rowIndex);
					if(InTaxCalculateHelper.isInTaxBill(bill)){
						InTaxCalculateHelper.recalcEntryByAlgorithm(this.getModel(),this.getView(),"amountandtax", rowIndex);
					}else {
						BackCalculationHelper.backCalculationPrice(bill,new int[] {rowIndex});
					}
	        	}
	        	doRefresh(valueSet);
				doRefreshHeadAmount();
	        	break;
	        }
	        // Quantity changed: reconvert base and secondary quantities, then rework price so the
	        // entered amount stays fixed.
	        case "qty":{
	        	DynamicObject bill = this.getModel().getDataEntity(true);
	        	for(int i = 0; i < valueSet.length; i++) {
					Object newValue = valueSet[i].getNewValue();
					// 数据无变化，不进入逻辑处理
					if (!CommonUtils.isRealChanged(valueSet[i])) {
						continue;
					}
	        		int rowIndex = valueSet[i].getRowIndex();
	        		boolean isFlag = isCheckDiscountRate(rowIndex, propName, valueSet[i]);
	        		if(!isFlag) continue;
	        		changeQty(newValue, rowIndex); 
					if(InTaxCalculateHelper.isInTaxBill(bill)){
						InTaxCalculateHelper.recalcEntryByAlgorithm(this.getModel(),this.getView(),"amountandtax", rowIndex);
					}else{
						BackCalculationHelper.backCalculationPrice(bill,new int[] {rowIndex});
					}
	        	}
				doRefresh(valueSet);
	        	doRefreshHeadAmount();
	        	break;
	        }
	        // Tax rate changed: copy the rate value from the chosen tax-rate record, or 0 when it
	        // is cleared, then recalculate the row's tax-related values.
	        case "taxrateid":{
	        	DynamicObject bill = this.getModel().getDataEntity(true);
	        	for(int i = 0; i < valueSet.length; i++) {
	        		// 数据无变化，不进入逻辑处理
					if (!CommonUtils.isRealChanged(valueSet[i])) {
						continue;
					}
	        		int rowIndex = valueSet[i].getRowIndex();
					boolean isFlag = isCheckDiscountRate(rowIndex, propName, valueSet[i]);
					if(isFlag){
						changeTaxRateID((DynamicObject)valueSet[i].getNewValue(), rowIndex);
						if(InTaxCalculateHelper.isInTaxBill(bill)){
							InTaxCalculateHelper.recalcEntryByAlgorithm(this.getModel(),this.getView(),"amountandtax", rowIndex);
						}else{
							BackCalculationHelper.backCalculationTaxRate(bill, new int[] {rowIndex}, this.getModel());
						}
					}
				}
			   doRefresh(valueSet);
	           doRefreshHeadAmount();
	        	break;
	        }
	        // Discount type or rate changed; a "true" ispresent flag makes the whole branch return
	        // at once, leaving the flag in the cache, while a normal pass clears it after the
	        // loop.
	        case "discounttype":
	        case "discountrate":{
	        	
	        	if("true".equals(this.getPageCache().get("ispresent"))) return;
				DynamicObject bill = this.getModel().getDataEntity(true);
	        	for(int i = 0; i < valueSet.length; i++) {
	        		int rowIndex = valueSet[i].getRowIndex();
	        		// changeDiscountInfo normalises or rejects the discount first; only rows it
	        		// accepts go on to the rate check and recalculation.
	        		boolean isFlag = changeDiscountInfo(valueSet[i], rowIndex, propName);
	        		if(!isFlag) continue;
					isFlag = isCheckDiscountRate(rowIndex, propName, valueSet[i]);
	        		if(!isFlag) continue;
					if(InTaxCalculateHelper.isInTaxBill(bill)){
						InTaxCalculateHelper.recalcEntryByAlgorithm(this.getModel(),this.getView(),"amountandtax", rowIndex);
					}else{
						BackCalculationHelper.backCalculationPrice(bill,new int[] {rowIndex});
					}
	        	}
	        	this.getPageCache().remove("ispresent");
				doRefresh(valueSet);
	        	doRefreshHeadAmount();
	        	break;
	        }
	        // Row discount amount changed: same checks as for the rate, but the recalculation is
	        // driven by discountamount (the extra TRUE argument on the non-in-tax path).
	        case "discountamount":{
	        	
	        	if("true".equals(this.getPageCache().get("ispresent"))) return;
				DynamicObject bill = this.getModel().getDataEntity(true);
	        	for(int i = 0; i < valueSet.length; i++) {
	        		int rowIndex = valueSet[i].getRowIndex();
	        		boolean isFlag = changeDiscountInfo(valueSet[i], rowIndex, propName);
	        		if(!isFlag) continue;
					isFlag = isCheckDiscountRate(rowIndex, propName, valueSet[i]);
	        		if(!isFlag) continue;
					if(InTaxCalculateHelper.isInTaxBill(bill)){
						InTaxCalculateHelper.recalcEntryByAlgorithm(this.getModel(),this.getView(), "discountamount", rowIndex);
					}else{
						BackCalculationHelper.backCalculationPrice(bill,new int[] {rowIndex},Boolean.TRUE);
					}
	        	}
				this.getPageCache().remove("ispresent");
				doRefresh(valueSet);
	        	doRefreshHeadAmount();
	        	break;
	        }
			// Exchange rate or type affects every row, so only the first change entry is tested
			// and the whole bill is recalculated and the whole grid refreshed.
			case "exchangerate":
	        case "exchangetype":{
				// 数据无变化，不进入逻辑处理
				if (!CommonUtils.isRealChanged(valueSet[0])) {
					break;
				}
				DynamicObject bill = this.getModel().getDataEntity(true);
				if(InTaxCalculateHelper.isInTaxBill(bill)){
					InTaxCalculateHelper.recalcAllEntriesByAlgorithm(this.getModel(),getView(), "amountandtax");
				}else{
					BackCalculationHelper.backCalculationWholeBillExchangeRate(bill);
				}
				doRefresh(null);
	        	doRefreshHeadAmount();
	        	break;
	        }
	        // Tax-inclusive switch: if every row passes the whole-bill discount check, reapply the
	        // editable-field rule and recalculate the bill with the new istax; otherwise restore
	        // the old value with recalculation muted and show the error.
	        case "istax":{
	        	DynamicObject bill = this.getModel().getDataEntity(true);
	        	boolean isFlag = BackCalculationHelper.cheackDiscountRateToEntry(bill);
	        	if(isFlag) {
	        		this.changeInputAmount();
	        		BackCalculationHelper.backCalculationWholeBillIsTax(bill, (Boolean)valueSet[0].getNewValue(),this.getModel());
		        }else {
		        	this.getPageCache().put("stopChange", "true");
		        	this.getModel().setValue(propName, valueSet[0].getOldValue());
		        	this.getPageCache().put("stopChange", "false");
		        	showErrMsg();
		        }
	        	doRefresh(null);
	        	doRefreshHeadAmount();
	        	break;
	        }
	        // Toggling amount entry reapplies the editable fields and records the toggle time that
	        // isReturnOld compares against.
	        case "inputamount":{
	        	changeInputAmount();
				this.getPageCache().put(CHANGE_INPUTAMOUNT_CACHE, String.valueOf(System.currentTimeMillis()));
	        	break;
	        }
	        // Amount or amount-with-tax entered directly; unchanged rows are skipped and a missing
	        // old value counts as zero.
	        case "amount":
	        case "amountandtax":{
	        	
	        	if("true".equals(this.getPageCache().get("ispresent"))) return;
				DynamicObject bill = this.getModel().getDataEntity(true);
	        	for(int i = 0; i < valueSet.length; i++) {
	        		// 数据无变化，不进入逻辑处理
					if (!CommonUtils.isRealChanged(valueSet[i])) {
						continue;
					}

	        		int rowIndex = valueSet[i].getRowIndex();
	        		BigDecimal oldValue =(BigDecimal) valueSet[i].getOldValue();
	        		if (oldValue == null) {
	        			oldValue = BigDecimal.ZERO;
	        		}
	        		BigDecimal newValue =(BigDecimal) valueSet[i].getNewValue();
	        		//判断录入的金额是否大于等于0
	        		if(newValue.compareTo(BigDecimal.ZERO) < 0) {	
	        			if(propName.equals("amount")) {
	        				this.getView().showTipNotification(String.format(ResManager.loadKDString("物料分录第%s行的金额不能小于0。", "BackCalculationPlugin_3", "scmc-pm-formplugin"),rowIndex + 1));
					   
	        			}else {
	        				this.getView().showTipNotification(String.format(ResManager.loadKDString("物料分录第%s行的价税合计不能小于0。", "BackCalculationPlugin_4", "scmc-pm-formplugin"),rowIndex + 1));
						
	        				}
	        			// 金额为负数则恢复原先的金额
	        			revertEntryValue(valueSet[i], rowIndex, propName);
	        			break;	
	        		}
	        		
	        		// A row whose discount makes back-calculation impossible is reverted with the
	        		// same early exit from the loop.
	        		boolean isFlag = BackCalculationHelper.checkDiscountRateToOther(new int[]{rowIndex}, this.getModel());
	        		if(!isFlag) {
	        			// 警告不能修改
	        			revertEntryValue(valueSet[i], rowIndex, propName);
		        		showErrMsg();
		        		break;
	        		}
					if(InTaxCalculateHelper.isInTaxBill(bill)){
						InTaxCalculateHelper.recalcEntryByAlgorithm(this.getModel(),this.getView(),"amountandtax", rowIndex);
					}else {
						BackCalculationHelper.backCalculation(bill,new int[] {rowIndex},propName,this.getModel());
					}
					// For bills that are not in-tax, the header total moves by the row difference
					// instead of being summed again. Example: amountandtax goes from 100 to 150,
					// so totalallamount grows by 50; amount edits adjust totalamount instead.
					if(!InTaxCalculateHelper.isInTaxBill(bill)){
						BigDecimal totalBalance = BigDecimal.ZERO;
						BigDecimal balance = newValue.subtract(oldValue);
						totalBalance = totalBalance.add(balance);
						if("amountandtax".equals(propName)) {
							this.getModel().setValue("totalallamount", bill.getBigDecimal("totalallamount").add(totalBalance));
						}else{
							this.getModel().setValue("totalamount", bill.getBigDecimal("totalamount").add(totalBalance));
						}
					}
	        	}
	        	this.getPageCache().remove("ispresent");
				// Pay-plan entries are redrawn because their amounts depend on the recalculated
				// totals.
				this.getView().updateView("purbillentry_pay");
				doRefresh(valueSet);
	        	doRefreshHeadAmount();
	        	break;
	        	
	        }
	        // Settlement currency changed; nothing happens unless the value really differs.
	        case "settlecurrency":{
				// 数据无变化，不进入逻辑处理
				if (!CommonUtils.isRealChanged(valueSet[0])) {
					break;
				}
				DynamicObject bill = this.getModel().getDataEntity(true);

	        	String entityName = getView().getEntityId();
	        	// 切换结算货币
				boolean isFlag = BackCalculationHelper.cheackDiscountRateToEntry(bill);
		        if (isFlag) {
		        	// 金额、单价相关字段，按新结算币换算，生成新币种金额、单价
					DynamicObject oldSettleCurrency = (DynamicObject) valueSet[0].getOldValue();
					DynamicObject newSettleCurrency = (DynamicObject) valueSet[0].getNewValue();
					// 采购订单允许提示选择是否换算金额、单价
					if (null != oldSettleCurrency && null != newSettleCurrency && entityName.equals("pm_purorderbill") && (null == getPageCache().get("changeSupplier") || getPageCache().get("changeSupplier").equals("0")) && (null == getPageCache().get("gainprice") || getPageCache().get("gainprice").equals("0"))) {
						getPageCache().put("oldSettleCurrency", String.valueOf(oldSettleCurrency.getPkValue()));
						getPageCache().put("oldSettleCurrencyName", oldSettleCurrency.getString("name"));
						ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("switchsettlecurrency", this);
						this.getView().showConfirm(ResManager.loadKDString("结算币切换后，是否按新旧结算币间的汇率，重算单价、金额信息？", "BackCalculationPlugin_7", "scmc-pm-formplugin"),
								MessageBoxOptions.YesNo, confirmCallBack);
					} else {
						// 其它情况，直接按新币换算
						// 重置换供应商标记
						getPageCache().put("changeSupplier", "0");
						getPageCache().put("gainprice", "0");
						bill = this.getModel().getDataEntity(true);
						if(InTaxCalculateHelper.isInTaxBill(bill)){
							InTaxCalculateHelper.recalcAllEntriesByAlgorithm(this.getModel(),getView(), "amountandtax");
						}else{
							if((boolean)this.getModel().getValue("istax")) {
								BackCalculationHelper.backCalculsettlecurrency(bill, "amountandtax",this.getModel());
							}else {
								BackCalculationHelper.backCalculsettlecurrency(bill, "amount",this.getModel());
							}
						}
					}
				}else {
		        	// If any row fails the discount check, the old currency is restored with
		        	// recalculation muted.
		        	this.getPageCache().put("stopChange", "true");
		        	this.getModel().setValue(propName, valueSet[0].getOldValue());
		        	this.getPageCache().put("stopChange", "false");
		        	showErrMsg();
		        }
				// Runs whether or not a confirm was shown, so the pay entries and grid are redrawn
				// now and again after the confirm answer.
				this.getView().updateView("purbillentry_pay");
				doRefresh(null);
	        	doRefreshHeadAmount();
	        	break;
	        }
		}
		
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		final String key = e.getOperateKey();
        switch (key) {
            // Open the modal total-discount form with the settlement currency's key (checked for
            // presence in beforeDoOperation); the result comes back in closedCallBack under the
            // action id pm_discountamount.
            case "discountamount": {
            	if(!isBackCalculate()) return;
            	FormShowParameter formShowParameter = new FormShowParameter();
            	formShowParameter.setFormId("pm_discountamount");
            	Map<String, Object> customParams = new HashMap<>(8);
            	formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            	DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
            	customParams.put("currency", settleCurrency.getPkValue());
            	formShowParameter.setCustomParams(customParams);
            	formShowParameter.setCloseCallBack(new CloseCallBack(this, "pm_discountamount"));
            	this.getView().showForm(formShowParameter);
            	break;
            }
            default:break;
        }
	}
	 
	/**
	 * Finishes a settlement-currency switch on a purchase order once the user answers the confirm
	 * raised in propertyChanged.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		final String key = evt.getCallBackId();
		DynamicObject bill = this.getModel().getDataEntity(true);
		DynamicObject newSettleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
		switch (key) {
        case "switchsettlecurrency": {
        	String entityId = this.getView().getEntityId();
        	// "Yes" converts amounts from the old currency (key cached in propertyChanged) to the
        	// new one with the rate from the bill's exchange-rate table at exratedate; with no
        	// table the rate stays ZERO.
        	if ("Yes".equals(evt.getResultValue())) {
        		DynamicObject exRateTable = (DynamicObject) this.getModel().getValue("exratetable");
        		Date bizTime = (Date) this.getModel().getValue("exratedate");
        		boolean isIndirectRate = false;
        		BigDecimal exchange = BigDecimal.ZERO;
        		if (exRateTable != null) {
        			Map<String, Object> exRateMap = CurrencyHelper.getExRateMap(Long.valueOf(getPageCache().get("oldSettleCurrency")), (Long) newSettleCurrency.getPkValue(), (Long) exRateTable.getPkValue(), bizTime);
        			exchange = (BigDecimal) exRateMap.get("exchangerate");
        			isIndirectRate = ExchangeTypeEnum.isIndirectRate(exRateMap.get("exchangetype"));
        		}
        		// With no usable rate, amounts keep their numbers and are only reworked in the new
        		// currency; the pay plan is recalculated for purchase orders and the method
        		// returns early.
        		if (BigDecimalUtil.isBlank(exchange)) {
        			this.getView().showTipNotification(String.format(ResManager.loadKDString("汇率表中未查询到“%1$s”和“%2$s”间的有效汇率，单价、金额信息未更新。", "BackCalculationPlugin_8", "scmc-pm-formplugin"), getPageCache().get("oldSettleCurrencyName"), newSettleCurrency.getString("name")));
        			// 未取到汇率时按原金额重算
        			if(InTaxCalculateHelper.isInTaxBill(bill)){
        				InTaxCalculateHelper.recalcAllEntriesByAlgorithm(this.getModel(),getView(), "amountandtax");
					}else {
						if((Boolean) this.getModel().getValue("istax")) {
							BackCalculationHelper.backCalculsettlecurrency(bill, "amountandtax", this.getModel());
						}else {
							BackCalculationHelper.backCalculsettlecurrency(bill, "amount", this.getModel());
						}
					}
        			
        			if ("pm_purorderbill".equals(entityId)) {
        				AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(getView().getEntityId()), getView());
        			}
					doRefresh(null);
        			doRefreshHeadAmount();
        			return;
        		}
        		// Converted amounts are rounded to the new currency's amount precision.
        		int amtPrecision = newSettleCurrency.getInt("amtprecision");
        		if ("pm_purorderbill".equals(entityId)) {
        			int entryRowCount = this.getModel().getEntryRowCount("purbillentry_pay");
        			boolean isPayRate = (boolean) this.getModel().getValue("ispayrate");
        			// Pay-plan amounts are converted only when the plan is not rate-based, since
        			// percentage rows follow the converted totals.
        			if (!isPayRate) {
        				for (int i = 0; i < entryRowCount; i++) {
        					BigDecimal payAmount = (BigDecimal) this.getModel().getValue("payamount", i);
            				payAmount = AmountHelper.convertByExRate(payAmount, exchange, isIndirectRate, amtPrecision);
            				this.getModel().setValue("payamount", payAmount, i);
        				}
        			}
        		}
        		// Only the driving amount field is converted (amountandtax when istax is true,
        		// amount when false or null); prices and other amounts are derived from it below.
        		String amountKey;
        		Boolean isTax = (Boolean) this.getModel().getValue("istax");
        		if (isTax != null && isTax) {
        			amountKey = "amountandtax";
        		} else {
        			amountKey = "amount";
        		}
        		DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
        		// The per-row writes sit between beginInit and endInit so they are written as
        		// initialisation instead of as row-by-row edits; one bill-wide recalculation
        		// follows.
        		this.getModel().beginInit();
        		for (int i = 0; i < entries.size(); i++) {
        			BigDecimal amount = BigDecimalUtil.getNotNull(this.getModel().getValue(amountKey, i));
        			amount = AmountHelper.convertByExRate(amount, exchange, isIndirectRate, amtPrecision);
        			this.getModel().setValue(amountKey, amount, i);
        		}
        		this.getModel().endInit();
				if(InTaxCalculateHelper.isInTaxBill(bill)){
					InTaxCalculateHelper.recalcAllEntriesByAlgorithm(this.getModel(),getView(), "amountandtax");
				}else{
					BackCalculationHelper.backCalculsettlecurrency(bill, amountKey, this.getModel());
				}
				doRefresh(null);
        		doRefreshHeadAmount();
        	} else {
        		if(InTaxCalculateHelper.isInTaxBill(bill)){
					InTaxCalculateHelper.recalcAllEntriesByAlgorithm(this.getModel(),getView(), "amountandtax");
				}else {
					if((Boolean) this.getModel().getValue("istax")) {
						BackCalculationHelper.backCalculsettlecurrency(bill, "amountandtax", this.getModel());
					}else {
						BackCalculationHelper.backCalculsettlecurrency(bill, "amount", this.getModel());
					}
				}
        		doRefresh(null);
	        	doRefreshHeadAmount();
        	}
        	
        	// Reached by both the converted and the "No" paths; the missing-rate path recomputed
        	// the pay plan before returning.
        	if ("pm_purorderbill".equals(entityId)) {
				AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(getView().getEntityId()), getView());
			}
        	break;
        }
        default:break;
    }
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		final String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
        // Spreads the total discount returned by the modal form over non-gift rows with positive
        // amountandtax, in proportion to amountandtax.
        case "pm_discountamount":{
            if (returnData != null) {
                Map<String,Object>discountMap=(Map<String,Object>)returnData;
                if (discountMap != null && !discountMap.isEmpty() && discountMap.get("discountamount")!= null) {
                	BigDecimal totalDiscountAmount = new BigDecimal(discountMap.get("discountamount").toString());
                	BigDecimal remainDiscountAmount = new BigDecimal(discountMap.get("discountamount").toString());
					DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
					// Without a settlement currency the split is rounded to 10 decimal places.
					int settleAmtPrecision = (settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision"));
					if(totalDiscountAmount.compareTo(BigDecimal.ZERO) <= 0) {
						this.getView().showTipNotification(ResManager.loadKDString("总折扣额必须为正数。", "BackCalculationPlugin_12", "scmc-pm-formplugin"));
                		return;
		        	}
					int rowCount = this.getModel().getEntryRowCount("billentry");
					// First clear the discount type on every qualifying row so earlier discounts
					// do not add to the new split.
					for(int i=0;i<rowCount;i++) {
						boolean isPresent = (boolean)this.getModel().getValue("ispresent", i);
	        			BigDecimal amountAndTax = (BigDecimal)this.getModel().getValue("amountandtax", i);
	        			if(!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
	        				this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(),i);
	        			}
	        		}
					BigDecimal allAmountAndTax = BigDecimal.ZERO;
	        		List<Integer>allDistRows = new ArrayList<>(16);
					// amountandtax is read again because clearing discounts may have changed it;
					// the same gift and positive-amount filter picks the rows that share the
					// discount.
					for(int i=0;i<rowCount;i++) {
						BigDecimal amountAndTax = (BigDecimal)this.getModel().getValue("amountandtax", i);
						boolean isPresent = (boolean)this.getModel().getValue("ispresent", i);
	        			if(!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
	        				allAmountAndTax = allAmountAndTax.add(amountAndTax);
	        				allDistRows.add(i);
	        			}
	        		}
					if(allAmountAndTax.compareTo(BigDecimal.ZERO) <= 0) {
						this.getView().showTipNotification(ResManager.loadKDString("赠品或“价税合计”为0时，不允许录入总折扣额。", "BackCalculationPlugin_11", "scmc-pm-formplugin"));
                		return;
					}
					// Each row except the last gets total × row / sum rounded half-up; the last
					// takes what remains, so the parts always add up to the total. Example: 10
					// over three rows of 1 at precision 2 gives 3.33, 3.33 and 3.34.
					for(int i=0;i<allDistRows.size();i++){
						   int rowIndex = allDistRows.get(i);
						   BigDecimal amountAndTax = (BigDecimal)this.getModel().getValue("amountandtax", rowIndex);
						   BigDecimal rowDistAmount = BigDecimal.ZERO;
						   if(i == allDistRows.size()-1){
							   rowDistAmount = remainDiscountAmount;
						   }else{
							   rowDistAmount = totalDiscountAmount.multiply(amountAndTax).divide(allAmountAndTax,settleAmtPrecision,BigDecimal.ROUND_HALF_UP);
						   }
						   remainDiscountAmount = remainDiscountAmount.subtract(rowDistAmount);
						   // Type is set to fixed discount before the amount so the discountamount
						   // change is read as a fixed amount.
						   this.getModel().setValue("discounttype", DiscountTypeEnum.FIXEDDIS.getValue(),rowIndex);
						   this.getModel().setValue("discountamount", rowDistAmount,rowIndex);
					}
                }
            }
            break;
        }
        default:break;
    }
	}
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		this.changeInputAmount();
	}
	
	/**
	 * Exactly one of price, priceandtax, amount and amountandtax is left editable per row, chosen
	 * by istax and inputamount. Example: istax true and inputamount false leaves only priceandtax
	 * editable.
	 */
	private void changeInputAmount() {
		this.getPageCache().put("inputamount", "1");
		final Boolean inputAmount = (Boolean)this.getModel().getValue("inputamount");
		Boolean isTax = (Boolean) this.getModel().getValue("istax");
		final int rowCount = this.getModel().getEntryRowCount("billentry");
		for (int i = 0;i < rowCount; i++){
			if(isTax && inputAmount) {
				this.getView().setEnable(Boolean.TRUE, i, new String[]{"amountandtax"});
				this.getView().setEnable(Boolean.FALSE, i, new String[]{"priceandtax","price","amount"});
			}else if(isTax && !inputAmount) {
				this.getView().setEnable(Boolean.TRUE, i, new String[]{"priceandtax"});
				this.getView().setEnable(Boolean.FALSE, i, new String[]{"amount","price","amountandtax"});
			}else if(!isTax && inputAmount){
				this.getView().setEnable(Boolean.TRUE, i, new String[]{"amount"});
				this.getView().setEnable(Boolean.FALSE, i, new String[]{"price","priceandtax","amountandtax"});
			}else if(!isTax && !inputAmount){
				this.getView().setEnable(Boolean.TRUE, i, new String[]{"price"});
	        	this.getView().setEnable(Boolean.FALSE, i, new String[]{"amountandtax","amount","priceandtax"});
			}
		}	
	}

	/**
	 * Returns whether a discount change may go on to recalculation. A null type zeroes the rate
	 * with recalculation muted and returns true; a rate type above 100 is reverted with a tip and
	 * returns false; unit or fixed discounts return true only in amount-entry mode; any other type
	 * returns false.
	 */
	private boolean changeDiscountInfo(final ChangeData changeData, final int rowIndex, final String propName) {
		final String discountType = (String)this.getModel().getValue("discounttype", rowIndex);
		final Boolean inputAmount = (Boolean)this.getModel().getValue("inputamount");
		if(DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			this.getPageCache().put("stopChange", "true");
			this.getModel().setValue("discountrate", BigDecimal.ZERO,rowIndex);
			this.getPageCache().put("stopChange", "false");
			return true;
		}else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			BigDecimal discountRate = (BigDecimal) this.getModel().getValue("discountrate", rowIndex);
			if (discountRate != null && discountRate.compareTo(ONE_HUNDRED) > 0) {
				// 不能修改
				revertEntryValue(changeData, rowIndex, propName);
				this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“折扣率(%)”时，单位折扣(率)范围为：0≤单位折扣(率)<100。", "BackCalculationPlugin_9", "scmc-pm-formplugin"));
				return false;
			}
			return true;
		} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType) || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
			if (inputAmount) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Converts the new quantity into baseqty through the material's unit conversion and, when the
	 * material's conversion direction is UINV_U2ND or UINVANDU2ND and a secondary unit exists,
	 * from baseqty on to auxqty. A missing base unit is taken from the material master. The writes
	 * are made inside beginInit/endInit, so the fields are redrawn explicitly at the end.
	 */
	private void changeQty(Object newValue, int rowIndex) {
		if (newValue instanceof BigDecimal) {
			IDataModel model = this.getModel();
			BigDecimal qty = (BigDecimal) newValue;
			// 物料、单位、基本单位
			DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
			DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
			if (material == null || unit == null) {
				return;
			}
			DynamicObject master = material.getDynamicObject("masterid");
			DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
			DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
			// 物料分录基本单位
			model.beginInit();
			if(baseUnit == null && master != null) {
				baseUnit = master.getDynamicObject("baseunit");
				if(baseUnit != null) {
					model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
				}
			}
			if (baseUnit != null && master != null) {
				Long masterId = (Long) master.getPkValue();
				BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, unit, qty, baseUnit);
				model.setValue("baseqty", baseQty, rowIndex);
				// 与辅助数量关联
				if (auxUnit != null) {
					String unitConvertDir = master.getString("unitconvertdir");
					if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir) || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
						BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, baseUnit, baseQty, auxUnit);
						model.setValue("auxqty", auxQty, rowIndex);
					}
				}
			}
			model.endInit();
			this.getView().updateView("baseunit", rowIndex);
			this.getView().updateView("baseqty", rowIndex);
			this.getView().updateView("auxqty", rowIndex);
		}
	}
	
	/**
	 * Reverse of changeQty: auxqty to baseqty to qty, only when the conversion direction is
	 * U2ND_UINV or UINVANDU2ND; stops without material, secondary unit, base unit, unit or master.
	 */
	private void changeAuxQty(Object newValue, int rowIndex) {
		if (newValue instanceof BigDecimal) {
			IDataModel model = this.getModel();
			BigDecimal auxQty = (BigDecimal) newValue;
			DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
			DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
			if (material == null || auxUnit == null) {
				return;
			}
			DynamicObject master = material.getDynamicObject("masterid");
			// 物料分录基本单位
			DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
			// 单位
			DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
			if(baseUnit == null && master != null) {
				baseUnit = master.getDynamicObject("baseunit");
				if(baseUnit != null) {
					model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
				}
			}
			if (baseUnit == null || unit == null || master == null) {
				return;
			}
			Long masterId = (Long) master.getPkValue();
			// uinvandu2nd或者u2nd_uinv 双向才能算
			String unitConvertDir = master.getString("unitconvertdir");
			// 与辅助数量联动
			if (UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir) || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
				BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, auxUnit, auxQty, baseUnit);
				BigDecimal qty = BillQtyAndUnitHelper.getDesQtyConv(masterId, baseUnit, baseQty, unit);
				model.beginInit();
				model.setValue("baseqty", baseQty, rowIndex);
				model.setValue("qty", qty, rowIndex);
				model.endInit();
				this.getView().updateView("baseqty", rowIndex);
				this.getView().updateView("qty", rowIndex);
			}
		}
	}
	
	/**
	 * First rounds the current qty to the new unit's precision and precision type, then reconverts
	 * baseqty and auxqty as changeQty does; with no material or a zero quantity only the rescale
	 * is done.
	 */
	private void changeUnit(Object newValue, int rowIndex) {
		if (newValue instanceof DynamicObject) {
			DynamicObject unit = (DynamicObject) newValue;
			IDataModel model = this.getModel();
			DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
			BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
			int precision = BillQtyAndUnitHelper.getPrecision(unit);
			int precisionType = BillQtyAndUnitHelper.getPrecisionType(unit);
			qty = qty.setScale(precision, precisionType);
			model.beginInit();
			model.setValue("qty", qty, rowIndex);
			model.endInit();
			if(material == null || qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
				return;
			}
			DynamicObject master = material.getDynamicObject("masterid");
			// 物料分录基本单位
			DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
			// 物料分录辅助单位
			DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
			if(baseUnit == null && master != null) {
				baseUnit = master.getDynamicObject("baseunit");
				if(baseUnit != null) {
					model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
				}
			}
			model.beginInit();
			if (baseUnit != null && master != null) {
				Long masterId = (Long) master.getPkValue();
				BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, unit, qty, baseUnit);
				model.setValue("baseqty", baseQty, rowIndex);
				if (auxUnit != null) {
					String unitConvertDir = master.getString("unitconvertdir");
					// 与辅助数量关联
					if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir) || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
						BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, baseUnit, baseQty, auxUnit);
						model.setValue("auxqty", auxQty, rowIndex);
					}
				}
			}
			model.endInit();
			this.getView().updateView("baseunit", rowIndex);
			this.getView().updateView("baseqty", rowIndex);
			this.getView().updateView("auxqty", rowIndex);
			this.getView().updateView("qty", rowIndex);
		}
	}
	
	/**
	 * Mirrors the selected tax-rate record's rate into the row's taxrate field, writing 0 when the
	 * record is cleared.
	 */
	private boolean changeTaxRateID(DynamicObject taxRateID, int rowIndex) {
		IDataModel model = this.getModel();
		if(taxRateID != null) {
			model.setValue("taxrate", taxRateID.get("taxrate"),rowIndex);
		}else {
		   model.setValue("taxrate", 0,rowIndex);
		}
		return true;
	}
	
	/**
	 * Wraps checkDiscountRateToOther for one row; on failure it restores the changed field's old
	 * value and shows the discount error, returning false so the caller skips the row.
	 */
	private boolean isCheckDiscountRate(int rowIndex, String propName, ChangeData changeData) {
		Boolean result = Boolean.TRUE;
		boolean isFlag = BackCalculationHelper.checkDiscountRateToOther(new int[] {rowIndex}, this.getModel());
		if (!isFlag) {
			// 恢复原值
			revertEntryValue(changeData, rowIndex, propName);
			showErrMsg();
			result = Boolean.FALSE;
		}
		return result;
	}
	
	/**
	 * Shown when a row's discount blocks back-calculation of price.
	 */
	private void showErrMsg() {
		this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“折扣率(%)”时，单位折扣(率)为100，无法反算价格，请修改。", "BackCalculationPlugin_6", "scmc-pm-formplugin"));
	}
	
	 /**
	  * 恢复字段原值
	  * @param changeData 值变化事件
	  * @param rowIndex 行序号
	  * @param propName 字段标识
	  */
	private void revertEntryValue(ChangeData changeData, int rowIndex, String propName) {
		// The stopChange bracket makes propertyChanged ignore the write-back instead of
		// recalculating from the restored value.
		this.getPageCache().put("stopChange", "true");
		this.getModel().setValue(propName, changeData.getOldValue(),rowIndex);
		this.getPageCache().put("stopChange", "false");
	}
	
	/**
	 * A null change set redraws the whole entry grid; more than ten changed rows also redraw it in
	 * one go, while up to ten redraw only the amount fields of each changed row. Example: 11
	 * pasted rows trigger a full grid redraw.
	 */
	private void doRefresh(ChangeData[] valueSet) {
		boolean batchRefresh = false;
		if(valueSet == null) {			
			this.getView().updateView("billentry");
		}else {
			if(valueSet.length > BigDecimal.TEN.intValue()) {
				batchRefresh = true;
			}
			if(batchRefresh) {
				// 批量刷新
				this.getView().updateView("billentry");
			}else {
				for(int i = 0; i < valueSet.length; i++) {
					int rowIndex = valueSet[i].getRowIndex();
					updateEntryAmountField(rowIndex);
				}
			}
		}
	}
	
	/**
	 * Redraws every price, amount, discount and local-currency amount field of one row that
	 * back-calculation may have touched.
	 */
	private void updateEntryAmountField(int rowIndex) {
		IFormView view = this.getView();
		view.updateView("price", rowIndex);
		view.updateView("priceandtax", rowIndex);
		view.updateView("amount", rowIndex);
		view.updateView("taxamount", rowIndex);
		view.updateView("discountrate", rowIndex);
		view.updateView("discountamount", rowIndex);
		view.updateView("amountandtax", rowIndex);
		view.updateView("curamount", rowIndex);
		view.updateView("curtaxamount", rowIndex);
		view.updateView("curamountandtax", rowIndex);
	 }
	
	/**
	 * Redraws the header totals, which the recalculations update in the model.
	 */
	private void doRefreshHeadAmount() {
		this.getView().updateView("totalallamount");
		this.getView().updateView("totaltaxamount");
		this.getView().updateView("totalamount");
	}
	
	/**
	 * Amount-entry mode counts as off when the form has no inputamount control.
	 */
	private boolean isBackCalculate() {
		Boolean inputamount = Boolean.FALSE;
		if(this.getControl("inputamount") != null) {
			inputamount = (Boolean) this.getModel().getValue("inputamount");
		}
		return inputamount;
	}

	/**
	 * Returns true when a change to one of the listed fields arrived within 500 ms of the last
	 * inputamount toggle, after writing every really changed row back to its old value. The
	 * timestamp is removed as soon as a listed field is checked, whatever the outcome, so it
	 * undoes at most one change event per toggle, and a nested event raised by this write-back is
	 * not undone again.
	 */
	private boolean isReturnOld(String propName, List<String> fields, ChangeData[] valueSet){
		if (fields!=null && fields.contains(propName)) {
			String startTimeStr = this.getPageCache().get(CHANGE_INPUTAMOUNT_CACHE);
			if (startTimeStr != null && Long.valueOf(startTimeStr)!=null) {
				this.getPageCache().remove(CHANGE_INPUTAMOUNT_CACHE);
				long startTime = Long.parseLong(startTimeStr);
				long endTime = System.currentTimeMillis();
				if (endTime - startTime < CHANGETIME) {
					for(int i = 0; i < valueSet.length; i++) {
						// 数据无变化，不进入逻辑处理
						if (!CommonUtils.isRealChanged(valueSet[i])) {
							continue;
						}
						int rowIndex = valueSet[i].getRowIndex();
						Object oldValue = valueSet[i].getOldValue();
						this.getModel().setValue(propName, oldValue,rowIndex);
					}
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Copies the names into a list sized to fit; a null array yields null, which isReturnOld
	 * treats as no match.
	 */
	private List<String> getFieldList(String[] fieldNames) {
		List<String> fields = null;
		if (fieldNames!=null){
			fields = new ArrayList<>(fieldNames.length);
			for (String field : fieldNames) {
				fields.add(field);
			}
		}
		return fields;
	}
}
