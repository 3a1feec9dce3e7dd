package dravedor.erp.framework.core;

/**
 * 线程变量名
 */
public class ThreadConstants {

    /**
     * 后台服务线程持有的会话编号
     */
    public static final String USER_SESSION_ID = "Dravedor_ERP_User_Session_Id";
}
