/*
 * Builds a select-all query keyed by an entity's non-null id fields, plus the bound values for it.
 * Both methods apply the same id-and-non-null filter in field order, so the values match the
 * placeholders.
 */
package com.torrorex.serverless.dao.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.torrorex.serverless.dao.DaoEntity;
import com.torrorex.serverless.dao.DaoEntityField;
import com.torrorex.serverless.dao.DaoParam;

import java.util.ArrayList;
import java.util.List;

public class DaoExecuterQueryUtils {
    /**
     * Throws when no id field has a value. For example, id=7 on table t gives "select * from  t
     * where id=?".
     */
    public static String getSelectByIdSql(DaoEntity entity){
        int fieldCount = entity.getFieldList().size();
        String tableName = entity.getTableName();
        List<String> whereList = new ArrayList<>();
        for (int i = 0; i < fieldCount; i++) {
            DaoEntityField daoEntityField = entity.getFieldList().get(i);
            if (daoEntityField.getValue() != null && daoEntityField.getIsId()) {
                whereList.add(daoEntityField.getField()+"=?");
            }
        }
        if (whereList.size() <= 0) {
            throw new RuntimeException("Where cannot be empty");
        }
        return "select * from  "+tableName+" where "+Joiner.on(" and ").join(whereList);
    }

    /**
     * Returns an empty list instead of throwing when no id is set.
     */
    public static List<DaoParam> getSelectByIdParams(DaoEntity entity){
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

}
