/*
 * Handles login, logout and session housekeeping on top of the session manager. login checks the
 * password and loginByToken checks for a live User session; both then call loginAccepted, which
 * registers a new User session and tells every SessionListener bean. Other methods read or change
 * the current session, or a session found by id or type. Nothing is cached in fields except the
 * password encoder, so the manager and the listeners are looked up again on each call.
 */
package dravedor.erp.framework.services;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.LoginFailException;
import dravedor.erp.framework.security.SessionListener;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Works through the UserSessionManager in ObjectContainer. Passwords are checked against the
 * application's UserDetailsService; stored passwords carry their {id} prefix.
 */
public class UserSessionServiceImpl implements UserSessionService {

    /**
     * The DelegatingPasswordEncoder picks the encoder from the stored password's {id} prefix. For
     * example, {noop}admin is compared as plain text, and {bcrypt} values are hashed. A stored
     * password with no prefix makes matches throw IllegalArgumentException.
     */
    private final PasswordEncoder passwordEncoder = PasswordEncoderFactories.createDelegatingPasswordEncoder();

    @Override
    public void login(String userId, String password, Object clientInfo, String dataArea) {
        UserDetails userDetails;
        try {
            // InMemoryUserDetailsManager throws UsernameNotFoundException for an unknown name.
            // Turning that into LoginFailException gives callers one exception type for both kinds
            // of rejection. Any other exception propagates unchanged.
            userDetails = ObjectContainer.getInstance(UserDetailsService.class).loadUserByUsername(userId);
        } catch (UsernameNotFoundException e) {
            throw new LoginFailException(String.format("用户不存在：%s", userId));
        }
        // The null check comes before matches, so a null password is rejected as wrong instead of
        // reaching the encoder. With the tests' user, alice and secret pass, while alice and any
        // other password throw.
        if (password == null || !passwordEncoder.matches(password, userDetails.getPassword())) {
            throw new LoginFailException(String.format("用户%s的密码错误", userId));
        }
        this.loginAccepted(userId, clientInfo, dataArea);
    }

    /**
     * The token is the id of a live User session; its user gets a new session.
     */
    @Override
    public void loginByToken(String token, Object clientInfo, String dataArea) {
        // The token is a session id. An unknown id, or one that has already been removed, yields
        // null.
        UserSession tokenSession = getUserSessionManager().getSession(token);
        // A Service session id such as service_ followed by a UUID is refused, so a login by token
        // must come from a User session. The token's own session stays registered.
        if (tokenSession == null || tokenSession.getSessionType() != SessionType.User) {
            throw new LoginFailException(String.format("令牌无效：%s", token));
        }
        this.loginAccepted(tokenSession.getUserId(), clientInfo, dataArea);
    }

    /**
     * Both logins end here once the user is accepted: a new session, then the listeners.
     */
    private void loginAccepted(String userId, Object clientInfo, String dataArea) {
        // Registration runs before the listeners. If a listener throws, the new session remains
        // registered and the exception reaches the caller.
        this.registerUserSession(userId, dataArea);
        // Listeners receive the client info, not the session. With a null clientInfo, the test
        // listener records login:null.
        getSessionListeners().forEach(sessionListener -> sessionListener.doAfterLogin(clientInfo));
    }

    /**
     * The session id is that of the request's HttpSession when a request is bound, else a new
     * token held as the thread's X-Access-Token, so the session becomes the current one.
     */
    @Override
    public UserSession registerUserSession(String userId, String dataArea) {
        HttpServletRequest request = HttpContext.current().getRequest();
        String sessionId;
        if (request != null) {
            // getSession(true) creates an HttpSession when the request has none. Later logins in
            // the same HttpSession therefore reuse its id.
            sessionId = request.getSession(true).getId();
        } else {
            // Off a request, every call makes a new UUID and overwrites any earlier X-Access-Token
            // on this thread.
            sessionId = UUID.randomUUID().toString();
            ThreadLocalManager.setProperty("X-Access-Token", sessionId);
        }
        UserSession userSession = new UserSession(sessionId, userId, SessionType.User);
        // The data area is stored even when it is null. DataAreaHelper reads this same key from
        // the current session.
        userSession.setProperty("Dravedor_ERP_Data_Area", dataArea);
        getUserSessionManager().registerNewSession(userSession);
        return userSession;
    }

    @Override
    public UserSession createServiceSession(String userId) {
        // The service_ prefix tells these ids apart from User session ids. Nothing is put on the
        // thread here; ServiceDispatcher does that and removes the session afterwards.
        UserSession serviceSession = new UserSession("service_" + UUID.randomUUID(), userId, SessionType.Service);
        getUserSessionManager().registerNewSession(serviceSession);
        return serviceSession;
    }

    @Override
    public void logout() {
        UserSession userSession = getCurrentUserSession();
        if (userSession != null) {
            // Listeners run before the removal, so they still see the session while it is
            // registered. With no current session, no listener is called.
            getSessionListeners().forEach(sessionListener -> sessionListener.doBeforeLogout(userSession));
        }
        getUserSessionManager().removeSession(userSession);
    }

    @Override
    public void setSessionProperties(Map<String, Object> params) {
        UserSession userSession = getCurrentUserSession();
        if (userSession != null) {
            // Each entry is copied onto the session, and existing keys are overwritten. With no
            // current session, params are ignored.
            params.forEach(userSession::setProperty);
        }
    }

    @Override
    public void kickOffSession(String sessionId) {
        // Removes a session of any type by id. Unlike logout, no SessionListener is called.
        getUserSessionManager().removeSession(getUserSessionManager().getSession(sessionId));
    }

    @Override
    public List<UserSession> findSessions(SessionType sessionType) {
        // The list is a fresh copy, so changing it does not touch the manager's map. The sessions
        // in it are the same objects the manager holds.
        return new ArrayList<>(getUserSessionManager().getSessions(sessionType).values());
    }

    @Override
    public List<Map<String, Object>> findAllDetail() {
        List<Map<String, Object>> details = new ArrayList<>();
        // Loops over User sessions first and then Service sessions, in enum order, producing one
        // map per session.
        for (SessionType sessionType : SessionType.values()) {
            for (UserSession userSession : getUserSessionManager().getSessions(sessionType).values()) {
                Map<String, Object> detail = new HashMap<>();
                detail.put("userSessionId", userSession.getUserSessionId());
                detail.put("userId", userSession.getUserId());
                detail.put("sessionType", userSession.getSessionType());
                detail.put("lastCallTime", userSession.getLastCallTime());
                detail.put("autoLogout", userSession.getAutoLogout());
                // This puts in the session's live property map, so the detail map reflects later
                // changes to the session.
                detail.put("properties", userSession.getProperties());
                details.add(detail);
            }
        }
        return details;
    }

    @Override
    public Object getSessionProperty(String key) {
        UserSession userSession = getCurrentUserSession();
        return userSession == null ? null : userSession.getProperty(key);
    }

    @Override
    public UserSession getCurrentUserSession() {
        // Which session counts as current is decided entirely by the manager.
        return getUserSessionManager().getCurrentSession();
    }

    private UserSessionManager getUserSessionManager() {
        return ObjectContainer.getInstance(UserSessionManager.class);
    }

    private Collection<SessionListener> getSessionListeners() {
        // Returns every SessionListener bean in the context, which may be none. They are looked up
        // again on each login and logout.
        return ObjectContainer.getApplicationContext().getBeansOfType(SessionListener.class).values();
    }
}
