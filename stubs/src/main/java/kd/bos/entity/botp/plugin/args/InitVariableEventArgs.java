/* Stand-in for the platform type kd.bos.entity.botp.plugin.args.InitVariableEventArgs: fired before a conversion starts (rule still editable). */
package kd.bos.entity.botp.plugin.args;

public class InitVariableEventArgs {

    public InitVariableEventArgs() {
    }
}
