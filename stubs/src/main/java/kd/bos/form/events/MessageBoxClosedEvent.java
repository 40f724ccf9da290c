/* Stand-in for the platform type kd.bos.form.events.MessageBoxClosedEvent: the answer to a confirm, for the plugin its listener names. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {

    private final String callBackId;

    private final MessageBoxResult result;

    private final String customVaule;

    /**
     * @param source      the view that showed the confirm
     * @param callBackId  the id of the confirm's ConfirmCallBackListener
     * @param result      the button pressed
     * @param customVaule the custom value given to showConfirm (may be null)
     */
    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, String customVaule) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
        this.customVaule = customVaule;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    /** The result's name, e.g. "Yes". */
    public String getResultValue() {
        return result == null ? null : result.name();
    }

    public String getCustomVaule() {
        return customVaule;
    }
}
