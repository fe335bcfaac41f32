/*
 * The column name is fixed at construction, while the value can be replaced through setColValue
 * after the parameter is built.
 */
package com.torrorex.serverless.dao;

/**
 * SQL 参数: 字段名与字段值
 */
public class DaoParam {

    private final String colName;

    private Object colValue;

    public DaoParam(String colName, Object colValue) {
        this.colName = colName;
        this.colValue = colValue;
    }

    public String getColName() {
        return colName;
    }

    public Object getColValue() {
        return colValue;
    }

    public void setColValue(Object colValue) {
        this.colValue = colValue;
    }
}
