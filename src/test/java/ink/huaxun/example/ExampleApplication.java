/*
 * Starts a Spring Boot application scanning ink.huaxun and serves a /api/doc controller whose
 * endpoints are guarded by RequiresPermissions, either with named values or with none so the
 * permission is derived from the request. The test drives these endpoints and compares the
 * returned strings.
 */
package ink.huaxun.example;

import ink.huaxun.authority.annotation.RequiresPermissions;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例应用：扫描ink.huaxun，以一个控制器演示{@link RequiresPermissions}的两种用法
 *
 */
@SpringBootApplication(scanBasePackages = "ink.huaxun")
@RestController
@RequestMapping("/api/doc")
public class ExampleApplication {

    /**
     * 启动示例应用
     */
    public static void main(String[] args) {
        // The scan of ink.huaxun picks up RedisUtil and any other components under that package.
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 指定权限：持有doc:approve或doc:publish之一即可
     */
    @PostMapping("/approve")
    @RequiresPermissions({"doc:approve", "doc:publish"})
    public String approve() {
        // The test expects this text for a user holding doc:publish and refusal for one holding
        // only api:doc:approve.
        return "approved";
    }

    /**
     * 由uri推导权限：api:doc:get，或api:doc:edit
     */
    @GetMapping("/{id}")
    @RequiresPermissions
    public String get(@PathVariable String id) {
        // The test reaches this with only api:doc:edit granted, not api:doc:get.
        return "doc " + id;
    }

    /**
     * 由uri推导权限，去掉中间的pathVariable段：api:doc:detail
     */
    @GetMapping("/{id}/detail")
    @RequiresPermissions
    public String detail(@PathVariable String id) {
        // The test grants api:doc:detail for /api/doc/5/detail.
        return "detail " + id;
    }

    /**
     * 由uri推导权限，并以方法名结尾：api:doc:list
     */
    @GetMapping
    @RequiresPermissions
    public String list() {
        // Mapped to the bare /api/doc path; the test grants api:doc:list.
        return "list";
    }

    /**
     * 由字面路径推导权限：api:doc:publish
     */
    @PostMapping("/publish")
    @RequiresPermissions
    public String publish() {
        // The test grants api:doc:publish for POST /api/doc/publish.
        return "published";
    }

}
