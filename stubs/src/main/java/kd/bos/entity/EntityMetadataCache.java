/* Stand-in for the platform's metadata cache: entity types read from the JSON schemas under schema/ on the classpath. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityMetadataCache {

    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    private EntityMetadataCache() {
    }

    public static synchronized DynamicObjectType getDataEntityType(String name) {
        DynamicObjectType type = TYPES.get(name);
        if (type == null) {
            JSONObject schema = readJson("schema/" + name + ".json");
            if (schema == null) {
                throw new IllegalArgumentException("No schema for entity " + name);
            }
            type = build(name, schema, false);
            TYPES.put(name, type);
        }
        return type;
    }

    /** Reads a JSON object from the classpath, or null when there is no such resource. */
    public static JSONObject readJson(String resource) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }

    private static DynamicObjectType build(String name, JSONObject schema, boolean entry) {
        DynamicObjectType type = new DynamicObjectType(name);
        JSONObject fields = schema.getJSONObject("fields");
        type.addProperty("id", fields != null && fields.containsKey("id") ? fields.getString("id") : "long");
        if (entry) {
            type.addProperty("seq", "int");
        }
        if (fields != null) {
            for (String key : fields.keySet()) {
                if (type.getProperty(key) != null) {
                    continue;
                }
                String fieldType = fields.getString(key);
                DynamicProperty property = type.addProperty(key, fieldType);
                if ("mulbasedata".equals(property.getType())) {
                    DynamicObjectType rowType = new DynamicObjectType(key);
                    rowType.addProperty("id", "long");
                    rowType.addProperty("fbasedataid", "basedata:" + property.getBaseEntityId());
                    property.setItemType(rowType);
                }
            }
        }
        JSONObject entries = schema.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                type.addProperty(key, "entry").setItemType(build(key, entries.getJSONObject(key), true));
            }
        }
        return type;
    }
}
