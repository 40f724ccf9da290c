/*
 * Checks and completes purchase request bills created by template import or API, one bill at a
 * time, around the import framework's callbacks. initImportData runs once per batch, handing the
 * page cache and source rows to BillImportHelper and caching the permitted organizations.
 * beforeImportData then works on each bill's raw source map: it checks the organization, resolves
 * buyer and buyer group references to ids, and records entries whose auxiliary quantity is blank
 * in an update import. For template imports it also checks bill type, supplier range and VMI
 * eligibility. afterImportData works on the loaded model, filling business type, currency, units,
 * quantities, amounts, buyers and the bill total. tempCache and auxQtyEmptyEntryIds are instance
 * state shared by the three callbacks, so lookups made for one bill are reused by later bills.
 */
package kd.scmc.pm.formplugin.apply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.AppParameterHelper;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.BizCategoryHelper;
import kd.scmc.pm.business.helper.BuyerGroupMatchHelper;
import kd.scmc.pm.business.helper.CurrencyHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.business.helper.PurApplyBillHelper;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.enums.StatusEnum;

/**
 * Each cancelled bill also calls setFireAfterImportData(false), so afterImportData only sees bills
 * that passed every check in beforeImportData.
 */
public class PurApplyBillImportPlugin extends AbstractFormPlugin {
    // 零值
    private final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Lookup cache keyed by composed strings such as org id plus a suffix, or org id plus material
     * id. It is never cleared in this class, so entries live as long as the plugin instance.
     */
    private Map<String, Object> tempCache = new HashMap<>();
    // 更新导入时辅助数量为空的物料明细行标识
    private Set<Long> auxQtyEmptyEntryIds = new HashSet<>(16);

    /**
     * Called before any bill of the batch; an empty batch returns before the page cache flags are
     * written.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        if (sourceDataList.isEmpty()) {
            return;
        }

        IPageCache pageCache = this.getPageCache();
        // The later callbacks read "billcretype" and "isignorecheck" from this same page cache.
        BillImportHelper.billCreTypeFlag(pageCache, sourceDataList);

        IDataModel model = (IDataModel)e.getSource();
        // The permitted org list is loaded once and reused. If OrgHelper returns null, null is
        // stored and the next batch queries again.
        List<Long> hasPermissionOrg = (List)tempCache.get("hasPermissionOrg");
        if (hasPermissionOrg == null) {
            hasPermissionOrg = OrgHelper.getHasPermissionOrg(model.getDataEntityType().getName(), "02");
            tempCache.put("hasPermissionOrg", hasPermissionOrg);
        }
    }

    /**
     * 接口说明：在每次导入单据数据之前回调，先于afterImportData调用
     * @param e 导入事件参数
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Marks left by a bill cancelled after marking must not reach this bill.
        auxQtyEmptyEntryIds.clear();
        // Only template import or API creation goes further; any other creation type leaves the
        // source data unchanged.
        String billcretype = this.getPageCache().get("billcretype");
        if (!BillImportHelper.isImport(billcretype) && !BillImportHelper.isAPI(billcretype)) {
            return;
        }

        // The organization is resolved by its import property; a bill without one skips every
        // check and rewrite below.
        DynamicObject org = this.getBaseDataFromCache(e.getSourceData(), "org", "bos_org", null, null);
        if (org == null) {
            return;
        }

        // Setting "isignorecheck" to "true" skips the permission check, and later the bill type
        // and supplier checks as well.
        String isignorecheck = this.getPageCache().get("isignorecheck");
        if (!"true".equals(isignorecheck)) {
            List<Long> hasPermissionOrg = (List)this.tempCache.get("hasPermissionOrg");
            // A missing permission list fails this test, so every bill in the batch is cancelled.
            if (hasPermissionOrg == null || !hasPermissionOrg.contains(org.getPkValue())) {
                // The formatted map's "importprop" entry names the key that holds the raw value.
                // For example, importprop "number" means the value shown in the message is the
                // map's "number" entry.
                Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("org"));
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("\u7533\u8bf7\u7ec4\u7ec7\u201c%1$s\u201d\u4e0d\u5728\u7528\u6237\u6743\u9650\u8303\u56f4\u5185\u3002", "PurApplyBillImportPlugin_0", "scmc-pm-formplugin"), propMap.get(propMap.get("importprop"))));
                e.setFireAfterImportData(false);
                return;
            }
        }
        // Without an option map or an "importtype" entry, the import is treated as new. Any type
        // other than "new" counts as an update.
        boolean updateImport = false; // 是否导入模板进行更新操作
        Map<String, Object> option = e.getOption();
        if(option != null && option.get("importtype") != null){
            updateImport = !("new".equals(option.get("importtype")));
        }
        // Entry rows are edited in place inside "sourceData", so the replaced buyer references are
        // what the import then loads.
        Map<?, ?> billEntry = BillImportHelper.format4ImportAndApi(e.getSourceData().get("billentry"));
        if (billEntry != null) {
            List<Map> sourceData = (List)billEntry.get("sourceData");

            for(Map entry : sourceData) {
                Map<?, ?> operatorGroupMap = BillImportHelper.format4ImportAndApi(entry.get("entryoperatorgroup"));
                Map<?, ?> operatorMap = BillImportHelper.format4ImportAndApi(entry.get("entryoperator"));
                // In an update import, a row with no auxqty is recorded by id. A String id is
                // parsed, so "123" becomes 123L, and a non-numeric string throws
                // NumberFormatException. Any id that is neither String nor Long is recorded as 0L.
                if (updateImport && entry.get("auxqty") == null) {
                    Long entryId = 0L;
                    if (entry.get("id") instanceof String) {
                        entryId = Long.parseLong((String)entry.get("id"));
                    } else if (entry.get("id") instanceof Long) {
                        entryId = (Long)entry.get("id");
                    }
                    auxQtyEmptyEntryIds.add(entryId);
                }

                // When both a group and a buyer are given, the group is loaded within the
                // organization's usage range, matching on its import value. The buyer is then
                // searched only among that group's entries.
                if (operatorGroupMap != null && operatorMap != null) {
                    QFilter operatorgroupOrgFilter = this.getBaseDataOrgFilterFromCache(org, "operatorgroup", "bd_operatorgroup");
                    // The caller's filters replace the default filter in getBaseDataFromCache, so
                    // the import-value filter is built here next to the org filter.
                    DynamicObject operatorGroup = this.getBaseDataFromCache(entry, "entryoperatorgroup", "bd_operatorgroup", "id,operatornumber,operatorname", new QFilter[]{new QFilter((String)operatorGroupMap.get("importprop"), "=", operatorGroupMap.get(operatorGroupMap.get("importprop"))), operatorgroupOrgFilter});
                    // A null raw buyer value is left alone, which keeps the equals call below from
                    // running on null.
                    if (operatorGroup != null && operatorMap.get(operatorMap.get("importprop")) != null) {
                        DynamicObjectCollection entryentity = operatorGroup.getDynamicObjectCollection("entryentity");
                        Iterator operatorIterator = entryentity.iterator();

                        while(operatorIterator.hasNext()) {
                            DynamicObject operator = (DynamicObject)operatorIterator.next();
                            // The raw value is compared with the operator's field named by the
                            // same import property. The first match replaces the reference with
                            // {"id": pk}; with no match the original reference stays.
                            if (operatorMap.get(operatorMap.get("importprop")).equals(operator.getString((String)operatorMap.get("importprop")))) {
                                Map<String, Object> newOperator = new HashMap();
                                newOperator.put("id", operator.getPkValue());
                                entry.put("entryoperator", newOperator);
                                break;
                            }
                        }
                    }
                } else if (operatorMap != null) {
                    // When only a buyer is given, every group of type "CGZ" usable in the
                    // organization is searched, and both buyer and group are rewritten.
                    QFilter operatorgroupOrgFilter = this.getBaseDataOrgFilterFromCache(org, "operatorgroup", "bd_operatorgroup");
                    QFilter operatorgroupTypeFilter = new QFilter("operatorgrouptype", "=", "CGZ");
                    // loadFromCache returns the groups keyed by primary key; only id,
                    // operatornumber and operatorname are selected.
                    Map<Object, DynamicObject> operatorgroups = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id,operatornumber,operatorname", new QFilter[]{operatorgroupOrgFilter, operatorgroupTypeFilter});
                    Iterator operatorGroupIterator = operatorgroups.values().iterator();

                    while(operatorGroupIterator.hasNext()) {
                        DynamicObject operatorGroup = (DynamicObject)operatorGroupIterator.next();
                        DynamicObjectCollection entryentity = operatorGroup.getDynamicObjectCollection("entryentity");
                        Iterator operatorIterator = entryentity.iterator();

                        while(operatorIterator.hasNext()) {
                            DynamicObject operator = (DynamicObject)operatorIterator.next();
                            if (operatorMap.get(operatorMap.get("importprop")).equals(operator.getString((String)operatorMap.get("importprop")))) {
                                Map<String, Object> newOperator = new HashMap();
                                newOperator.put("id", operator.getPkValue());
                                entry.put("entryoperator", newOperator);
                                Map<String, Object> newOperatorGroup = new HashMap();
                                newOperatorGroup.put("id", operatorGroup.getPkValue());
                                entry.put("entryoperatorgroup", newOperatorGroup);
                                // This break leaves only the inner loop. When several groups hold
                                // a matching buyer, the group visited last decides both
                                // references.
                                break;
                            }
                        }
                    }
                }
            }
        }
        // These checks run only for template import, never for API creation, and are skipped when
        // the ignore-check flag is set.
        if (BillImportHelper.isImport(billcretype) && !"true".equals(isignorecheck)) {
            DynamicObject billtype = this.getBaseDataFromCache(e.getSourceData(), "billtype", "bos_billtype", "billformid", null);
            if (billtype == null) {
                return;
            }

            String formId = this.getView().getFormShowParameter().getFormId();
            // A bill type belonging to another form cancels the bill but does not return, so the
            // checks below still run and can replace the cancel message.
            if (!billtype.getDynamicObject("billformid").getPkValue().equals(formId)) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("\u5355\u636e\u7c7b\u578b\u4e0d\u7b26\uff0c\u65e0\u6cd5\u5bfc\u5165\u3002", "PurApplyBillImportPlugin_8", "scmc-pm-formplugin"));
                e.setFireAfterImportData(false);
            }

            Map<?, ?> billtypeMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("billtype"));
            // Bill type parameters are cached under "billtypeparameter" plus the raw import value,
            // so bills naming the same bill type load them once.
            DynamicObject billtypeparameter = (DynamicObject)this.tempCache.get("billtypeparameter" + billtypeMap.get(billtypeMap.get("importprop")));
            if (billtype != null && billtypeparameter == null) {
                billtypeparameter = (DynamicObject)SystemParamServiceHelper.getBillTypeParameter("pm_purapplybill", "pm_billtypeparameter", (Long)billtype.getPkValue());
                this.tempCache.put("billtypeparameter" + billtypeMap.get(billtypeMap.get("importprop")), billtypeparameter);
            }

            // The supplier usage filter is cached per organization id under the
            // "_supplierOrgFilter" suffix.
            QFilter supplierOrgFilter = (QFilter)this.tempCache.get(org.getPkValue() + "_supplierOrgFilter");
            if (supplierOrgFilter == null) {
                supplierOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long)org.getPkValue());
                this.tempCache.put(org.getPkValue() + "_supplierOrgFilter", supplierOrgFilter);
            }

            Map<?, ?> supplierMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("supplier"));
            if (supplierMap != null) {
                // The supplier must match the import value and lie in the organization's usage
                // range; no match cancels the bill with the supplier's value in the message.
                DynamicObject supplier = this.getBaseDataFromCache(e.getSourceData(), "supplier", "bd_supplier", "id,enablevmi", new QFilter[]{new QFilter((String)supplierMap.get("importprop"), "=", supplierMap.get(supplierMap.get("importprop"))), supplierOrgFilter});
                if (supplier == null) {
                    e.setCancel(true);
                    e.setCancelMessage(String.format(ResManager.loadKDString("\u4f9b\u5e94\u5546\u201c%1$s\u201d\u4e0d\u5728\u8be5\u91c7\u8d2d\u7ec4\u7ec7\u7684\u4f7f\u7528\u8303\u56f4\u5185\u3002", "PurApplyBillImportPlugin_1", "scmc-pm-formplugin"), supplierMap.get(supplierMap.get("importprop"))));
                    e.setFireAfterImportData(false);
                    return;
                }

                DynamicObject bizType = this.getBaseDataFromCache(e.getSourceData(), "biztype", "bd_biztype", null, null);
                // A VMI business type requires a supplier with enablevmi set. A missing business
                // type or a non-VMI one passes.
                if (bizType != null && BizCategoryHelper.isVMI((Long)bizType.getPkValue()) && !supplier.getBoolean("enablevmi")) {
                    e.setCancel(true);
                    e.setCancelMessage(String.format(ResManager.loadKDString("\u4f9b\u5e94\u5546\u201c%1$s\u201d\u4e0d\u5c5e\u4e8e\u201c\u53efVMI\u201d\u7684\u4f9b\u5e94\u5546\u3002", "PurApplyBillImportPlugin_2", "scmc-pm-formplugin"), supplierMap.get(supplierMap.get("importprop"))));
                    e.setFireAfterImportData(false);
                    return;
                }
            }
        }

    }

    /**
     * 接口说明：导入完一个单据的数据作为一个单据编辑页面的初始值处理
     *
     * @param e 导入事件参数
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Runs after one bill's data is in the model; it uses the page cache flag set during
        // initImportData.
        String billcretype = this.getPageCache().get("billcretype");
        IDataModel model = getModel();
        // API-created bills are completed in one call to PurApplyBillHelper, and none of the
        // template defaults below are applied to them.
        if (BillImportHelper.isAPI(billcretype)) {
            DynamicObject bill = model.getDataEntity(true);
            PurApplyBillHelper.completeBillInfo(Collections.singletonList(bill));
        } else if (BillImportHelper.isImport(billcretype)) {
            // Template-imported bills get billcretype "1" and always start in the SAVE status,
            // whatever the file says.
            model.setValue("billcretype", "1");
            DynamicObject org = (DynamicObject)model.getValue("org");
            // Without an organization, no defaults or amounts are filled.
            if (org == null) {
                return;
            }

            // The currency is read before any default is written, so the null check below sees
            // only what was imported.
            DynamicObject currency = (DynamicObject)model.getValue("currency");
            DynamicObject billType = (DynamicObject)model.getValue("billtype");
            DynamicObject bizType = (DynamicObject)model.getValue("biztype");
            model.setValue("billstatus", StatusEnum.SAVE.getValue());
            // A missing business type takes the bill type's default. Only non-null defaults are
            // cached per bill type id, so a bill type without one is queried again for every bill.
            if (billType != null && bizType == null) {
                Long bizTypeId = (Long)this.tempCache.get(billType.getPkValue() + "-biztype");
                if (bizTypeId == null) {
                    bizTypeId = BizTypeHelper.getDefaultBizType("pm_purapplybill", (Long)billType.getPkValue(), "pm_billtypeparameter");
                    if (bizTypeId != null) {
                        this.tempCache.put(billType.getPkValue() + "-biztype", bizTypeId);
                    }
                }

                if (bizTypeId != null) {
                    model.setValue("biztype", bizTypeId);
                }
            }

            DynamicObject defaultLineType = null;
            // Read again so a business type set just above also yields a default line type.
            bizType = (DynamicObject)model.getValue("biztype");
            if (bizType != null) {
                Long lineTypeId = BizTypeHelper.getDefaultLineType((Long)bizType.getPkValue());
                if (lineTypeId != null) {
                    defaultLineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
                }
            }

            // A missing currency takes the organization's base currency from the cached currency
            // table, which is loaded once per org id.
            if (currency == null) {
                Map<String, Long> currencyMap = (Map)this.tempCache.get(org.getPkValue() + "-currencyMap");
                if (currencyMap == null) {
                    currencyMap = CurrencyHelper.getCurrencyAndExRateTable((Long)org.getPkValue());
                    if (currencyMap != null) {
                        this.tempCache.put(org.getPkValue() + "-currencyMap", currencyMap);
                        model.setValue("currency", currencyMap.get("baseCurrencyID"));
                    }
                } else {
                    model.setValue("currency", currencyMap.get("baseCurrencyID"));
                }
            }

            // The sum covers only rows that reach the amount calculation, that is, rows with a
            // material master and a non-zero base quantity.
            BigDecimal totalAmount = this.ZERO;
            String entityName = model.getDataEntityType().getName();
            DynamicObjectCollection billentrys = (DynamicObjectCollection)model.getValue("billentry");
            if (billentrys != null) {
                Long orgId = (Long)org.getPkValue();
                boolean isUpApply = false;
                // For the pm_purplanbill entity, buyer matching is skipped completely.
                if (!entityName.equals("pm_purplanbill")) {
                    // The org's "purapplyfitoperator" parameter is cached only when it is a
                    // Boolean. Any other result leaves matching off and is queried again for the
                    // next bill.
                    if (this.tempCache.containsKey(orgId + "Operator")) {
                        isUpApply = (Boolean)this.tempCache.get(orgId + "Operator");
                    } else {
                        Object isUpApplyObj = AppParameterHelper.getPmAppParameter(orgId, "purapplyfitoperator");
                        if (isUpApplyObj instanceof Boolean) {
                            isUpApply = (Boolean)isUpApplyObj;
                            this.tempCache.put(orgId + "Operator", isUpApplyObj);
                        }
                    }

                    if (isUpApply) {
                        // Collects master ids whose buyer match is not cached yet. The key is org
                        // id and material id joined as text, so org 100 with material 5 gives
                        // "1005".
                        Set<Long> materialIds = new HashSet(billentrys.size());
                        Iterator billEntryIterator = billentrys.iterator();

                        DynamicObject material;
                        while(billEntryIterator.hasNext()) {
                            DynamicObject billEntry = (DynamicObject)billEntryIterator.next();
                            material = billEntry.getDynamicObject("material");
                            material = material == null ? null : material.getDynamicObject("masterid");
                            if (material != null) {
                                Long materialId = (Long)material.getPkValue();
                                String operatorKey = String.valueOf(orgId) + materialId;
                                if (!this.tempCache.containsKey(operatorKey)) {
                                    materialIds.add(materialId);
                                }
                            }
                        }

                        if (materialIds.size() > 0) {
                            // One batch query for the uncached materials. Materials with no result
                            // stay uncached, so later bills ask again and then fall back to group
                            // matching.
                            Map<Long, Map<String, Object>> operatorMap = PurApplyBillHelper.getMaterialFitOperatorNew(orgId, materialIds);
                            if (operatorMap != null && operatorMap.size() > 0) {
                                Iterator operatorEntryIterator = operatorMap.entrySet().iterator();

                                while(operatorEntryIterator.hasNext()) {
                                    Entry<Long, Map<String, Object>> operatorMaps = (Entry)operatorEntryIterator.next();
                                    this.tempCache.put(String.valueOf(orgId) + operatorMaps.getKey(), operatorMaps.getValue());
                                }
                            }
                        }

                        // 批量匹配采购员组 - 在materialIds收集之后
                        Map<Long, DynamicObject> unmatchedMaterials = new HashMap<>(16);
                        // A second pass runs after the batch query, so only materials still
                        // lacking both a buyer entry and an "_group_" entry are sent to group
                        // matching.
                        billEntryIterator = billentrys.iterator();
                        while (billEntryIterator.hasNext()) {
                            DynamicObject billEntry = (DynamicObject) billEntryIterator.next();
                            material = billEntry.getDynamicObject("material");
                            DynamicObject masterObj = material == null ? null : material.getDynamicObject("masterid");
                            if (masterObj != null) {
                                Long materialId = (Long) masterObj.getPkValue();
                                String operatorKey = String.valueOf(orgId) + materialId;
                                String groupCacheKey = orgId + "_group_" + materialId;
                                // 既没有采购员也没有采购员组缓存的物料才加入批量
                                if (!this.tempCache.containsKey(operatorKey) && !this.tempCache.containsKey(groupCacheKey)) {
                                    unmatchedMaterials.put(materialId, masterObj);
                                }
                            }
                        }

                        if (!unmatchedMaterials.isEmpty()) {
                            Map<Long, Map<String, Object>> groupMatchResult =
                                BuyerGroupMatchHelper.batchMatchByMaterialGroup(orgId, unmatchedMaterials);
                            if (groupMatchResult != null && !groupMatchResult.isEmpty()) {
                                for (Entry<Long, Map<String, Object>> entry : groupMatchResult.entrySet()) {
                                    this.tempCache.put(orgId + "_group_" + entry.getKey(), entry.getValue());
                                }
                            }
                        }
                    }
                }

                // Every row is handled even after one fails, so a single pass reports all rows
                // whose base quantity is missing.
                for (DynamicObject billentry : billentrys) {
                    // seq is 1-based; the 0-based index addresses the model row and the error
                    // slot.
                    int index = billentry.getInt("seq") - 1;
                    DynamicObject material = billentry.getDynamicObject("material");
                    // A row without a material or material master gets no defaults, amounts or
                    // operator match, and adds nothing to the total.
                    if (material == null || material.getDynamicObject("masterid") == null) {
                        continue;
                    }

                    // An imported line type is kept; only empty ones take the business type
                    // default.
                    DynamicObject lineType = billentry.getDynamicObject("linetype");
                    if (lineType == null && defaultLineType != null) {
                        billentry.set("linetype", defaultLineType);
                    }

                    DynamicObject materialMaster = material.getDynamicObject("masterid");
                    // This goes through the model at the row index, unlike the direct set calls
                    // used for the other row fields.
                    model.setValue("materialmasterid", materialMaster.getPkValue(), index);
                    boolean isdisposable = materialMaster.getBoolean("isdisposable");
                    // The master's name replaces the imported one unless the material is
                    // disposable and a name was supplied.
                    if (StringUtils.isBlank(billentry.getString("materialname")) || !isdisposable) {
                        billentry.set("materialname", materialMaster.getLocaleString("name").toString());
                    }

                    // Base and auxiliary units always come from the material master and override
                    // any imported values.
                    billentry.set("baseunit", material.getDynamicObject("masterid").getDynamicObject("baseunit"));
                    billentry.set("auxunit", material.getDynamicObject("masterid").getDynamicObject("auxptyunit"));
                    DynamicObject unit = billentry.getDynamicObject("unit");
                    DynamicObject baseunit = billentry.getDynamicObject("baseunit");
                    // A missing unit defaults to the material's purchase unit, read from the row's
                    // material rather than from its master.
                    if (unit == null) {
                        unit = material.getDynamicObject("purchaseunit");
                        billentry.set("unit", unit);
                    }

                    // With the same unit as the base unit, applyqty is copied, so 10 stays 10;
                    // otherwise BillQtyAndUnitHelper converts it. If either unit is missing, the
                    // imported baseqty is kept.
                    if (unit != null && baseunit != null) {
                        if (unit.getPkValue().equals(baseunit.getPkValue())) {
                            billentry.set("baseqty", billentry.getBigDecimal("applyqty"));
                        } else {
                            billentry.set("baseqty", BillQtyAndUnitHelper.getDesQtyConv((Long)material.getDynamicObject("masterid").getPkValue(), unit, billentry.getBigDecimal("applyqty"), baseunit));
                        }
                    }

                    BigDecimal baseQty = billentry.getBigDecimal("baseqty");
                    // A null or zero base quantity skips the amounts and goes to the error below;
                    // compareTo treats 0 and 0.00 as equal.
                    if (baseQty != null && ZERO.compareTo(baseQty) != 0) {
                        // The ids recorded in beforeImportData tell the helper which rows had a
                        // blank auxiliary quantity in the update file.
                        PurApplyBillHelper.setAuxAndBaseQty(billentry, materialMaster, unit, billentry.getBigDecimal("applyqty"), baseunit, billentry.getBigDecimal("baseqty"), auxQtyEmptyEntryIds);
                        AmountInfo amountInfo = new AmountInfo();
                        // A bill without an istax value is priced as tax-inclusive.
                        if (model.getValue("istax") == null) {
                            amountInfo.setTax(true);
                        } else {
                            amountInfo.setTax((Boolean)model.getValue("istax"));
                        }

                        amountInfo.setQty(billentry.getBigDecimal("applyqty"));
                        amountInfo.setPrice(billentry.getBigDecimal("price"));
                        amountInfo.setPriceAndTax(billentry.getBigDecimal("priceandtax"));
                        // Amount and price precisions come from the bill currency, which may be
                        // the default written above.
                        amountInfo.setCurrencyAmtPrecision(((DynamicObject)model.getValue("currency")).getInt("amtprecision"));
                        amountInfo.setSettleAmtPrecision(((DynamicObject)model.getValue("currency")).getInt("amtprecision"));
                        amountInfo.setSettlePricePrecision(((DynamicObject)model.getValue("currency")).getInt("priceprecision"));
                        DynamicObject taxRateId = billentry.getDynamicObject("taxrateid");
                        // A row without a tax rate record is priced at a rate of zero, and that
                        // zero is also written to the row.
                        if (taxRateId == null) {
                            amountInfo.setTaxRate(this.ZERO);
                            billentry.set("taxrate", this.ZERO);
                        } else {
                            BigDecimal taxRate = taxRateId.getBigDecimal("taxrate");
                            amountInfo.setTaxRate(taxRate);
                            billentry.set("taxrate", taxRate);
                        }

                        // The computed price, tax and amounts overwrite the imported ones, and qty
                        // is always set from applyqty.
                        amountInfo = AmountHelper.getAmount(amountInfo);
                        billentry.set("price", amountInfo.getPrice());
                        billentry.set("qty", billentry.getBigDecimal("applyqty"));
                        billentry.set("priceandtax", amountInfo.getPriceAndTax());
                        billentry.set("taxamount", amountInfo.getTaxAmount());
                        billentry.set("amount", amountInfo.getAmount());
                        billentry.set("amountandtax", amountInfo.getAmountAndTax());
                        // Example: rows whose amountandtax comes to 100.00 and 50.50 give a bill
                        // total of 150.50.
                        totalAmount = totalAmount.add(amountInfo.getAmountAndTax());

                        DynamicObject entryoperator = billentry.getDynamicObject("entryoperator");
                        DynamicObject entryoperatorgroup = billentry.getDynamicObject("entryoperatorgroup");
                        // Buyer matching fills only rows where both references are empty, checked
                        // as loaded objects and as raw values.
                        if (entryoperator == null && entryoperatorgroup == null && billentry.get("entryoperator") == null && billentry.get("entryoperatorgroup") == null) {
                            Object isUpApplyObj = this.tempCache.get(orgId + "Operator");
                            // The flag is read again from the cache. A value that never became a
                            // Boolean counts as off, and plan bills never match.
                            if (isUpApplyObj instanceof Boolean && (Boolean)isUpApplyObj && !entityName.equals("pm_purplanbill")) {
                                Long materialId = (Long)materialMaster.getPkValue();
                                String operatorKey = String.valueOf(orgId) + materialId;
                                Object materFitOpeInfoObj = this.tempCache.get(operatorKey);
                                // A direct buyer match for the material takes priority; the
                                // material group match is used only when none is cached.
                                if (materFitOpeInfoObj instanceof Map) {
                                    // 已匹配到采购员
                                    Map<String, Object> materFitOpeInfo = (Map)materFitOpeInfoObj;
                                    billentry.set("entryoperator_id", materFitOpeInfo.get("operator"));
                                    billentry.set("entryoperatorgroup_id", materFitOpeInfo.get("operatorgroup"));
                                } else {
                                    // 尝试通过物料分组匹配采购员组
                                    String groupCacheKey = orgId + "_group_" + materialId;
                                    Object groupMatchObj = this.tempCache.get(groupCacheKey);
                                    if (groupMatchObj instanceof Map) {
                                        Map<String, Object> groupMatchInfo = (Map)groupMatchObj;
                                        billentry.set("entryoperator_id", groupMatchInfo.get("operator"));
                                        billentry.set("entryoperatorgroup_id", groupMatchInfo.get("operatorgroup"));
                                    }
                                }
                            }
                        }
                        // A row that got amounts skips the error reporting below.
                        continue;
                    }

                    List<String> errorMsgs = new ArrayList();
                    // The message shows index + 1, which is the row's seq, so seq 3 is stored at
                    // index 2 and shown as row 3.
                    errorMsgs.add(String.format(ResManager.loadKDString("\u7269\u6599\u660e\u7ec6\u7b2c%1$s\u884c\u6362\u7b97\u7684\u201c\u57fa\u672c\u6570\u91cf\u201d\u4e3a\u7a7a\uff0c\u4e0d\u5141\u8bb8\u5bfc\u5165\u3002", "PurApplyBillImportPlugin_9", "scmc-pm-formplugin"), index + 1));
                    // One failing row cancels the whole bill, while the remaining rows are still
                    // checked.
                    e.setCancel(true);
                    e.setCancelMessages(index, 0, errorMsgs);
                }
                // Clearing the marks here and at the start of beforeImportData keeps one bill's
                // marks from reaching the next.
                auxQtyEmptyEntryIds.clear();
                // The total is written even when a row cancelled the bill, and rows that failed
                // add nothing to it.
                model.setValue("totalallamount", totalAmount);
            }
        }

    }

    /**
     * Looks up a base data record for one source property. Returns null when the source or
     * property is missing. Unless the cache holds it, it is loaded, by default selecting "id" and
     * filtering on the import property equal to the given value.
     */
    private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName, String propEntityName, String select, QFilter[] qFilters) {
        // A null source map returns null before any lookup.
        if (sourceData == null) {
            return null;
        } else {
            // Returns null when the property is absent; otherwise the cache is checked under the
            // property name, "_" and the raw value.
            Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(sourceData.get(propName));
            String importProp = null;
            if (propMap != null) {
                importProp = (String)propMap.get("importprop");
                DynamicObject value = (DynamicObject)this.tempCache.get(propName + "_" + propMap.get(importProp));
                if (value == null) {
                    if (select == null) {
                        select = "id";
                    }

                    if (qFilters == null) {
                        // The default filter matches only on the import property. Filters passed
                        // by the caller replace it completely rather than adding to it.
                        qFilters = new QFilter[]{new QFilter(importProp, "=", propMap.get(importProp))};
                    }

                    value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
                }

                return value;
            } else {
                return null;
            }
        }
    }

    /**
     * Builds the organization's usage filter for one base data entity, cached under org id, "_",
     * property name and "OrgFilter", so org 100 with "operatorgroup" gives
     * "100_operatorgroupOrgFilter".
     */
    private QFilter getBaseDataOrgFilterFromCache(DynamicObject org, String propName, String propEntityName) {
        QFilter baseDataOrgFilter = (QFilter)this.tempCache.get(org.getPkValue() + "_" + propName + "OrgFilter");
        if (baseDataOrgFilter == null) {
            baseDataOrgFilter = BaseDataServiceHelper.getBaseDataFilter(propEntityName, (Long)org.getPkValue());
            this.tempCache.put(org.getPkValue() + "_" + propName + "OrgFilter", baseDataOrgFilter);
        }

        return baseDataOrgFilter;
    }
}
