/*
 * Exercises the session manager bean from the Spring test context: registration with created
 * events, lookup by id and type, resolving the current session from request and thread sources,
 * removal with destroyed events, and timed expiry. Each test gives its sessions their own id
 * prefix so they don't collide in the one autowired manager, and thread state is cleared after
 * every test so a current-session value set in one test can't be picked up by the next.
 */
package dravedor.erp.framework.security;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.erp.framework.FrameworkTestConfig;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@SpringJUnitConfig(FrameworkTestConfig.class)
class UserSessionManagerImplTest {

    @Autowired
    UserSessionManager manager;

    @AfterEach
    void clearThread() {
        FrameworkTestConfig.clearThread();
    }

    /**
     * Registers a session for user "bob" and returns the same object, so tests can compare what
     * the manager hands back using assertSame.
     */
    private UserSession register(String id, SessionType type) {
        UserSession session = new UserSession(id, "bob", type);
        manager.registerNewSession(session);
        return session;
    }

    @Test
    void registerPublishesCreatedEventForUserSessionsOnlyAndRejectsDuplicates() {
        register("register-user", SessionType.User);
        // The service id carries the "service_" prefix so that it is a well-formed service
        // session; even so, only the user session's id should appear among the created events.
        register("service_register", SessionType.Service);
        assertTrue(FrameworkTestConfig.CREATED.contains("register-user"));
        assertFalse(FrameworkTestConfig.CREATED.contains("service_register"));
        // Registering an id that is already held fails with type ERROR instead of replacing the
        // earlier session.
        ERPException duplicate = assertThrows(ERPException.class, () -> register("register-user", SessionType.User));
        assertEquals(ERPExceptionType.ERROR, duplicate.getType());
    }

    @Test
    void getSessionRoutesByServicePrefixAndGetSessionsListsOneType() {
        UserSession user = register("routing-user", SessionType.User);
        UserSession service = register("service_routing", SessionType.Service);
        // A Service session whose id lacks the "service_" prefix is stored but cannot be found by
        // getSession, because lookup picks the store from the id's prefix.
        register("routing-service-without-prefix", SessionType.Service);
        assertSame(user, manager.getSession("routing-user"));
        assertSame(service, manager.getSession("service_routing"));
        assertNull(manager.getSession("routing-service-without-prefix"));
        assertNull(manager.getSession(null));
        // getSessions returns a map keyed by session id that holds only sessions of the requested
        // type.
        assertSame(service, manager.getSessions(SessionType.Service).get("service_routing"));
        assertFalse(manager.getSessions(SessionType.User).containsKey("service_routing"));
    }

    @Test
    void getCurrentSessionTakesTheFirstSourcePresent() {
        // Every source the manager reads gets a different value, so each lookup shows which source
        // won.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-Access-Token", "current-header");
        request.addHeader("token", "current-token");
        request.addParameter("access_token", "current-parameter");
        request.setCookies(new Cookie("X-Access-Token", "current-cookie"));
        request.setSession(new MockHttpSession(null, "current-http"));
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        ThreadLocalManager.setProperty("X-Access-Token", "current-thread");

        // Checked from the highest-priority source down: after each lookup, the source that won is
        // removed and a session named after the next one's value is registered.
        assertSame(register("current-thread", SessionType.User), manager.getCurrentSession());
        ThreadLocalManager.removeProperty("X-Access-Token");
        assertSame(register("current-header", SessionType.User), manager.getCurrentSession());
        request.removeHeader("X-Access-Token");
        assertSame(register("current-token", SessionType.User), manager.getCurrentSession());
        request.removeHeader("token");
        assertSame(register("current-parameter", SessionType.User), manager.getCurrentSession());
        request.removeParameter("access_token");
        assertSame(register("current-cookie", SessionType.User), manager.getCurrentSession());
        // Calling setCookies with no arguments leaves the request without cookies.
        request.setCookies();
        assertSame(register("current-http", SessionType.User), manager.getCurrentSession());
        RequestContextHolder.resetRequestAttributes();
        // With no request bound and no token on the thread, the result is null rather than an
        // exception.
        assertNull(manager.getCurrentSession());

        // The USER_SESSION_ID thread property is read even without a request, and a "service_"
        // value resolves to a service session.
        ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, "service_current");
        assertSame(register("service_current", SessionType.Service), manager.getCurrentSession());
        ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, "current-plain");
        // An id with no registered session throws with type WARN, unlike the null returned when no
        // id is present at all.
        assertEquals(ERPExceptionType.WARN, assertThrows(ERPException.class, () -> manager.getCurrentSession()).getType());
    }

    @Test
    void removeSessionPublishesDestroyedEventWhileTheSessionCanStillBeFound() {
        UserSession session = register("remove-user", SessionType.User);
        assertTrue(manager.removeSession(session));
        assertEquals(Boolean.TRUE, FrameworkTestConfig.DESTROYED.get("remove-user"));
        assertNull(manager.getSession("remove-user"));
        FrameworkTestConfig.DESTROYED.clear();
        assertFalse(manager.removeSession(session));
        assertFalse(manager.removeSession(null));
        assertTrue(FrameworkTestConfig.DESTROYED.isEmpty());
    }

    @Test
    void timerRemovesExpiredSessionsOnceTheServerHasStarted() throws InterruptedException {
        UserSession expired = register("timer-expired", SessionType.User);
        // An autoLogout of 1, with the last call 120000 ms ago, has to count as expired.
        expired.setAutoLogout(1);
        expired.setLastCallTime(System.currentTimeMillis() - 2 * 60 * 1000);
        UserSession neverExpires = register("timer-never-expires", SessionType.User);
        // A last-call time of 0 must keep this session even though it is older than the expired
        // one.
        neverExpires.setLastCallTime(0);
        // The timer only removes sessions once the server is marked started, and the finally block
        // resets the flag so other tests run with it off.
        ServerStat.getStat().setStarted(true);
        try {
            // The timer checks every 60 s.
            long deadline = System.currentTimeMillis() + 70 * 1000;
            // Polls every 200 ms and stops as soon as the session is gone, so the 70 s deadline is
            // only reached if expiry never happens.
            while (manager.getSession("timer-expired") != null && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
        } finally {
            ServerStat.getStat().setStarted(false);
        }
        assertNull(manager.getSession("timer-expired"));
        assertSame(neverExpires, manager.getSession("timer-never-expires"));
    }
}
