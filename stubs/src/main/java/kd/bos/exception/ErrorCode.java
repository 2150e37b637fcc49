// Stand-in for the platform's ErrorCode.
package kd.bos.exception;

public class ErrorCode {
    private final String message;
    private final String code;

    public ErrorCode(String code, String message) {
        this.message = message;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
