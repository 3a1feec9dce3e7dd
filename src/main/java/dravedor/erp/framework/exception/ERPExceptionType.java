/*
 * Severity of an ERPException. Login failures use WARN, and XML read errors use ERROR.
 */
package dravedor.erp.framework.exception;

/**
 * 异常类型
 */
public enum ERPExceptionType {
    WARN,
    ERROR
}
