/*
 * Describes one column of a DaoEntity: its table column name, whether it is the key, the mapped
 * property, the value, and flags that skip it on insert or update. Lombok generates the accessors,
 * and only dao-package code can call the constructor.
 */
package com.torrorex.serverless.dao;

import lombok.Data;

@Data
public class DaoEntityField {

    /**
     *  field 表字段
     *  isId  是否主键
     *  prop  映射属性名
     *  value 字段值
     */
    private String field;

    private Boolean isId;

    private String prop;

    private Object value;

    /**
     * 插入/更新时是否忽略该字段
     */
    private Boolean insertIgnore;
    private Boolean updateIgnore;




    DaoEntityField(String field, Boolean isId, String prop, Object value, Boolean insertIgnore, Boolean updateIgnore) {
        this.field = field;
        this.isId = isId;
        this.prop = prop;
        this.value = value;
        this.insertIgnore = insertIgnore;
        this.updateIgnore = updateIgnore;
    }



}
