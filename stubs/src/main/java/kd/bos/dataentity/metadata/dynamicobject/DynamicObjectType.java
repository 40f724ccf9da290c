/* Stand-in for the platform's dynamic object type: an entity, entry or query-row type read from a JSON schema. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DynamicProperty addProperty(String name, String type) {
        DynamicProperty property = new DynamicProperty(name, type, this);
        properties.add(property);
        return property;
    }
}
