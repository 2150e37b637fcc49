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

    void showMessage(String message);

    /** The open view of a page, or null. */
    IFormView getViewNoPlugin(String pageId);

    /** The view the others were opened from. */
    IFormView getMainView();

    /** Sends what another view has to show to the client along with this view's answer. */
    void sendFormAction(IFormView view);

    /** Brings the view's tab to the front. */
    void activate();

    /** Sends a control's state (an entry grid: its rows) to the client again. */
    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> config);

    /** An open view by its page id (this one, a page shown in one of its containers, or another open form). */
    IFormView getView(String pageId);

    /** Calls a method of the client; the listener hears the answer. */
    void executeClientMethodCallback(String methodName, Object args, ClientCallbackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    /** Runs an operation of the form with these options. */
    kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option);
}
