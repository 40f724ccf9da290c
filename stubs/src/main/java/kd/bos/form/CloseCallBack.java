/* Stand-in for the platform type kd.bos.form.CloseCallBack: names the plugin (and action) that gets a shown form's return data. */
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCallBack {

    private final String className;

    private final String actionId;

    /** Routes the return data to this plugin. */
    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this(plugin.getPluginName(), actionId);
    }

    /** Routes the return data to the form's plugin of this name (its getPluginName()). */
    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
