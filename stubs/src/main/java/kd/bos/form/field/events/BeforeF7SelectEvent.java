/* Stand-in for the platform type kd.bos.form.field.events.BeforeF7SelectEvent: a base data list about to open; filters may be added, or it may be cancelled. */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends EventObject {

    private final DynamicProperty property;

    private final int row;

    private final ListShowParameter formShowParameter;

    private boolean cancel;

    /**
     * @param source            the BasedataEdit
     * @param property          the field's property
     * @param row               the entry row of the field (0 for a header field)
     * @param formShowParameter the list that would open
     */
    public BeforeF7SelectEvent(Object source, DynamicProperty property, int row, ListShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    /** The list's parameter (a ListShowParameter). */
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
