package kd.bos.designer.earlywarn.schedule;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The message content dialog of a warn schedule. It shows the content ("text") and the fields a {macro} can name
 * ("fieldTree", JSON); it returns {text, isQuickProcessing}.
 */
public class WSMessageEditPlugin extends AbstractFormPlugin {
    /**
     * Builds a modal open parameter for the message dialog; its result comes back through the
     * given callback.
     */
    public static FormShowParameter show(String text, TreeNode fieldTree, CloseCallBack callback) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_warnschedule_msgedit");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callback);
        parameter.setCustomParam("text", text);
        // A null tree is stored as a null param rather than serialised, so the dialog then gets no
        // field tree.
        parameter.setCustomParam("fieldTree", fieldTree == null ? null : SerializationUtils.toJsonString(fieldTree));
        return parameter;
    }
}
