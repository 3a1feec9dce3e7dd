package dravedor.erp.framework.core;

import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.services.UserSessionService;

/**
 * 以后台服务用户身份执行任务
 */
public class ServiceDispatcher {

    /**
     * Runs the work under a new Service session of the user, held as the thread's session id.
     * Afterwards, also when the work throws, the thread's earlier id is put back and the session
     * is removed.
     */
    public static void runService(String userId, Runnable service) {
        UserSession serviceSession = ObjectContainer.getInstance(UserSessionService.class).createServiceSession(userId);
        Object previousSessionId = ThreadLocalManager.getProperty(ThreadConstants.USER_SESSION_ID);
        ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, serviceSession.getUserSessionId());
        try {
            service.run();
        } finally {
            if (previousSessionId == null) {
                ThreadLocalManager.removeProperty(ThreadConstants.USER_SESSION_ID);
            } else {
                ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, previousSessionId);
            }
            ObjectContainer.getInstance(UserSessionManager.class).removeSession(serviceSession);
        }
    }
}
