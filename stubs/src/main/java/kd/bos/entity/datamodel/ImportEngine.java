/*
 * Stand-in for the platform's import pipeline: initImportData with the batch, then for each bill beforeImportData, a new
 * model filled from its source map, afterImportData unless cancelled or told not to fire, and the bill stored.
 */
package kd.bos.entity.datamodel;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import java.util.LinkedHashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ImportEngine {

    private ImportEngine() {
    }

    /** Imports the bills (source maps) into the form with the options (importtype new by default), printing what each gave. */
    @SuppressWarnings("unchecked")
    public static FormView importBills(String formId, List<?> bills, Map<String, String> options, PrintStream out) {
        FormView view = new FormView(formId, new FormShowParameter());
        List<AbstractFormPlugin> plugins = view.getPlugins();
        FormModel model = view.getModel();
        List<Map<String, Object>> sourceDataList = new ArrayList<>();
        for (Object bill : bills) {
            sourceDataList.add((Map<String, Object>) bill);
        }
        InitImportDataEventArgs init = new InitImportDataEventArgs(model, sourceDataList);
        plugins.forEach(plugin -> plugin.initImportData(init));
        printMessages(out, init.getCancelMessages());
        if (!init.getCancelMessages().isEmpty()) {
            return view;
        }
        Map<String, Object> option = new LinkedHashMap<>();
        option.put("importtype", "new");
        option.putAll(options);
        for (Map<String, Object> sourceData : sourceDataList) {
            model.createNewData();
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(model, sourceData, option);
            plugins.forEach(plugin -> plugin.beforeImportData(before));
            if (before.isCancel()) {
                out.println("  import cancelled");
                printMessages(out, before.getCancelMessages());
                if (before.getCancelMessage() != null) {
                    out.println("  cancel message: " + before.getCancelMessage());
                }
                continue;
            }
            // the source map as beforeImportData left it is what gets imported
            model.beginInit();
            try {
                fill(model.getDataEntity(), sourceData);
            } catch (RuntimeException e) {
                // a value that cannot be resolved refuses this bill only
                out.println("  import failed: " + e.getMessage());
                continue;
            } finally {
                model.endInit();
            }
            if (before.isFireAfterImportData()) {
                ImportDataEventArgs after = new ImportDataEventArgs(model);
                plugins.forEach(plugin -> plugin.afterImportData(after));
                if (after.isCancel()) {
                    out.println("  import cancelled after import");
                    printMessages(out, after.getCancelMessages());
                    continue;
                }
            }
            DataStore.save(model.getDataEntity());
            out.println("  imported " + view.getEntityId() + " id " + model.getDataEntity().getPkValue());
            view.show("imported bill " + model.getDataEntity().getPkValue());
        }
        return view;
    }

    private static void printMessages(PrintStream out, Map<?, ?> messages) {
        if (messages != null && !messages.isEmpty()) {
            out.println("  cancel messages: " + messages);
        }
    }

    /** Fills the object from a source map: basedata given as {"importprop": "number", "number": "..."}, {"number": ...}, {"id": ...} or by id. */
    @SuppressWarnings("unchecked")
    public static void fill(DynamicObject obj, Map<String, Object> sourceData) {
        for (Map.Entry<String, Object> item : sourceData.entrySet()) {
            DynamicProperty property = obj.getDataEntityType().getProperty(item.getKey());
            Object value = item.getValue();
            if (property == null || value == null) {
                continue;
            }
            if ("entry".equals(property.getType()) && value instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getName());
                for (Object row : (List<?>) value) {
                    DynamicObject newRow = rows.addNew();
                    newRow.set("seq", rows.size());
                    fill(newRow, (Map<String, Object>) row);
                }
            } else if (property.isBasedata() && value instanceof Map) {
                obj.set(property.getName(), find(property.getBaseEntityId(), (Map<String, Object>) value));
            } else if (!property.isCollection()) {
                obj.set(property.getName(), value);
            }
        }
    }

    private static DynamicObject find(String entity, Map<String, Object> value) {
        // an API call (or a plugin's rewrite) gives the value without importprop: by id or number
        String prop = (String) value.getOrDefault("importprop", value.containsKey("id") ? "id" : "number");
        if (value.get(prop) == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(entity, null, new QFilter[]{new QFilter(prop, "=", value.get(prop))});
    }
}
