/*
 * Copies the example client, server, bpm and model folders into a temp directory, points each
 * design root at its copy, and drives the designer endpoints under /design over HTTP. The tests
 * read, save, create and delete modules, then check both the JSON replies and the files on disk.
 * They cover how a module path is routed to a root by its suffix, and how bad paths and types are
 * refused.
 */
package com.torrorex.serverless;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;

/**
 * 设计器接口, 作用在 example 四个根目录的临时副本上
 */
class ServerLessDesignServletTest extends ServerLessTestBase {

    private static Path root;

    @DynamicPropertySource
    static void roots(DynamicPropertyRegistry registry) throws Exception {
        root = Files.createTempDirectory("design");
        // Each name sets both the copied folder and the property key; for example, bpm sets
        // serverless.design.bpmSrcLocation to root/bpm.
        for (String name : new String[]{"client", "server", "bpm", "model"}) {
            FileSystemUtils.copyRecursively(new File("example", name).toPath(), root.resolve(name));
            registry.add("serverless.design." + name + "SrcLocation", () -> root.resolve(name).toString());
        }
        // Having an auth value is what /info reports back as needAuth true.
        registry.add("serverless.design.auth", () -> "secret");
    }

    private JsonNode get(String path) throws Exception {
        // Parses the body as JSON; the payload sits under data, beside the success and msg fields.
        return MAPPER.readTree(rest.getForObject("/design" + path, String.class));
    }

    private String read(String path) throws Exception {
        // Paths are relative to the temp root, so they start with the root folder, such as client/
        // or server/.
        return new String(Files.readAllBytes(root.resolve(path)), StandardCharsets.UTF_8);
    }

    @Test
    void okInfoAndTree() throws Exception {
        assertThat(rest.getForObject("/design/ok", String.class)).isEqualTo("OK");
        assertThat(get("/info").get("data").get("needAuth").asBoolean()).isTrue();
        JsonNode tree = get("/module_tree").get("data");
        Map<String, String> types = new HashMap<>();
        // Keys are module paths without their root folder, so files from all four roots land in
        // one map.
        tree.forEach(row -> types.put(row.get("path").asText(), row.get("type").asText()));
        // The type follows the suffix: .view.ts is view, .bpmn is bpmn, and both .entity.xml and
        // .database.xml are model.
        assertThat(types).containsEntry("/demo/order.view.ts", "view").containsEntry("/demo/order.bpmn", "bpmn")
                .containsEntry("/demo/order.entity.xml", "model").containsEntry("/demo/order.database.xml", "model");
        assertThat(tree.get(0).get("lastModified").asLong()).isPositive();
    }

    @Test
    void moduleContentByRootAndLastModify() throws Exception {
        // The same /demo prefix is looked up in different roots: the view in client, the bpmn in
        // bpm and the entity in model.
        JsonNode view = get("/module_content?path=/demo/order.view.ts").get("data");
        assertThat(view.get("type").asText()).isEqualTo("view");
        assertThat(view.get("content").asText()).isEqualTo(read("client/demo/order.view.ts"));
        assertThat(get("/module_content?path=/demo/order.bpmn").get("data").get("type").asText()).isEqualTo("bpmn");
        JsonNode model = get("/module_content?path=/demo/order.entity.xml").get("data");
        assertThat(model.get("type").asText()).isEqualTo("model");
        assertThat(model.get("content").asText()).isEqualTo(read("model/demo/order.entity.xml"));

        JsonNode check = get("/check_module_last_modify?path=/demo/order.bpmn").get("data");
        // The time comes back as a string of epoch milliseconds equal to the copied file's
        // lastModified.
        assertThat(check.get("lastModifyTime").asText()).isEqualTo(root.resolve("bpm/demo/order.bpmn").toFile().lastModified() + "");
    }

    @Test
    void moduleServiceContentAnswersThePair() throws Exception {
        // /demo/Demo names a pair: server/demo/DemoService.ts for the service and
        // server/demo/Demo.xml for the SQL.
        JsonNode pair = get("/module_service_content?path=/demo/Demo").get("data");
        assertThat(pair.get("serviceContent").asText()).isEqualTo(read("server/demo/DemoService.ts"));
        assertThat(pair.get("sqlContent").asText()).isEqualTo(read("server/demo/Demo.xml"));
    }

    @Test
    void otherGetPaths() throws Exception {
        assertThat(get("/sql_tree").get("success").asBoolean()).isTrue();
        // load_sql answers a JSON empty string, hence the two quote characters.
        assertThat(rest.getForObject("/design/load_sql", String.class)).isEqualTo("\"\"");
        assertThat(rest.getForEntity("/design/nothing", String.class).getStatusCodeValue()).isEqualTo(404);
        for (String path : new String[]{"/meta", "/meta_reload"}) {
            // The JDK client does not follow redirects by default, so the 302 and its Location
            // header stay visible.
            HttpResponse<Void> redirect = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(rest.getRootUri() + "/design" + path)).build(),
                    HttpResponse.BodyHandlers.discarding());
            assertThat(redirect.statusCode()).isEqualTo(302);
            assertThat(redirect.headers().firstValue("Location").get()).endsWith(path);
        }
    }

    @Test
    void saveModuleContent() throws Exception {
        ResponseEntity<String> saved = post("/design/save_module_content", "{\"path\":\"/demo/order.bpmn\",\"content\":\"<definitions/>\"}");
        assertThat(saved.getStatusCodeValue()).isEqualTo(200);
        assertThat(MAPPER.readTree(saved.getBody()).get("msg").asText()).isEqualTo("保存成功!");
        assertThat(read("bpm/demo/order.bpmn")).isEqualTo("<definitions/>");

        // A path without the leading slash is refused with a message in the body.
        assertThat(post("/design/save_module_content", "{\"path\":\"demo/order.bpmn\",\"content\":\"x\"}").getBody()).contains("模块名必须以 / 开头");
        // The .txt suffix maps to no module type, and the request ends in a 500.
        assertThat(post("/design/save_module_content", "{\"path\":\"/demo/order.txt\",\"content\":\"x\"}").getStatusCodeValue()).isEqualTo(500);
    }

    @Test
    void saveModuleServiceContentOverwritesAnExistingPairOnly() throws Exception {
        String body = "{\"path\":\"%s\",\"serviceContent\":\"// service\",\"sqlContent\":\"<mapper/>\"}";
        assertThat(post("/design/save_module_service_content", String.format(body, "/demo/Demo")).getStatusCodeValue()).isEqualTo(200);
        assertThat(read("server/demo/DemoService.ts")).isEqualTo("// service");
        assertThat(read("server/demo/Demo.xml")).isEqualTo("<mapper/>");

        // Missing has no existing pair, so the save fails and writes neither file.
        assertThat(post("/design/save_module_service_content", String.format(body, "/demo/Missing")).getStatusCodeValue()).isEqualTo(500);
        assertThat(root.resolve("server/demo/MissingService.ts")).doesNotExist();
    }

    @Test
    void createModuleWritesFourFilesOnce() throws Exception {
        String body = "{\"type\":\"%s\",\"path\":\"/sale\",\"name\":\"%s\",\"content\":\"c\",\"viewContent\":\"v\",\"serviceContent\":\"s\",\"sqlContent\":\"q\"}";
        // Type module with path /sale and name order writes order.ts and order.view.ts under
        // client/sale, and orderService.ts and order.xml under server/sale.
        JsonNode created = MAPPER.readTree(post("/design/create_module", String.format(body, "module", "order")).getBody());
        assertThat(created.get("success").asBoolean()).isTrue();
        assertThat(read("client/sale/order.ts")).isEqualTo("c");
        assertThat(read("client/sale/order.view.ts")).isEqualTo("v");
        assertThat(read("server/sale/orderService.ts")).isEqualTo("s");
        assertThat(read("server/sale/order.xml")).isEqualTo("q");

        // The second request has a different type but the same path and name, and it is still
        // refused because /sale already exists.
        JsonNode again = MAPPER.readTree(post("/design/create_module", String.format(body, "dialog", "order")).getBody());
        assertThat(again.get("msg").asText()).isEqualTo("路径'/sale'已经存在！");
        // /sale exists by now, yet the reply names the type, so type page is rejected before the
        // path is checked and no file is written.
        JsonNode badType = MAPPER.readTree(post("/design/create_module", String.format(body, "page", "other")).getBody());
        assertThat(badType.get("msg").asText()).isEqualTo("无效的 type 类型");
        assertThat(root.resolve("client/sale/other.ts")).doesNotExist();
    }

    @Test
    void deleteModuleFileWithJsSiblingsOrFolder() throws Exception {
        Path dir = Files.createDirectories(root.resolve("client/trash"));
        Files.write(dir.resolve("a.view.ts"), new byte[0]);
        Files.write(dir.resolve("a.view.ts.js"), new byte[0]);
        Files.write(dir.resolve("b.view.ts"), new byte[0]);
        // Deleting a view also removes its compiled .ts.js sibling but leaves the other views in
        // the folder.
        assertThat(post("/design/delete_module?path=/trash/a.view.ts", "").getStatusCodeValue()).isEqualTo(200);
        assertThat(dir.resolve("a.view.ts")).doesNotExist();
        assertThat(dir.resolve("a.view.ts.js")).doesNotExist();
        assertThat(dir.resolve("b.view.ts")).exists();

        // A folder path deletes the whole directory.
        assertThat(post("/design/delete_module?path=/trash", "").getStatusCodeValue()).isEqualTo(200);
        assertThat(dir).doesNotExist();

        // bpmn 与 model 模块在各自的根目录下
        for (String path : new String[]{"bpm/trash/x.bpmn", "model/trash/x.entity.xml"}) {
            Path file = root.resolve(path);
            Files.createDirectories(file.getParent());
            Files.write(file, new byte[0]);
            assertThat(post("/design/delete_module?path=/trash/" + file.getFileName(), "").getStatusCodeValue()).isEqualTo(200);
            assertThat(file).doesNotExist();
        }
    }

    @Test
    void refusalsAnswerFailures() throws Exception {
        assertThat(MAPPER.readTree(post("/design/save_sql", "{}").getBody()).get("msg").asText()).isEqualTo("not supported");
        // The leading /.. tries to climb out of the root, and the reply is a 500 with an illegal
        // path message.
        ResponseEntity<String> escape = rest.getForEntity("/design/module_content?path=/../../server/demo/Demo.xml", String.class);
        assertThat(escape.getStatusCodeValue()).isEqualTo(500);
        assertThat(escape.getBody()).contains("非法的路径");
        assertThat(post("/design/save_module_content", "{\"path\":\"/../escape.ts\",\"content\":\"x\"}").getBody()).contains("非法的路径");
        assertThat(root.getParent().resolve("escape.ts")).doesNotExist();
        // A well-formed path to a file that does not exist reports an illegal module message.
        assertThat(get("/module_content?path=/demo/missing.bpmn").get("msg").asText()).contains("非法的模块/demo/missing.bpmn");
    }
}
