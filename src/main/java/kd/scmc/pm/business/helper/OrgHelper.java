/*
 * Answers org questions for purchase bills: which orgs may be chosen, which orgs a relation links
 * to an org, and which accounting or company org an org falls under. getOrgRelation and getToOrg
 * share queryRelations, which filters by the org side plus an optional type and view.
 * beforeF7EntrySettleOrg combines a relation list with the org's own settlement org, found by
 * walking up the parent chain in getCompanyByOrg. That org id is cached in the page cache, so the
 * walk runs once per purchase org and page.
 */
package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Orgs (bos_org) and their business relations. A relation (bos_orgrelation) of a relation type
 * (relationtype, e.g. "10") links a from-org to a to-org acting in a view (viewtype of the to-org,
 * e.g. "05" settlement, "08" payment); one of the to-orgs of a from-org may be the default.
 */
public class OrgHelper {

    private static final String ORG = "bos_org";

    private static final String ORG_RELATION = "bos_orgrelation";

    /** Direction of getOrgRelation: the given org is the relation's from-org. */
    private static final String FROM_ORG = "fromorg";

    /** Org view type of purchasing, and the bos_org flag that gives an org that function. */
    private static final String VIEW_PURCHASE = "02";

    /**
     * Ids of the orgs the bill can be made for in the org view: the orgs carrying that view's
     * function (view "02" purchase: fispurchase); all orgs for another view.
     */
    public static List<Long> getHasPermissionOrg(String entityNumber, String viewType) {
        // QFilter.of("1=1") is an always-true condition, so for any view but purchase every org in
        // bos_org is returned.
        QFilter filter = VIEW_PURCHASE.equals(viewType) ? new QFilter("fispurchase", "=", Boolean.TRUE) : QFilter.of("1=1");
        DynamicObjectCollection rows = QueryServiceHelper.query(ORG, "id", new QFilter[]{filter});
        List<Long> orgIds = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            orgIds.add(row.getLong("id"));
        }
        return orgIds;
    }

    /**
     * The orgs related to the org by relations of the type whose related org acts in the view:
     * with direction "fromorg" the org is the from-org and the to-orgs are returned, with any other
     * direction the reverse. The map holds "orgId" (List of Long, in stored order, may be added to)
     * and "data" (List of maps with "orgId" and "isDefault"); both empty when nothing is related.
     */
    public static Map<String, Object> getOrgRelation(Long orgId, String relationType, String viewType, String direction) {
        List<Long> orgIds = new ArrayList<>();
        List<Map<String, Object>> data = new ArrayList<>();
        Map<String, Object> result = new HashMap<>(2);
        result.put("orgId", orgIds);
        result.put("data", data);
        if (orgId == null) {
            return result;
        }
        // Any direction other than exactly "fromorg", null included, takes the given org as the
        // to-org.
        boolean fromSide = FROM_ORG.equals(direction);
        String givenProp = fromSide ? "fromorg" : "toorg";
        String relatedProp = fromSide ? "toorg" : "fromorg";
        for (DynamicObject row : queryRelations(givenProp, orgId, relationType, viewType)) {
            long relatedId = row.getLong(relatedProp);
            // Duplicates are dropped by a linear search of the list, so the first relation read
            // for an org decides its isDefault flag.
            if (relatedId == 0L || orgIds.contains(relatedId)) {
                continue;
            }
            orgIds.add(relatedId);
            Map<String, Object> detail = new HashMap<>(2);
            detail.put("orgId", relatedId);
            detail.put("isDefault", row.getBoolean("isdefault"));
            data.add(detail);
        }
        return result;
    }

    /**
     * The to-org that the from-org is related to by the relation type in the view: the default
     * one when isDefault, otherwise the default one or else the first; null when there is none.
     */
    public static Long getToOrg(String relationType, String viewType, Long fromOrgId, boolean isDefault) {
        if (fromOrgId == null) {
            return null;
        }
        Long first = null;
        for (DynamicObject row : queryRelations("fromorg", fromOrgId, relationType, viewType)) {
            long toOrgId = row.getLong("toorg");
            if (toOrgId == 0L) {
                continue;
            }
            // Returns at the first default row in query order, so when several are marked default
            // the first one read wins.
            if (row.getBoolean("isdefault")) {
                return toOrgId;
            }
            if (first == null) {
                first = toOrgId;
            }
        }
        // With isDefault true, relations that have no default give null even when non-default
        // to-orgs exist.
        return isDefault ? null : first;
    }

    /**
     * The company an org belongs to: the org itself or its nearest ancestor (parent) that is an
     * accounting org (fisaccounting) when isAccounting, and a company (fiscompany) when isCompany.
     * The map holds "id" and "number"; null when no org up the tree qualifies.
     */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean isCompany, Boolean isAccounting) {
        Set<Long> visited = new HashSet<>();
        Long currentId = orgId;
        // visited stops the walk if the parent chain loops, and a null or 0 parent ends it at the
        // root.
        while (currentId != null && currentId != 0L && visited.add(currentId)) {
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(currentId, ORG);
            // An id that does not load ends the search with null; no other org is tried.
            if (org == null) {
                return null;
            }
            // A null or FALSE flag sets no requirement, so with both flags off the org itself is
            // returned. Example: a department whose parent is an accounting org gives that parent
            // when isAccounting is TRUE.
            boolean accountingOk = !Boolean.TRUE.equals(isAccounting) || org.getBoolean("fisaccounting");
            boolean companyOk = !Boolean.TRUE.equals(isCompany) || org.getBoolean("fiscompany");
            if (accountingOk && companyOk) {
                Map<String, Object> company = new HashMap<>(2);
                company.put("id", org.getPkValue());
                company.put("number", org.getString("number"));
                return company;
            }
            currentId = org.getLong("parent");
        }
        return null;
    }

    /**
     * Limits the row settlement org F7 to the settlement orgs related to the purchase org
     * (relation "10", view "05") and the purchase org's own settlement org; to accounting orgs
     * when there are none. The own settlement org is kept in the page cache under
     * "orgId&settleorg" ("" for none), as the order plugin keeps it.
     */
    @SuppressWarnings("unchecked")
    public static void beforeF7EntrySettleOrg(ListShowParameter showParameter, DynamicObject org, IPageCache pageCache) {
        if (showParameter == null || org == null || org.getPkValue() == null) {
            return;
        }
        Long orgId = (Long) org.getPkValue();
        // The list is copied, so adding the own settlement org leaves the list inside the relation
        // map unchanged.
        List<Long> orgIds = new ArrayList<>((List<Long>) getOrgRelation(orgId, "10", "05", FROM_ORG).get("orgId"));
        Long settleOrgId = getSettleOrg(orgId, pageCache);
        // The own settlement org is added at most once, after the related ones.
        if (settleOrgId != null && !orgIds.contains(settleOrgId)) {
            orgIds.add(settleOrgId);
        }
        // With no relation and no own settlement org, the F7 falls back to all accounting orgs
        // instead of showing none.
        QFilter filter = orgIds.isEmpty() ? new QFilter("fisaccounting", "=", Boolean.TRUE) : new QFilter("id", "in", orgIds);
        // The filter is added to the list's existing filters, so it narrows whatever the caller
        // already set.
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    private static Long getSettleOrg(Long orgId, IPageCache pageCache) {
        String cacheKey = orgId + "&settleorg";
        String cached = pageCache == null ? null : pageCache.get(cacheKey);
        if (cached != null) {
            // An empty cached string records a search that found nothing, so the search is not
            // repeated. A non-blank value is parsed as the org id.
            return StringUtils.isNotBlank(cached) ? Long.valueOf(cached) : null;
        }
        // The settlement org is the org itself, or its nearest ancestor, that is an accounting
        // org; the company flag is not required.
        Map<String, Object> company = getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
        Long settleOrgId = company == null ? null : (Long) company.get("id");
        if (pageCache != null) {
            pageCache.put(cacheKey, settleOrgId == null ? "" : settleOrgId.toString());
        }
        return settleOrgId;
    }

    /**
     * A null relation type or view leaves that condition out, so relations of every type or view
     * match.
     */
    private static DynamicObjectCollection queryRelations(String orgProp, Long orgId, String relationType, String viewType) {
        QFilter filter = new QFilter(orgProp + ".id", "=", orgId);
        if (relationType != null) {
            filter.and(new QFilter("relationtype", "=", relationType));
        }
        if (viewType != null) {
            filter.and(new QFilter("viewtype", "=", viewType));
        }
        return QueryServiceHelper.query(ORG_RELATION, "fromorg,toorg,isdefault", new QFilter[]{filter});
    }
}
