/*
 * Fills a purchase-quota result entry when the form opens with the custom parameter quotaPattern
 * set to "B". It reads the selected purchase-application entries and sends each entry's open base
 * quantity, plus the fields named by the scheme's match keys, to the remote quota calculation
 * service. Each supplier share that comes back becomes one row of resultentryentity, with base
 * quantities converted into the entry's unit and auxiliary unit. Successful shares are also cached
 * as JSON in the page cache under "quotaresult", and a label reports how many entries were split
 * into how many rows. A run that takes three seconds or more is reported as a business metric.
 */
package kd.scmc.pm.formplugin.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.utils.CommonUtils;

/**
 * 采购配额-采取配额.
 */
public class PurQuotaPushOrderPlugin extends AbstractFormPlugin {
    /**
     * Used only to log a failure while reporting the metric, so that failure never reaches the
     * user.
     */
    private static final Log log = LogFactory.getLog(PurQuotaPushOrderPlugin.class);
    private static final String ORG = "org";
    /**
     * Custom-parameter key for the list of selected purchase-application entry ids that bounds the
     * query below.
     */
    private static final String ENTRYID = "entryid";
    private static final String BD_MEASUREUNITS = "bd_measureunits";
    private static final String BD_MEASUREUNITS_ID = "id";
    private static final int ZERO = 0;

    /**
     * Runs after the new data exists, so biztime can already be read from the model. The entry
     * ids, quota pattern and quota scheme all come from the show parameter's custom parameters.
     * Any pattern other than "B" leaves the form as it was created.
     */
    @Override
    public void afterCreateNewData(final EventObject evt) {
        final IDataModel model = this.getModel();
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final List<Long> applyBillEntryId = (List<Long>) formShowParameter.getCustomParam(ENTRYID);
        final String quotaParam = (String) formShowParameter.getCustomParam("quotaPattern");
        if ("B".equals(quotaParam)) {
            final long startTime = System.currentTimeMillis();
            this.getView().setVisible(false, "quotasrcbillno", "quotasrcbillname", "quotatype");
            final Date bizDate = (Date) this.getModel().getValue("biztime");
            // biztime is turned into text once and reused for every row, so all entries are
            // matched against the same validity time.
            final SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final String bizTime = simpleFormat.format(bizDate);
            final Long quotaScheme = (Long) formShowParameter.getCustomParam("quotascheme");
            // The scheme's match keys decide which fields are queried and which are sent for each
            // row. Only org, material and validdate are acted on here.
            final Set<String> matchKeys =
                (Set<String>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "msbdQuotaService", "quotaQueryMatchKey",
                    quotaScheme);
            // With no match keys the method returns before the timing block, so the result entry
            // stays empty and no metric is recorded.
            if (matchKeys.size() == 0) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("未找到配额应用方案或者匹配条件为空。", "PurQuotaPushOrderPlugin_0",
                        "scmc-pm-formplugin"));
                return;
            }
            final QFilter qFilter = new QFilter("billentry.id", "in", applyBillEntryId);
            final Set<String> selectlistFields = new HashSet<>();
            // org is queried only when it is a match key. For the material key, materialmasterid
            // is queried because that is the value sent to the service.
            if (matchKeys.contains(ORG)) {
                selectlistFields.add(ORG);
            }
            if (matchKeys.contains("material")) {
                selectlistFields.add("billentry.material");
                selectlistFields.add("billentry.materialmasterid");
            }
            // The result rows show the material whatever the match keys are.
            Collections.addAll(selectlistFields, "id", "billno", "billentry.id", "billentry.seq", "billentry.material");
            // These quantity and unit fields are always needed: the base pair gives the open
            // quantity, and the unit ids drive the conversions when rows are filled.
            Collections.addAll(selectlistFields,
                "billentry.qty", "billentry.joinqty", "billentry.unit", "billentry.baseqty",
                    "billentry.joinbaseqty", "billentry.baseunit", "billentry.auxqty", "billentry.auxunit");
            // The set removes the duplicate billentry.material. Its iteration order does not
            // matter, since each field is later read by name.
            final String selectFields = selectlistFields.stream().collect(Collectors.joining(","));

            // Returns one row per matching entry, ordered by entry id, with the bill's id and
            // billno repeated on each entry row.
            final DynamicObjectCollection rows =
                QueryServiceHelper.query("pm_purapplybill", selectFields, new QFilter[] {qFilter}, "billentry.id");

            // With no rows nothing is filled and the label is not set, but the timing block below
            // still runs.
            if (!rows.isEmpty()) {
                final Integer dataNum = rows.size();
                final Map<String, Object> quotaCalParam = new HashMap<>(16);
                // The LinkedHashMap keeps query order. Each key is the entry id as text, which the
                // service echoes back as dataKey so results can be matched to rows.
                final Map<String, Map<String, Object>> dataInfos = new LinkedHashMap<>(16);

                for (final DynamicObject row : rows) {
                    final Map<String, Object> dataInfo = new HashMap<>(16);
                    if (matchKeys.contains(ORG)) {
                        dataInfo.put(ORG, row.get(ORG));
                    }
                    if (matchKeys.contains("material")) {
                        dataInfo.put("material", row.get("billentry.materialmasterid"));
                    }
                    // 入参增加validdate为biztime
                    if (matchKeys.contains("validdate")) {
                        dataInfo.put("validdate", bizTime);
                    }
                    // The quantity still open for quota is the base quantity minus the base
                    // quantity already joined; for example 100 minus 30 sends baseQty 70.
                    final BigDecimal quotaQty = row.getBigDecimal("billentry.baseqty").subtract(row.getBigDecimal("billentry.joinbaseqty"));
                    dataInfo.put("baseQty", quotaQty);
                    dataInfo.put("baseUnit", row.get("billentry.baseunit"));
                    dataInfos.put(row.get("billentry.id").toString(), dataInfo);
                }
                quotaCalParam.put("quotaSchemeID", quotaScheme);
                quotaCalParam.put("dataInfos", dataInfos);
                final Map<String, Object> quotaResult =
                    (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "msbdQuotaService",
                        "quotaCalculateService", quotaCalParam);
                final Boolean isSuccess = (Boolean) quotaResult.get("success");
                // A missing or false success flag counts as failure. A non-empty detail is put
                // into the message, otherwise a generic configuration hint is shown, and the
                // method returns before the timing block.
                if (isSuccess == null || !isSuccess) {
                    if (quotaResult.get("detail") != null && !quotaResult.get("detail").equals("")) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("所选数据%1$s", "PurQuotaPushOrderPlugin_1",
                            "scmc-pm-formplugin"), quotaResult.get("detail")));
                    } else {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请检查采购配额定义、配额应用方案配置，或者匹配条件的符合情况。",
                                "PurQuotaPushOrderPlugin_2", "scmc-pm-formplugin"));
                    }
                    return;
                }
                final List<Map<String, Object>> quotaRecordDetails =
                    (List<Map<String, Object>>) quotaResult.get("quotaRecordDetails");
                if (quotaRecordDetails != null) {
                    final Map<String, Map<String, Object>> customQuotaInfo = new HashMap<>();
                    // First pass over the details: it only collects each successful supplier share
                    // for the page cache and does not touch the model.
                    for (int n = 0; n < quotaRecordDetails.size(); n++) {
                        final Map<String, Object> recordDetail = quotaRecordDetails.get(n);
                        // Skips null details, details not marked dataSuccess, and details without
                        // a dataKey, since the cache key cannot be formed without one.
                        if (!CommonUtils.isNull(recordDetail) && recordDetail.get("dataSuccess") != null
                            && (Boolean) recordDetail.get("dataSuccess") && recordDetail.get("dataKey") != null) {
                            final String dataKey = recordDetail.get("dataKey").toString();
                            final Map<Integer, List<Map<String, Object>>> quotaInfos =
                                (Map<Integer, List<Map<String, Object>>>) recordDetail.get("quotaCalculateResultInfos");
                            if (quotaInfos != null) {
                                // Supply ranks are read as Integer keys 1 through 98. A missing or
                                // empty rank is skipped, so gaps between ranks are allowed.
                                for (int m = 1; m < 99; m++) {
                                    final List<Map<String, Object>> quotaedInfoLst = quotaInfos.get(m);
                                    if (quotaedInfoLst != null && !quotaedInfoLst.isEmpty()) {
                                        for (int i = 0; i < quotaedInfoLst.size(); i++) {
                                            if (quotaedInfoLst.get(i) != null && quotaedInfoLst.get(i).size() != 0
                                                && quotaedInfoLst.get(i).get("purquotaentryid") != null) {
                                                final String purquotaentryid =
                                                    quotaedInfoLst.get(i).get("purquotaentryid").toString();
                                                // The key joins the entry id and the quota entry id,
                                                // for example "1001&&2002". A repeated pair keeps
                                                // the last share read.
                                                customQuotaInfo.put(dataKey + "&&" + purquotaentryid, quotaedInfoLst.get(i));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (customQuotaInfo != null && customQuotaInfo.size() > 0) {
                        // The cache entry is written only when at least one share was collected;
                        // otherwise any earlier "quotaresult" value is left as it was.
                        this.getPageCache().put("quotaresult", SerializationUtils.toJsonString(customQuotaInfo));
                    }
                    // 取得折算前后所需的批量单位
                    final HashSet<Long> unitColl = new HashSet<>(rows.size());
                    // Maps each entry id to its bill id so that each result row can record its
                    // source bill.
                    final Map<Long, Long> idMap = new HashMap<>(rows.size());
                    for (final DynamicObject row : rows) {
                        final Long unitId = row.getLong("billentry.unit");
                        final Long baseUnitId = row.getLong("billentry.baseunit");
                        final Long auxUnitId = row.getLong("billentry.auxunit");
                        unitColl.add(unitId);
                        unitColl.add(baseUnitId);
                        // The auxiliary unit is optional; a null or zero id is left out of the
                        // load.
                        if (auxUnitId != null && auxUnitId != 0L) {
                            unitColl.add(auxUnitId);
                        }
                        final Long entryId = row.getLong("billentry.id");
                        final Long billId = row.getLong("id");
                        idMap.put(entryId, billId);
                    }
                    final QFilter unitFilter = new QFilter(BD_MEASUREUNITS_ID, "in", unitColl);
                    // 批量加载计量单位
                    final Map<Object, DynamicObject> units =
                        BusinessDataServiceHelper.loadFromCache(BD_MEASUREUNITS, new QFilter[] {unitFilter});
                    // rowId counts the result rows created so far and is the index each setValue
                    // writes to, which assumes resultentryentity starts with no rows.
                    int rowId = 0;
                    for (final DynamicObject rowData : rows) {
                        // Second pass, over rows times details. An entry with no successful detail
                        // whose dataKey equals its id adds no result rows.
                        for (int n = 0; n < quotaRecordDetails.size(); n++) {
                            final Map<String, Object> recordDetail = quotaRecordDetails.get(n);
                            if (recordDetail.get("dataSuccess") != null && (Boolean) recordDetail.get("dataSuccess")
                                && rowData.getString("billentry.id").equals(recordDetail.get("dataKey").toString())) {
                                final Map<Integer, List<Map<String, Object>>> quotaInfos =
                                    (Map<Integer, List<Map<String, Object>>>) recordDetail.get("quotaCalculateResultInfos");
                                if (quotaInfos != null) {
                                    // Ranks 1 through 998 are scanned here, and every share list
                                    // found is appended in rank order.
                                    for (int m = 1; m < 999; m++) {
                                        final List<Map<String, Object>> quotaedInfoLst = quotaInfos.get(m);
                                        if (quotaedInfoLst != null) {
                                            // The rows for a whole rank are created up front and
                                            // then filled in order. For example, two suppliers at
                                            // rank 1 and one at rank 2 give rows 0 and 1 with
                                            // supplyrank 1 and row 2 with supplyrank 2.
                                            model.batchCreateNewEntryRow("resultentryentity", quotaedInfoLst.size());
                                            final BigDecimal qtyZero = BigDecimal.ZERO;
                                            for (int i = 0; i < quotaedInfoLst.size(); i++) {
                                                // A missing max, min or package quantity is taken as
                                                // zero, so conversion and the batch count never
                                                // receive null.
                                                final BigDecimal maxBaseQty = new BigDecimal(
                                                    quotaedInfoLst.get(i).get("maxBaseQty") != null
                                                        ? quotaedInfoLst.get(i).get("maxBaseQty").toString()
                                                        : qtyZero.toString());

                                                final BigDecimal minBaseQty = new BigDecimal(
                                                    quotaedInfoLst.get(i).get("minBaseQty") != null
                                                        ? quotaedInfoLst.get(i).get("minBaseQty").toString()
                                                        : qtyZero.toString());
                                                final BigDecimal packageBaseQty = new BigDecimal(
                                                    quotaedInfoLst.get(i).get("packageBaseQty") != null
                                                        ? quotaedInfoLst.get(i).get("packageBaseQty").toString()
                                                        : qtyZero.toString());

                                                // supplyrank stores the rank key m under which this
                                                // share was returned.
                                                model.setValue("supplyrank", m, rowId);
                                                model.setValue("resultmaterial",
                                                    rowData.getLong("billentry.material"), rowId);
                                                model.setValue("resultsupplier", quotaedInfoLst.get(i).get("supplier"), rowId);
                                                model.setValue("quotarate", quotaedInfoLst.get(i).get("quotarate"), rowId);
                                                // 配额数量
                                                final BigDecimal allotbaseqty =
                                                    new BigDecimal(quotaedInfoLst.get(i).get("quotaedBaseQty") != null
                                                        ? quotaedInfoLst.get(i).get("quotaedBaseQty").toString()
                                                        : qtyZero.toString());

                                                // 基本单位数量
                                                final BigDecimal baseQty =
                                                    new BigDecimal(quotaedInfoLst.get(i).get("srcAdjustBaseQty") != null
                                                        ? quotaedInfoLst.get(i).get("srcAdjustBaseQty").toString()
                                                        : qtyZero.toString());
                                                // Units come from the map loaded above. An entry
                                                // with no auxiliary unit gets null here.
                                                final DynamicObject baseUnit = units.get(rowData.getLong("billentry.baseunit"));
                                                final DynamicObject unit = units.get(rowData.getLong("billentry.unit"));
                                                final DynamicObject auxUnit = units.get(rowData.getLong("billentry.auxunit"));
                                                // Unit quantities are converted only when the share
                                                // carries a material id. Without one those fields
                                                // keep their defaults, while the base quantity and
                                                // units below are still set.
                                                if (quotaedInfoLst.get(i).get("material") != null) {
                                                    final Long materialID =
                                                        Long.valueOf(quotaedInfoLst.get(i).get("material").toString());
                                                    // 单据数量
                                                    final BigDecimal qty = BillQtyAndUnitHelper.getDesQtyConv(materialID, baseUnit,
                                                        baseQty, unit);
                                                    // 配额数量
                                                    final BigDecimal allotqty = BillQtyAndUnitHelper.getDesQtyConv(materialID,
                                                        baseUnit, allotbaseqty, unit);
                                                    // 辅助数量
                                                    final BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv(materialID,
                                                        baseUnit, baseQty, auxUnit);
                                                    // 最大数量
                                                    final BigDecimal maxQty = BillQtyAndUnitHelper.getDesQtyConv(materialID,
                                                        baseUnit, maxBaseQty, unit);
                                                    // 最小数量
                                                    final BigDecimal minQty = BillQtyAndUnitHelper.getDesQtyConv(materialID,
                                                        baseUnit, minBaseQty, unit);
                                                    // 包装数量
                                                    final BigDecimal packageQty = BillQtyAndUnitHelper.getDesQtyConv(materialID,
                                                        baseUnit, packageBaseQty, unit);
                                                    // quotaqty is converted from srcAdjustBaseQty and
                                                    // allotqty from quotaedBaseQty, both from the base
                                                    // unit into the entry's unit.
                                                    model.setValue("quotaqty", qty, rowId);
                                                    model.setValue("allotqty", allotqty, rowId);
                                                    model.setValue("auxqty", auxQty, rowId);
                                                    model.setValue("maxbillqty", maxQty, rowId);
                                                    model.setValue("minbillqty", minQty, rowId);
                                                    model.setValue("packingqty", packageQty, rowId);
                                                    // The batch count is derived from the package
                                                    // quantity converted into the entry's unit, not from
                                                    // the base value.
                                                    model.setValue("packagebatchqty", calPackageBatchQty(packageQty), rowId);
                                                }
                                                model.setValue("baseqty", baseQty, rowId);
                                                model.setValue("baseunit", baseUnit, rowId);
                                                model.setValue("resultunit", unit, rowId);
                                                model.setValue("auxunit", auxUnit, rowId);
                                                // The quota is loaded from cache once for each
                                                // result row, by the quotaId of that share.
                                                final DynamicObject purQuota =
                                                    BusinessDataServiceHelper.loadSingleFromCache("pm_purquota",
                                                        new QFilter[] {new QFilter("id", "in",
                                                            quotaedInfoLst.get(i).get("quotaId"))});
                                                model.setValue("purquotanum", purQuota, rowId);
                                                // The calculation rule id comes from the detail, so
                                                // every share of one entry gets the same rule.
                                                final DynamicObject quotacalrule =
                                                    BusinessDataServiceHelper.loadSingleFromCache("msbd_quotacalrule",
                                                        new QFilter[] {new QFilter("id", "in", recordDetail.get("quotaCalRuleID"))});
                                                model.setValue("quotacalrule", quotacalrule, rowId);
                                                model.setValue("srcbillentryid",
                                                    rowData.getLong("billentry.id"), rowId);
                                                // srcbillid is taken from the map built earlier,
                                                // keyed by this row's entry id.
                                                model.setValue("srcbillid", idMap.get(rowData.get("billentry.id")), rowId);
                                                model.setValue("purquotaentryid", quotaedInfoLst.get(i).get("purquotaentryid"),
                                                    rowId);
                                                rowId += 1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The first count is the number of queried entries, the second is the size of
                    // the detail list returned by the service, and the third is the number of
                    // result rows created.
                    final String result = String.format(
                        ResManager.loadKDString("按照配额计算，选中的%1$s行采购申请单分录中有%2$s行被拆分为%3$s行。",
                            "PurQuotaPushOrderPlugin_3", "scmc-pm-formplugin"),
                        dataNum, quotaRecordDetails.size(), rowId);
                    final Label labelAp = this.getView().getControl("labelap");
                    labelAp.setText(result);
                }
            }
            // 耗时达到3秒时上报采购配额计算的可观测指标
            try {
                // Time is measured from the start of the pattern-B branch, so it covers the
                // match-key query, both service calls and the filling of rows.
                final long costTime = System.currentTimeMillis() - startTime;
                if (costTime >= 3000) {
                    final Map<String, String> labels = new HashMap<>();
                    labels.put("quotaScheme", String.valueOf(quotaScheme));
                    labels.put("dataCount", String.valueOf(rows.size()));
                    labels.put("cost", String.valueOf(costTime));
                    // The metric value is the elapsed time in milliseconds, labelled with the
                    // scheme id, the row count and the cost.
                    BizMetricsServiceHelper.bizMetrics("pm_purquota_cal", TimeServiceHelper.now(), labels, costTime);
                }
            } catch (Exception e) {
                // 打印上报错误日志，不影响主流程
                log.error("采购配额计算可观测指标上报异常", e);
            }
        }
    }

    /**
     * Turns a package quantity into a whole number of packages: any value strictly between 0 and 1
     * gives 1, and every other value is truncated toward zero. For example, 0.4 gives 1, 2.7 gives
     * 2 and 0 gives 0. A value that is not a BigDecimal, such as null, gives 0.
     */
    private long calPackageBatchQty(final Object newValue) {
        long packQtyLong = 0L;
        if (newValue instanceof BigDecimal) {
            final BigDecimal packingQty = (BigDecimal) newValue;
            // Without this case, a fraction of one package would truncate to 0 packages even
            // though some quantity is needed.
            if (packingQty.compareTo(BigDecimal.ZERO) > 0 && packingQty.compareTo(BigDecimal.ONE) < 0) {
                packQtyLong = 1L;
            } else {
                packQtyLong = packingQty.setScale(0, RoundingMode.DOWN).longValue();
            }
        }
        return packQtyLong;
    }
}
