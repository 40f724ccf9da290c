/* Stand-in for the platform's conversion rule (AbstractConvertPlugIn.getRule()): here only its field map policy. */
package kd.bos.entity.botp;

public class ConvertRuleElement {

    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }
}
