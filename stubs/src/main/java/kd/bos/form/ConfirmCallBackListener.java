/* Stand-in for the platform type kd.bos.form.ConfirmCallBackListener: names the plugin that gets a confirm's answer. */
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmCallBackListener {

    private final String callBackId;

    private final String pluginName;

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this(callBackId, plugin.getPluginName());
    }

    /** @param pluginName the plugin's getPluginName() (its class name) */
    public ConfirmCallBackListener(String callBackId, String pluginName) {
        this.callBackId = callBackId;
        this.pluginName = pluginName;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The getPluginName() of the plugin whose confirmCallBack receives the answer. */
    public String getPluginName() {
        return pluginName;
    }
}
