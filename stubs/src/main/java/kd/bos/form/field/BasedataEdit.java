/* Stand-in for the platform type kd.bos.form.field.BasedataEdit: a base data field whose F7 opens a list of the referenced entity. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.FormModel;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /**
     * Builds the list of the field's referenced entity (its property as the model indexes it, header first,
     * then the entries) and lets every listener filter or cancel it, in the order added.
     *
     * @param row the entry row of the field (0 for a header field)
     */
    public BeforeF7SelectEvent fireBeforeF7Select(int row) {
        DynamicProperty property = ((FormView) view).getModel().getProperty(key);
        if (property == null) {
            throw new IllegalStateException("No field '" + key + "' on " + view.getModel().getDataEntityType().getName());
        }
        // an itemclass field lists the entity its naming field holds on that row
        String entity = "itemclass".equals(property.getType())
                ? (String) view.getModel().getValue(property.getBaseEntityId(), row) : property.getBaseEntityId();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entity);
        parameter.setBillFormId(entity);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, property, row, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(evt);
        }
        return evt;
    }

    /** Opens the F7 on the entry's current row (row 0 for a header field) unless a listener cancels it. */
    public void click() {
        FormModel model = ((FormView) view).getModel();
        String entry = model.getProperty(key) == null ? null : model.getEntryOf(key);
        BeforeF7SelectEvent evt = fireBeforeF7Select(entry == null ? 0 : model.getEntryCurrentRowIndex(entry));
        if (!evt.isCancel()) {
            view.showForm(evt.getFormShowParameter());
        }
    }
}
