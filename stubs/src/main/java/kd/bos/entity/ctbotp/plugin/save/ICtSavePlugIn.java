/* Stand-in for the platform type kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn: a hook told about bills just before they are stored. */
package kd.bos.entity.ctbotp.plugin.save;

import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;

public interface ICtSavePlugIn {

    default void beforeSave(BeforeSaveEventArgs e) {
    }
}
