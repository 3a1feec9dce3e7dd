package dravedor.erp.framework.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Http上下文：当前线程绑定的请求
 */
public class HttpContext {

    private static final HttpContext INSTANCE = new HttpContext();

    public static HttpContext current() {
        return INSTANCE;
    }

    /**
     * The request that RequestContextHolder holds for this thread, or null when none is bound.
     */
    public HttpServletRequest getRequest() {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes instanceof ServletRequestAttributes) {
            return ((ServletRequestAttributes) requestAttributes).getRequest();
        }
        return null;
    }

    /**
     * The request's existing session; none is created here.
     */
    public HttpSession getSession() {
        HttpServletRequest request = getRequest();
        return request == null ? null : request.getSession(false);
    }
}
