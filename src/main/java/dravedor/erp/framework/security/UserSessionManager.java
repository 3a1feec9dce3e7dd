/*
 * Stores sessions by id and type. The service resolves it from ObjectContainer on every call, so
 * exactly one bean must implement it.
 */
package dravedor.erp.framework.security;

import java.util.Map;

/**
 * 用户会话管理
 */
public interface UserSessionManager {

    UserSession getSession(String sessionId);

    UserSession getCurrentSession();

    void registerNewSession(UserSession session);

    boolean removeSession(UserSession session);

    Map<String, UserSession> getSessions(SessionType type);
}
