/*
 * Returns the servlet request that Spring's request context has bound to the current thread, or
 * null when none is bound.
 */
package ink.huaxun.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Servlet工具类
 *
 */
public class HttpServletUtil {

    /**
     * Only static use is intended.
     */
    private HttpServletUtil() {
    }

    /**
     * 获取当前请求，不在请求中时返回null
     */
    public static HttpServletRequest getRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // No attributes, or attributes that are not servlet-based (after a reset or outside a
        // request), fall through to null.
        if (attributes instanceof ServletRequestAttributes) {
            return ((ServletRequestAttributes) attributes).getRequest();
        }
        return null;
    }

}
