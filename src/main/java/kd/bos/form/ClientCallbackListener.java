/*
 * Collects the operations to rerun once the client has signed, plus operation variables shared by
 * all of them. For each registered ClientCallback, signed builds a fresh OperateOption, copies in
 * the shared variables, adds the sign flags and results, and invokes the operation on the view in
 * list order.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;

/**
 * 客户端方法的回调：客户端签名后，带着这些操作参数重新执行这些操作。签名结果回调（监听与插件类名）只在此登记，本类不通知它们。
 */
public class ClientCallbackListener {
    private Map<String, String> optionVariables;
    private List<ClientCallback> listCallBack = new ArrayList<>();
    /**
     * The two add methods fill these lists, and nothing in this class reads them.
     */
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
        // Names are trimmed and blanks are skipped, so "a.B, ,c.D" adds "a.B" and "c.D"; a null
        // argument throws.
        for (String name : pluginClassNames.split(",")) {
            if (!name.trim().isEmpty()) {
                signCallbackPlugins.add(name.trim());
            }
        }
    }

    /**
     * 客户端签名完成：各操作带着原来的操作参数重新执行，标记为签名回调，并带上签名结果与页面缓存中的明文；
     * 新单据首次保存时（主键为 0 或空）标记为首次保存。
     */
    public void signed(IFormView view, Map<Object, String> signResult) {
        for (ClientCallback callback : listCallBack) {
            OperateOption option = OperateOption.create();
            if (optionVariables != null) {
                // The shared variables go in first, so the four sign variables set below overwrite
                // any entry with the same name.
                optionVariables.forEach(option::setVariableValue);
            }
            option.setVariableValue("signCallbackFlag", "true");
            option.setVariableValue("signResult", JSON.toJSONString(signResult));
            option.setVariableValue("clearResult", view.getService(IPageCache.class).get("clearText"));
            // Only the String keys "0" and "" count, so a result keyed by "0" gives "true".
            option.setVariableValue("signFirstSave", String.valueOf(signResult.containsKey("0") || signResult.containsKey("")));
            view.invokeOperation(callback.getOperateKey(), option);
        }
    }
}
