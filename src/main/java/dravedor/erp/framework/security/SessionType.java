/*
 * User sessions come from logins. Service sessions come from createServiceSession and have ids
 * that start with service_.
 */
package dravedor.erp.framework.security;

/**
 * 会话类型
 */
public enum SessionType {
    User,
    Service
}
