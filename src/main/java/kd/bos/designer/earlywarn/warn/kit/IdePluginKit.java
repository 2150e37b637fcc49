package kd.bos.designer.earlywarn.warn.kit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.designer.earlywarn.kit.StringKit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * A plug-in list field of the designer: the JSON of its plug-ins (className, enabled, description), and the
 * plug-in registration dialog, which returns the list under "value".
 */
public class IdePluginKit {
    /**
     * A null or blank value gives a new empty list, never null, so callers can add to it. Any
     * other text goes to the fastjson parse.
     */
    public static List<?> getPluginsArray(Object fieldValue) {
        String json = StringKit.toSafeString(fieldValue);
        return StringKit.isBlank(json) ? new ArrayList<>() : JSON.parseArray(json);
    }

    /**
     * Opens warn_earlywarn_plugins as a modal dialog. The dialog gets the node's form id and the
     * current plug-ins as custom params, and callback receives the result.
     */
    public static FormShowParameter buildShowParams(String formId, List<?> plugins, CloseCallBack callback) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("warn_earlywarn_plugins");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callback);
        parameter.setCustomParam("formId", formId);
        parameter.setCustomParam("plugins", plugins);
        return parameter;
    }

    public static String getJson(List<Map<String, Object>> plugins) {
        // A null list is written as "[]", never as "null".
        return JSON.toJSONString(plugins == null ? new ArrayList<>() : plugins);
    }
}
