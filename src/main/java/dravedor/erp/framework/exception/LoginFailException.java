/*
 * An ERPException at WARN level for a rejected login. The Throwable constructor copies the cause's
 * message and keeps the cause.
 */
package dravedor.erp.framework.exception;

/**
 * 登录失败异常
 */
public class LoginFailException extends ERPException {

    public LoginFailException(String message) {
        super(ERPExceptionType.WARN, message);
    }

    public LoginFailException(Throwable cause) {
        super(ERPExceptionType.WARN, cause.getMessage());
        initCause(cause);
    }
}
