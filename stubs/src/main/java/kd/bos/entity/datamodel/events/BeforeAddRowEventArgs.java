/* Stand-in for the platform type kd.bos.entity.datamodel.events.BeforeAddRowEventArgs: fired before rows are added to an entry. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BeforeAddRowEventArgs {

    private final DynamicProperty entryProp;

    private boolean cancel;

    public BeforeAddRowEventArgs(DynamicProperty entryProp) {
        this.entryProp = entryProp;
    }

    public DynamicProperty getEntryProp() {
        return entryProp;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
