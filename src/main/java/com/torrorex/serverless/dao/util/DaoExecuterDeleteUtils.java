/*
 * Builds parameterized DELETE statements and their bound values in three ways: from an entity's
 * non-null id fields, from a map of column conditions, or from a list of ids matched with IN. Each
 * SQL builder has a paired params builder that walks the same fields or keys in the same order, so
 * the nth DaoParam fills the nth question mark. Both halves must therefore be built from the same
 * input, left unmodified between the two calls.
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

public class DaoExecuterDeleteUtils {
    /**
     * A field becomes a condition only if it is flagged as id and holds a non-null value. For
     * example, id=5 and tenant=2 on table t give "delete from t where id=? and tenant=?". When no
     * id has a value, the method throws.
     */
    public static String getDeleteSql(DaoEntity entity){
        int fieldCount = entity.getFieldList().size();
        String tableName = entity.getTableName();
        List<String> whereFieldList = new ArrayList<>();
        for (int i = 0; i < fieldCount; i++) {
            DaoEntityField daoEntityField = entity.getFieldList().get(i);
            if (daoEntityField.getValue() != null && daoEntityField.getIsId()) {
                whereFieldList.add(daoEntityField.getField()+"=?");
            }
        }
        if (whereFieldList.size() <= 0) {
            throw new RuntimeException("Where cannot be empty");
        }
        return "delete from "+tableName+" where "+ Joiner.on(" and ").join(whereFieldList);
    }

    /**
     * Uses the same id-and-non-null filter and field order as getDeleteSql, so the values line up
     * with its placeholders. It returns an empty list instead of throwing when no id is set.
     */
    public static List<DaoParam> getDeleteParams(DaoEntity entity){
        List<DaoParam> values = Lists.newArrayList();
        for (int i = 0; i < entity.getFieldList().size(); i++) {
            DaoEntityField daoEntityField = entity.getFieldList().get(i);
            String field = daoEntityField.getField();
            Object value = daoEntityField.getValue();
            if (value != null && daoEntityField.getIsId()) {
                values.add(new DaoParam(field,value));
            }
        }
        return values;
    }

    /**
     * Each entry becomes an equality condition, and the conditions are joined with "and". A null
     * or empty map throws, so no statement is produced without a where clause.
     */
    public static String getDeleteAnySql(String tableName, Map<String,Object> wheres){
        if(StringUtils.isBlank(tableName)){
            throw new RuntimeException("TableName cannot be empty");
        }else if(wheres == null || wheres.size() <= 0){
            throw new RuntimeException("Wheres cannot be empty");
        }
        List<String> whereFieldList = new ArrayList<>();
        for (String key : wheres.keySet()) {
            whereFieldList.add(key+"=?");
        }
        return "delete from "+tableName+" where "+ Joiner.on(" and ").join(whereFieldList);
    }

    /**
     * Does no null or empty check; a null map fails at keySet.
     */
    public static List<DaoParam> getDeleteAnyParams(Map<String,Object> wheres){
        List<DaoParam> values = Lists.newArrayList();
        for (String key : wheres.keySet()) {
            values.add(new DaoParam(key,wheres.get(key)));
        }
        return values;
    }

    /**
     * Emits one placeholder per id, so three ids give "delete from t where id in (?,?,?)". The id
     * values are not read here.
     */
    public static String getDeleteByIdsSql(String tableName, String idField, List<Object> ids){
        if(StringUtils.isBlank(tableName)){
            throw new RuntimeException("TableName cannot be empty");
        }else if(ids == null || ids.size() <= 0){
            throw new RuntimeException("Wheres cannot be empty");
        }
        List<String> whereFieldList = new ArrayList<>();
        for (Object id : ids) {
            whereFieldList.add("?");
        }
        return "delete from "+tableName+" where "+idField+" in ("+ Joiner.on(",").join(whereFieldList)+")";
    }

    /**
     * Each id becomes its own DaoParam under the same column name, in list order.
     */
    public static List<DaoParam> getDeleteByIdsParams(String idField, List<Object> ids){
        List<DaoParam> values = Lists.newArrayList();
        for (Object id : ids) {
            values.add(new DaoParam(idField,id));
        }
        return values;
    }
}
