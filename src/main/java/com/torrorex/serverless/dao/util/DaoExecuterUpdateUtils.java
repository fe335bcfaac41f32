/*
 * Builds parameterized UPDATE statements and their matching bound values. The entity form sets the
 * non-id fields and filters on the id fields; the map form takes separate set and where maps. In
 * both forms the SQL lists the set columns before the where columns. The params builders return
 * the set values first and the where values second, which is the order the placeholders need.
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

public class DaoExecuterUpdateUtils {
    /**
     * Fields marked updateIgnore and fields with null values are skipped, so this statement never
     * writes a null. For example, id=1 (id), name="a" and age=null on table t give "update t set
     * name=? where id=?". The method throws when no id or no settable field has a value.
     */
    public static String getUpdateSql(DaoEntity entity){
        int fieldCount = entity.getFieldList().size();
        String tableName = entity.getTableName();
        List<String> setFieldList = new ArrayList<>();
        List<String> whereList = new ArrayList<>();
        for (int i = 0; i < fieldCount; i++) {
            DaoEntityField daoEntityField = entity.getFieldList().get(i);
            if (!daoEntityField.getUpdateIgnore()) {
                if (daoEntityField.getValue() != null && !daoEntityField.getIsId()) {
                    setFieldList.add(daoEntityField.getField() + "=?");
                }
                if (daoEntityField.getValue() != null && daoEntityField.getIsId()) {
                    whereList.add(daoEntityField.getField()+"=?");
                }
            }
        }
        if (whereList.size() <= 0) {
            throw new RuntimeException("Where cannot be empty");
        }
        if (setFieldList.size() <= 0) {
            throw new RuntimeException("Sets cannot be empty");
        }
        return "update "+tableName+" set "+ Joiner.on(",").join(setFieldList)+" where "+Joiner.on(" and ").join(whereList);
    }

    /**
     * Collects set and where values in separate lists and then joins them, because id and non-id
     * fields are interleaved in the entity while the SQL puts every set placeholder before every
     * where placeholder.
     */
    public static List<DaoParam> getUpdateParams(DaoEntity entity){
        List<DaoParam> values = Lists.newArrayList();
        List<DaoParam> setValueList = new ArrayList<>();
        List<DaoParam> whereList = new ArrayList<>();
        for (int i = 0; i < entity.getFieldList().size(); i++) {
            DaoEntityField daoEntityField = entity.getFieldList().get(i);
            if (!daoEntityField.getUpdateIgnore()) {
                String field = daoEntityField.getField();
                Object value = daoEntityField.getValue();
                if (value != null && !daoEntityField.getIsId()) {
                    setValueList.add(new DaoParam(field,value));
                }
                if (value != null && daoEntityField.getIsId()) {
                    whereList.add(new DaoParam(field,value));

                }
            }
        }
        values.addAll(setValueList);
        values.addAll(whereList);
        return values;
    }

    /**
     * Each entry becomes key=?. Sets are joined with commas and wheres with "and". A null or empty
     * map on either side throws.
     */
    public static String getUpdateAnySql(String tableName,Map<String,Object> sets,Map<String,Object> wheres){
        if(StringUtils.isBlank(tableName)){
            throw new RuntimeException("TableName cannot be empty");
        }else if(sets == null || sets.size() <= 0){
            throw new RuntimeException("Sets cannot be empty");
        }else if(wheres == null || wheres.size() <= 0){
            throw new RuntimeException("Wheres cannot be empty");
        }
        List<String> setFieldList = new ArrayList<>();
        List<String> whereList = new ArrayList<>();
        for (String key : sets.keySet()) {
            setFieldList.add(key+"=?");
        }
        for (String key : wheres.keySet()) {
            whereList.add(key+"=?");
        }
        return "update "+tableName+" set "+ Joiner.on(",").join(setFieldList)+" where "+Joiner.on(" and ").join(whereList);
    }

    /**
     * Does no validation. Set values come first, then where values, each in its map's key order.
     */
    public static List<DaoParam> getUpdateAnyParams(Map<String,Object> sets,Map<String,Object> wheres){
        List<DaoParam> values = Lists.newArrayList();
        List<DaoParam> setValueList = new ArrayList<>();
        List<DaoParam> whereList = new ArrayList<>();
        for (String key : sets.keySet()) {
            setValueList.add(new DaoParam(key,sets.get(key)));
        }
        for (String key : wheres.keySet()) {
            whereList.add(new DaoParam(key,wheres.get(key)));
        }
        values.addAll(setValueList);
        values.addAll(whereList);
        return values;
    }
}
