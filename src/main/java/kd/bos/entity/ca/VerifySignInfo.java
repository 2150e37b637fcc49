/*
 * Holds a pass or fail flag and an optional message; the three constructors differ only in which
 * of the two they set.
 */
package kd.bos.entity.ca;

/**
 * 一张单据的验签结果。
 */
public class VerifySignInfo {
    private boolean success;
    private String message;

    /**
     * Leaves success false and message null until the setters are called.
     */
    public VerifySignInfo() {
    }

    public VerifySignInfo(boolean success) {
        this.success = success;
    }

    public VerifySignInfo(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
