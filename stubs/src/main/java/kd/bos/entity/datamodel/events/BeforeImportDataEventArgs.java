/* Stand-in for the platform type kd.bos.entity.datamodel.events.BeforeImportDataEventArgs: one bill's source map before it fills the model. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {

    private final Map<String, Object> sourceData;

    private final Map<String, Object> option;

    private boolean cancel;

    private String cancelMessage;

    /** Messages by position "row,subRow". */
    private final Map<String, List<String>> cancelMessages = new LinkedHashMap<>();

    private boolean fireAfterImportData = true;

    /**
     * @param source     the model being filled
     * @param sourceData the bill's source map (edited in place by plugins)
     * @param option     the import options, e.g. "importtype" -> "new" or an update type; may be null
     */
    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source);
        this.sourceData = sourceData;
        this.option = option;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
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

    /** Whether afterImportData still runs for this bill (when not cancelled). */
    public boolean isFireAfterImportData() {
        return fireAfterImportData;
    }

    public void setFireAfterImportData(boolean fireAfterImportData) {
        this.fireAfterImportData = fireAfterImportData;
    }
}
