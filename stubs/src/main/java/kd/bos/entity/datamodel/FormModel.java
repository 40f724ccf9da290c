/* Stand-in for the platform's form data model: one bill in memory, its entries and current rows, firing model events to the form's plugins. */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel implements IDataModel {

    private final DynamicObjectType type;

    private final List<AbstractFormPlugin> plugins;

    /** field or entry key to the entry that holds it; header fields map to null. */
    private final Map<String, String> owners = new HashMap<>();

    private final Map<String, DynamicProperty> properties = new HashMap<>();

    private final Map<String, Integer> currentRows = new HashMap<>();

    /** Each entry's new-row defaults, from the form's metadata. */
    private JSONObject rowDefaults = new JSONObject();

    private DynamicObject data;

    private int initLevel;

    private boolean dataChanged;

    public FormModel(DynamicObjectType type, List<AbstractFormPlugin> plugins) {
        this.type = type;
        this.plugins = plugins;
        index(type, null);
        this.data = new DynamicObject(type);
    }

    private void index(DynamicObjectType owner, String entry) {
        for (DynamicProperty property : owner.getProperties()) {
            if (!owners.containsKey(property.getName()) || entry == null) {
                owners.put(property.getName(), entry);
                properties.put(property.getName(), property);
            }
            if ("entry".equals(property.getType())) {
                index(property.getItemType(), property.getName());
            }
        }
    }

    /** Starts a new bill. */
    public void createNewData() {
        // Only a blank bill is made here: no header defaults are applied and no plugin event
        // fires, whereas the platform's createNewData fills field defaults and raises
        // afterCreateNewData to the form's plugins.
        setDataEntity(new DynamicObject(type));
    }

    public void setRowDefaults(JSONObject rowDefaults) {
        this.rowDefaults = rowDefaults == null ? new JSONObject() : rowDefaults;
    }

    /** A metadata default: "today" is the current date, "currentorg" the org the user works in, "@field" a header value. */
    public Object defaultValue(Object value) {
        if ("today".equals(value)) {
            return new java.util.Date();
        }
        if ("currentorg".equals(value)) {
            return RequestContext.get().getOrgId() == 0 ? null : RequestContext.get().getOrgId();
        }
        return value instanceof String && ((String) value).startsWith("@") ? data.get(((String) value).substring(1))
                : value;
    }

    /** A new row of the entry holding its fields' defaults. */
    public DynamicObject newEntryRow(String entryKey) {
        DynamicObject row = new DynamicObject(properties.get(entryKey).getItemType());
        JSONObject defaults = rowDefaults.getJSONObject(entryKey);
        if (defaults != null) {
            defaults.forEach((key, value) -> row.set(key, defaultValue(value)));
        }
        return row;
    }

    /** Shows a bill loaded from the store. */
    public void setDataEntity(DynamicObject bill) {
        data = bill;
        currentRows.clear();
        dataChanged = false;
    }

    public DynamicProperty getProperty(String key) {
        return properties.get(key);
    }

    /** The entry that holds the field, or null for a header field. */
    public String getEntryOf(String key) {
        if (!owners.containsKey(key)) {
            throw new IllegalArgumentException("No field '" + key + "' on " + type.getName());
        }
        return owners.get(key);
    }

    /** The rows of an entry: a sub-entry's rows are those of its parent entry's current row. */
    public DynamicObjectCollection rows(String entryKey) {
        String parent = getEntryOf(entryKey);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = row(parent, getEntryCurrentRowIndex(parent));
        return parentRow == null ? new DynamicObjectCollection(properties.get(entryKey).getItemType(), null)
                : parentRow.getDynamicObjectCollection(entryKey);
    }

    private DynamicObject row(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    private DynamicObject holder(String key, int row) {
        String entry = getEntryOf(key);
        return entry == null ? data : row(entry, row);
    }

    @Override
    public Object getValue(String key) {
        String entry = getEntryOf(key);
        return getValue(key, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        if ("entry".equals(properties.get(key).getType())) {
            return rows(key);
        }
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = getEntryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            throw new IndexOutOfBoundsException("No row " + row + " for field " + key);
        }
        Object oldValue = holder.get(key);
        holder.set(key, value);
        Object newValue = holder.get(key);
        if (same(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        if (initLevel == 0) {
            String entry = getEntryOf(key);
            ChangeData change = new ChangeData(entry == null ? 0 : row, holder, oldValue, newValue);
            PropertyChangedArgs args = new PropertyChangedArgs(properties.get(key), new ChangeData[]{change});
            for (AbstractFormPlugin plugin : plugins) {
                plugin.propertyChanged(args);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        Object x = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        Object y = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
        }
        return Objects.equals(x, y);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored and the in-memory bill comes back as it stands; on the platform,
        // passing true asks for the entry rows to be loaded in full.
        return data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = rows(entryKey).size();
        int row = currentRows.getOrDefault(entryKey, 0);
        return size == 0 ? -1 : Math.min(row, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return appendEntryRow(entryKey, rows(entryKey).size() - 1, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return appendEntryRow(entryKey, rows(entryKey).size() - 1, count);
    }

    /** Inserts count new rows after the row, firing beforeAddRow and afterAddRow. */
    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        DynamicProperty entryProp = properties.get(entryKey);
        BeforeAddRowEventArgs before = new BeforeAddRowEventArgs(entryProp);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeAddRow(before);
        }
        if (before.isCancel()) {
            return new int[0];
        }
        DynamicObjectCollection rows = rows(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            int index = row + 1 + i;
            DynamicObject newRow = newEntryRow(entryKey);
            rows.add(index, newRow);
            indexes[i] = index;
            added[i] = new RowDataEntity(index, newRow);
        }
        resequence(rows);
        dataChanged = true;
        AfterAddRowEventArgs after = new AfterAddRowEventArgs(entryProp, added);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterAddRow(after);
        }
        return indexes;
    }

    /** Deletes a row, firing afterDeleteRow. */
    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicProperty entryProp = properties.get(entryKey);
        DynamicObjectCollection rows = rows(entryKey);
        // Only afterDeleteRow reaches the plugins in this stub; the platform also raises
        // beforeDeleteRow before the row is removed.
        rows.remove(row);
        resequence(rows);
        dataChanged = true;
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp, new int[]{row});
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDeleteRow(after);
        }
    }

    public static void resequence(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public void updateCache() {
        // nothing is cached apart from the bill itself
    }
}
