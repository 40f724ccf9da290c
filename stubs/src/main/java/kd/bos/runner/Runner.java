/*
 * The host's part of the platform stand-in: reads commands, one a line, from a file or standard input, drives a form
 * through the stand-in and prints after each command what the form shows and which values changed.
 */
package kd.bos.runner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.ConvertEngine;
import kd.bos.entity.datamodel.ImportEngine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.DataStore;

public class Runner {

    /** What an unset value prints as: a new row or bill shows only the values that differ from these. */
    private static final List<String> EMPTY = List.of("", "0", "false");

    private final PrintStream out;

    private FormView view;

    public Runner(PrintStream out) {
        this.out = out;
    }

    public FormView getView() {
        return view;
    }

    public static void main(String[] args) throws IOException {
        Runner runner = new Runner(System.out);
        Reader in = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8);
        try (BufferedReader reader = new BufferedReader(in)) {
            String line;
            while ((line = reader.readLine()) != null) {
                runner.run(line);
            }
        }
    }

    /** Runs one command line and prints its effect; a failing command prints its error and the run goes on. */
    public void run(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        out.println("> " + text);
        Map<String, String> before = view == null ? Map.of() : snapshot();
        try {
            execute(text.split("\\s+", 2)[0], text.contains(" ") ? text.substring(text.indexOf(' ') + 1).trim() : "");
        } catch (RuntimeException | IOException e) {
            Throwable cause = e.getCause() != null && e instanceof IllegalStateException ? e.getCause() : e;
            out.println("  failed: " + cause);
        }
        if (view != null) {
            for (String shown : view.takeShown()) {
                out.println("  " + shown);
            }
            Map<String, String> after = snapshot();
            for (Map.Entry<String, String> value : after.entrySet()) {
                String old = before.get(value.getKey());
                if (!value.getValue().equals(old) && !(old == null && EMPTY.contains(value.getValue()))) {
                    out.println("  " + value.getKey() + " = " + value.getValue());
                }
            }
            for (String key : before.keySet()) {
                if (!after.containsKey(key) && !before.get(key).isEmpty()) {
                    out.println("  " + key + " removed");
                }
            }
        }
    }

    private void execute(String command, String rest) throws IOException {
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (command) {
            case "data":
                DataStore.load(Path.of(args[0]));
                out.println("  data loaded: " + DataStore.entities().size() + " entities");
                break;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(args[0]));
                RequestContext.get().setOrgId(args.length > 1 ? Long.parseLong(args[1]) : 0);
                break;
            case "open":
                FormShowParameter parameter = new FormShowParameter();
                for (Map.Entry<String, String> pair : pairs(args, 1).entrySet()) {
                    // true / false are passed as Boolean, as a caller of the form passes a flag; a whole
                    // number as Long and [a,b] as a list of Long, as a caller passes ids
                    String param = pair.getValue();
                    parameter.setCustomParam(pair.getKey(), "true".equals(param) || "false".equals(param)
                            ? (Object) Boolean.valueOf(param) : param.matches("-?\\d+") ? (Object) Long.valueOf(param)
                            : param.startsWith("[") ? JSON.parseArray(param, Long.class) : param);
                }
                view = new FormView(args[0], parameter);
                view.createNew();
                out.println("  opened " + args[0] + " with " + view.getPlugins().size() + " plugins");
                break;
            case "load":
                view.load(Long.parseLong(args[0]));
                break;
            case "copy":
                view.copy(Long.parseLong(args[0]));
                break;
            case "set":
                String value = args.length < 2 || "null".equals(args[1]) ? null : args[1];
                if (args.length > 2) {
                    view.getModel().setValue(args[0], value, Integer.parseInt(args[2]));
                } else {
                    view.getModel().setValue(args[0], value);
                }
                break;
            case "addrow":
                view.getModel().batchCreateNewEntryRow(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 1);
                break;
            case "delrow":
                view.getModel().deleteEntryRow(args[0], Integer.parseInt(args[1]));
                break;
            case "select":
                int[] rows = Arrays.stream(args[1].split(",")).mapToInt(Integer::parseInt).toArray();
                grid(args[0]).selectRows(rows, rows.length == 0 ? -1 : rows[0]);
                break;
            case "focus":
                view.getModel().setEntryCurrentRowIndex(args[0], Integer.parseInt(args[1]));
                grid(args[0]).selectRows(new int[]{Integer.parseInt(args[1])}, Integer.parseInt(args[1]));
                if (args.length > 2) {
                    grid(args[0]).setFocusField(args[2]);
                }
                break;
            case "rowclick":
                view.getModel().setEntryCurrentRowIndex(args[0], Integer.parseInt(args[1]));
                grid(args[0]).entryRowClick(Integer.parseInt(args[1]));
                break;
            case "click":
                Control control = view.getControl(args[0]);
                if (control instanceof BasedataEdit) {
                    ((BasedataEdit) control).click();
                } else {
                    control.fireClick();
                }
                break;
            case "item":
                ((Toolbar) view.getControl(args[0])).itemClick(args[1]);
                break;
            case "f7":
                f7(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
                break;
            case "op":
                OperateOption option = OperateOption.create();
                for (Map.Entry<String, String> pair : pairs(args, 1).entrySet()) {
                    option.setVariableValue(pair.getKey(), pair.getValue());
                }
                if (Arrays.asList(args).contains("fail")) {
                    option.setVariableValue("runner.result", "fail");
                }
                view.invokeOperation(args[0], option);
                break;
            case "confirm":
                view.answerConfirm(MessageBoxResult.valueOf(args[0]));
                break;
            case "close":
                view.closeForm(args[0], returnData(rest.substring(args[0].length()).trim()));
                break;
            case "custom":
                CustomEventArgs custom = new CustomEventArgs(view, args[0], args.length > 1 ? args[1] : null);
                view.getPlugins().forEach(plugin -> plugin.customEvent(custom));
                break;
            case "import":
                view = ImportEngine.importBills(args[0], JSON.parseArray(Files.readString(Path.of(args[1]))), pairs(args, 2), out);
                break;
            case "convert":
                ConvertEngine.convert(args[0], ids(args[1]), pairs(args, 2), out);
                break;
            case "ctsave":
                ConvertEngine.ctSave(args[0], ids(args[1]), out);
                break;
            case "print":
                snapshot().forEach((key, shown) -> out.println("  " + key + " = " + shown));
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + command);
        }
    }

    private EntryGrid grid(String entry) {
        return view.getControl(entry);
    }

    /** Runs beforeF7Select and lists the ids of the objects the list would show with its filters. */
    private void f7(String field, int row) {
        BasedataEdit edit = view.getControl(field);
        kd.bos.form.field.events.BeforeF7SelectEvent event = edit.fireBeforeF7Select(row);
        if (event.isCancel()) {
            out.println("  f7 cancelled");
            return;
        }
        kd.bos.list.ListShowParameter list = (kd.bos.list.ListShowParameter) event.getFormShowParameter();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : kd.bos.servicehelper.BusinessDataServiceHelper.load(list.getBillFormId(), null,
                list.getListFilterParameter().getQFilters().toArray(new kd.bos.orm.query.QFilter[0]))) {
            ids.add(obj.getPkValue());
        }
        out.println("  f7 " + list.getBillFormId() + " filters " + list.getListFilterParameter().getQFilters()
                + " lists " + ids);
    }

    /** A JSON array gives list rows (each [pk, entryPk] or a pk); an object gives a map. */
    private static Object returnData(String json) {
        if (json.isEmpty() || "null".equals(json)) {
            return null;
        }
        Object parsed = JSON.parse(json);
        if (parsed instanceof List) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object item : (List<?>) parsed) {
                if (item instanceof List) {
                    List<?> pair = (List<?>) item;
                    rows.add(new ListSelectedRow(toLong(pair.get(0)), pair.size() > 1 ? toLong(pair.get(1)) : null));
                } else {
                    rows.add(new ListSelectedRow(toLong(item), null));
                }
            }
            return rows;
        }
        return parsed;
    }

    private static Long toLong(Object value) {
        return value == null ? null : Long.valueOf(value.toString());
    }

    private static List<Long> ids(String text) {
        List<Long> ids = new ArrayList<>();
        for (String id : text.split(",")) {
            ids.add(Long.valueOf(id));
        }
        return ids;
    }

    private static Map<String, String> pairs(String[] args, int from) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (int i = from; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                pairs.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        return pairs;
    }

    /** Every value of the bill, by key, entry rows as entry[row].key. */
    public Map<String, String> snapshot() {
        Map<String, String> values = new LinkedHashMap<>();
        flatten("", view.getModel().getDataEntity(), values);
        return values;
    }

    public static void flatten(String prefix, DynamicObject obj, Map<String, String> values) {
        for (DynamicProperty property : obj.getDataEntityType().getProperties()) {
            String key = prefix + property.getName();
            if ("entry".equals(property.getType())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    flatten(key + "[" + i + "].", rows.get(i), values);
                }
            } else if (!"seq".equals(property.getName())) {
                values.put(key, format(obj.get(property.getName())));
            }
        }
    }

    public static String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.containsProperty("number") && obj.getString("number") != null
                    ? obj.getString("number") + "#" + obj.getPkValue() : "#" + obj.getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                items.add(format(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row));
            }
            return items.toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value.toString();
    }
}
