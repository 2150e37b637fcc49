/*
 * Fills a FormShowParameter with the form id, custom params, show type and status, then asks the
 * given view to open the form.
 */
package kd.bos.coderule.util;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 编码规则列表工具: opens a form from the rule list.
 */
public class TreeListUtil {
    public static void showForm(IFormView view, String formId, Map<String, Object> params, CloseCallBack closeCallBack,
            ShowType showType, OperationStatus status) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setStatus(status);
        // A null callback leaves the parameter without one, so the caller gets no event when the
        // form closes.
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(parameter);
    }
}
