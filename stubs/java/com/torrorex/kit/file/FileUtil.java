// 替身(stand-in): 厂商工具库 com.torrorex 不在任何仓库中, 这里只写本项目调用到的成员。
package com.torrorex.kit.file;

import java.io.File;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;

public class FileUtil {

    /**
     * 以 "/" 拼接各段, "\" 转为 "/", 合并重复的 "/", 去掉末尾的 "/"
     */
    public static String normalizePath(String... parts) {
        String path = String.join("/", parts).replace('\\', '/').replaceAll("/{2,}", "/");
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    @SneakyThrows
    public static String readContent(File file) {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }
}
