// 替身(stand-in): 厂商工具库 com.torrorex 不在任何仓库中, 这里只写本项目调用到的成员。
package com.torrorex.mvc;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * 接口返回结果, 序列化为 {success, msg, data}; setter 返回自身以便链式调用
 */
@Getter
@Setter
@Accessors(chain = true)
public class Model<T> {
    private boolean success;
    private String msg;
    private T data;

    public static <T> Model<T> newSuccess(T data) {
        return new Model<T>().setSuccess(true).setData(data);
    }

    public static <T> Model<T> newFail(String msg) {
        return new Model<T>().setSuccess(false).setMsg(msg);
    }
}
