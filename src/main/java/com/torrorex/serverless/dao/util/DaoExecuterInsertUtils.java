/*
 * Builds parameterized INSERT statements and their matching bound values, either from DaoEntity
 * lists or from maps of column to value. The SQL builders emit one row of placeholders per item.
 * The params builders flatten each item's values row by row in column order, so both must be given
 * the same input.
 */
package com.torrorex.serverless.dao.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.torrorex.platform.StringUtils;
import com.torrorex.serverless.dao.DaoEntity;
import com.torrorex.serverless.dao.DaoEntityField;
import com.torrorex.serverless.dao.DaoParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DaoExecuterInsertUtils {
    /**
     * The columns and the row width come from the first entity, skipping fields marked
     * insertIgnore. With three non-ignored fields and two entities, the values clause is
     * "(?,?,?),(?,?,?)". A null or empty list throws.
     */
    public static String getInsertSql(List<DaoEntity> entityList){
        if(entityList == null || entityList.size() <= 0){
            throw new RuntimeException("Insert data cannot be empty");
        }
        DaoEntity one = entityList.get(0);
        int fieldCount = one.getFieldList().size();
        String tableName = one.getTableName();
        List<String> fieldList = Lists.newArrayList();
        for (int i = 0; i < fieldCount; i++) {
            DaoEntityField daoEntityField = one.getFieldList().get(i);
            if (!daoEntityField.getInsertIgnore()) {
                fieldList.add(daoEntityField.getField());
            }
        }
        List<String> valueList = new ArrayList<>();
        for (int i = 0; i < entityList.size(); i++) {
            List<String> values = new ArrayList<>();
            // Row width follows the first entity's non-ignored fields, so each row matches the
            // column list.
            for (int j = 0; j < fieldCount; j++) {
                DaoEntityField daoEntityField = one.getFieldList().get(j);
                if (!daoEntityField.getInsertIgnore()) {
                    values.add("?");
                }
                }
            valueList.add("("+Joiner.on(",").join(values)+")");
        }
        String fieldSql = " ("+Joiner.on(",").join(fieldList)+")";
        String valueSql = " values "+Joiner.on(",").join(valueList);
        return "insert into "+tableName+fieldSql+valueSql;
    }

    /**
     * Keeps null values as well; only insertIgnore fields are dropped. Each entity's own field
     * list is walked in order.
     */
    public static List<DaoParam> getInsertParams(List<DaoEntity> entityList){
        List<DaoParam> values = Lists.newArrayList();
        for (DaoEntity entity : entityList) {
            for (int i = 0; i < entity.getFieldList().size(); i++) {
                DaoEntityField daoEntityField = entity.getFieldList().get(i);
                if (!daoEntityField.getInsertIgnore()) {
                    values.add(new DaoParam(daoEntityField.getField(),daoEntityField.getValue()));
                }
            }
        }
        return values;
    }

    /**
     * The column list and row width come from the first map's key order, so every map must iterate
     * the same keys in the same order. dbType selects the syntax, and for any value other than
     * mysql or oracle, sql stays null.
     */
    public static String getInsertAnySql(String tableName,List<Map<String,Object>> fieldAndValueList,String dbType){
        if(StringUtils.isBlank(tableName)){
            throw new RuntimeException("TableName cannot be empty");
        }else if(fieldAndValueList == null || fieldAndValueList.size() == 0){
            throw new RuntimeException("FieldAndValue cannot be empty");
        }
        int fieldCount = fieldAndValueList.get(0).size();
        List<String> fieldList = Lists.newArrayList();
        for (String key : fieldAndValueList.get(0).keySet()) {
            fieldList.add(key);
        }
        String sql = null;
        if("mysql".equals(dbType)){
            List<String> valueList = new ArrayList<>();
            for (int i = 0; i < fieldAndValueList.size(); i++) {
                List<String> values = new ArrayList<>();
                for (int j = 0; j < fieldCount; j++) {
                    values.add("?");
                }
                valueList.add("("+Joiner.on(",").join(values)+")");
            }
            String fieldSql = " ("+Joiner.on(",").join(fieldList)+")";
            String valueSql = " values "+Joiner.on(",").join(valueList);
            sql  = "insert into "+tableName+fieldSql+valueSql;
        }else if ("oracle".equals(dbType)){
            List<String> valueList = new ArrayList<>();
            for (int i = 0; i < fieldAndValueList.size(); i++) {
                List<String> values = new ArrayList<>();
                for (int j = 0; j < fieldCount; j++) {
                    values.add("?");
                }
                if(i==0){
                    valueList.add("select "+Joiner.on(",").join(values)+" from dual");
                }else {
                    valueList.add("UNION ALL select "+Joiner.on(",").join(values)+" from dual");
                }
            }
            String fieldSql = " ("+Joiner.on(",").join(fieldList)+")";
            String valueSql = " "+Joiner.on(" ").join(valueList);
            sql  = "insert into "+tableName+fieldSql+valueSql;
        }
        return sql;
    }

    /**
     * Values are emitted map by map, each in its key iteration order, which matches the row-major
     * placeholder order of getInsertAnySql.
     */
    public static List<DaoParam> getInsertAnyParams(List<Map<String,Object>> fieldAndValueList){
        List<DaoParam> values = Lists.newArrayList();
        for (Map<String,Object> entity : fieldAndValueList) {
            for (String key : entity.keySet()) {
                values.add(new DaoParam(key,entity.get(key)));
            }
        }
        return values;
    }
}
