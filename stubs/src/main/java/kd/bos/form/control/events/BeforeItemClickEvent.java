/* Stand-in for the platform type kd.bos.form.control.events.BeforeItemClickEvent: a toolbar item about to be clicked; may be cancelled. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeItemClickEvent extends EventObject {

    private final String itemKey;

    private boolean cancel;

    /** @param source the Toolbar */
    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
