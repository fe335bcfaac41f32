package com.torrorex.serverless;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * 未配置 serverless.design.url 时设计器 servlet 映射到 /*, POST 与 GET 一样不做任何事
 */
class ServerLessDesignOffTest extends ServerLessTestBase {

    private static Path bpm;

    @DynamicPropertySource
    static void designOff(DynamicPropertyRegistry registry) throws Exception {
        bpm = Files.createTempDirectory("bpm");
        // A known file directly under the bpm root, which the path /order.bpmn would address if
        // the save were carried out.
        Files.write(bpm.resolve("order.bpmn"), "<definitions/>".getBytes(StandardCharsets.UTF_8));
        registry.add("serverless.design.url", () -> "");
        registry.add("serverless.design.bpmSrcLocation", bpm::toString);
    }

    @Test
    void postsChangeNothing() throws Exception {
        post("/any/save_module_content", "{\"path\":\"/order.bpmn\",\"content\":\"x\"}");
        assertThat(new String(Files.readAllBytes(bpm.resolve("order.bpmn")), StandardCharsets.UTF_8)).isEqualTo("<definitions/>");
    }
}
