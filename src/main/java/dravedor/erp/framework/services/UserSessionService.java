/*
 * Declares login, token login, session registration, logout and session lookup operations, with
 * callback variants of both logins built on the plain ones. The callback variants turn success or
 * any failure into a value returned by the caller's LoginCallback instead of an exception.
 */
package dravedor.erp.framework.services;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.LoginFailException;
import dravedor.erp.framework.security.LoginCallback;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;

import java.util.List;
import java.util.Map;

public interface UserSessionService {

    void login(String userId, String password, Object clientInfo, String dataArea);

    default <T> T login(String userId, String password, Object clientInfo, LoginCallback<T> loginCallback, String dataArea) {
        // A null callback throws before any login is attempted.
        if (loginCallback == null) {
            throw new ERPException(ERPExceptionType.WARN, "loginCallback不得为null");
        }
        // Throwables from the login and from onLoginSuccess both end in onLoginFail; a
        // LoginFailException is passed on as is, and any other is wrapped in a new one. Anything
        // thrown by onLoginFail itself propagates.
        try {
            this.login(userId, password, clientInfo, dataArea);
            return loginCallback.onLoginSuccess();
        } catch (Throwable ex) {
            LoginFailException loginFailException;
            if (ex instanceof LoginFailException) {
                loginFailException = (LoginFailException) ex;
            } else {
                loginFailException = new LoginFailException(ex);
            }
            return loginCallback.onLoginFail(loginFailException);
        }
    }

    void loginByToken(String token, Object clientInfo, String dataArea);

    default <T> T loginByToken(String token, Object clientInfo, LoginCallback<T> loginCallback, String dataArea) {
        // Same contract as the password variant: a null callback throws at once, and any failure,
        // including one from onLoginSuccess, is handed to onLoginFail as a LoginFailException.
        if (loginCallback == null) {
            throw new ERPException(ERPExceptionType.WARN, "loginCallback不得为null");
        }
        try {
            this.loginByToken(token, clientInfo, dataArea);
            return loginCallback.onLoginSuccess();
        } catch (Throwable ex) {
            LoginFailException loginFailException;
            if (ex instanceof LoginFailException) {
                loginFailException = (LoginFailException) ex;
            } else {
                loginFailException = new LoginFailException(ex);
            }
            return loginCallback.onLoginFail(loginFailException);
        }
    }

    UserSession registerUserSession(String userId, String dataArea);

    @Deprecated
    default Object clientCommandAfterLogin() {
        return null;
    }

    /**
     * 根据UserLogin创建一个服务用户的UserSession
     */
    @Deprecated
    UserSession createServiceSession(String userId);

    /**
     * 销毁当前会话
     */
    void logout();

    /**
     * 设置用户属性的方法
     */
    @Deprecated
    void setSessionProperties(Map<String, Object> params);

    /**
     * 管理员强制注销会话
     */
    @Deprecated
    void kickOffSession(String sessionId);

    @Deprecated
    List<UserSession> findSessions(SessionType sessionType);

    @Deprecated
    List<Map<String, Object>> findAllDetail();

    /**
     * 按会话属性来获取属性
     */
    @Deprecated
    Object getSessionProperty(String key);

    UserSession getCurrentUserSession();

}
