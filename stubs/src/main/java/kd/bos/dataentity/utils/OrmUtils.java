/* Stand-in for the platform's ORM utilities: deep copies of dynamic objects. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrmUtils {

    private OrmUtils() {
    }

    /** A deep copy of the object and its entry rows; basedata stays shared; primary keys cleared when asked. */
    public static DynamicObject clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (DynamicProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property.isCollection()) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    rows.add(clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (!(clearPrimaryKeyValue && "id".equals(name))) {
                copy.set(name, source.getRaw(name));
            }
        }
        copy.setParent(source.getParent());
        return copy;
    }
}
