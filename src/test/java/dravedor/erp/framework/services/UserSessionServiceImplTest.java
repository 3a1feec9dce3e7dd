/*
 * Exercises the user-session service together with the manager: password and token logins that
 * report through a LoginCallback, temporary service sessions from ServiceDispatcher.runService,
 * logout, kick-off, and session properties and listings. A successful login makes the new session
 * current on the thread, which is why the callback can read it back, and clearing the thread
 * between steps simulates a later call that has no current session. Whatever the callback returns
 * is passed back by login, and the tests cast it to a session or check it for a failure.
 */
package dravedor.erp.framework.services;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.erp.framework.FrameworkTestConfig;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.LoginFailException;
import dravedor.erp.framework.security.LoginCallback;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@SpringJUnitConfig(FrameworkTestConfig.class)
class UserSessionServiceImplTest {

    @Autowired
    UserSessionService service;

    @Autowired
    UserSessionManager manager;

    /** Returns the current session on success and the exception on failure. */
    private final LoginCallback<Object> callback = new LoginCallback<>() {
        @Override
        public Object onLoginSuccess() {
            return service.getCurrentUserSession();
        }

        @Override
        public Object onLoginFail(LoginFailException loginFailException) {
            return loginFailException;
        }
    };

    @AfterEach
    void clearThread() {
        FrameworkTestConfig.clearThread();
    }

    /**
     * Logs "alice" in with no third argument and the area "area", and returns the session that the
     * callback produced.
     */
    private UserSession login() {
        return (UserSession) service.login("alice", "secret", null, callback, "area");
    }

    @Test
    void loginMakesTheCurrentSessionAndTellsTheListeners() {
        // The last argument is stored as the session property "Dravedor_ERP_Data_Area", and the
        // third argument reaches the listener as "login:web".
        UserSession session = (UserSession) service.login("alice", "secret", "web", callback, "area-1");
        assertEquals("alice", session.getUserId());
        assertEquals("area-1", session.getProperty("Dravedor_ERP_Data_Area"));
        assertTrue(FrameworkTestConfig.LISTENER_CALLS.contains("login:web"));

        FrameworkTestConfig.clearThread();
        MockHttpServletRequest request = new MockHttpServletRequest();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        String id = login().getUserSessionId();
        // getSession(false) only returns a session that already exists, so the login itself
        // created the HTTP session and reused its id.
        assertEquals(request.getSession(false).getId(), id);
    }

    @Test
    void loginFailuresReachOnLoginFail() {
        // A wrong password and an unknown user both go to onLoginFail, while a null callback
        // throws instead, and no session becomes current in any of these cases.
        assertInstanceOf(LoginFailException.class, service.login("alice", "wrong", null, callback, "area"));
        assertInstanceOf(LoginFailException.class, service.login("nobody", "secret", null, callback, "area"));
        assertThrows(ERPException.class, () -> service.login("alice", "secret", null, null, "area"));
        assertNull(service.getCurrentUserSession());
    }

    @Test
    void loginByTokenGivesTheTokensUserANewSession() {
        UserSession first = login();
        // The token is the id of an earlier session, and logging in with it creates a separate
        // session for the same user with the new area.
        UserSession second = (UserSession) service.loginByToken(first.getUserSessionId(), null, callback, "area-2");
        assertNotEquals(first.getUserSessionId(), second.getUserSessionId());
        assertEquals("alice", second.getUserId());
        assertEquals("area-2", second.getProperty("Dravedor_ERP_Data_Area"));
        assertInstanceOf(LoginFailException.class, service.loginByToken("unknown-token", null, callback, "area"));
    }

    @Test
    void runServiceHoldsAServiceSessionOnlyWhileTheWorkRuns() {
        // An AtomicReference carries the session out of the lambda so it can be inspected after
        // runService returns.
        AtomicReference<UserSession> current = new AtomicReference<>();
        ServiceDispatcher.runService("admin", () -> current.set(service.getCurrentUserSession()));
        assertEquals(SessionType.Service, current.get().getSessionType());
        assertEquals("admin", current.get().getUserId());
        assertTrue(current.get().getUserSessionId().startsWith("service_"));
        // Once the work finishes, the service session is removed from the manager and the thread's
        // session id is cleared.
        assertNull(manager.getSession(current.get().getUserSessionId()));
        assertNull(ThreadLocalManager.getProperty(ThreadConstants.USER_SESSION_ID));

        // With an earlier id on the thread, a failing task still lets its exception through, puts
        // back the earlier id and removes the temporary session.
        ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, "service_earlier");
        assertThrows(IllegalStateException.class, () -> ServiceDispatcher.runService("admin", () -> {
            current.set(service.getCurrentUserSession());
            throw new IllegalStateException();
        }));
        assertEquals("service_earlier", ThreadLocalManager.getProperty(ThreadConstants.USER_SESSION_ID));
        assertNull(manager.getSession(current.get().getUserSessionId()));
    }

    @Test
    void logoutTellsTheListenersThenRemovesTheCurrentSession() {
        String id = login().getUserSessionId();
        service.logout();
        assertTrue(FrameworkTestConfig.LISTENER_CALLS.contains("logout:" + id));
        assertNull(manager.getSession(id));
    }

    @Test
    void kickOffSessionRemovesThatSession() {
        String id = login().getUserSessionId();
        // The thread is cleared so the session is kicked off by id alone, without being the
        // current session.
        FrameworkTestConfig.clearThread();
        service.kickOffSession(id);
        assertNull(manager.getSession(id));
    }

    @Test
    void sessionPropertiesAndListings() {
        UserSession session = login();
        // The properties are written to the current session, which here is the one from login.
        service.setSessionProperties(Map.of("theme", "dark"));
        assertEquals("dark", service.getSessionProperty("theme"));
        assertTrue(service.findSessions(SessionType.User).contains(session));
        // findAllDetail returns one map per session, and this picks the one whose userSessionId
        // matches the session.
        Map<String, Object> detail = service.findAllDetail().stream()
                .filter(map -> session.getUserSessionId().equals(map.get("userSessionId"))).findFirst().orElseThrow();
        assertEquals("alice", detail.get("userId"));
        assertEquals(SessionType.User, detail.get("sessionType"));
        assertEquals("dark", ((Map<?, ?>) detail.get("properties")).get("theme"));

        FrameworkTestConfig.clearThread();
        // Without a current session there is nothing to read from, so the property comes back
        // null.
        assertNull(service.getSessionProperty("theme"));
    }
}
