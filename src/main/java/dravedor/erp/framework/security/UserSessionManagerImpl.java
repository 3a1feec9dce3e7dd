/*
 * Routes session lookups, registration and removal to one store per session type: User sessions go
 * to a store from the overridable initUserSessionStore hook, and Service sessions always go to an
 * in-memory store. Lookups by ID pick the store by a "service_" prefix, while the current session
 * is resolved from a thread-local token, request headers, parameters, cookies, the HTTP session or
 * a thread-local service session ID. Registering and removing User sessions publish created and
 * destroyed application events. A daemon timer removes expired sessions of both types once a
 * minute through the same removeSession path.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.UserSessionCreatedEvent;
import dravedor.erp.framework.event.UserSessionDestroyedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class UserSessionManagerImpl implements UserSessionManager {

    private static Logger log = Logger.getLogger(UserSessionManagerImpl.class);
    /**
     * Filled only in the constructor, with one store each for User and Service, and only read
     * afterwards.
     */
    private Map<SessionType, UserSessionStore> sessionMap;


    private Timer checkExpireTimer;

    public UserSessionManagerImpl() {
        this.sessionMap = new HashMap<>();
        sessionMap.put(SessionType.User, this.initUserSessionStore());
        sessionMap.put(SessionType.Service, new MemoryUserSessionStore());
        // The true flag makes the timer thread a daemon, so it does not keep the JVM from exiting.
        checkExpireTimer = new Timer("Check UserSession Expired Timer", true);
        // First run without delay, then every 60 000 ms.
        checkExpireTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Everything is caught because an exception escaping a TimerTask cancels the Timer
                // and would stop all later expiry checks.
                try {
                    // Skips the check until the server reports it has started.
                    if (ServerStat.getStat().isStarted()) {
                        ServiceDispatcher.runService("admin", () -> UserSessionManagerImpl.this.checkExpireSessions());
                    }
                } catch (Throwable e) {
                    log.warn("检查用户会话过期程序执行错误", e);
                }

            }
        }, 0, 60 * 1000);
    }

    /**
     * Hook for subclasses to supply a different store for User sessions; it is called from the
     * constructor, and Service sessions stay in memory regardless.
     */
    protected UserSessionStore initUserSessionStore() {
        return new MemoryUserSessionStore();
    }

    @Override
    public UserSession getSession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        // IDs starting with "service_" are looked up in the Service store and any other in the
        // User store; for example, "service_42" goes to Service and "abc" goes to User.
        if (sessionId.startsWith("service_")) {
            return this.getSession(SessionType.Service, sessionId);
        } else {
            return this.getSession(SessionType.User, sessionId);
        }

    }

    @Override
    public UserSession getCurrentSession() {
        String sessionId = null;
        // Sources are tried in this order and the first present one decides: thread-local
        // X-Access-Token, X-Access-Token header, token header, access_token parameter,
        // X-Access-Token cookie, then HTTP session ID. A token that is present but unknown yields
        // null rather than falling through to the next source.
        if (ThreadLocalManager.getProperty("X-Access-Token") != null) {
            return this.getSession(SessionType.User, (String) ThreadLocalManager.getProperty("X-Access-Token"));
        }

        HttpServletRequest request = HttpContext.current().getRequest();
        if (request != null) {
            if (request.getHeader("X-Access-Token") != null) {
                return this.getSession(SessionType.User, request.getHeader("X-Access-Token"));
            }
            if (request.getHeader("token") != null) {
                return this.getSession(SessionType.User, request.getHeader("token"));
            }
            if (request.getParameter("access_token") != null) {
                return this.getSession(SessionType.User, request.getParameter("access_token"));
            }
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                // Takes the first cookie named X-Access-Token when several are sent.
                Optional<Cookie> accessTokenOptional = Arrays.stream(cookies).filter(cookie -> "X-Access-Token".equals(cookie.getName())).findFirst();
                if (accessTokenOptional.isPresent()) {
                    return this.getSession(SessionType.User, accessTokenOptional.get().getValue());
                }
            }
        }


        HttpSession httpSession = HttpContext.current().getSession();
        if (httpSession != null) {
            return this.getSession(SessionType.User, httpSession.getId());
        }
        // With no request token and no HTTP session, only a thread-local session ID in the service
        // form is accepted; any other non-null ID throws a warning-level ERPException.
        sessionId = (String) ThreadLocalManager.getProperty(ThreadConstants.USER_SESSION_ID);
        if (sessionId != null) {
            if (!sessionId.startsWith("service_")) {
                throw new ERPException(ERPExceptionType.WARN, String.format("当前sessionId为%s，不是标准的后台服务Session，但却没有对应的HttpSession对象！", sessionId));
            }
        }
        // A null ID reaches the Service store, which is always the in-memory one and returns null
        // for it.
        return this.getSession(SessionType.Service, sessionId);
    }

    @Override
    public void registerNewSession(UserSession session) {
        // A null session is ignored silently.
        if (session == null) {
            return;
        }

        log.debug(String.format("注册新的UserSession：dataArea=%s, sessionType=%s，sessionId=%s，userId=%s", session.getProperty("Dravedor_ERP_Data_Area"), session.getSessionType(), session.getUserSessionId(), session.getUserId()));
        // The store decides on duplicates; the in-memory store throws on a repeated ID, and then
        // no event is published.
        sessionMap.get(session.getSessionType()).addUserSession(session);
        if (session.getSessionType() == SessionType.User) {
            // Only User sessions publish a created event; a failing publish is logged and the
            // session stays registered.
            try {
                ApplicationEventHelper.publishApplicationEvent(new UserSessionCreatedEvent(session, null));
            } catch (Exception e) {
                log.warn("用户会话发布错误", e);
            }
        }
    }

    @Override
    public boolean removeSession(UserSession session) {
        if (session == null) {
            log.warn(String.format("注销UserSession：dataArea=%s, 但session为null", DataAreaHelper.getCurrentDataArea()));
            return false;
        }

        UserSessionStore userSessionStore = sessionMap.get(session.getSessionType());
        // Unknown sessions are logged and reported as false, and no destroyed event is published
        // for them.
        if (userSessionStore.getUserSession(session.getUserSessionId()) == null) {
            log.warn(String.format("注销UserSession错误：UserSession不存在%s", session.getUserSessionId()));
            return false;
        }

        log.debug(String.format("注销UserSession：dataArea=%s, sessionType=%s，sessionId=%s，userId=%s", DataAreaHelper.getCurrentDataArea(), session.getSessionType(), session.getUserSessionId(), session.getUserId()));

        // The destroyed event is published while the session is still in the store; a publish
        // failure is logged and does not stop the removal.
        if (session.getSessionType() == SessionType.User) {
            try {
                ApplicationEventHelper.publishApplicationEvent(new UserSessionDestroyedEvent(session));
            } catch (Throwable e) {
                log.warn("用户会话注销事件发布错误", e);
            }
        }

        return sessionMap.get(session.getSessionType()).removeUserSession(session.getUserSessionId());
    }

    @Override
    public Map<String, UserSession> getSessions(SessionType type) {
        // Copies the store's sessions into a new map keyed by session ID, so changes to the result
        // do not touch the store.
        return sessionMap.get(type).getUserSessions().stream().collect(Collectors.toMap(UserSession::getUserSessionId, userSession -> userSession));
    }

    private UserSession getSession(SessionType sessionType, String sessionId) {
        return sessionMap.get(sessionType).getUserSession(sessionId);
    }

    private void checkExpireSessions() {
        // One timestamp is used for every session in this pass.
        long now = System.currentTimeMillis();
        this.sessionMap.entrySet().forEach(entry -> {
            // Expired sessions of every type go through removeSession, so expired User sessions
            // also publish a destroyed event.
            entry.getValue().getUserSessions().stream().filter((UserSession userSession) -> {
                // autoLogout is in minutes. For example, lastCallTime 1 000 000 ms with
                // autoLogout 30 gives 1 000 000 + 1 800 000 = 2 800 000 ms. A value of 0 or less
                // never expires.
                long expireTime = userSession.getLastCallTime() + userSession.getAutoLogout() * 60L * 1000L;
                if (userSession.getAutoLogout() > 0 && expireTime < now) {
                    return true;
                }
                return false;
            }).forEach(this::removeSession);
        });
    }

}
