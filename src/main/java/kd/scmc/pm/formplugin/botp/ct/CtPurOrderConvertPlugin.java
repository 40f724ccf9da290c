/*
 * Before the bills in the save event are stored, runs the default save hook and then hands all of
 * those bills to PurOrderBillHelper.completeBillInfo in a single call.
 */
package kd.scmc.pm.formplugin.botp.ct;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.scmc.pm.business.helper.PurOrderBillHelper;

public class CtPurOrderConvertPlugin implements ICtSavePlugIn {

    @Override
    public void beforeSave(BeforeSaveEventArgs e) {

        ICtSavePlugIn.super.beforeSave(e);

        List<DynamicObject> bills = e.getDynamicObjects();
        PurOrderBillHelper.completeBillInfo(bills);

    }

}
