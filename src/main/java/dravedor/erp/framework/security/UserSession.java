/*
 * Holds one session. The id, user and type are fixed when it is built, while the properties, last
 * call time and auto-logout can change afterwards. The service stores the data area as a property,
 * and findAllDetail copies every field into its report maps.
 */
package dravedor.erp.framework.security;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户会话
 */
public class UserSession {

    private final String userSessionId;

    private final String userId;

    private final SessionType sessionType;

    /**
     * getProperties returns this map itself, not a copy, so writes made through it change the
     * session.
     */
    private final Map<String, Object> properties = new HashMap<>();

    /**
     * Set when the session object is constructed.
     */
    private long lastCallTime = System.currentTimeMillis();

    /**
     * Stays at 0 unless setAutoLogout is called.
     */
    private int autoLogout;

    public UserSession(String userSessionId, String userId, SessionType sessionType) {
        this.userSessionId = userSessionId;
        this.userId = userId;
        this.sessionType = sessionType;
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public String getUserId() {
        return userId;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Time of the last call in ms; the creation time until set.
     */
    public long getLastCallTime() {
        return lastCallTime;
    }

    public void setLastCallTime(long lastCallTime) {
        this.lastCallTime = lastCallTime;
    }

    /**
     * Minutes without a call before the session expires; 0 never expires.
     */
    public int getAutoLogout() {
        return autoLogout;
    }

    public void setAutoLogout(int autoLogout) {
        this.autoLogout = autoLogout;
    }
}
