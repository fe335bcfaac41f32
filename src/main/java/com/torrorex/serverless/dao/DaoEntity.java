package com.torrorex.serverless.dao;

import com.google.common.collect.Lists;

import java.util.List;

import lombok.Data;

/**
 *  DAO 实体类映射
 */
@Data
public class DaoEntity {

    /**
     *  Table 表名
     */
    private String tableName;

    /**
     *  DAO实体类字段集合
     */
    private List<DaoEntityField> fieldList = Lists.newArrayList();


}
