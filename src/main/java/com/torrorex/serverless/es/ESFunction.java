/*
 * Sends a JSON body by POST to one of the configured search-server addresses, picking them in
 * turn, logs the call and its timing, and returns the raw response text. Once Spring has injected
 * properties, afterPropertiesSet stores the bean in the static INSTANCE so code outside injection
 * can call query.
 */
package com.torrorex.serverless.es;

import com.torrorex.serverless.ServerLessProperties;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class ESFunction implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(ESFunction.class);
    public static ESFunction INSTANCE;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final BigDecimal N1024 = new BigDecimal(1024);

    @Autowired
    public ServerLessProperties properties;

    /**
     * Shared by all calls. floorMod in query keeps the index non-negative even after the counter
     * wraps, so with 3 addresses the values 1, 2, 3 pick indexes 1, 2, 0.
     */
    private AtomicInteger poolSeed = new AtomicInteger(0);

    @Override
    public void afterPropertiesSet() throws Exception {
        INSTANCE = this;
    }

    @SneakyThrows
    public Object query(String query, String bodyString) {

        String[] addressList = properties.getEs().getAddress();
        // round-robin over the configured ES addresses
        String address = addressList[Math.floorMod(poolSeed.incrementAndGet(), addressList.length)];
        RequestBody requestBody = RequestBody.create(JSON, bodyString);
        OkHttpClient client = new OkHttpClient();
        // The address and query are joined as plain strings, so query must carry its own leading
        // path separator.
        Request request = new Request.Builder().url(address + query).post(requestBody).build();
        log.info("ES_Query {} -d '{}'", address + query, bodyString);
        long now = System.currentTimeMillis();
        Response response = client.newCall(request).execute();
        String res = response.body().string();
        // Size is the character count divided by 1024, rounded to two places, so 3072 characters
        // log as 3.00.
        log.info("ES_Response cost {}ms, bodyLength {}k, curl {} -d {}", System.currentTimeMillis() - now, new BigDecimal(res.length()).divide(N1024, 2, BigDecimal.ROUND_HALF_UP), address, bodyString);
        return res;
    }
}
