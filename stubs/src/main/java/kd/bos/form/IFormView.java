// Stand-in for the platform's IFormView: an open form as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    <T> T getControl(String key);

    <T> T getService(Class<T> type);

    void showSuccessNotification(String message);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showLoading(LocaleString text);

    void hideLoading();

    void showMessage(String message, String detail, MessageTypes type);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void returnDataToParent(Object data);

    void close();

    /** Calls a method of the client; the listener hears the answer. */
    void executeClientMethodCallback(String methodName, Object args, ClientCallbackListener listener);

    /** Shows a control (an entry grid: its rows) again. */
    void updateView(String key);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);
}
