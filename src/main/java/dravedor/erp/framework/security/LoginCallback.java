/*
 * The two outcomes of a login. Each one returns the value the caller gets back, and Example
 * returns null on failure.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.exception.LoginFailException;

/**
 * 登录回调
 */
public interface LoginCallback<T> {

    T onLoginSuccess();

    T onLoginFail(LoginFailException loginFailException);
}
