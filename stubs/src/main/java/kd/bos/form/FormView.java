/*
 * Stand-in for the platform's form view and form host: builds a form from its metadata (form/<id>.json), creates the
 * plugins it lists, hands them the model and view, routes control, confirm, close and operation events to them, and
 * records what the form shows so the runner can print it.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.FormModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {

    /** Operations that do real work here; every other key is a Donothing. */
    private static final List<String> BUILT_IN = List.of("save", "submit", "audit", "unsubmit", "unaudit", "refresh",
        "deleteentry");

    private final String formId;

    private final JSONObject metadata;

    private final FormModel model;

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final Map<String, Control> controls = new HashMap<>();

    private final IPageCache pageCache = new PageCache();

    private final FormShowParameter formShowParameter;

    private final List<String> shown = new ArrayList<>();

    private final Map<String, Boolean> enabled = new LinkedHashMap<>();

    private final Map<String, Boolean> visible = new LinkedHashMap<>();

    private final List<FormShowParameter> forms = new ArrayList<>();

    private ConfirmCallBackListener confirmListener;

    private String confirmCustomValue;

    /** Builds the form, creates its plugins in registration order and calls initialize and registerListener. */
    public FormView(String formId, FormShowParameter formShowParameter) {
        this.formId = formId;
        this.metadata = EntityMetadataCache.readJson("form/" + formId + ".json");
        if (metadata == null) {
            throw new IllegalArgumentException("No form metadata for " + formId);
        }
        this.formShowParameter = formShowParameter;
        formShowParameter.setFormId(formId);
        this.model = new FormModel(EntityMetadataCache.getDataEntityType(metadata.getString("entity")), plugins);
        model.setRowDefaults(metadata.getJSONObject("rowdefaults"));
        for (Object name : metadata.getJSONArray("plugins")) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name.toString())
                        .getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + name, e);
            }
        }
        EventObject event = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(plugin -> plugin.registerListener(event));
    }

    /** A new bill with the metadata's default values and rows (see FormModel.defaultValue): afterCreateNewData, then binding. */
    public void createNew() {
        model.createNewData();
        JSONObject defaults = metadata.getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach((key, value) -> model.getDataEntity().set(key, model.defaultValue(value)));
        }
        JSONObject newRows = metadata.getJSONObject("newrows");
        if (newRows != null) {
            for (String entryKey : newRows.keySet()) {
                for (int i = 0; i < newRows.getIntValue(entryKey); i++) {
                    model.rows(entryKey).add(model.newEntryRow(entryKey));
                }
                FormModel.resequence(model.rows(entryKey));
            }
        }
        EventObject event = new EventObject(this);
        plugins.forEach(plugin -> plugin.afterCreateNewData(event));
        bind();
    }

    /** A copy of a stored bill as a new one: afterCopyData, then binding. */
    public void copy(Object pk) {
        DynamicObject copy = OrmUtils.clone(stored(pk), false, true);
        model.setDataEntity(copy);
        EventObject event = new EventObject(this);
        plugins.forEach(plugin -> plugin.afterCopyData(event));
        bind();
    }

    /** A stored bill: binding. */
    public void load(Object pk) {
        model.setDataEntity(stored(pk));
        bind();
    }

    private DynamicObject stored(Object pk) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, getEntityId());
        if (bill == null) {
            throw new IllegalArgumentException("No " + getEntityId() + " with id " + pk);
        }
        return bill;
    }

    public void bind() {
        EventObject event = new EventObject(this);
        plugins.forEach(plugin -> plugin.beforeBindData(event));
        plugins.forEach(plugin -> plugin.afterBindData(event));
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public String getFormId() {
        return formId;
    }

    @Override
    public FormModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    /** The control of a layout key, field or entry; null for keys the form does not have. */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            String type = controlType(key);
            if (type == null) {
                return null;
            }
            String pkg = "Container".equals(type) ? "kd.bos.form.container." : "BasedataEdit".equals(type)
                    ? "kd.bos.form.field." : "kd.bos.form.control.";
            try {
                control = (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create control " + key, e);
            }
            control.setView(this, key);
            controls.put(key, control);
        }
        return (T) control;
    }

    private String controlType(String key) {
        JSONObject layout = metadata.getJSONObject("controls");
        if (layout != null && layout.containsKey(key)) {
            return layout.getString(key);
        }
        DynamicProperty property = model.getProperty(key);
        if (property == null) {
            return null;
        }
        return "entry".equals(property.getType()) ? "EntryGrid" : property.isBasedata() ? "BasedataEdit" : "Control";
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            // Only the client proxy is served here, and its calls are recorded as lines rather
            // than run on a client-side control as on the platform; any other service type gives
            // null.
            return (T) (IClientViewProxy) (key, method, args) -> show("client call " + key + "." + method
                    + java.util.Arrays.toString(args));
        }
        return null;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        setEnable(enable, -1, keys);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            String name = row < 0 ? key : key + "[" + row + "]";
            if (!enable.equals(enabled.put(name, enable))) {
                show((enable ? "enabled " : "locked ") + name);
            }
        }
    }

    /** Whether the field (at the row, or -1 for all rows) was last enabled; true when never set. */
    public boolean isEnabled(String key, int row) {
        Boolean value = enabled.get(key + "[" + row + "]");
        return value != null ? value : enabled.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            if (!show.equals(visible.put(key, show))) {
                show((show ? "shown " : "hidden ") + key);
            }
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void showTipNotification(String message) {
        show("notice: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        show("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        // Only records the confirm and keeps its listener and custom value until answerConfirm is
        // called; nothing opens and no answer comes by itself, unlike the platform, where the
        // dialog opens in the client and the user's answer later reaches confirmCallBack.
        confirmListener = listener;
        confirmCustomValue = customValue;
        show("confirm (" + options + "): " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    /** The user's answer to the open confirm goes to confirmCallBack of the plugin its listener names. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmListener = null;
        if (listener == null) {
            throw new IllegalStateException("No confirm is open");
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result,
            confirmCustomValue);
        plugin(listener.getPluginName()).confirmCallBack(event);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // The form is only listed and recorded: no view is built for it and none of its plugins
        // run, unlike the platform, which opens the form in the client.
        forms.add(parameter);
        show("form shown: " + parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return forms;
    }

    /** The shown form whose close callback has the action id returns data to the plugin that callback names. */
    public void closeForm(String actionId, Object returnData) {
        for (int i = forms.size() - 1; i >= 0; i--) {
            CloseCallBack callBack = forms.get(i).getCloseCallBack();
            if (callBack != null && actionId.equals(callBack.getActionId())) {
                ClosedCallBackEvent event = new ClosedCallBackEvent(this, actionId, returnData);
                plugin(callBack.getClassName()).closedCallBack(event);
                return;
            }
        }
        throw new IllegalStateException("No shown form has close action " + actionId);
    }

    private AbstractFormPlugin plugin(String name) {
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin.getPluginName().equals(name)) {
                return plugin;
            }
        }
        throw new IllegalStateException("No plugin " + name + " on " + formId);
    }

    @Override
    public void updateView() {
        // Only records a line; the platform pushes the model's current values to the client
        // controls.
        show("view updated");
    }

    @Override
    public void updateView(String key) {
        show("view updated: " + key);
    }

    @Override
    public void updateView(String key, int row) {
        show("view updated: " + key + "[" + row + "]");
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * beforeDoOperation on every plugin; unless cancelled the operation itself (save stores the bill, refresh
     * reloads it, deleteentry_X deletes the selected rows of the entry the metadata names) and afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String kind = operationKind(operateKey);
        FormOperate operate = "donothing".equals(kind) ? new Donothing(operateKey, option)
                : new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            show("operation " + operateKey + " cancelled");
            return result;
        }
        if ("save".equals(kind)) {
            // Stores the bill directly, without the validators and operation service plugins the
            // platform runs on save.
            DataStore.save(model.getDataEntity());
            model.setDataChanged(false);
        } else if ("refresh".equals(kind) && model.getDataEntity().getDataEntityState().getFromDatabase()) {
            model.setDataEntity(stored(model.getDataEntity().getPkValue()));
        } else if ("deleteentry".equals(kind)) {
            String entry = metadata.getJSONObject("operations").getJSONObject(operateKey).getString("entry");
            kd.bos.form.control.EntryGrid grid = getControl(entry);
            int[] rows = grid.getSelectRows();
            for (int i = rows.length - 1; i >= 0; i--) {
                model.deleteEntryRow(entry, rows[i]);
            }
        }
        if ("fail".equals(option.getVariableValue("runner.result", ""))) {
            result.setSuccess(false);
        }
        show("operation " + operateKey + (result.isSuccess() ? " done" : " failed"));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    private String operationKind(String operateKey) {
        JSONObject operations = metadata.getJSONObject("operations");
        if (operations != null && operations.containsKey(operateKey)) {
            return operations.getJSONObject(operateKey).getString("type");
        }
        return BUILT_IN.contains(operateKey) ? operateKey : "donothing";
    }

    /** Records a line of what the form shows. */
    public void show(String line) {
        shown.add(line);
    }

    /** What the form has shown since the last call. */
    public List<String> takeShown() {
        List<String> lines = new ArrayList<>(shown);
        shown.clear();
        return lines;
    }
}
