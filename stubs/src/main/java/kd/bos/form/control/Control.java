/* Stand-in for the platform type kd.bos.form.control.Control: a layout control of a form, with its click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    protected IFormView view;

    protected String key;

    private final List<ClickListener> clickListeners = new ArrayList<>();

    /** Called by the view that creates the control. */
    public void setView(IFormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Tells every click listener, in the order added; the event's source is this control. */
    public void fireClick() {
        EventObject evt = new EventObject(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(evt);
        }
    }
}
