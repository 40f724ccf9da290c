/* Stand-in for the platform type kd.bos.form.events.BeforeDoOperationEventArgs: fired before an operation; the source is the operation. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.AbstractOperate;

public class BeforeDoOperationEventArgs extends EventObject {

    private boolean cancel;

    /** @param source the operation: a FormOperate, or a Donothing for keys that do nothing by themselves */
    public BeforeDoOperationEventArgs(AbstractOperate source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
