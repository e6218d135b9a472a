/*
 * Tests the permission aspect through the example controller and a real Redis. Each test seeds
 * per-user hashes whose fields are permission identifiers. It then sends MockMvc requests with a
 * JWT whose id claim names that user, and checks either the body or an AuthorizationException
 * cause. GRANTED holds doc:publish and the uri-derived identifiers; OTHER holds only
 * api:doc:approve. Both keys are deleted before and after every test.
 */
package ink.huaxun.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.util.List;

import org.apache.shiro.authz.AuthorizationException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 通过示例应用与真实Redis测试{@link ink.huaxun.authority.aspect.RequiresPermissionsAspect}
 *
 */
@SpringBootTest
@AutoConfigureMockMvc
class RequiresPermissionsAspectTest {

    /**
     * Prefix joined with the user id to form each user's hash key.
     */
    private static final String KEY_PREFIX = "permission:user:id:";
    private static final String GRANTED = "test-granted";
    private static final String OTHER = "test-other";
    private static final String HEADER = "Authorization";

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private StringRedisTemplate redisTemplate;
    @Autowired
    private ExampleApplication example;

    @BeforeEach
    void grant() {
        // Removes grants left by an earlier aborted run before seeding.
        removeUsers();
        // api:doc:get is left out, so the GET /api/doc/5 case only passes through api:doc:edit.
        for (String permission : List.of("doc:publish", "api:doc:edit", "api:doc:list", "api:doc:publish",
                "api:doc:detail")) {
            // Only the field names matter here; the value "1" is never read in this test.
            redisTemplate.opsForHash().put(KEY_PREFIX + GRANTED, permission, "1");
        }
        // The permission that approve would need if its named values were ignored.
        redisTemplate.opsForHash().put(KEY_PREFIX + OTHER, "api:doc:approve", "1");
    }

    @AfterEach
    void removeUsers() {
        redisTemplate.delete(List.of(KEY_PREFIX + GRANTED, KEY_PREFIX + OTHER));
    }

    @Test
    void namedPermissions() throws Exception {
        mockMvc.perform(post("/api/doc/approve").header(HEADER, token(GRANTED)))
                .andExpect(content().string("approved"));
        // OTHER holds api:doc:approve but neither named value, so the named values must replace
        // any uri-derived permission.
        assertRefused(post("/api/doc/approve").header(HEADER, token(OTHER)));
        // Without the header there is no user id, and the request must still be refused.
        assertRefused(post("/api/doc/approve"));
    }

    @Test
    void permissionFromUri() throws Exception {
        mockMvc.perform(get("/api/doc/5").header(HEADER, token(GRANTED))).andExpect(content().string("doc 5"));
        mockMvc.perform(get("/api/doc/5/detail").header(HEADER, token(GRANTED)))
                .andExpect(content().string("detail 5"));
        mockMvc.perform(get("/api/doc").header(HEADER, token(GRANTED))).andExpect(content().string("list"));
        mockMvc.perform(post("/api/doc/publish").header(HEADER, token(GRANTED)))
                .andExpect(content().string("published"));
        assertRefused(get("/api/doc/5").header(HEADER, token(OTHER)));
    }

    @Test
    void outsideRequestIsRefused() {
        // Removes the thread's request binding so the direct call to approve finds no request.
        RequestContextHolder.resetRequestAttributes();
        // The autowired bean is called outside MockMvc, and the expected message shows a missing
        // request is refused rather than allowed.
        AuthorizationException e = assertThrows(AuthorizationException.class, example::approve);
        assertEquals("request is null!", e.getMessage());
    }

    private void assertRefused(MockHttpServletRequestBuilder request) {
        // MockMvc rethrows the handler failure wrapped, so the AuthorizationException is checked
        // as the cause.
        Exception e = assertThrows(Exception.class, () -> mockMvc.perform(request));
        assertInstanceOf(AuthorizationException.class, e.getCause());
        assertEquals("无操作权限", e.getCause().getMessage());
    }

    private static String token(String id) {
        // The id claim becomes the suffix of the user's hash key under KEY_PREFIX.
        return JWT.create().withClaim("id", id).sign(Algorithm.HMAC256("example"));
    }

}
