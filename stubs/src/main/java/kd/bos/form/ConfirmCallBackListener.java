// Stand-in for the platform's ConfirmCallBackListener: the plug-in whose confirmCallBack hears the answer.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final AbstractFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    private String pluginName;

    /** The plug-ins of the form that are of the named class (or extend it) hear the answer. */
    public ConfirmCallBackListener(String callBackId, String pluginName) {
        this(callBackId, (AbstractFormPlugin) null);
        this.pluginName = pluginName;
    }

    public String getPluginName() {
        return pluginName;
    }
}
