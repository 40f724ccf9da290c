/* Stand-in for the platform's database: an in-memory store of whole objects, loaded from a JSON data file. */
package kd.bos.orm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;

public class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();

    private static long sequence = 100000L;

    private DataStore() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    /** Adds every object of a data file: a JSON object of entity name to an array of objects. */
    public static void load(Path file) throws IOException {
        loadJson(JSON.parseObject(Files.readString(file, StandardCharsets.UTF_8)));
    }

    public static synchronized void loadJson(JSONObject data) {
        for (String entity : data.keySet()) {
            JSONArray rows = data.getJSONArray(entity);
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject obj = fromJson(type, rows.getJSONObject(i));
                obj.getDataEntityState().setFromDatabase(true);
                table(entity).put(key(obj.getPkValue()), obj);
            }
        }
    }

    /** Builds an object of the type from its JSON form: basedata by primary key, entries as arrays. */
    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (String key : json.keySet()) {
            DynamicProperty property = type.getProperty(key);
            if (property == null) {
                throw new IllegalArgumentException("No property '" + key + "' on " + type.getName());
            }
            Object value = json.get(key);
            if (property.isCollection()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.size(); i++) {
                    Object item = array.get(i);
                    if ("mulbasedata".equals(property.getType()) && !(item instanceof JSONObject)) {
                        rows.addNew().set("fbasedataid", item);
                    } else {
                        rows.add(fromJson(property.getItemType(), (JSONObject) item));
                    }
                }
            } else {
                obj.set(key, value);
            }
        }
        return obj;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The stored object of the entity with that primary key, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        if (pk == null) {
            return null;
        }
        return table(entity).get(key(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk));
    }

    /** Numeric keys as Long, others (entity names) as text. */
    private static Object key(Object pk) {
        String text = pk.toString();
        return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
    }

    /** Every stored object of the entity, in the order stored. */
    public static synchronized Collection<DynamicObject> all(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized long nextId() {
        return ++sequence;
    }

    /** Stores a copy of the object, giving it and its entry rows primary keys where they have none. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        DynamicObject copy = OrmUtils.clone(obj, false, false);
        copy.getDataEntityState().setFromDatabase(true);
        obj.getDataEntityState().setFromDatabase(true);
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), copy);
    }

    private static void assignIds(DynamicObject obj) {
        if (Long.valueOf(0L).equals(obj.getPkValue())) {
            obj.set("id", nextId());
        }
        for (DynamicProperty property : obj.getDataEntityType().getProperties()) {
            if ("entry".equals(property.getType())) {
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }
}
