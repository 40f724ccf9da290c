/* Stand-in for the platform's dynamic object: values typed by a schema, basedata held by reference, paths walked. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    private final DataEntityState state = new DataEntityState();

    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || idAlias(name) != null;
    }

    /** "material_id" names the primary key of the basedata property "material". */
    private DynamicProperty idAlias(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        DynamicProperty property = type.getProperty(name.substring(0, name.length() - 3));
        return property != null && property.isBasedata() ? property : null;
    }

    public Object getPkValue() {
        return values.containsKey("id") ? values.get("id") : 0L;
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("No property '" + name + "' on " + type.getName());
        }
        return property;
    }

    public Object get(String name) {
        DynamicProperty alias = type.getProperty(name) == null ? idAlias(name) : null;
        if (alias != null) {
            Object value = get(alias.getName());
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        if (!containsProperty(name) && name.indexOf('.') > 0) {
            int dot = name.indexOf('.');
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        DynamicProperty property = property(name);
        Object value = values.get(name);
        if (property.isCollection() && value == null) {
            value = new DynamicObjectCollection(property.getItemType(), this);
            values.put(name, value);
        } else if (property.isBasedata() && value != null && !(value instanceof DynamicObject)) {
            value = DataStore.find(baseEntity(property), value);
        } else if (value == null) {
            value = defaultValue(property.getType());
        }
        return value;
    }

    /** The referenced entity: fixed, or for an item-class property the value of the field that names it. */
    private String baseEntity(DynamicProperty property) {
        return "itemclass".equals(property.getType()) ? getString(property.getBaseEntityId()) : property.getBaseEntityId();
    }

    /** What an unset or cleared field reads as: empty text, zero, false; basedata and dates stay null. */
    private static Object defaultValue(String type) {
        switch (type) {
            case "string":
                return "";
            case "decimal":
                return BigDecimal.ZERO;
            case "long":
                return 0L;
            case "int":
                return 0;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    public void set(String name, Object value) {
        DynamicProperty alias = type.getProperty(name) == null ? idAlias(name) : null;
        if (alias != null) {
            set(alias.getName(), value);
            return;
        }
        DynamicProperty property = property(name);
        Object converted = convert(property, value);
        if (converted instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) converted).setParent(this);
        }
        values.put(name, converted);
    }

    private static Object convert(DynamicProperty property, Object value) {
        if (value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return value;
        }
        String text = value.toString();
        switch (property.getType()) {
            case "decimal":
                return value instanceof BigDecimal ? value : text.isEmpty() ? null : new BigDecimal(text);
            case "long":
            case "basedata":
                if (text.isEmpty()) {
                    return null;
                }
                // a basedata key may be text (bos_entityobject is keyed by form id)
                return value instanceof Number ? Long.valueOf(((Number) value).longValue())
                        : "basedata".equals(property.getType()) && !text.matches("-?\\d+") ? text : Long.valueOf(text);
            case "int":
                return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(text);
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "date":
                return value instanceof Date ? value : parseDate(text);
            case "string":
                return text;
            default:
                return value;
        }
    }

    private static Date parseDate(String text) {
        if (text.matches("\\d+")) {
            return new Date(Long.parseLong(text));
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString())
                || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        // A new LocaleString is built from the text on each call, so nothing done to it reaches
        // the field, unlike the platform, whose multi-language field holds the LocaleString
        // itself.
        return new LocaleString(getString(name));
    }

    /** the raw stored value: basedata as it was given, by object or by primary key. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
