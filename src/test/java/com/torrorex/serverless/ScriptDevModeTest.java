/*
 * Runs the application on a temporary copy of the example project, with auto compile and the
 * inspector switched on. It checks that the inspector answers and that a server script edited on
 * disk is recompiled and picked up without a restart. It also checks that client scripts get
 * compiled.
 */
package com.torrorex.serverless;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.client.RestTemplate;

/**
 * 开发模式: serverless.compile.auto 让 tsc --watch 编译 example 的副本,
 * serverless.typescript.inspect 打开调试端口并让每次调用用新的脚本上下文
 */
@ExtendWith(OutputCaptureExtension.class)
class ScriptDevModeTest extends ServerLessTestBase {

    private static Path root;

    private static int inspectPort;

    @DynamicPropertySource
    static void devMode(DynamicPropertyRegistry registry) throws Exception {
        // Everything goes into a fresh temp directory, so tsc and the edit below never touch the
        // example tree in the working directory.
        root = Files.createTempDirectory("devmode");
        FileSystemUtils.copyRecursively(new File("example").toPath(), root.resolve("example"));
        FileSystemUtils.copyRecursively(new File("stubs/yvan-server").toPath(), root.resolve("stubs/yvan-server"));
        // Binding port 0 lets the OS choose a free port; the socket is closed again so the
        // inspector can take that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            inspectPort = socket.getLocalPort();
        }
        registry.add("serverless.compile.auto", () -> "true");
        registry.add("serverless.compile.client", () -> root.resolve("example/client").toString());
        registry.add("serverless.compile.server", () -> root.resolve("example/server").toString());
        registry.add("serverless.typescript.distLocation", () -> root.resolve("example/dist").toString());
        registry.add("serverless.typescript.inspect", () -> "true");
        registry.add("serverless.typescript.inspectPort", () -> inspectPort);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every half second and fails once 90 seconds pass without the condition holding.
        long deadline = System.currentTimeMillis() + 90_000;
        while (!condition.call()) {
            assertThat(System.currentTimeMillis()).as("timed out").isLessThan(deadline);
            Thread.sleep(500);
        }
    }

    @Test
    void inspectorAnswersJson() {
        String json = new RestTemplate().getForObject("http://127.0.0.1:" + inspectPort + "/json", String.class);
        // The inspector's /json listing must carry a debugger WebSocket URL on the chosen port.
        assertThat(json).contains("\"webSocketDebuggerUrl\":\"ws://127.0.0.1:" + inspectPort + "/");
    }

    @Test
    void editedServerScriptIsCompiledAndTakesEffectWithoutRestart(CapturedOutput output) throws Exception {
        Path service = root.resolve("example/server/demo/DemoService.ts");
        String source = new String(Files.readAllBytes(service), StandardCharsets.UTF_8);
        // Adds one to the integer field, so helpers called with "abc" and 12 returns 13 only after
        // tsc recompiles and the new code is loaded.
        Files.write(service, source.replace("integer: JavaUtils.toInteger(amount),", "integer: JavaUtils.toInteger(amount) + 1,")
                .getBytes(StandardCharsets.UTF_8));
        await(() -> call("helpers", "\"abc\", 12").get("integer").asInt() == 13);

        // 每次调用都新建上下文: 调用次数多于 Tomcat 的常驻线程数, 才能与每线程一个上下文区分
        int created = output.getOut().split("== Create ScriptContext").length;
        // split yields one more piece than there are marker lines, but only the difference across
        // the 12 calls is compared, so the extra piece cancels out.
        for (int i = 0; i < 12; i++) {
            call("helpers", "\"abc\", 12");
        }
        assertThat(output.getOut().split("== Create ScriptContext").length).isEqualTo(created + 12);
    }

    @Test
    void clientScriptIsCompiled() throws Exception {
        // The compiled .js appears beside its .ts source in the copied client folder.
        await(() -> Files.exists(root.resolve("example/client/demo/order.view.js")));
    }
}
