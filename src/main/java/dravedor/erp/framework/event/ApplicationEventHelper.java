package dravedor.erp.framework.event;

import dravedor.erp.framework.core.ObjectContainer;

import org.springframework.context.ApplicationEvent;

/**
 * 应用事件发布
 */
public class ApplicationEventHelper {

    /**
     * Publishes through the application's Spring context, so its listeners receive the event.
     */
    public static void publishApplicationEvent(ApplicationEvent event) {
        ObjectContainer.getApplicationContext().publishEvent(event);
    }
}
