// 替身(stand-in): 厂商工具库 com.torrorex 不在任何仓库中, 这里只写本项目调用到的成员。
package com.torrorex.platform;

import com.fasterxml.jackson.core.type.TypeReference;
import com.torrorex.YvanUtil;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * 用 Jackson 读入的 JSON 对象
 */
public class JsonWapper {
    private static final TypeReference<LinkedHashMap<String, Object>> MAP_TYPE = new TypeReference<LinkedHashMap<String, Object>>() {
    };

    private final Map<String, Object> map;

    public JsonWapper() {
        this.map = new LinkedHashMap<>();
    }

    @SneakyThrows
    public JsonWapper(InputStream is) {
        this.map = YvanUtil.MAPPER.readValue(is, MAP_TYPE);
    }

    @SneakyThrows
    public JsonWapper(String json) {
        this.map = YvanUtil.MAPPER.readValue(json, MAP_TYPE);
    }

    public Object get(String key) {
        return map.get(key);
    }

    public Map<String, Object> asMap(String key) {
        return asObject(Map.class, key);
    }

    public <T> T asObject(Class<T> clazz, String key) {
        return YvanUtil.MAPPER.convertValue(map.get(key), clazz);
    }

    public int asInt(String key) {
        Integer v = asObject(Integer.class, key);
        return v == null ? 0 : v;
    }

    public boolean asBoolean(String key) {
        return Boolean.TRUE.equals(asObject(Boolean.class, key));
    }

    public String asStr(String key) {
        return asObject(String.class, key);
    }
}
