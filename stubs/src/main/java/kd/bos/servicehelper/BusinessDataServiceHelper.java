/* Stand-in for the platform's business data service: whole objects loaded from the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** Copies of the stored objects that pass every filter; the select list is accepted and whole objects given. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : DataStore.all(entity)) {
            if (QFilter.testAll(filters, path -> QFilter.values(obj, path))) {
                result.add(copy(obj));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return copy(DataStore.find(entity, pk));
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] objs = load(entity, selectFields, filters);
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * This stub keeps no cache: each call reads the store again and gives a fresh copy, so
     * changing one result never shows in a later call. The platform's cached load, by contrast,
     * serves objects it keeps in its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    /**
     * The select list is ignored and the whole object is copied.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    /** The matching objects keyed by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, selectFields, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    private static DynamicObject copy(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        DynamicObject copy = OrmUtils.clone(obj, false, false);
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }
}
