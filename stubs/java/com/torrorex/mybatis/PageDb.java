// 替身(stand-in): 厂商工具库 com.torrorex 不在任何仓库中, 这里只写本项目调用到的成员。
package com.torrorex.mybatis;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

/**
 * 分页参数: 交给 mybatis-plus 的分页拦截器, 查询只返回这一页并填入总数
 */
public class PageDb extends Page<Object> {

    public PageDb(long current, long limit, boolean needCount) {
        super(current, limit, needCount);
    }
}
