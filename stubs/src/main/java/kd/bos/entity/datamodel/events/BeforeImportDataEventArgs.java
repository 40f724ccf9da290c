/* Stand-in for the platform type kd.bos.entity.datamodel.events.BeforeImportDataEventArgs: one bill's source map before it fills the model. */
package kd.bos.entity.datamodel.events;

import java.util.Map;

/** Cancel and its messages work as on ImportDataEventArgs; a single cancel message may be given too. */
public class BeforeImportDataEventArgs extends ImportDataEventArgs {

    private final Map<String, Object> sourceData;

    private final Map<String, Object> option;

    private String cancelMessage;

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

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    /** Whether afterImportData still runs for this bill (when not cancelled). */
    public boolean isFireAfterImportData() {
        return fireAfterImportData;
    }

    public void setFireAfterImportData(boolean fireAfterImportData) {
        this.fireAfterImportData = fireAfterImportData;
    }
}
