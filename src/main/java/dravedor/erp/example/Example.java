/*
 * Runs the framework from the command line against one plugin folder and one user. The Spring
 * context must be refreshed before anything uses ObjectContainer, because only then does
 * ObjectContainer hold the context. The plugin is read next, and its solution is registered before
 * any of its details are printed. The login runs through the session service, with a callback that
 * decides what login returns. A session is logged out only if the login produced one, and the
 * count of remaining User sessions is printed before the context closes.
 */
package dravedor.erp.example;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionLoader;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.LoginFailException;
import dravedor.erp.framework.security.LoginCallback;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManagerImpl;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.framework.services.UserSessionServiceImpl;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

/**
 * Does the application's part: starts the Spring context with the framework's beans, loads a
 * plugin folder and logs a user in and out.
 * Arguments: plugin folder, entity id, user name, password.
 */
public class Example {

    public static void main(String[] args) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // ObjectContainer is registered as a bean so that Spring hands it the context during
        // refresh. The service looks up the manager and the user details bean by type, so each of
        // them needs exactly one bean.
        context.register(ObjectContainer.class, SolutionDefinitionManager.class, UserSessionManagerImpl.class, UserSessionServiceImpl.class);
        // The {noop} prefix tells the service's DelegatingPasswordEncoder to compare passwords as
        // plain text, so the user admin logs in with the password admin.
        context.registerBean(InMemoryUserDetailsManager.class, () -> new InMemoryUserDetailsManager(User.withUsername("admin").password("{noop}admin").roles("USER").build()));
        // refresh creates the beans and sets ObjectContainer's static context. Any getInstance
        // call before this line would find no context.
        context.refresh();
        ServerStat.getStat().setStarted(true);

        // args[0] is the plugin folder. The loader throws ERPException when that folder has no
        // readable plugin.xml.
        SolutionPluginDefinition plugin = SolutionPluginDefinitionLoader.load(new File(args[0]));
        // The solution is added before getSolutionDefinition is printed below, because the tests
        // expect that definition to come from this manager.
        ObjectContainer.getInstance(SolutionDefinitionManager.class).addSolution(new SolutionDefinition(plugin.getSolutionName(), plugin.getSolutionVersion()));
        System.out.println("Plugin: " + plugin.getName());
        System.out.println("Plugin class: " + plugin.getSolutionPluginClass());
        System.out.println("Solution: " + plugin.getSolutionDefinition().getName());
        System.out.println("Form documents: " + plugin.getEntityDocumentMap(EntityType.Form).keySet());
        // args[1] is an entity id such as sales.OrderForm. The tests expect null for an id with no
        // type suffix or with no file.
        System.out.println("Entity file of " + args[1] + ": " + plugin.getEntityFile(args[1]));

        UserSessionService userSessionService = ObjectContainer.getInstance(UserSessionService.class);
        // No request is bound on this thread, so registerUserSession gives the session a random
        // UUID id instead of an HttpSession id.
        UserSession userSession = userSessionService.login(args[2], args[3], null, new LoginCallback<UserSession>() {
            @Override
            public UserSession onLoginSuccess() {
                // On success, login returns whatever the manager now reports as the current
                // session.
                return userSessionService.getCurrentUserSession();
            }

            @Override
            public UserSession onLoginFail(LoginFailException loginFailException) {
                System.out.println("Login failed: " + loginFailException.getMessage());
                // Returning null here is what tells the check below that no session was created.
                return null;
            }
        }, "main");
        if (userSession != null) {
            // registerUserSession stores the login's data area under this key, so the value
            // printed is the one the session was created with.
            System.out.println("Session: " + userSession.getUserSessionId() + ", data area: " + userSession.getProperty("Dravedor_ERP_Data_Area"));
            // logout removes the current session. No SessionListener bean is registered here, so
            // no listener runs.
            userSessionService.logout();
        }
        // The count comes from a copy of what the manager still holds for User sessions.
        System.out.println("User sessions left: " + userSessionService.findSessions(SessionType.User).size());
        context.close();
    }
}
