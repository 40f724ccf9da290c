/*
 * Tags a batch of incoming bill data as a file import or an API call in the page cache, and brings
 * API-style values into the import's map shape. billCreTypeFlag inspects the first bill, searching
 * into entry lists, and stores the type under CACHE_KEY. Later hooks read that text back and ask
 * isImport, isAPI or isSkip. format4ImportAndApi converts one value at a time and returns null
 * when it cannot choose a property.
 */
package kd.scmc.pm.business.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * Creation type of a batch of bills filled by the import hooks, kept in the page cache under
 * "billcretype": "1" for a file import, "2" for an API call. A file import gives every base data
 * value as {"importprop": "number", "number": "..."}; an API call gives it without importprop,
 * as {"number": "..."}, {"id": 1}, a number text or an id.
 */
public class BillImportHelper {

    /**
     * Holds IMPORT or API; billCreTypeFlag writes it and the hooks read it back through the page
     * cache.
     */
    public static final String CACHE_KEY = "billcretype";

    /** 文件导入 */
    public static final String IMPORT = "1";

    /** API调用 */
    public static final String API = "2";

    private static final String IMPORT_PROP = "importprop";

    private static final String SOURCE_DATA = "sourceData";

    /**
     * Records in the page cache whether the batch comes from a file import or an API call, judged
     * on the first bill: a base data value carrying importprop (in the header or in an entry row)
     * marks a file import, anything else an API call. An empty batch records nothing.
     */
    public static void billCreTypeFlag(IPageCache pageCache, List<Map<String, Object>> sourceDataList) {
        // A null cache or an empty batch leaves any earlier flag in place.
        if (pageCache == null || sourceDataList == null || sourceDataList.isEmpty()) {
            return;
        }
        // Only the first bill is inspected; the rest of the batch takes the same type.
        pageCache.put(CACHE_KEY, hasImportProp(sourceDataList.get(0)) ? IMPORT : API);
    }

    public static boolean isImport(String billCreType) {
        return IMPORT.equals(billCreType);
    }

    public static boolean isAPI(String billCreType) {
        return API.equals(billCreType);
    }

    /**
     * File-imported bills skip the field-by-field handling of the form: their amounts come in as imported. API
     * bills do not skip it.
     */
    public static boolean isSkip(String billCreType) {
        // Same as isImport, so a missing flag (null) never skips.
        return isImport(billCreType);
    }

    /**
     * Brings a source value to the shape the import hooks read: a base data value becomes a map
     * {"importprop": prop, prop: value} (a map that already names importprop is returned as it is;
     * otherwise the prop is "number", "id" or "name", whichever the map holds first in that order,
     * or its only key; a text is a number, a whole number an id); an entry list becomes
     * {"sourceData": list}, holding the very list so that edits to its rows reach the import.
     * Null stays null.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> format4ImportAndApi(Object value) {
        if (value == null) {
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        if (value instanceof List) {
            result.put(SOURCE_DATA, value);
            return result;
        }
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            // A map already in import shape, or a wrapped entry list, is returned as the same
            // instance, unchanged.
            if (map.containsKey(IMPORT_PROP) || map.containsKey(SOURCE_DATA)) {
                return map;
            }
            String prop = null;
            // Number takes precedence: {"id": 5, "number": "A1"} becomes {"importprop": "number",
            // "number": "A1"}.
            for (String key : new String[]{"number", "id", "name"}) {
                if (map.containsKey(key)) {
                    prop = key;
                    break;
                }
            }
            // A single other key becomes the prop: {"code": "X"} gives {"importprop": "code",
            // "code": "X"}.
            if (prop == null && map.size() == 1) {
                prop = map.keySet().iterator().next();
            }
            if (prop == null) {
                // Several keys, none of them number, id or name, leave no property to choose.
                return null;
            }
            result.put(IMPORT_PROP, prop);
            result.put(prop, map.get(prop));
            return result;
        }
        if (value instanceof Number) {
            result.put(IMPORT_PROP, "id");
            // Any Number is cut to a long, so 12.7 gives id 12.
            result.put("id", ((Number) value).longValue());
            return result;
        }
        result.put(IMPORT_PROP, "number");
        // Any other value is read as a number text through toString.
        result.put("number", value.toString());
        return result;
    }

    @SuppressWarnings("unchecked")
    private static boolean hasImportProp(Map<String, Object> billData) {
        if (billData == null) {
            return false;
        }
        // Only direct values and the rows of list values are searched; the values inside a nested
        // map are not.
        for (Object value : billData.values()) {
            if (value instanceof Map && ((Map<String, Object>) value).containsKey(IMPORT_PROP)) {
                return true;
            }
            if (value instanceof List) {
                for (Object row : (List<Object>) value) {
                    // The search recurses, so a list held inside an entry row is checked as well.
                    if (row instanceof Map && hasImportProp((Map<String, Object>) row)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
