// Stand-in for the platform's BosErrorCode.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode fieldNotExist = new ErrorCode("fieldNotExist", "%s has no field %s");
}
