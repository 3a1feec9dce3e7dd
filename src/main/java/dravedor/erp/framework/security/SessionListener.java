package dravedor.erp.framework.security;

/**
 * session事件监听
 */
@Deprecated
public interface SessionListener {
    /**
     * 登陆成功后触发的操作
     */
    void doAfterLogin(Object args);

    /**
     * 登出前的处理
     */
    void doBeforeLogout(UserSession userSession);
}
