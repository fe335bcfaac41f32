// 替身(stand-in): 厂商工具库 com.torrorex 不在任何仓库中, 这里只写本项目调用到的成员。
package com.torrorex.platform;

public class Tuple<A, B> {
    public A v1;
    public B v2;

    public Tuple(A v1, B v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    public A v1() {
        return v1;
    }

    public B v2() {
        return v2;
    }
}
