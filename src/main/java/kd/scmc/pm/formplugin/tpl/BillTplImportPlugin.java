/*
 * Checks and completes purchase bills that arrive through the platform's import events.
 * initImportData hands the page cache and source rows to BillImportHelper and caches the
 * organisations the user may use. beforeImportData then checks each source bill's raw map:
 * organisation, bill type, suppliers, auxiliary property values and operator. On a failed check it
 * cancels the bill with a message, and it may rewrite the operator and group as id maps.
 * afterImportData, for manual imports, fills header defaults, currencies and the exchange rate,
 * derives entry units and quantities, clamps discounts and sums amounts. tempCache carries lookups
 * across bills, and auxQtyEmptyEntryIds carries marked entry ids from beforeImportData to
 * afterImportData.
 */
package kd.scmc.pm.formplugin.tpl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.common.enums.UnitConvertDirEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.BizCategoryHelper;
import kd.scmc.pm.business.helper.CurrencyHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.business.helper.SupplierHelper;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.ExchangeTypeEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.enums.SupplierFunction;
import kd.scmc.pm.utils.CommonUtils;

public class BillTplImportPlugin extends AbstractFormPlugin {

    /**
     * Shared zero, used to reset tax rates, discount rates and header totals.
     */
    private final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Lookup cache held by the plugin instance. Keys are strings such as "hasPermissionOrg",
     * "billtypeparameter" plus the imported bill type value, "operator&<id>&dept",
     * "<orgId>-exRateMap", "<orgId>-currencyMap" and "<orgId>_<prop>OrgFilter". Entries are never
     * removed, so every bill handled by this instance reuses them.
     */
    private Map<String, Object> tempCache = new HashMap<>();
    /**
     * 更新导入时辅助数量为空的分录id
     */
    private Set<Long> auxQtyEmptyEntryIds = new HashSet<>(16);

    /**
     * Runs before the bills are processed; an empty source list leaves everything untouched.
     * BillImportHelper receives the page cache and the rows, and both later handlers read the
     * "billcretype" entry from that same page cache to tell manual import from API calls.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        if (sourceDataList.isEmpty()) {
            return;
        }
        IPageCache pageCache = this.getPageCache();
        BillImportHelper.billCreTypeFlag(pageCache, sourceDataList);
        IDataModel model = (IDataModel) e.getSource();
        // The permitted list is loaded for the model's entity only when absent from tempCache, so
        // later beforeImportData calls check membership without a service call; a null result is
        // stored as null and so loaded again next time.
        List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
        if (hasPermissionOrg == null) {
            hasPermissionOrg = OrgHelper.getHasPermissionOrg(model.getDataEntityType().getName(), "02");
            tempCache.put("hasPermissionOrg", hasPermissionOrg);
        }
    }

    /**
     * Checks one source bill's raw map; failed checks set cancel and a message and turn off
     * afterImportData for that bill.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Marks left by a bill cancelled after marking must not reach this bill.
        auxQtyEmptyEntryIds.clear();
        String billcretype = this.getPageCache().get("billcretype");
        // Bills created by neither manual import nor API skip every check here.
        if (!BillImportHelper.isImport(billcretype) && !BillImportHelper.isAPI(billcretype)) {//手工导入/API
            return;
        }
        Map<String, Object> data = e.getSourceData();
        // The organisation is resolved by the property that the source map's importprop names; a
        // missing or unresolved organisation ends the checks without cancelling.
        DynamicObject org = getBaseDataFromCache(data, "org", "bos_org", null, null);
        if (org == null) {
            return;
        }
        List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
        // A missing permission list counts as no permission. The message value is read as
        // propMap.get(propMap.get("importprop")): if importprop is "number", the value stored
        // under "number" is shown.
        if (hasPermissionOrg == null || !hasPermissionOrg.contains(org.getPkValue())) {
            Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(data.get("org"));
            e.setCancel(true);
            e.setCancelMessage(String.format(
                    ResManager.loadKDString(
                            "采购组织“%1$s”不在用户权限范围内。",
                            "BillTplImportPlugin_0",
                            "scmc-pm-formplugin"),
                    propMap.get(propMap.get("importprop"))));
            e.setFireAfterImportData(false);
            return;
        }

        // Bill type, supplier and VMI checks apply to manual import only; API data goes straight
        // to the entry checks.
        if (BillImportHelper.isImport(billcretype)) {//手工导入
            DynamicObject billtype = getBaseDataFromCache(data, "billtype", "bos_billtype", "billformid", null);
            if (billtype == null) {
                return;
            }
            String formId = this.getView().getFormShowParameter().getFormId();
            // The bill type's billformid must equal the form id of the page doing the import.
            if (!billtype.getDynamicObject("billformid").getPkValue().equals(formId)) {// 单据类型与当前界面不一致
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("单据类型不符，无法导入。", "BillTplImportPlugin_5", "scmc-pm-formplugin"));
                e.setFireAfterImportData(false);
            }
            Map<?, ?> billtypeMap = BillImportHelper.format4ImportAndApi(data.get("billtype"));
            // Bill type parameters are cached per imported bill type value, so many bills of one
            // type load them once.
            DynamicObject billtypeparameter = (DynamicObject) tempCache.get("billtypeparameter" + billtypeMap.get(billtypeMap.get("importprop")));
            if (billtype != null && billtypeparameter == null) {
                billtypeparameter = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId, "pm_billtypeparameter", (Long) billtype.getPkValue());
                tempCache.put("billtypeparameter" + billtypeMap.get(billtypeMap.get("importprop")), billtypeparameter);
            }
            Map<?, ?> supplierMap = BillImportHelper.format4ImportAndApi(data.get("supplier"));
            // A null supplierMap means no ordering supplier was supplied, and neither the supplier
            // check nor the VMI check runs.
            if (supplierMap != null) {// 供应商校验
                if (!validSupplier(e, "supplier", SupplierFunction.PURCHASE, org)) {
                    return;
                }
                DynamicObject bizType = getBaseDataFromCache(data, "biztype", "bd_biztype", null, null);
                DynamicObject supplier = getSupplier(data, supplierMap, "supplier", org);
                // For a business type that BizCategoryHelper reports as VMI, the ordering supplier
                // must have enablevmi set; getSupplier selects that field for this test.
                if (bizType != null && BizCategoryHelper.isVMI((Long) bizType.getPkValue()) && supplier != null &&
                        !supplier.getBoolean("enablevmi")) {
                    e.setCancel(true);
                    e.setCancelMessage(String.format(
                            ResManager.loadKDString(
                                    "订货供应商“%1$s”不是可VMI的供应商。",
                                    "BillTplImportPlugin_2",
                                    "scmc-pm-formplugin"),
                            supplierMap.get(supplierMap.get("importprop"))));
                    e.setFireAfterImportData(false);
                    return;
                }
            }
            // Delivery, invoice and receiving suppliers are each checked against their own
            // function, in this order, stopping at the first failure; an absent column passes.
            if (!validSupplier(e, "providersupplier", SupplierFunction.DELIVER, org)) {
                return;
            }
            if (!validSupplier(e, "invoicesupplier", SupplierFunction.INVOICE, org)) {
                return;
            }
            if (!validSupplier(e, "receivesupplier", SupplierFunction.RECEIVE, org)) {
                return;
            }

        }

        // 记录更新导入时辅助数量为空的分录，并校验分录辅助属性值
        boolean updateImport = false;
        // Any importtype other than "new" counts as update import; without an option or without
        // importtype the bill is treated as new.
        Map<String, Object> option = e.getOption();
        if (option != null && option.get("importtype") != null) {
            updateImport = !"new".equals(option.get("importtype"));// 新建/更新
        }
        // Entry data sits under billentry as a list of maps, one per entry.
        if (e.getSourceData().get("billentry") != null) {
            List<Map<String, Object>> entryDataList = (List<Map<String, Object>>) e.getSourceData().get("billentry");
            if(entryDataList != null && entryDataList.size() > 0){
                Long entryId;
                String materialName;
                for(Map<String,Object> entryData : entryDataList ){
                    Map<String, Object> material = (Map<String, Object>) entryData.get("material");
                    // Entries without a material are skipped for both the auxiliary quantity mark
                    // and the property checks.
                    if (material == null) {
                        continue;
                    }
                    if (updateImport) {
                        // In update import a missing auxqty is remembered by entry id, so
                        // afterImportData treats that entry's auxiliary quantity as blank. Text
                        // ids are parsed, Long ids are used as they are, and any other form is
                        // recorded as 0.
                        if (entryData.get("auxqty") == null) {
                            entryId = 0L;
                            if (entryData.get("id") instanceof String) {
                                entryId = Long.parseLong((String) entryData.get("id"));
                            } else if (entryData.get("id") instanceof Long) {
                                entryId = (Long) entryData.get("id");
                            }
                            auxQtyEmptyEntryIds.add(entryId);
                        }
                    }
                    // The material name only feeds cancel messages; when the map has no name, the
                    // material is loaded by its import property, and the name stays empty if it
                    // cannot be found.
                    materialName = CommonUtils.isNull(material.get("name")) ? "" : material.get("name").toString();//取物料名称
                    if (CommonUtils.isNull(materialName)) {
                        DynamicObject materialInfo = getBaseDataFromCache(entryData, "material", "bd_material", "name", null);
                        materialName = CommonUtils.isNull(materialInfo) ? "" : materialInfo.getString("name");
                    }
                    if(entryData != null && entryData.get("auxpty") != null){
                        Map<String, Object> auxpty = (Map<String, Object>) entryData.get("auxpty");
                        // Each pair maps an auxiliary property name to its raw value; pairs with a
                        // null name or value are skipped.
                        Iterator<Map.Entry<String, Object>> iterator = auxpty.entrySet().iterator();
                        while(iterator.hasNext()) {
                            Map.Entry<String, Object> entry = iterator.next();
                            String flexfieldKey = entry.getKey();//辅助属性名称
                            Object auxptyValueObj = entry.getValue();//辅助属性源值
                            if(Objects.isNull(flexfieldKey) || Objects.isNull(auxptyValueObj)){
                                continue;
                            }
                            QFilter filter = new QFilter("name", "=", flexfieldKey);//辅助属性名称
                            // Definitions are looked up by name; unknown names and definitions
                            // whose valuetype is not 3 are not validated.
                            DynamicObject auxproperty = BusinessDataServiceHelper.loadSingleFromCache("bd_auxproperty", "valuetype,manuallydatatype,datamaxlen,maxvalue,minvalue,name", filter.toArray());
                            if(auxproperty != null){
                                if(auxproperty.getInt("valuetype") != 3){
                                    continue;
                                }
                                String auxptyValue = auxptyValueObj.toString();//辅助属性源值
                                String manuallydatatype = auxproperty.getString("manuallydatatype");
                                JSONObject jsonObject = JSONObject.parseObject(manuallydatatype);
                                // For varchar a positive datamaxlen is the limit, and a null or 0
                                // datamaxlen means a limit of 255 characters. Example: datamaxlen
                                // 10 with a 12-character value cancels; datamaxlen 0 with 300
                                // characters cancels; datamaxlen 0 with 200 characters passes.
                                if("varchar".equals(jsonObject.get("type"))){
                                    if(auxproperty.get("datamaxlen") != null && auxproperty.getInt("datamaxlen") > 0 && auxproperty.getInt("datamaxlen") < auxptyValue.length()){
                                        String message = ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”字符大小超过值最大长度，请重新输入。", "PM-E-830808", "scmc-pm-formplugin", new Object[]{materialName,auxptyValue});
                                        e.setCancel(true);
                                        e.setCancelMessage(message);
                                        e.setFireAfterImportData(false);
                                        return;
                                    }
                                    // Reached only when the value fits any positive datamaxlen. It
                                    // continues unless no maximum is set and the value exceeds 255
                                    // characters; a negative datamaxlen sets no limit.
                                    if((auxproperty.get("datamaxlen") != null && auxproperty.getInt("datamaxlen") != 0) || auxptyValue.length() <= 255){
                                        continue;
                                    }
                                    String message = ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”字符大小超过值最大长度，请重新输入。", "PM-E-830808", "scmc-pm-formplugin", new Object[]{materialName,auxptyValue});
                                    e.setCancel(true);
                                    e.setCancelMessage(message);
                                    e.setFireAfterImportData(false);
                                    return;
                                }else if("decimal".equals(jsonObject.get("type"))){
                                    if(this.isNumeric(auxptyValue)){
                                        // Round-tripping through toPlainString removes exponent
                                        // notation: "1E+3" is checked as 1000 with scale 0 and
                                        // precision 4, not scale -3 and precision 1.
                                        BigDecimal decimalValue = new BigDecimal((new BigDecimal(auxptyValue)).toPlainString());
                                        // Both bounds are inclusive: with minvalue 0 and maxvalue
                                        // 100, 100 passes and 100.5 cancels.
                                        if(auxproperty.getBigDecimal("maxvalue").compareTo(decimalValue) < 0 || auxproperty.getBigDecimal("minvalue").compareTo(decimalValue) > 0){
                                            String message = String.format(ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”不在设置的值域范围，请重新输入。", "PM-E-686578", "scmc-pm-formplugin"), materialName,auxptyValue);
                                            e.setCancel(true);
                                            e.setCancelMessage(message);
                                            e.setFireAfterImportData(false);
                                            return;
                                        }
                                        // precision and scale are read from the manuallydatatype
                                        // JSON as Integer values.
                                        int precision = (Integer)jsonObject.get("precision");
                                        int scale = (Integer)jsonObject.get("scale");
                                        // Scale counts digits after the point as written: with
                                        // scale 2, "1.20" passes, while "1.234" and "1.200" both
                                        // cancel.
                                        if (decimalValue.scale() > scale) {
                                            String message = String.format(ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”与辅助属性定义“%3$s”设置的精度不符，请重新输入。", "PM-E-753517", "scmc-pm-formplugin"), materialName,auxptyValue,auxproperty.getString("name"));
                                            e.setCancel(true);
                                            e.setCancelMessage(message);
                                            e.setFireAfterImportData(false);
                                            return;
                                        }

                                        // Precision counts every significant digit: with precision
                                        // 5, "123.45" passes and "1234.56" (six digits) cancels.
                                        if(decimalValue.precision() > precision){
                                            String message = String.format(ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”与辅助属性定义“%3$s”设置的精度不符，请重新输入。", "PM-E-753517", "scmc-pm-formplugin"), materialName,auxptyValue,auxproperty.getString("name"));
                                            e.setCancel(true);
                                            e.setCancelMessage(message);
                                            e.setFireAfterImportData(false);
                                            return;
                                        }
                                    }else{
                                        String message = ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”不是数字类型，请重新输入。", "PM-E-185882", "scmc-pm-formplugin", new Object[]{materialName,auxptyValue});
                                        e.setCancel(true);
                                        e.setCancelMessage(message);
                                        e.setFireAfterImportData(false);
                                        return;
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
        // Operator resolution runs for both manual import and API data, and each branch below ends
        // the method.
        Map<?, ?> operatorGroupMap = BillImportHelper.format4ImportAndApi(data.get("operatorgroup"));
        Map<?, ?> operatorMap = BillImportHelper.format4ImportAndApi(data.get("operator"));
        // With only an operator given, it is searched in every operator group of type CGZ. The
        // search is limited to the organisation's base-data filter and to entries not marked
        // invalid, and compares the entry field that importprop names. A match rewrites both
        // operator and operatorgroup in the source map as id-only maps.
        if (operatorGroupMap == null && operatorMap != null) {// 只有业务员，没有采购组时
            DynamicObject operatorGroup;
            QFilter operatorgroupOrgFilter = getBaseDataOrgFilterFromCache(org, "operatorgroup", "bd_operatorgroup");// 获取采购组基础资料权限控制
            QFilter operatorgroupTypeFilter = new QFilter("operatorgrouptype", "=", "CGZ");// 采购组
            QFilter invalidFilter = new QFilter("entryentity.invalid", "=", Boolean.FALSE);// 未失效
            Map<Object, DynamicObject> operatorgroups = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id,operatornumber,operatorname,invalid",
                    new QFilter[]{operatorgroupOrgFilter, operatorgroupTypeFilter, invalidFilter});
            // Stays true unless some group entry matches; no match cancels the bill and shows the
            // imported operator value.
            boolean operatorNotFound = true;
            for (Iterator<DynamicObject> groupIterator = operatorgroups.values().iterator(); groupIterator.hasNext(); ) {
                operatorGroup = groupIterator.next();
                DynamicObjectCollection entryentity = operatorGroup.getDynamicObjectCollection("entryentity");
                DynamicObject operator;
                for (Iterator<DynamicObject> operatorIterator = entryentity.iterator(); operatorIterator.hasNext(); ) {
                    operator = operatorIterator.next();
                    if (operatorMap.get(operatorMap.get("importprop")).equals(operator.getString((String) operatorMap.get("importprop")))) {
                        Map<String, Object> newOperator = new HashMap<>();
                        newOperator.put("id", operator.getPkValue());
                        data.put("operator", newOperator);
                        Map<String, Object> newOperatorGroup = new HashMap<>();
                        newOperatorGroup.put("id", operatorGroup.getPkValue());
                        data.put("operatorgroup", newOperatorGroup);
                        operatorNotFound = false;
                        break;
                    }
                }
            }
            if (operatorNotFound) {
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("业务员“%1$s”不在该采购组织的使用范围内。", "BillTplImportPlugin_3", "scmc-pm-formplugin"), operatorMap.get(operatorMap.get("importprop"))));
                e.setFireAfterImportData(false);
            }
            // This branch ends the method whether or not a group was found.
            return;
        }
        // With neither value, or only a group, there is nothing to resolve.
        if (operatorGroupMap == null || operatorMap == null) {
            return;
        }
        QFilter operatorgroupOrgFilter = getBaseDataOrgFilterFromCache(org, "operatorgroup", "bd_operatorgroup");// 获取采购组基础资料权限控制
        QFilter invalidFilter = new QFilter("entryentity.invalid", "=", Boolean.FALSE);// 业务员未失效
        // The named group is loaded under the organisation filter and the not-invalid entry
        // filter, so a group outside the organisation's scope gives null and the bill passes
        // unchanged.
        DynamicObject operatorGroup = getBaseDataFromCache(data, "operatorgroup", "bd_operatorgroup", "id,operatornumber,operatorname,invalid",
                new QFilter[]{new QFilter((String) operatorGroupMap.get("importprop"), "=", operatorGroupMap.get(operatorGroupMap.get("importprop"))), operatorgroupOrgFilter, invalidFilter});
        if (operatorGroup == null || operatorMap.get(operatorMap.get("importprop")) == null) {
            return;
        }
        DynamicObjectCollection entryentity = operatorGroup.getDynamicObjectCollection("entryentity");
        DynamicObject operator;
        // Only the operator is rewritten as an id map; if no entry of the group matches, the
        // operator stays as imported and nothing is cancelled here.
        for (Iterator<DynamicObject> operatorIterator = entryentity.iterator(); operatorIterator.hasNext(); ) {
            operator = operatorIterator.next();
            if (operatorMap.get(operatorMap.get("importprop")).equals(operator.getString((String) operatorMap.get("importprop")))) {
                Map<String, Object> newOperator = new HashMap<>();
                newOperator.put("id", operator.getPkValue());
                data.put("operator", newOperator);
                return;
            }
        }
    }

    /**
     * Completes a manually imported bill after its values are in the model; API-created bills are
     * left as they are. The order matters: the business date is filled before the exchange rate
     * date copies it, and the currencies are settled before the rate lookup uses them.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel model = this.getModel();
        String billCreType = this.getPageCache().get("billcretype");
        if (BillImportHelper.isImport(billCreType)) {// 手工导入
            // The bill's own billcretype is set to "1" for manual import.
            model.setValue("billcretype", "1");
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org == null) {
                return;
            }
            DynamicObject dept = (DynamicObject) model.getValue("dept");
            // The department defaults to the main organisation of the operator's linked user; with
            // no operator, or no linked user, it is set to null.
            if (dept == null) {// 部门为空，取业务员的主部门
                DynamicObject operator = (DynamicObject) model.getValue("operator");
                Long deptID = getMainDeptByOperatorFromCache(operator);
                model.setValue("dept", deptID);
            }
            Date bizTime = (Date) model.getValue("biztime");
            if (bizTime == null) {// 业务日期为空
                // The current time in milliseconds is stored, and exratedate below reads it back
                // from the model as a Date.
                model.setValue("biztime", System.currentTimeMillis());
            }
            // Every manually imported bill gets the SAVE status, whatever value was imported.
            model.setValue("billstatus", StatusEnum.SAVE.getValue());// 单据状态为暂存
            Date exRateDate = (Date) model.getValue("exratedate");// 汇率日期
            if (exRateDate == null) {
                exRateDate = (Date) model.getValue("biztime");// 若汇率日期为空，传业务日期
                model.setValue("exratedate", exRateDate);
            }
            // These header values are read before any defaulting, so the code below can tell which
            // ones the import supplied.
            DynamicObject exRateTable = (DynamicObject) model.getValue("exratetable");
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
            BigDecimal exChangeRate = (BigDecimal) model.getValue("exchangerate");
            // 相关供应商为空时，取订货供应商对应的供应商
            DynamicObject supplier = (DynamicObject) model.getValue("supplier");
            // Missing delivery, invoice and receiving suppliers default to the ids that the
            // ordering supplier holds in deliversupplierid, invoicesupplierid and
            // receivingsupplierid.
            if (supplier != null) {
                if (model.getValue("providersupplier") == null) {
                    model.setValue("providersupplier", SupplierHelper.getOtherSupplierId(supplier, "deliversupplierid"));
                }
                if (model.getValue("invoicesupplier") == null) {
                    model.setValue("invoicesupplier", SupplierHelper.getOtherSupplierId(supplier, "invoicesupplierid"));
                }
                if (model.getValue("receivesupplier") == null) {
                    model.setValue("receivesupplier", SupplierHelper.getOtherSupplierId(supplier, "receivingsupplierid"));
                }
            }
            Long exRateTableId;
            if (exRateTable == null) {// 汇率表
                // The exchange rate table and the purchase currency both come from one
                // CurrencyHelper call per organisation, cached under "<orgId>-exRateMap" and
                // "<orgId>-currencyMap".
                exRateTableId = getCurrencyOrExRateTableFromCache((Long) org.getPkValue(), org.getPkValue() + "-exRateMap", "exchangeRateTableID");
                if (exRateTableId != null) {
                    model.setValue("exratetable", exRateTableId);
                }
            } else {
                exRateTableId = (Long) exRateTable.getPkValue();
            }
            Long currencyId;
            if (currency == null) {// 采购币别
                currencyId = getCurrencyOrExRateTableFromCache((Long) org.getPkValue(), org.getPkValue() + "-currencyMap", "baseCurrencyID");
                if (currencyId != null) {
                    model.setValue("currency", currencyId);
                }
            } else {
                currencyId = (Long) currency.getPkValue();
            }
            Long settleCurrencyId;
            if (settleCurrency == null) {// 结算币别
                // Without a settlement currency the bill settles in the purchase currency at rate
                // 1, direct exchange.
                settleCurrencyId = currencyId;
                model.setValue("settlecurrency", settleCurrencyId);
                exChangeRate = BigDecimal.ONE;
                model.setValue("exchangerate", exChangeRate);// 汇率设置为1
                model.setValue("exchangetype", ExchangeTypeEnum.DIRECT.getValue());
            } else {// 汇率取决于结算币别
                settleCurrencyId = (Long) settleCurrency.getPkValue();
            }
            // The rate lookup always runs. exchangetype is always overwritten with its result,
            // replacing the DIRECT set above, while exchangerate takes the looked-up rate only if
            // still blank. Example: an imported rate 7.1 stays, and the rate 1 set for a missing
            // settlement currency also stays.
            Map<String, Object> exRateMap = CurrencyHelper.getExRateMap(settleCurrencyId, currencyId, exRateTableId, exRateDate);
            BigDecimal exRate = (BigDecimal) exRateMap.get("exchangerate");
            String exchangeType = (String) exRateMap.get("exchangetype");
            model.setValue("exchangetype", exchangeType);
            if (BigDecimalUtil.isBlank(exChangeRate)) {
                model.setValue("exchangerate", exRate);
            }

            DynamicObject material;
            DynamicObject materialMaster;
            BigDecimal discountRate;
            DynamicObject taxRateId;
            DynamicObject unit;
            DynamicObject baseUnit;
            DynamicObject auxptyUnit;
            DynamicObject auxUnit;
            BigDecimal qty;
            BigDecimal baseQty;
            BigDecimal auxQty;
            Object discountType;
            Map<String, BigDecimal> totalAmountMap = null;
            // Entries are edited in place on the collection; only materialmasterid goes through
            // model.setValue, using row index seq - 1.
            DynamicObjectCollection billEntries = (DynamicObjectCollection) model.getValue("billentry");
            if (billEntries != null) {
                Iterator<DynamicObject> entryIterator = billEntries.iterator();
                while (entryIterator.hasNext()) {
                    DynamicObject billEntry = entryIterator.next();
                    int index = billEntry.getInt("seq") - 1;
                    material = billEntry.getDynamicObject("material");
                    // Entries without a material or without a material master are left as
                    // imported.
                    if (material != null && material.getDynamicObject("masterid") != null) {
                        materialMaster = material.getDynamicObject("masterid");
                        model.setValue("materialmasterid", materialMaster.getPkValue(), index);
                        boolean isDisposable = materialMaster.getBoolean("isdisposable");
                        // A disposable material keeps a non-blank imported name; otherwise the
                        // name is reset to the master's localized name.
                        if (StringUtils.isBlank(billEntry.get("materialname")) || !isDisposable) {
                            billEntry.set("materialname", materialMaster.getLocaleString("name").toString());
                        }

                        // The base unit always comes from the master, and the entry unit defaults
                        // to the material's purchase unit.
                        billEntry.set("baseunit", material.getDynamicObject("masterid").getDynamicObject("baseunit"));
                        unit = billEntry.getDynamicObject("unit");
                        baseUnit = billEntry.getDynamicObject("baseunit");
                        if (unit == null) {
                            unit = material.getDynamicObject("purchaseunit");
                            billEntry.set("unit", unit);
                        }
                        // baseqty is recomputed from qty whenever both units exist: copied when
                        // the units are equal, converted otherwise.
                        if (unit != null && baseUnit != null) {
                            if (unit.getPkValue().equals(baseUnit.getPkValue())) {
                                billEntry.set("baseqty", billEntry.getBigDecimal("qty"));
                            } else {
                                billEntry.set("baseqty", BillQtyAndUnitHelper.getDesQtyConv((Long) material.getDynamicObject("masterid").getPkValue(), unit, billEntry.getBigDecimal("qty"), baseUnit));
                            }
                        }
                        // The auxiliary unit follows the master: a master without one clears
                        // auxunit and auxqty, and auxqty then becomes 0 below.
                        auxptyUnit = materialMaster.getDynamicObject("auxptyunit");
                        if (auxptyUnit == null) {
                            billEntry.set("auxunit", null);
                            billEntry.set("auxqty", null);
                        } else {
                            billEntry.set("auxunit", auxptyUnit);
                        }
                        auxUnit = billEntry.getDynamicObject("auxunit");
                        // qty and baseqty are read after the base quantity step above, so the
                        // auxiliary conversion uses the recomputed baseqty.
                        qty = billEntry.getBigDecimal("qty");
                        baseQty = billEntry.getBigDecimal("baseqty");
                        if (auxUnit == null) {
                            billEntry.set("auxqty", BigDecimal.ZERO);
                        } else {
                            auxQty = billEntry.getBigDecimal("auxqty");
                            String unitConvertDir = materialMaster.getString("unitconvertdir");
                            // A non-blank auxqty not marked in beforeImportData is kept; baseqty
                            // is derived from it only when qty and baseqty are both blank and the
                            // direction is U2ND_UINV.
                            if (!BigDecimalUtil.isBlank(auxQty) && !this.auxQtyEmptyEntryIds.contains(billEntry.get("id"))) {
                                if (BigDecimalUtil.isBlank(qty) && BigDecimalUtil.isBlank(baseQty) && UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)) {
                                    baseQty = BillQuantityHelper.getDesQtyConv((Long) materialMaster.getPkValue(), auxUnit, auxQty, baseUnit);
                                    billEntry.set("baseqty", baseQty);
                                }
                            } else if ((kd.scmc.pm.enums.UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir) || kd.scmc.pm.enums.UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir))) {
                                auxQty = BillQuantityHelper.getDesQtyConv((Long) materialMaster.getPkValue(), baseUnit, baseQty, auxUnit);
                                billEntry.set("auxqty", auxQty);
                            }
                        }

                        // Whichever of qty and baseqty is still blank is converted from the other;
                        // if both are blank, both stay blank.
                        if (BigDecimalUtil.isBlank(qty) && BigDecimalUtil.isNotBlank(baseQty)) {
                            qty = BillQuantityHelper.getDesQtyConv((Long) materialMaster.getPkValue(), baseUnit, baseQty, unit);
                            billEntry.set("qty", qty);
                        } else if (BigDecimalUtil.isBlank(baseQty) && BigDecimalUtil.isNotBlank(qty)) {
                            baseQty = BillQuantityHelper.getDesQtyConv((Long) materialMaster.getPkValue(), unit, qty, baseUnit);
                            billEntry.set("baseqty", baseQty);
                        }

                        Boolean isuseauxpty = materialMaster.getBoolean("isuseauxpty");
                        // auxpty is cleared only when isuseauxpty is false.
                        if (Boolean.FALSE.equals(isuseauxpty)) {
                            billEntry.set("auxpty", null);
                        }

                        discountRate = billEntry.getBigDecimal("discountrate");
                        // For a rate discount the rate is clamped into 0..100: 120 becomes 100, -5
                        // becomes 0, 35 stays.
                        if (billEntry.getString("discounttype").equals(DiscountTypeEnum.DISRATE.getValue())) {
                            if (BigDecimalUtil.largeThan(discountRate, BigDecimalUtil.HUNDRED)) {
                                billEntry.set("discountrate", new BigDecimal(100));
                            } else if (!BigDecimalUtil.largeZero(discountRate)) {
                                billEntry.set("discountrate", this.ZERO);
                            }
                        }

                        discountType = billEntry.get("discounttype");
                        // With no discount type the rate is forced to 0.
                        if (discountType.equals(DiscountTypeEnum.NULL.getValue())) {
                            billEntry.set("discountrate", this.ZERO);
                        }

                        // The tax rate is copied from the chosen tax-rate record, or set to 0 when
                        // none is chosen.
                        taxRateId = billEntry.getDynamicObject("taxrateid");
                        if (taxRateId == null) {
                            billEntry.set("taxrate", this.ZERO);
                            continue;
                        }
                        billEntry.set("taxrate", taxRateId.getBigDecimal("taxrate"));


                    }
                }
                // Clears the marks so they cannot apply to the next bill of the import.
                this.auxQtyEmptyEntryIds.clear();
                // When the bill is entered by amount (inputamount true), amounts are not
                // recalculated and the header totals stay as imported.
                if (!this.isBackCalculate()) {
                    totalAmountMap = AmountHelper.calcAllAmount(model.getDataEntity(true), AmountPropertyKey.getInstance());
                }
            }
            // With no entry collection the three header totals are zeroed; otherwise each key of
            // the returned map is written as a header field.
            if (!this.isBackCalculate()){//计算表头金额合计
                if (totalAmountMap == null) {
                    model.setValue("totalamount", this.ZERO);
                    model.setValue("totaltaxamount", this.ZERO);
                    model.setValue("totalallamount", this.ZERO);
                } else {
                    Iterator<Map.Entry<String, BigDecimal>> amountIterator = totalAmountMap.entrySet().iterator();

                    while (amountIterator.hasNext()) {
                        Map.Entry<String, BigDecimal> entry = amountIterator.next();
                        model.setValue(entry.getKey(), entry.getValue());
                    }
                }
            }



        }
    }

    /**
     * True for anything BigDecimal's string constructor accepts, such as "-1.5" or "2E3"; null
     * gives false because the constructor throws.
     */
    private boolean isNumeric(String inputNum) {
        try {
            new BigDecimal(inputNum);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isBackCalculate() {
        // A null inputamount counts as false.
        Boolean inputAmount = (Boolean) getModel().getValue("inputamount");
        if (inputAmount == null) {
            return false;
        } else {
            return inputAmount;
        }
    }

    /**
     * Returns the main organisation id of the user linked to the operator, cached per operator id.
     * It is null when the operator is null or has no linked user, and such nulls are not cached,
     * so they are looked up again.
     */
    private Long getMainDeptByOperatorFromCache(DynamicObject operator) {
        Long deptID = null;
        if (operator != null) {
            Long operatorID = (Long) operator.getPkValue();
            deptID = (Long) tempCache.get("operator&" + operatorID + "&dept");
            if (deptID == null) {
                operator = BusinessDataServiceHelper.loadSingleFromCache(operatorID, "bd_operator", "id,operatorid");
                Long userID = operator.get("operatorid") != null ? (Long) ((DynamicObject) operator.get("operatorid")).getPkValue() : null;
                if (userID != null) {
                    deptID = UserServiceHelper.getUserMainOrgId(userID);
                    tempCache.put("operator&" + operatorID + "&dept", deptID);
                }
            }

        }

        return deptID;
    }

    /**
     * Returns currencyKey's entry from the organisation's currency and exchange-rate-table map,
     * loaded once per cacheKey; a null map is not cached and gives null.
     */
    private Long getCurrencyOrExRateTableFromCache(Long orgId, String cacheKey, String currencyKey) {
        Map<String, Long> exRateMap = (Map<String, Long>) tempCache.get(cacheKey);
        if (exRateMap == null) {
            exRateMap = CurrencyHelper.getCurrencyAndExRateTable(orgId);
            if (exRateMap != null) {
                tempCache.put(cacheKey, exRateMap);
            }
        }
        if (exRateMap != null) {
            return exRateMap.get(currencyKey);
        }
        return null;
    }

    /**
     * The referenced object is loaded by the property that importprop names, "id" included, unless
     * something was cached under that key.
     */
    private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName, String propEntityName, String select, QFilter[] qFilters) {
        // A null source map, or a property that format4ImportAndApi turns into null, gives null.
        if (sourceData == null) {
            return null;
        }
        Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(sourceData.get(propName));
        if (propMap != null) {
            String importProp = (String) propMap.get("importprop");
            DynamicObject value = (DynamicObject) tempCache.get(propName + "_" + propMap.get(importProp));
            if (value == null) {
                if (select == null) {
                    select = "id";
                }
                // Filters passed by the caller replace the default import-property filter, so
                // those callers add that condition themselves, as getSupplier and the
                // operator-group lookup do; without select only id is loaded.
                if (qFilters == null) {
                    qFilters = new QFilter[]{new QFilter(importProp, "=", propMap.get(importProp))};
                }
                value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
            }
            return value;
        }
        return null;
    }

    /**
     * Returns the base-data filter that BaseDataServiceHelper builds for propEntityName and the
     * organisation, cached per organisation and propName: organisation 100 with "supplier" uses
     * the key "100_supplierOrgFilter".
     */
    private QFilter getBaseDataOrgFilterFromCache(DynamicObject org, String propName, String propEntityName) {
        QFilter baseDataOrgFilter = (QFilter) tempCache.get(org.getPkValue() + "_" + propName + "OrgFilter");
        if (baseDataOrgFilter == null) {
            baseDataOrgFilter = BaseDataServiceHelper.getBaseDataFilter(propEntityName, (Long) org.getPkValue());
            tempCache.put(org.getPkValue() + "_" + propName + "OrgFilter", baseDataOrgFilter);
        }
        return baseDataOrgFilter;
    }

    /**
     * Loads id, enablevmi and bizfunction for the supplier matching the import property value
     * under the organisation's supplier filter, so a supplier outside that scope gives null.
     */
    private DynamicObject getSupplier(Map<String, Object> dataMap, Map<?, ?> supplierMap, String key, DynamicObject org) {
        return getBaseDataFromCache(dataMap, key, "bd_supplier", "id,enablevmi,bizfunction",
                new QFilter[]{new QFilter((String) supplierMap.get("importprop"), "=", supplierMap.get(supplierMap.get("importprop"))),
                        getBaseDataOrgFilterFromCache(org, "supplier", "bd_supplier")});
    }

    /**
     * Returns true when the column is absent, or when the supplier is found in the organisation's
     * scope and has the function; otherwise it cancels with a message that starts with the
     * supplier's role label and returns false.
     */
    private boolean validSupplier(BeforeImportDataEventArgs e, String key, SupplierFunction function, DynamicObject org) {
        String supplierPrefix;
        // The label names which supplier column failed; the default case gives an empty prefix.
        switch (function) {
            case PURCHASE:
                supplierPrefix = ResManager.loadKDString("订货供应商", "BillTplImportPlugin_7", "scmc-pm-formplugin");
                break;
            case DELIVER:
                supplierPrefix = ResManager.loadKDString("供货供应商", "BillTplImportPlugin_8", "scmc-pm-formplugin");
                break;
            case INVOICE:
                supplierPrefix = ResManager.loadKDString("结算供应商", "BillTplImportPlugin_9", "scmc-pm-formplugin");
                break;
            case RECEIVE:
                supplierPrefix = ResManager.loadKDString("收款供应商", "BillTplImportPlugin_10", "scmc-pm-formplugin");
                break;
            default:
                supplierPrefix = "";
                break;
        }
        Map<String, Object> data = e.getSourceData();
        Map<?, ?> supplierMap = BillImportHelper.format4ImportAndApi(data.get(key));
        if (supplierMap == null) {
            return true;
        }
        Object importValue = supplierMap.get(supplierMap.get("importprop"));
        DynamicObject supplier = getSupplier(data, supplierMap, key, org);
        if (supplier == null) {
            cancel(e, String.format(ResManager.loadKDString("%1$s“%2$s”不在该采购组织的使用范围内。", "BillTplImportPlugin_1", "scmc-pm-formplugin"), supplierPrefix, importValue));
            return false;
        }
        boolean validResult = SupplierHelper.validBizFunction(supplier, function);

        if (!validResult) {
            cancel(e, String.format(ResManager.loadKDString("%1$s“%2$s”没有%3$s职能，不允许导入。", "BillTplImportPlugin_4", "scmc-pm-formplugin"), supplierPrefix, importValue, function.getName()));
        }
        return validResult;
    }

    /**
     * Unlike the checks that call setCancelMessage, this adds the message with addCancelMessage(0,
     * 0, message); it also turns off afterImportData.
     */
    private void cancel(BeforeImportDataEventArgs e, String message) {
        e.setCancel(true);
        e.addCancelMessage(0, 0, message);
        e.setFireAfterImportData(false);
    }
}
