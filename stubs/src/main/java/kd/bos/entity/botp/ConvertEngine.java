/*
 * Stand-in for the platform's conversion engine: copies source bills into new target bills by a rule's field maps
 * (botp/<rule>.json, after initVariable has added the plugin's own), calls afterConvert with the targets and the
 * option's variables, stores and prints the targets. Also runs the ICtSavePlugIn save hook.
 */
package kd.bos.entity.botp;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.orm.DataStore;
import kd.bos.runner.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertEngine {

    private ConvertEngine() {
    }

    /** Converts the stored source bills by the rule and returns the stored targets. */
    public static List<DynamicObject> convert(String ruleId, List<Long> sourceIds, Map<String, String> variables,
                                              PrintStream out) {
        JSONObject rule = EntityMetadataCache.readJson("botp/" + ruleId + ".json");
        if (rule == null) {
            throw new IllegalArgumentException("No conversion rule " + ruleId);
        }
        DynamicObjectType targetType = EntityMetadataCache.getDataEntityType(rule.getString("target"));
        ConvertRuleElement ruleElement = new ConvertRuleElement();
        JSONObject fieldMaps = rule.getJSONObject("fieldmaps");
        for (String target : fieldMaps.keySet()) {
            FieldMapItem item = new FieldMapItem();
            item.setSourceFieldKey(last(fieldMaps.getString(target)));
            item.setTargetFieldKey(last(target));
            ruleElement.getFieldMapPolicy().getFieldMaps().add(item);
        }
        OperateOptionPrivate option = new OperateOptionPrivate();
        variables.forEach(option::setVariableValue);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (Object name : rule.getJSONArray("plugins")) {
            plugins.add((AbstractConvertPlugIn) newInstance(name.toString()));
        }
        MainEntityType mainType = new MainEntityType(targetType.getName());
        plugins.forEach(plugin -> plugin.init(ruleElement, option, mainType));
        InitVariableEventArgs init = new InitVariableEventArgs();
        plugins.forEach(plugin -> plugin.initVariable(init));
        Map<String, String> maps = new LinkedHashMap<>();
        for (FieldMapItem item : ruleElement.getFieldMapPolicy().getFieldMaps()) {
            maps.put(item.getTargetFieldKey(), item.getSourceFieldKey());
        }
        JSONObject entryMaps = rule.getJSONObject("entrymaps");
        // entry fields mapped from a header field (no entry in the source path) read the source bill itself
        Set<String> fromHeader = new HashSet<>();
        fieldMaps.forEach((to, from) -> {
            if (to.contains(".") && !from.toString().contains(".")) {
                fromHeader.add(last(to));
            }
        });
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        List<DynamicObject> bills = new ArrayList<>();
        for (Long id : sourceIds) {
            DynamicObject source = DataStore.find(rule.getString("source"), id);
            if (source == null) {
                throw new IllegalArgumentException("No " + rule.getString("source") + " with id " + id);
            }
            DynamicObject target = new DynamicObject(targetType);
            copy(source, source, target, maps, entryMaps, fromHeader);
            bills.add(target);
            targets.add(targetType.getName(), new ExtendedDataEntity(target));
        }
        AfterConvertEventArgs after = new AfterConvertEventArgs(targets);
        // Only init, initVariable and afterConvert are raised here. The platform's conversion
        // engine also raises events in between, such as afterCreateTarget and afterFieldMapping,
        // so a plugin's code in those handlers never runs under this stub.
        plugins.forEach(plugin -> plugin.afterConvert(after));
        for (DynamicObject bill : bills) {
            DataStore.save(bill);
            print(bill, out);
        }
        return bills;
    }

    private static void copy(DynamicObject bill, DynamicObject source, DynamicObject target, Map<String, String> maps,
                             JSONObject entryMaps, Set<String> fromHeader) {
        for (DynamicProperty property : target.getDataEntityType().getProperties()) {
            String key = property.getName();
            if ("entry".equals(property.getType())) {
                String sourceEntry = entryMaps == null ? null : entryMaps.getString(key);
                if (sourceEntry == null || !source.containsProperty(last(sourceEntry))) {
                    continue;
                }
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                for (DynamicObject sourceRow : source.getDynamicObjectCollection(last(sourceEntry))) {
                    DynamicObject row = rows.addNew();
                    row.set("seq", rows.size());
                    copy(bill, sourceRow, row, maps, entryMaps, fromHeader);
                }
            } else if (maps.containsKey(key)) {
                String from = maps.get(key);
                DynamicObject origin = fromHeader.contains(key) ? bill : source;
                if (from.startsWith("=")) {
                    target.set(key, from.substring(1));
                } else if (origin.containsProperty(from)) {
                    target.set(key, origin.getRaw(from));
                }
            }
        }
    }

    /** Runs the save hook plugins of the entity's form on the stored bills, then stores them. */
    public static List<DynamicObject> ctSave(String entity, List<Long> ids, PrintStream out) {
        JSONObject form = EntityMetadataCache.readJson("form/" + entity + ".json");
        List<DynamicObject> bills = new ArrayList<>();
        for (Long id : ids) {
            bills.add(BusinessDataServiceHelper.loadSingle(id, entity));
        }
        BeforeSaveEventArgs args = new BeforeSaveEventArgs(bills);
        for (Object name : form.getJSONArray("ctsaveplugins")) {
            ((ICtSavePlugIn) newInstance(name.toString())).beforeSave(args);
        }
        for (DynamicObject bill : bills) {
            DataStore.save(bill);
            print(bill, out);
        }
        return bills;
    }

    private static void print(DynamicObject bill, PrintStream out) {
        Map<String, String> values = new LinkedHashMap<>();
        Runner.flatten("", bill, values);
        out.println("  " + bill.getDataEntityType().getName() + " id " + bill.getPkValue() + ":");
        values.forEach((key, value) -> {
            if (!value.isEmpty()) {
                out.println("    " + key + " = " + value);
            }
        });
    }

    private static String last(String key) {
        return key.substring(key.lastIndexOf('.') + 1);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plugin " + className, e);
        }
    }
}
