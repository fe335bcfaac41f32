/*
 * Base class for tests that start the whole application on a random port and call the example
 * script services over HTTP through TestRestTemplate. Subclasses use post for raw JSON bodies and
 * call for the {"args":[...]} form, then parse the reply with MAPPER. Before each test the
 * template's request factory is replaced, so every request in a subclass goes out through that
 * factory.
 */
package com.torrorex.serverless;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * 以真实启动的程序为对象, 经 HTTP 调用 example 中的脚本服务
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ServerLessTestBase {

    /**
     * A plain ObjectMapper is enough here because it only parses response bodies into trees.
     */
    protected static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Appending a method name to this prefix gives the invoke path, e.g. "page" becomes
     * "/service/demo/DemoService@page".
     */
    protected static final String DEMO = "/service/demo/DemoService@";

    @Autowired
    protected TestRestTemplate rest;

    // HttpURLConnection 原样发出路径, 不规整 ".."
    @BeforeEach
    void plainClient() {
        // This runs before every test, so even the first request of a test class uses this factory
        // rather than the template's default one.
        rest.getRestTemplate().setRequestFactory(new SimpleClientHttpRequestFactory());
    }

    /**
     * post never throws on a 4xx or 5xx status, because TestRestTemplate hands those back as a
     * ResponseEntity. Callers therefore check the status and body themselves.
     */
    protected ResponseEntity<String> post(String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.postForEntity(path, new HttpEntity<>(body, headers), String.class);
    }

    /**
     * 以 {"args": [...]} 调用 DemoService 的方法, 返回解析后的 JSON
     */
    protected JsonNode call(String method, String args) throws Exception {
        // args is pasted as-is between the brackets, so it must already be valid JSON values
        // separated by commas. For example, call("get", "1") posts {"args":[1]}, and an empty
        // string posts {"args":[]}.
        return MAPPER.readTree(post(DEMO + method, "{\"args\":[" + args + "]}").getBody());
    }
}
