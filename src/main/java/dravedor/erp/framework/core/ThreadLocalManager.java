/*
 * Keeps per-thread key and value pairs. Each thread gets its own HashMap on first use, so a value
 * set on one thread is invisible to other threads and stays until it is removed.
 */
package dravedor.erp.framework.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程变量管理
 */
public class ThreadLocalManager {

    private static final ThreadLocal<Map<String, Object>> PROPERTIES = ThreadLocal.withInitial(HashMap::new);

    public static Object getProperty(String key) {
        return PROPERTIES.get().get(key);
    }

    public static void setProperty(String key, Object value) {
        PROPERTIES.get().put(key, value);
    }

    public static void removeProperty(String key) {
        PROPERTIES.get().remove(key);
    }
}
