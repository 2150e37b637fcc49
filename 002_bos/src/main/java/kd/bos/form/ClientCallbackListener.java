package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 客户端方法的回调：客户端签名后，带着这些操作参数重新执行这些操作，并通知签名结果回调。
 */
public class ClientCallbackListener {
    private Map<String, String> optionVariables;
    private List<ClientCallback> listCallBack = new ArrayList<>();
    private final List<SignCallbackLisenter> signCallbackLisenters = new ArrayList<>();
    private final List<String> signCallbackPlugins = new ArrayList<>();

    public Map<String, String> getOptionVariables() {
        return optionVariables;
    }

    public void setOptionVariables(Map<String, String> optionVariables) {
        this.optionVariables = optionVariables;
    }

    public List<ClientCallback> getListCallBack() {
        return listCallBack;
    }

    public void setListCallBack(List<ClientCallback> listCallBack) {
        this.listCallBack = listCallBack;
    }

    public void addSignCallbackLisenter(SignCallbackLisenter lisenter) {
        signCallbackLisenters.add(lisenter);
    }

    /** 插件类名，逗号分隔。 */
    public void addSignCallbackLisenter(String pluginClassNames) {
        for (String name : pluginClassNames.split(",")) {
            if (!name.trim().isEmpty()) {
                signCallbackPlugins.add(name.trim());
            }
        }
    }
}
