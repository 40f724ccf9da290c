/* Stand-in for the platform type kd.bos.dataentity.OperateOption: the string variables an operation or conversion is run with. */
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {

    protected final Map<String, String> variables = new LinkedHashMap<>();

    protected OperateOption() {
    }

    /** A new empty option; it is an OperateOptionPrivate, so callers may cast to reach its variables. */
    public static OperateOption create() {
        return new OperateOptionPrivate();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** The variable's value, or defaultValue when it was never set. */
    public String getVariableValue(String name, String defaultValue) {
        return variables.containsKey(name) ? variables.get(name) : defaultValue;
    }
}
