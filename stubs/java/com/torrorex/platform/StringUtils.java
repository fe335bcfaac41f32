// 替身(stand-in): 厂商工具库 com.torrorex 不在任何仓库中, 这里只写本项目调用到的成员。
package com.torrorex.platform;

public class StringUtils {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
