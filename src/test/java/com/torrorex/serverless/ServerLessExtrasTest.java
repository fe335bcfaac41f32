/*
 * Starts node processes that answer Elasticsearch requests on free ports, and checks that scripts
 * index and search through ESFunction and that ESFunction takes the configured addresses in turn.
 * It also checks that Excel export fills a template and import reads it back, and that a template
 * outside the folder is refused. Client files must be served with caching. Every started process
 * is kept in a shared list and destroyed after all tests.
 */
package com.torrorex.serverless;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrorex.serverless.es.ESFunction;
import com.torrorex.serverless.excel.ExcelService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;

/**
 * Elasticsearch (经 stubs/es-server.js 替身)、Excel 导出导入与 serverless.client 静态文件
 */
@ExtendWith(OutputCaptureExtension.class)
class ServerLessExtrasTest extends ServerLessTestBase {

    private static final List<Process> ES_SERVERS = new ArrayList<>();

    /**
     * 在任选端口上启动一个 ES 替身, 返回其地址
     */
    static String startEsServer() throws Exception {
        // Port argument 0 lets the node script pick its own port; stderr is merged so the
        // announcement can be read from one stream.
        Process process = new ProcessBuilder("node", "stubs/es-server.js", "0").redirectErrorStream(true).start();
        ES_SERVERS.add(process);
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        return "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1);
    }

    @DynamicPropertySource
    static void esAddress(DynamicPropertyRegistry registry) throws Exception {
        // Runs before the application context starts, so the context's ESFunction is configured
        // with this address.
        String address = startEsServer();
        registry.add("serverless.es.address", () -> address);
    }

    @AfterAll
    static void stopEsServers() {
        ES_SERVERS.forEach(Process::destroy);
    }

    @Test
    void scriptIndexesAndSearchesThroughESFunction() throws Exception {
        // Two script calls on the notes index; the second reply holds exactly one hit, whose text
        // is second.
        call("search", "\"notes\", \"first note\"");
        JsonNode result = call("search", "\"notes\", \"second\"");
        assertThat(result.get("hits").get("total").get("value").asInt()).isEqualTo(1);
        assertThat(result.get("hits").get("hits").get(0).get("_source").get("text").asText()).isEqualTo("second");
    }

    @Test
    void queriesTakeTheAddressesInTurn() throws Exception {
        // A bare instance configured by hand with two servers, outside Spring.
        ESFunction esFunction = new ESFunction();
        esFunction.properties = new ServerLessProperties();
        esFunction.properties.setEs(new ServerLessProperties.ESProperties());
        esFunction.properties.getEs().setAddress(new String[]{startEsServer(), startEsServer()});
        // The two documents land on different servers: n 1 on the first address and n 2 on the
        // second.
        esFunction.query("/turn/_doc", "{\"n\":1}");
        esFunction.query("/turn/_doc", "{\"n\":2}");
        String all = "{\"query\":{\"match_all\":{}}}";
        // The third query wraps back to the first server and sees only n 1; the fourth goes to the
        // second server and sees only n 2.
        JsonNode second = MAPPER.readTree((String) esFunction.query("/turn/_search", all)).get("hits");
        JsonNode first = MAPPER.readTree((String) esFunction.query("/turn/_search", all)).get("hits");
        assertThat(second.get("total").get("value").asInt()).isEqualTo(1);
        assertThat(second.get("hits").get(0).get("_source").get("n").asInt()).isEqualTo(1);
        assertThat(first.get("total").get("value").asInt()).isEqualTo(1);
        assertThat(first.get("hits").get(0).get("_source").get("n").asInt()).isEqualTo(2);
    }

    @Test
    void exportFillsTheTemplateAndImportLogsTheRows(CapturedOutput output) throws Exception {
        // The arguments are the template file name and the title to write into the sheet.
        ResponseEntity<byte[]> exported = rest.postForEntity(DEMO + "exportOrders",
                new HttpEntity<>("{\"args\":[\"demo.xlsx\",\"Orders 2024\"]}"), byte[].class);
        assertThat(exported.getStatusCodeValue()).isEqualTo(200);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(exported.getBody()))) {
            assertThat(workbook.getSheetAt(0).getRow(1).getCell(0).getStringCellValue()).isEqualTo("Orders 2024");
        }

        HttpHeaders headers = new HttpHeaders();
        // The arguments travel in this header because the body carries the workbook bytes.
        headers.set("__upload__param", "{\"args\":[\"orders\"]}");
        String imported = rest.postForObject(DEMO + "importOrders", new HttpEntity<>(exported.getBody(), headers), String.class);
        assertThat(imported).isEqualTo("[\"orders\"]");
        // The logged list shows the imported sheet read back as one row holding the title.
        assertThat(output.getOut()).contains("list=[{title=Orders 2024}]");
    }

    @Test
    void exportFindsTheTemplateInTheDefaultFolder() throws Exception {
        // 未设置 excelTemplate 时模板目录是当前目录下的 excel/
        Path folder = Files.createDirectories(Paths.get("excel"));
        try {
            Files.copy(Paths.get("example/excel/demo.xlsx"), folder.resolve("demo.xlsx"));
            // The context holds only ExcelService, so no excelTemplate property is set and the
            // default folder applies.
            new ApplicationContextRunner().withBean(ExcelService.class).run(context -> {
                MockHttpServletResponse response = new MockHttpServletResponse();
                context.getBean(ExcelService.class).exportTemplate("demo.xlsx", Collections.singletonMap("title", "T"), response);
                try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
                    assertThat(workbook.getSheetAt(0).getRow(1).getCell(0).getStringCellValue()).isEqualTo("T");
                }
            });
        } finally {
            // Removes the excel folder even when the export fails, so it cannot affect other
            // tests.
            FileSystemUtils.deleteRecursively(folder);
        }
    }

    @Test
    void exportRefusesATemplateOutsideTheFolder() {
        // A name that climbs out of the folder with .. is refused with a 500.
        ResponseEntity<String> refused = post(DEMO + "exportOrders", "{\"args\":[\"../excel/demo.xlsx\",\"x\"]}");
        assertThat(refused.getStatusCodeValue()).isEqualTo(500);
        assertThat(refused.getBody()).contains("template path outside template folder");
    }

    @Test
    void clientFilesAreServedFromTheirLocation() throws Exception {
        ResponseEntity<String> file = rest.getForEntity("/client/demo/order.view.ts", String.class);
        assertThat(file.getBody()).isEqualTo(new String(Files.readAllBytes(new File("example/client/demo/order.view.ts").toPath()), "UTF-8"));
        // The cache value of this client mapping comes back as max-age in seconds.
        assertThat(file.getHeaders().getCacheControl()).isEqualTo("max-age=3600");
    }
}
