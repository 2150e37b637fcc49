package kd.bos.designer.earlywarn.schedule;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageReceiverType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The receiver dialog of a warn schedule. It shows the receivers chosen ("selected", JSON) and offers the fields
 * of the data source ("dataSource") for relation receivers; it returns the list of receiver types chosen.
 */
public class WarnSchemeReceiverPlugin extends AbstractFormPlugin {
    /**
     * Builds the parameter but does not open the dialog. The selection is passed as a JSON string,
     * so the dialog gets text, not a list. An empty list still yields a JSON value.
     */
    public static FormShowParameter getFormShowParameter(String dataSource, List<WarnMessageReceiverType> selected,
            CloseCallBack callback) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_warnscheme_receiver");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callback);
        parameter.setCustomParam("dataSource", dataSource);
        parameter.setCustomParam("selected", SerializationUtils.toJsonString(selected));
        return parameter;
    }
}
