/*
 * Stand-in for the platform type kd.bos.entity.botp.plugin.AbstractConvertPlugIn: base of conversion plugins.
 * The conversion engine creates the plugin, calls init(rule, option, targetType) once, then initVariable (the
 * plugin may add field maps to the rule), copies the bills by the rule's field maps, and calls afterConvert.
 */
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

public class AbstractConvertPlugIn {

    private ConvertRuleElement rule;

    private MainEntityType tgtMainType;

    private OperateOption option;

    /**
     * Set by the engine before any event.
     *
     * @param rule        the rule being applied
     * @param option      the caller's option with its variables (an OperateOptionPrivate: plugins cast to it)
     * @param tgtMainType the target bill's entity
     */
    public void init(ConvertRuleElement rule, OperateOption option, MainEntityType tgtMainType) {
        this.rule = rule;
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public void initVariable(InitVariableEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public OperateOption getOption() {
        return option;
    }
}
