// Stand-in for the platform's OperationResult.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OperationResult {
    private boolean success;
    private final List<IOperateInfo> errors = new ArrayList<>();
    private Map<Object, String> billNos;

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public void setBillNos(Map<Object, String> billNos) {
        this.billNos = billNos;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    private String message;
    private boolean showMessage = true;
    private boolean needSign;
    private String clearText;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    /** The bills the operation ran on. */
    public int getBillCount() {
        return billNos == null ? 0 : billNos.size();
    }

    /** The operation stopped for the client to sign clearText (a JSON map of key to clear text). */
    public boolean isNeedSign() {
        return needSign;
    }

    public void setNeedSign(boolean needSign) {
        this.needSign = needSign;
    }

    public String getClearText() {
        return clearText;
    }

    public void setClearText(String clearText) {
        this.clearText = clearText;
    }
}
