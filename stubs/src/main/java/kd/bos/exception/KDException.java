/*
 * Stand-in for the platform's KDException, unchecked; the arguments follow the error's message.
 */
package kd.bos.exception;

import java.util.Arrays;

public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.code + ": " + errorCode.message + (args.length == 0 ? "" : " " + Arrays.toString(args)));
    }
}
