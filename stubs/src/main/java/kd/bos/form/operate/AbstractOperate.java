/* Stand-in for the platform type kd.bos.form.operate.AbstractOperate: an operation, named by its key. */
package kd.bos.form.operate;

public class AbstractOperate {

    private final String operateKey;

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
