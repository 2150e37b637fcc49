/*
 * Describes one operation to rerun after the client has signed: its operation key, the clear text
 * to sign, the callback parameters, the signing client type and a callback id.
 */
package kd.bos.form;

import java.util.Map;

/**
 * 客户端签名完成后要回调的操作：操作标识、待签名明文与回调参数。
 */
public class ClientCallback {
    private final String operateKey;
    private String clearText;
    private Map<String, String> customParameter;
    /**
     * Standard is the only client type, and it stays the value until setType is called.
     */
    private SignClientType type = SignClientType.Standard;
    private String callbackId;

    /** 签名端类型。 */
    public enum SignClientType {
        Standard
    }

    /**
     * The operation key is fixed at construction, and ClientCallbackListener.signed reads only
     * this key when it reruns the operation.
     */
    public ClientCallback(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setClearText(String clearText) {
        this.clearText = clearText;
    }

    public void setCustomParameter(Map<String, String> customParameter) {
        this.customParameter = customParameter;
    }

    public void setType(SignClientType type) {
        this.type = type;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }
}
