// Stand-in for the platform's KDException: an error with its code; the message is filled with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public KDException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
    }

    public KDException(String message) {
        super(message);
    }
}
