/*
 * A Spring event whose source is the session being removed. The test listener records whether the
 * manager could still find that session.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.security.UserSession;

import org.springframework.context.ApplicationEvent;

/**
 * 用户会话注销事件
 */
public class UserSessionDestroyedEvent extends ApplicationEvent {

    public UserSessionDestroyedEvent(UserSession userSession) {
        super(userSession);
    }

    public UserSession getUserSession() {
        return (UserSession) getSource();
    }
}
