package kd.bos.designer.earlywarn.schedule;

import kd.bos.designer.earlywarn.schedule.bo.WSPeriodBo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The run cycle dialog of a warn schedule. It shows the cycle given as "period" (the keys of WSPeriodBo's map) and
 * returns the cycle the user set, as such a map.
 */
public class WarnSchedulePeriodDialogPlugin extends AbstractFormPlugin {
    /**
     * Builds the parameter but does not open the dialog. The period must not be null, since its
     * map is taken here. The dialog is modal and reports back through callback.
     */
    public static FormShowParameter show(WSPeriodBo period, CloseCallBack callback) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_warnschedule_period");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callback);
        parameter.setCustomParam("period", period.convertToMap());
        return parameter;
    }
}
