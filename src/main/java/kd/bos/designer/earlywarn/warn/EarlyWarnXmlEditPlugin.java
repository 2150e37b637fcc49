package kd.bos.designer.earlywarn.warn;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The XML editor of an early-warn object. It shows the XML ("xml"), read-only when the object can't be changed
 * ("readOnly"), and returns the XML the user edited.
 */
public class EarlyWarnXmlEditPlugin extends AbstractFormPlugin {
    /**
     * Only builds the parameter; the editor opens when the caller shows it, and the callback
     * receives the edited XML.
     */
    public static FormShowParameter show(String xml, boolean readOnly, CloseCallBack callback) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("warn_earlywarn_xmledit");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callback);
        // These keys must match the names the editor reads from its custom params.
        parameter.setCustomParam("xml", xml);
        parameter.setCustomParam("readOnly", readOnly);
        return parameter;
    }
}
