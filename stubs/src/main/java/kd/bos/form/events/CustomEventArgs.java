/* Stand-in for the platform type kd.bos.form.events.CustomEventArgs: an event sent by a client control (e.g. the price assistant). */
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {

    private final String eventName;

    private final Object eventArgs;

    /** @param source the view (or control) that received the event */
    public CustomEventArgs(Object source, String eventName, Object eventArgs) {
        super(source);
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getEventName() {
        return eventName;
    }

    public Object getEventArgs() {
        return eventArgs;
    }
}
