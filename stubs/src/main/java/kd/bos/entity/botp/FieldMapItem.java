/* Stand-in for the platform type kd.bos.entity.botp.FieldMapItem: one field map of a conversion rule (target field <- source field). */
package kd.bos.entity.botp;

public class FieldMapItem {

    private String sourceFieldKey;

    private String targetFieldKey;

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public void setSourceFieldKey(String sourceFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }

    public void setTargetFieldKey(String targetFieldKey) {
        this.targetFieldKey = targetFieldKey;
    }
}
