/*
 * Reads the id claim from a JWT by decoding it, without verifying any signature.
 */
package ink.huaxun.util;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;

/**
 * JWT工具类：只读取token中的声明，签名由登录端校验
 *
 */
public class JwtUtil {

    /**
     * 用户id声明
     */
    private static final String ID = "id";

    private JwtUtil() {
    }

    /**
     * 获取token中的用户id，token为空或无法解析时返回null
     */
    public static String getId(String token) {
        try {
            // A missing or non-string id claim yields null from asString; only decode failures are
            // caught.
            return JWT.decode(token).getClaim(ID).asString();
        } catch (JWTDecodeException e) {
            return null;
        }
    }

}
