/*
 * An unchecked exception, so callers need not declare it. It carries a severity that is fixed when
 * it is built.
 */
package dravedor.erp.framework.exception;

/**
 * 系统异常
 */
public class ERPException extends RuntimeException {

    private final ERPExceptionType type;

    public ERPException(ERPExceptionType type, String message) {
        super(message);
        this.type = type;
    }

    public ERPExceptionType getType() {
        return type;
    }
}
