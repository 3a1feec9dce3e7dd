/*
 * Makes the Spring context available to static code. Spring calls setApplicationContext while
 * creating this bean during refresh, and every static lookup afterwards reads that one shared
 * field.
 */
package dravedor.erp.framework.core;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 对象容器：持有应用启动的Spring上下文
 */
public class ObjectContainer implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        ObjectContainer.applicationContext = applicationContext;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * 获取指定类型的Bean
     */
    public static <T> T getInstance(Class<T> type) {
        // getBean by type throws when no bean matches or more than one does. Before a context is
        // set, the field is null.
        return applicationContext.getBean(type);
    }
}
