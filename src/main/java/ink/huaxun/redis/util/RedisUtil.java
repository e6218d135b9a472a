/*
 * Exposes a static Redis hash-field check; Spring builds this component once and the constructor
 * stores the template for the static method.
 */
package ink.huaxun.redis.util;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis工具类，静态方法使用自动配置的{@link StringRedisTemplate}
 *
 */
@Component
public class RedisUtil {

    private static StringRedisTemplate redisTemplate;

    /**
     * 注入自动配置的StringRedisTemplate
     */
    public RedisUtil(StringRedisTemplate redisTemplate) {
        // Static methods only work after Spring has run this constructor.
        RedisUtil.redisTemplate = redisTemplate;
    }

    /**
     * 判断hash中是否有该项
     */
    public static Boolean hasHashItem(String key, String item) {
        // True when the hash at key holds a field named item.
        return redisTemplate.opsForHash().hasKey(key, item);
    }

}
