/*
 * Keeps user sessions in memory in a concurrent map keyed by session ID, rejecting a second add
 * under an ID already present and treating a null ID as absent on lookup and removal.
 */
package dravedor.erp.framework.security;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryUserSessionStore implements UserSessionStore {
    private Map<String, UserSession> userSessionMap = new ConcurrentHashMap<>();

    @Override
    public UserSession getUserSession(String userSessionId) {
        if (userSessionId == null) {
            return null;
        }
        return userSessionMap.get(userSessionId);
    }

    @Override
    public Collection<UserSession> getUserSessions() {
        // Wraps the map's live values view, so callers see later adds and removals but cannot
        // change the store through it.
        return Collections.unmodifiableCollection(this.userSessionMap.values());
    }

    @Override
    public void addUserSession(UserSession userSession) {
        Objects.requireNonNull(userSession, "用户会话对象不允许为空");
        // A duplicate ID throws instead of replacing the session already stored.
        if (this.userSessionMap.containsKey(userSession.getUserSessionId())) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("新增用户会话错误，会话编号重复：%s", userSession.getUserSessionId()));
        }
        userSessionMap.put(userSession.getUserSessionId(), userSession);
    }

    @Override
    public boolean removeUserSession(String userSessionId) {
        if (userSessionId == null) {
            return false;
        }
        // Returns true only when a session was stored under the ID.
        if (this.userSessionMap.remove(userSessionId) != null) {
            return true;
        }
        return false;
    }
}
