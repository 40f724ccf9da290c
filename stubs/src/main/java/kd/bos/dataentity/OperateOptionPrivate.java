/* Stand-in for the platform type kd.bos.dataentity.OperateOptionPrivate: an OperateOption that exposes all its variables. */
package kd.bos.dataentity;

import java.util.Map;

public class OperateOptionPrivate extends OperateOption {

    public OperateOptionPrivate() {
    }

    /** The live map of variables, name to value. */
    public Map<String, String> getVariables() {
        return variables;
    }
}
