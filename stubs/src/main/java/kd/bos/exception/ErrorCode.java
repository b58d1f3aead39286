/*
 * Stand-in for the platform's ErrorCode: a code and its message.
 */
package kd.bos.exception;

public class ErrorCode {

    final String code;
    final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
