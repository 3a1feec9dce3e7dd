/*
 * A Spring event whose source is the newly created session, which getUserSession casts back.
 * clientInfo is kept exactly as given and may be null.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.security.UserSession;

import org.springframework.context.ApplicationEvent;

/**
 * 用户会话创建事件
 */
public class UserSessionCreatedEvent extends ApplicationEvent {

    private final Object clientInfo;

    public UserSessionCreatedEvent(UserSession userSession, Object clientInfo) {
        super(userSession);
        this.clientInfo = clientInfo;
    }

    public UserSession getUserSession() {
        return (UserSession) getSource();
    }

    public Object getClientInfo() {
        return clientInfo;
    }
}
