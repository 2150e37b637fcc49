package kd.bos.service.earlywarn;

/**
 * How a run of a warn schedule ended, and why it failed.
 */
public class EarlyWarnServiceResult {
    public enum Status {
        SUCCESS, FAILURE
    }

    private final Status status;
    private final String message;

    /**
     * The message is "" on success. On failure it holds the logged reason, which is null when the
     * exception had none.
     */
    public EarlyWarnServiceResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
