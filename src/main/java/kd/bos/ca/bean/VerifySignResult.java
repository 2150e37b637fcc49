/*
 * Immutable outcome of a signature check: whether it passed and a message, both set once by the
 * constructor.
 */
package kd.bos.ca.bean;

/**
 * 验签结果。
 */
public class VerifySignResult {
    private final boolean success;
    private final String message;

    public VerifySignResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
