/*
 * Wraps every method carrying RequiresPermissions and lets the call through only when the caller's
 * user holds at least one of the required permission codes in Redis. The codes come from the
 * annotation's value, or, when that is empty, are built from the request URI and the method's
 * Spring mapping annotation: path-variable segments are dropped, the method name is appended when
 * needed, slashes become colons, and a code ending in ":get" also brings its ":edit" sibling. The
 * user id is read from the JWT in the configured header and appended to a configured prefix to
 * name the Redis hash whose fields are the granted codes.
 */
package ink.huaxun.authority.aspect;

import ink.huaxun.authority.annotation.RequiresPermissions;
import ink.huaxun.redis.util.RedisUtil;
import ink.huaxun.util.HttpServletUtil;
import ink.huaxun.util.JwtUtil;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.AuthorizationException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * {@link RequiresPermissions}注解Aspect
 *
 */
@Aspect
@Component
public class RequiresPermissionsAspect {

    @Value("${token.header}")
    private String header;
    /**
     * Concatenated directly with the user id, so any separator between prefix and id must already
     * be part of this value.
     */
    @Value("${redis.permission-user-id}")
    private String permissionUserIdKey;

    /**
     * uri前缀
     */
    private static final String URI_PREFIX = "/";
    /**
     * uri后缀
     */
    private static final String URI_SUFFIX = "/";
    /**
     * uri分隔符
     */
    private static final String URI_SEPARATOR = "/";

    /**
     * 权限分隔符
     */
    private static final String PERMISSION_SEPARATOR = ":";
    /**
     * pathVariable前缀
     */
    private static final String PATH_VARIABLE_PREFIX = "{";

    private static final String EDIT = "edit";

    private static final String GET = "get";


    @Around("@annotation(ink.huaxun.authority.annotation.RequiresPermissions)")
    public Object around(ProceedingJoinPoint point) throws Throwable {
        MethodSignature methodSignature = (MethodSignature) point.getSignature();
        Method method = methodSignature.getMethod();
        RequiresPermissions annotation = method.getAnnotation(RequiresPermissions.class);
        // When the annotation is not found on the resolved method, the target runs with no check
        // at all.
        if (annotation == null) {
            return point.proceed();
        }
        HttpServletRequest request = HttpServletUtil.getRequest();
        if (request == null) {
            throw new AuthorizationException("request is null!");
        }
        String[] authority = annotation.value();
        // Only an empty annotation value switches to URI-derived codes; explicit codes are used
        // exactly as written.
        if (ArrayUtils.isEmpty(authority)) {
            String uri = request.getRequestURI();
            authority = uriToPermission(uri, method);
        }

        String token = request.getHeader(header);
        // On denial the exception is thrown before proceed, so the target method never runs.
        if (!has(authority, token)) {
            throw new AuthorizationException("无操作权限");
        }

        return point.proceed();
    }

    /**
     * Returns true on the first code found as a field of the user's hash; an empty array yields
     * false and the request is denied.
     */
    private boolean has(String[] authority, String token) {
        String userId = JwtUtil.getId(token);
        String key = permissionUserIdKey + userId;
        // 只要有一个匹配即可返回true
        for (String permission : authority) {
            Boolean value = RedisUtil.hasHashItem(key, permission);
            // A null reply from Redis is treated as false.
            if (BooleanUtils.isTrue(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 服务端请求路径转化权限标识
     * 例：
     * [GET]/api/iar/sys/user ==> api:iar:sys:user:get
     */
    private String[] uriToPermission(String uri, Method method) {
        // A blank URI gives no codes, which makes has deny the request.
        if (StringUtils.isBlank(uri)) {
            return ArrayUtils.EMPTY_STRING_ARRAY;
        }
        String value = getMappingValue(method);
        uri = removePathVariable(value, uri, method.getName());
        uri = uri.replaceFirst(URI_PREFIX, "");
        // uri replace权限标识分隔符
        String permission = uri.replaceAll(URI_SEPARATOR, PERMISSION_SEPARATOR);
        String[] subsidiary = getSubsidiaryPermission(permission);
        // When subsidiary is null, addAll returns a copy of the second array. For a GET handler
        // named get with an empty mapping value on "/api/iar/sys/user", the result is
        // ["api:iar:sys:user:edit", "api:iar:sys:user:get"].
        return ArrayUtils.addAll(subsidiary, new String[]{permission});
    }

    /**
     * Only the first mapping path is used; with no mapping annotation the empty string sends
     * removePathVariable down its blank-value branch.
     */
    private String getMappingValue(Method method) {
        String[] value = getMappingValues(method);
        if (ArrayUtils.isEmpty(value)) {
            return "";
        }
        return value[0];
    }

    /**
     * Annotations are tried in a fixed order, and the first one present decides; only their value
     * attribute is read.
     */
    private String[] getMappingValues(Method method) {
        GetMapping getMapping = method.getAnnotation(GetMapping.class);
        if (getMapping != null) {
            return getMapping.value();
        }
        PostMapping postMapping = method.getAnnotation(PostMapping.class);
        if (postMapping != null) {
            return postMapping.value();
        }
        PutMapping putMapping = method.getAnnotation(PutMapping.class);
        if (putMapping != null) {
            return putMapping.value();
        }
        DeleteMapping deleteMapping = method.getAnnotation(DeleteMapping.class);
        if (deleteMapping != null) {
            return deleteMapping.value();
        }
        RequestMapping requestMapping = method.getAnnotation(RequestMapping.class);
        if (requestMapping != null) {
            return requestMapping.value();
        }
        return ArrayUtils.EMPTY_STRING_ARRAY;
    }

    /**
     * 去掉uri中的pathVariable段，并在需要时以方法名结尾
     */
    private String removePathVariable(String value, String uri, String methodName) {
        value = value.replaceFirst(URI_PREFIX, "");
        // A single trailing slash is removed so that splitting and suffix checks see a clean last
        // segment.
        if (uri.endsWith(URI_SUFFIX)) {
            uri = uri.substring(0, uri.lastIndexOf(URI_SEPARATOR));
        }
        if (StringUtils.isBlank(value)) {
            return uri + URI_SEPARATOR + methodName;
        }
        // A mapping without path variables keeps the URI as is, without appending the method name.
        if (!value.contains(PATH_VARIABLE_PREFIX)) {
            return uri;
        }
        // The mapping value's segments match the uri's last segments; each one holding a "{" drops
        // its uri segment. Example: value "{id}/detail" with uri "/api/doc/5/detail" leaves
        // "/api/doc/detail".
        String[] valueSegments = value.split(URI_SEPARATOR);
        String[] uriSegments = uri.split(URI_SEPARATOR);
        // The URI's leading slash yields an empty first segment, which the offset absorbs and join
        // later turns back into the leading slash.
        int offset = uriSegments.length - valueSegments.length;
        // Walking backwards keeps the indices still to be visited valid after each removal.
        for (int i = valueSegments.length - 1; i >= 0; i--) {
            if (valueSegments[i].contains(PATH_VARIABLE_PREFIX)) {
                uriSegments = ArrayUtils.remove(uriSegments, offset + i);
            }
        }
        uri = String.join(URI_SEPARATOR, uriSegments);
        if (uri.endsWith(URI_SUFFIX + methodName)) {
            return uri;
        }
        return uri + URI_SEPARATOR + methodName;
    }

    /**
     * 获取权限标识附属扩展的权限标识（目前只有:get被:edit扩展的情况）
     */
    private String[] getSubsidiaryPermission(String permission) {
        // Since the code ends with ":get", lastIndexOf finds that final "get", so "a:b:get"
        // becomes "a:b:edit"; any other code returns null.
        if (permission.endsWith(PERMISSION_SEPARATOR + GET)) {
            String subsidiary = permission.substring(0, permission.lastIndexOf(GET)) + EDIT;
            return new String[]{subsidiary};
        }
        return null;
    }

}
