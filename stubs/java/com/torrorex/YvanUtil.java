// 替身(stand-in): 厂商工具库 com.torrorex 不在任何仓库中, 这里只写本项目调用到的成员。
package com.torrorex;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.File;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;

public class YvanUtil {

    // Joda DateTime 序列化为毫秒数
    public static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JodaModule());

    @SneakyThrows
    public static String toJson(Object o) {
        return MAPPER.writeValueAsString(o);
    }

    /**
     * 以 UTF-8 写入文件, 缺少的上级目录会被创建
     */
    @SneakyThrows
    public static void saveToFile(String path, String content) {
        FileUtils.writeStringToFile(new File(path), content, StandardCharsets.UTF_8);
    }
}
