/*
 * Stand-in for the platform type kd.bos.entity.operate.Donothing: an operation that does nothing by itself.
 * It is a FormOperate because PurOrderBillPlugin casts every beforeDoOperation source to FormOperate, while the
 * AI plugins on the same form test for Donothing.
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {

    public Donothing(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
