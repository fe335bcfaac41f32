// 替身(stand-in): 厂商工具库 com.torrorex 不在任何仓库中, 这里只写本项目调用到的成员。
// 这里的 mapper XML 只在启动时加载一次, 有错的文件会让启动失败, 因此从不报告加载异常。
package com.torrorex.mybatis;

public class MapperWatcher {

    public static Exception getXmlException() {
        return null;
    }
}
