/*
 * Looks up an org's base currency and exchange rate table from bos_org, and finds the rate between
 * two currencies in a table. getExRateMap first reads the table's quotation, then searches rate
 * rows from source to target. Failing that, it searches target to source and flips the quotation,
 * in both cases taking the newest non-zero row not later than the date. Every call queries the
 * database; only the currency object comes through loadSingleFromCache.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.enums.ExchangeTypeEnum;

/**
 * Currencies and exchange rates from the stored base data: an org's base currency and exchange rate
 * table (bos_org basecurrency, exratetable), the rates of a table (bd_exrate_tree: one unit of orgcur
 * is excval units of cur from effectdate on, quoted as the table's exchangetype says) and the
 * currencies themselves (bd_currency).
 */
public class CurrencyHelper {

    private static final String ORG = "bos_org";

    private static final String CURRENCY = "bd_currency";

    private static final String EXRATE_TABLE = "bd_exratetable";

    private static final String EXRATE = "bd_exrate_tree";

    /** The org's base currency (a bd_currency object), or null when the org or its currency is missing. */
    public static DynamicObject getCurrency(Long orgId) {
        Map<String, Long> currencyMap = getCurrencyAndExRateTable(orgId);
        // A map whose currency entry is null (only a rate table set) also gives null here, as does
        // a missing map.
        if (currencyMap == null || currencyMap.get("baseCurrencyID") == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(currencyMap.get("baseCurrencyID"), CURRENCY);
    }

    /**
     * The org's base currency id under "baseCurrencyID" and its exchange rate table id under
     * "exchangeRateTableID" (each null when the org has none); null when the org is not found or has
     * neither.
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        if (orgId == null) {
            return null;
        }
        DynamicObject org = QueryServiceHelper.queryOne(ORG, "basecurrency,exratetable",
                new QFilter("id", "=", orgId).toArray());
        if (org == null) {
            return null;
        }
        // toId accepts either a loaded reference object or a raw id, and maps both null and 0 to
        // null, so an unset reference reads as absent.
        Long currencyId = toId(org.get("basecurrency"));
        Long exRateTableId = toId(org.get("exratetable"));
        if (currencyId == null && exRateTableId == null) {
            return null;
        }
        Map<String, Long> result = new HashMap<>(4);
        result.put("baseCurrencyID", currencyId);
        result.put("exchangeRateTableID", exRateTableId);
        return result;
    }

    /**
     * The rate converting an amount in the source currency into the target currency, from the rate
     * table on the date (today when none): "exchangerate" (BigDecimal) and "exchangetype" (an
     * ExchangeTypeEnum value; with an indirect rate the amount is divided by the rate). The same
     * currency gives 1, direct. The latest rate row effective on the date for source to target is
     * used, quoted as the table says; without one, the latest row for target to source is used with
     * the opposite quotation. When neither exists the rate is 0 and the type is the table's.
     */
    public static Map<String, Object> getExRateMap(Long srcCurrencyId, Long tarCurrencyId, Long exRateTableId, Date date) {
        Map<String, Object> result = new HashMap<>(4);
        // This is checked before any query, so identical currencies need neither a table nor a
        // date. A null source never counts as the same currency, even with a null target.
        if (srcCurrencyId != null && srcCurrencyId.equals(tarCurrencyId)) {
            result.put("exchangerate", BigDecimal.ONE);
            result.put("exchangetype", ExchangeTypeEnum.DIRECT.getValue());
            return result;
        }
        // The defaults are written first, so every early return below carries rate 0 and the
        // table's quotation.
        String tableType = tableExchangeType(exRateTableId);
        result.put("exchangerate", BigDecimal.ZERO);
        result.put("exchangetype", tableType);
        if (srcCurrencyId == null || tarCurrencyId == null || exRateTableId == null) {
            return result;
        }
        Date rateDate = date == null ? new Date() : date;
        BigDecimal rate = latestRate(exRateTableId, srcCurrencyId, tarCurrencyId, rateDate);
        if (rate != null) {
            result.put("exchangerate", rate);
            return result;
        }
        // Reverse lookup: a row quoting one unit of target in the source currency gives the same
        // rate with the other quotation. Example: in a direct table with no source-to-target row,
        // a target-to-source row with excval 7 gives rate 7 marked indirect. An amount in the
        // source currency is then divided by 7.
        rate = latestRate(exRateTableId, tarCurrencyId, srcCurrencyId, rateDate);
        if (rate != null) {
            result.put("exchangerate", rate);
            result.put("exchangetype", ExchangeTypeEnum.isIndirectRate(tableType)
                    ? ExchangeTypeEnum.DIRECT.getValue() : ExchangeTypeEnum.INDIRECT.getValue());
        }
        return result;
    }

    /** The quotation of the rate table; direct when the table or its type is missing. */
    private static String tableExchangeType(Long exRateTableId) {
        if (exRateTableId != null) {
            DynamicObject table = QueryServiceHelper.queryOne(EXRATE_TABLE, "exchangetype",
                    new QFilter("id", "=", exRateTableId).toArray());
            // Only an indirect type is recognised; any other or missing value falls back to
            // direct.
            if (table != null && ExchangeTypeEnum.isIndirectRate(table.getString("exchangetype"))) {
                return ExchangeTypeEnum.INDIRECT.getValue();
            }
        }
        return ExchangeTypeEnum.DIRECT.getValue();
    }

    /** The non-zero rate of the latest row from orgCur to cur effective on the date, or null. */
    private static BigDecimal latestRate(Long exRateTableId, Long orgCurId, Long curId, Date date) {
        QFilter filter = new QFilter("exctable.id", "=", exRateTableId);
        filter.and(new QFilter("orgcur.id", "=", orgCurId));
        filter.and(new QFilter("cur.id", "=", curId));
        // The <= condition includes rows taking effect on the date itself and leaves out rows not
        // yet in force.
        filter.and(new QFilter("effectdate", "<=", date));
        BigDecimal rate = null;
        Date rateDate = null;
        for (DynamicObject row : QueryServiceHelper.query(EXRATE, "excval,effectdate", filter.toArray())) {
            BigDecimal value = row.getBigDecimal("excval");
            Date effectDate = row.getDate("effectdate");
            // Zero or missing rates are skipped, so they can never be chosen as the latest row and
            // returned as if a rate were found.
            if (value == null || value.signum() == 0) {
                continue;
            }
            // The first usable row is taken whatever its date. A later row replaces it only when
            // its date is strictly later, so on equal dates the row read first stays, and a
            // dateless row wins only by coming first. Example: 6.9 from day 1 and 7.1 from day 5,
            // asked for day 7, give 7.1.
            if (rate == null || (effectDate != null && (rateDate == null || effectDate.after(rateDate)))) {
                rate = value;
                rateDate = effectDate;
            }
        }
        return rate;
    }

    private static Long toId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        // A non-numeric value makes parseLong throw NumberFormatException. Zero is the unset id of
        // a reference, so it maps to null.
        long id = Long.parseLong(value.toString());
        return id == 0L ? null : id;
    }
}
