/* Stand-in for the platform type kd.bos.form.events.ClosedCallBackEvent: a closed form's return data, for the plugin its CloseCallBack names. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class ClosedCallBackEvent extends EventObject {

    private final String actionId;

    private final Object returnData;

    private final Map<String, Object> varMap = new HashMap<>();

    /**
     * @param source     the view the form was shown from
     * @param actionId   the action id of the form's CloseCallBack
     * @param returnData what the closed form returned (a map, a ListSelectedRowCollection, ...)
     */
    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Extra variables of the closing form (none are passed in this stand-in). */
    public Map<String, Object> getVarMap() {
        return varMap;
    }
}
