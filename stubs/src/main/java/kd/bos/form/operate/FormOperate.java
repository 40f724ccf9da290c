/* Stand-in for the platform type kd.bos.form.operate.FormOperate: an operation run from a form, with its option variables. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    private final OperateOption option;

    /** @param option the caller's option; null gives an empty one */
    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey);
        this.option = option == null ? OperateOption.create() : option;
    }

    public OperateOption getOption() {
        return option;
    }
}
