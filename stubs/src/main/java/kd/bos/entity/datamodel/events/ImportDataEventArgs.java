/* Stand-in for the platform type kd.bos.entity.datamodel.events.ImportDataEventArgs: one bill after its source map filled the model. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {

    private boolean cancel;

    /** Messages by position "row,subRow". */
    private final Map<String, List<String>> cancelMessages = new LinkedHashMap<>();

    /** @param source the model that was filled */
    public ImportDataEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void addCancelMessage(int rowIndex, int subRowIndex, String message) {
        cancelMessages.computeIfAbsent(rowIndex + "," + subRowIndex, k -> new ArrayList<>()).add(message);
    }

    public void setCancelMessages(int rowIndex, int subRowIndex, List<String> messages) {
        cancelMessages.put(rowIndex + "," + subRowIndex, new ArrayList<>(messages));
    }

    public Map<String, List<String>> getCancelMessages() {
        return cancelMessages;
    }
}
