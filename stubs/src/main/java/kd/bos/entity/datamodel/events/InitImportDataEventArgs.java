/* Stand-in for the platform type kd.bos.entity.datamodel.events.InitImportDataEventArgs: a whole import batch, before any bill. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public class InitImportDataEventArgs extends EventObject {

    private final List<Map<String, Object>> sourceDataList;

    /** Messages by position "a,b,c" as given to setCancelMessages; any message refuses the batch. */
    private final Map<String, List<String>> cancelMessages = new LinkedHashMap<>();

    /**
     * @param model          the model of the form the batch is imported into (getSource())
     * @param sourceDataList one source map per bill
     */
    public InitImportDataEventArgs(IDataModel model, List<Map<String, Object>> sourceDataList) {
        super(model);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    /** Replaces the messages at the position; a non-empty list refuses the import. */
    public void setCancelMessages(int index, int rowIndex, int subRowIndex, List<String> messages) {
        cancelMessages.put(index + "," + rowIndex + "," + subRowIndex, new ArrayList<>(messages));
    }

    public Map<String, List<String>> getCancelMessages() {
        return cancelMessages;
    }
}
