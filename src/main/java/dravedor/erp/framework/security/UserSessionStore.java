/*
 * Stores sessions keyed by session ID; the session manager keeps one store for each session type.
 */
package dravedor.erp.framework.security;

import java.util.Collection;

public interface UserSessionStore {

    /**
     * 获取用户会话
     */
    UserSession getUserSession(String userSessionId);

    Collection<UserSession> getUserSessions();

    /**
     * 添加用户会话
     */
    void addUserSession(UserSession userSession);


    /**
     * 移除用户会话
     */
    boolean removeUserSession(String userSessionId);
}
