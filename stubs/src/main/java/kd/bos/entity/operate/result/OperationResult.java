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
}
