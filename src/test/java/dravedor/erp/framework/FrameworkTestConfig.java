/*
 * Builds the test Spring context from the same four framework classes that Example registers, plus
 * a bcrypt-encoded user and one SessionListener. Event methods on this configuration bean record
 * each session that is created or destroyed. The static collections are only added to, and shared
 * by every test in the JVM, so a test should look for its own session ids rather than count
 * entries. clearThread clears what an earlier login or service run left on the current thread.
 */
package dravedor.erp.framework;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.event.UserSessionCreatedEvent;
import dravedor.erp.framework.event.UserSessionDestroyedEvent;
import dravedor.erp.framework.security.SessionListener;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionManagerImpl;
import dravedor.erp.framework.services.UserSessionServiceImpl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.EventListener;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * The application's side for the tests: one Spring context with the framework's beans, a user
 * "alice" with password "secret", and listeners that record what they are told.
 */
@Configuration
@Import({ObjectContainer.class, SolutionDefinitionManager.class, UserSessionManagerImpl.class, UserSessionServiceImpl.class})
public class FrameworkTestConfig {

    // Ids of created sessions, in the order their events arrived. It is a copy-on-write list, so
    // events arriving on other threads can add to it while a test reads it.
    public static final List<String> CREATED = new CopyOnWriteArrayList<>();

    /** Destroyed session id to whether the manager still found it while the event ran. */
    public static final Map<String, Boolean> DESTROYED = new ConcurrentHashMap<>();

    // Entries are login: followed by the client info, or logout: followed by the session id. For
    // example, a login with null client info records login:null.
    public static final List<String> LISTENER_CALLS = new CopyOnWriteArrayList<>();

    @Bean
    public InMemoryUserDetailsManager userDetailsService() {
        // The default delegating encoder hashes with bcrypt and adds the {bcrypt} prefix. That
        // prefix is what lets the service's matches find the right encoder for secret.
        String password = PasswordEncoderFactories.createDelegatingPasswordEncoder().encode("secret");
        return new InMemoryUserDetailsManager(User.withUsername("alice").password(password).roles("USER").build());
    }

    @Bean
    public SessionListener sessionListener() {
        // Being a bean is what puts this listener into the service's getBeansOfType lookup.
        return new SessionListener() {
            @Override
            public void doAfterLogin(Object args) {
                LISTENER_CALLS.add("login:" + args);
            }

            @Override
            public void doBeforeLogout(UserSession userSession) {
                LISTENER_CALLS.add("logout:" + userSession.getUserSessionId());
            }
        };
    }

    @EventListener
    public void onCreated(UserSessionCreatedEvent event) {
        CREATED.add(event.getUserSession().getUserSessionId());
    }

    @EventListener
    public void onDestroyed(UserSessionDestroyedEvent event) {
        String id = event.getUserSession().getUserSessionId();
        // The value is true when the manager could still find the session at the moment the event
        // was handled.
        DESTROYED.put(id, ObjectContainer.getInstance(UserSessionManager.class).getSession(id) != null);
    }

    public static void clearThread() {
        // The X-Access-Token is the one registerUserSession sets on threads that have no request.
        ThreadLocalManager.removeProperty("X-Access-Token");
        // The session id that ServiceDispatcher puts on its thread.
        ThreadLocalManager.removeProperty(ThreadConstants.USER_SESSION_ID);
        // Unbinds any request a test attached. Without this, HttpContext on the next test that
        // runs on this thread would still see that test's request.
        RequestContextHolder.resetRequestAttributes();
    }
}
