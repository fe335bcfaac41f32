/*
 * Checks over real HTTP how the servlet serves the demo script service. A POST to
 * "DemoService@method" runs that script method with JSON args and returns JSON. The page method
 * gets its query params clamped. Private, missing and malformed paths are refused. A GET of
 * "DemoService.js" returns a module that lists the callable functions. Some tests also search the
 * captured stdout to see that log lines were written, and in what order.
 */
package com.torrorex.serverless;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.ResponseEntity;

/**
 * OutputCaptureExtension gives each test that declares a CapturedOutput parameter the stdout
 * written so far, so the test can search it for log lines.
 */
@ExtendWith(OutputCaptureExtension.class)
class ServerLessServletTest extends ServerLessTestBase {

    @Test
    void rootOkRunsBetweenTheAspectLines(CapturedOutput output) {
        assertThat(rest.getForObject("/ok", String.class)).isEqualTo("ok");
        // lastIndexOf takes the latest first marker, so markers left by earlier requests in the
        // same JVM cannot satisfy the check. The search for the second marker then starts at that
        // position, which proves it was printed after the first one.
        int before = output.getOut().lastIndexOf("我已经切入进来了！");
        assertThat(before).isGreaterThanOrEqualTo(0);
        assertThat(output.getOut().indexOf("运行到我这原来的程序已经执行完成！", before)).isGreaterThan(before);
    }

    @Test
    void apisMethodRunsTheHelpersAndLogs(CapturedOutput output) throws Exception {
        // The call is posted as {"args":["abc", 12]}, so the script receives the string "abc" and
        // the number 12 as its two arguments.
        JsonNode result = call("helpers", "\"abc\", 12");
        assertThat(result.get("id").asLong()).isPositive();
        assertThat(result.get("integer").asInt()).isEqualTo(12);
        assertThat(result.get("double").asDouble()).isEqualTo(0d);
        assertThat(result.get("decimal").decimalValue()).isEqualByComparingTo("12");
        assertThat(result.get("dateTime").asLong()).isEqualTo(0L);
        assertThat(result.get("mainSet").asBoolean()).isTrue();
        assertThat(output.getOut()).contains("helpers name=abc amount=12", "helpers error line abc");
    }

    @Test
    void apidsMethodReceivesTheClampedQueryParam() throws Exception {
        // limit 20000 and limitOffset -5 are out of range, and the test expects them to arrive as
        // limit 10000 and offset 0. The name filter "none" is expected to match no rows.
        JsonNode result = MAPPER.readTree(post(DEMO + "page",
                "{\"limit\":20000,\"limitOffset\":-5,\"needCount\":false,\"params\":{\"name\":\"none\"}}").getBody());
        assertThat(result.get("limit").asInt()).isEqualTo(10000);
        assertThat(result.get("offset").asInt()).isEqualTo(0);
        assertThat(result.get("rows").size()).isZero();
    }

    @Test
    void privateMissingAndIllegalPathsAreRefused() throws Exception {
        ResponseEntity<String> secret = post(DEMO + "secret", "{}");
        // A private or unknown method answers with status 500 and an explanatory message in the
        // body, not with a JSON result. TestRestTemplate returns error statuses as a response
        // instead of throwing, which is what lets the test read them.
        assertThat(secret.getStatusCodeValue()).isEqualTo(500);
        assertThat(secret.getBody()).contains("is private");

        ResponseEntity<String> missing = post(DEMO + "nothing", "{}");
        assertThat(missing.getStatusCodeValue()).isEqualTo(500);
        assertThat(missing.getBody()).contains("not exists");

        // A path without an "@method" part is also answered with 500.
        assertThat(post("/service/demo/DemoService", "{}").getStatusCodeValue()).isEqualTo(500);
        // A path containing ".." or a quote gets a normal JSON result with success false and this
        // message. The ".." case only reaches the server unchanged because of the request factory
        // set in the base class.
        for (String path : new String[]{"/service/demo/../demo/DemoService@helpers", "/service/demo/Demo'Service@helpers"}) {
            JsonNode refused = MAPPER.readTree(post(path, "{}").getBody());
            assertThat(refused.get("success").asBoolean()).isFalse();
            assertThat(refused.get("msg").asText()).isEqualTo("非法请求路径");
        }
    }

    @Test
    void getAnswersTheBrokerOkOr404() {
        // The broker text is matched by exact substrings, so any change in spacing, quote style or
        // function order in the generated module breaks this test.
        String broker = rest.getForObject("/service/demo/DemoService.js", String.class);
        assertThat(broker).startsWith("define(function (require, exports) {")
                .contains("exports.funcs = [\"helpers\",", "exports.dsFuncs = [\"page\"];",
                        "exports.excelExports = [\"exportOrders\"];", "exports.excelImports = [\"importOrders\"];",
                        "exports.invokeUrl = '/service/demo/DemoService';");
        assertThat(rest.getForObject("/service/ok", String.class)).isEqualTo("OK");
        // GET is answered only for the ".js" broker and the "/service/ok" probe; the bare service
        // path gives 404.
        assertThat(rest.getForEntity("/service/demo/DemoService", String.class).getStatusCodeValue()).isEqualTo(404);
    }
}
