/*
 * Wraps a form plug-in so callers can open a form over its view in one call, passing the form id,
 * custom parameters, close callback and show type on to TreeListUtil.showForm.
 */
package kd.bos.coderule.newedit;

import java.util.Map;

import kd.bos.coderule.util.TreeListUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 打开子界面: opens a form over the plug-in's view.
 */
public class ShowFormUtil {
    private final AbstractFormPlugin plugin;

    public ShowFormUtil(AbstractFormPlugin plugin, IDataModel model) {
        this.plugin = plugin;
    }

    public void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        TreeListUtil.showForm(plugin.getView(), formId, params, closeCallBack, showType, null);
    }
}
