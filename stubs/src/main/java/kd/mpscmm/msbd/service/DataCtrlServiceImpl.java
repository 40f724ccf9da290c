/*
 * Replacement of the other app's (msbd) data control service "DataCtrlService", reached through
 * DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "DataCtrlService", ...), written from its caller
 * PurOrderBillPlugin (material F7 with material control on): the materials an org may buy, read from the
 * enabled material control records (msbd_datactrl) of the bill's org.
 */
package kd.mpscmm.msbd.service;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataCtrlServiceImpl {

    /**
     * The filter for the F7 list of the bill field named by fieldPath (e.g. "billentry.material.masterid": the
     * list of billentry.material filtered on its "masterid"): that property in the materials (bd_material ids)
     * of the enabled msbd_datactrl records of the bill's org whose billentity is empty or the given entity.
     * No org gives null (no control); an org without records gives a filter that lets no material through.
     */
    public QFilter getQfilter(DynamicObject bill, String entity, String fieldPath) {
        DynamicObject org = bill.getDynamicObject("org");
        if (org == null) {
            return null;
        }
        Set<Object> materialIds = new LinkedHashSet<>();
        DynamicObjectCollection rows = QueryServiceHelper.query("msbd_datactrl", "id,billentity,entryentity.material",
                new QFilter[]{new QFilter("org", "=", org.getPkValue()), new QFilter("enable", "=", Boolean.TRUE)});
        for (DynamicObject row : rows) {
            String billEntity = row.getString("billentity");
            long materialId = row.getLong("entryentity.material");
            if ((billEntity == null || billEntity.isEmpty() || billEntity.equals(entity)) && materialId != 0L) {
                materialIds.add(materialId);
            }
        }
        return new QFilter(listProperty(bill, fieldPath), "in", materialIds);
    }

    /** The part of the path after the bill field itself (entry field when the path starts with an entry). */
    private static String listProperty(DynamicObject bill, String fieldPath) {
        String[] segments = fieldPath.split("\\.");
        int skip = bill.containsProperty(segments[0]) && bill.get(segments[0]) instanceof DynamicObjectCollection ? 2 : 1;
        return segments.length > skip ? String.join(".", Arrays.copyOfRange(segments, skip, segments.length)) : "id";
    }
}
