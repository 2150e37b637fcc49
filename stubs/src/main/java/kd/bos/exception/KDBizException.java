// Stand-in for the platform's KDBizException: a business error, with its code.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDBizException(ErrorCode errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }

    public KDBizException(String message) {
        this(new ErrorCode("", message));
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
