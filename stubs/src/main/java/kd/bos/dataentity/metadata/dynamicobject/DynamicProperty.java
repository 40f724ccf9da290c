/* Stand-in for the platform's dynamic property: one field of a schema, typed by its schema word. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicProperty {

    private final String name;

    /** string, decimal, long, int, boolean, date, basedata, itemclass, mulbasedata or entry. */
    private final String type;

    /** the referenced entity of a basedata property; the field naming it for an itemclass property. */
    private final String baseEntityId;

    private final DynamicObjectType parent;

    /** the row type of an entry or mulbasedata property. */
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String type, DynamicObjectType parent) {
        int colon = type.indexOf(':');
        this.name = name;
        this.type = colon < 0 ? type : type.substring(0, colon);
        this.baseEntityId = colon < 0 ? null : type.substring(colon + 1);
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** A reference to one object: of a fixed entity (basedata) or of the entity another field names (itemclass). */
    public boolean isBasedata() {
        return "basedata".equals(type) || "itemclass".equals(type);
    }

    public boolean isCollection() {
        return "entry".equals(type) || "mulbasedata".equals(type);
    }

    public Object getValueFast(DynamicObject obj) {
        return obj.get(name);
    }

    public void setValueFast(DynamicObject obj, Object value) {
        obj.set(name, value);
    }
}
