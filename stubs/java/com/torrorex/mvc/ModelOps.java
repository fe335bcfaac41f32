// 替身(stand-in): 厂商工具库 com.torrorex 不在任何仓库中, 这里只写本项目调用到的成员。
package com.torrorex.mvc;

/**
 * 不带特定数据类型的返回结果
 */
public class ModelOps extends Model<Object> {

    public static ModelOps newSuccess() {
        ModelOps ops = new ModelOps();
        ops.setSuccess(true);
        return ops;
    }

    public static ModelOps newFail(String msg) {
        ModelOps ops = new ModelOps();
        ops.setMsg(msg);
        return ops;
    }
}
