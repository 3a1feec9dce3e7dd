package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

/**
 * 数据区域
 */
public class DataAreaHelper {

    /**
     * The "Dravedor_ERP_Data_Area" property of the current session, or null when there is none.
     */
    public static String getCurrentDataArea() {
        UserSession userSession = ObjectContainer.getInstance(UserSessionManager.class).getCurrentSession();
        return userSession == null ? null : (String) userSession.getProperty("Dravedor_ERP_Data_Area");
    }
}
