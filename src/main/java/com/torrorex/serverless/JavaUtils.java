package com.torrorex.serverless;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.torrorex.Conv;

import java.math.BigDecimal;
import java.util.Map;

import org.graalvm.polyglot.Value;
import org.joda.time.DateTime;

public class JavaUtils {
    
    public static final JavaUtils INSTANCE = new JavaUtils();

    /**
     * 获得模块类名
     */
    public String getClassName(Value moduleInstance){
        // Reads the className member of the value's meta object, not of the instance itself.
        return moduleInstance.getMetaObject().getMember("className").asString();
    }
    
    public String toString (Value value) {
        return value.asString();
    }

    public Integer toInteger (Value value) {
        return value.asInt();
    }

    public Double toDouble (Value value) {
        try {
            // Any failure, such as a non-numeric value, yields 0.0 instead of an exception.
            return value.asDouble();
        } catch (Exception e) {
            return 0D;
        }
    }

    public Long toLong (Value value) {
        return value.asLong();
    }

    public DateTime toDateTime (Object value) {
        return new DateTime(ScriptUtils.toValue(value));
    }
    
    /**
     * Only BigDecimal is supported. It is built from the string form, so '0.1' becomes exactly
     * 0.1.
     */
    public Object toJavaObject (Value value, String clazz){
        if ("java.math.BigDecimal".equals(clazz)){
            return new BigDecimal(value.asString());
        }
        throw new RuntimeException("not support convert to [" + clazz +"]");
    }
    
    /**
     * Calls the constructor with no arguments. Then, for each key of the prototype's __cols
     * member, it converts map[key] according to that column's declared type. A key absent from the
     * map is still set, to whatever the converter gives for null.
     */
    public Value toEntity(Value entityConstruct, Map map){
        Value prototype = entityConstruct.getMember("prototype");
        Value cols = prototype.getMember("__cols");
        Value value = entityConstruct.newInstance();
        for (String propName : cols.getMemberKeys()) {
            String type = cols.getMember(propName).getMember("type").asString();
            Object v = null;
            switch (type){
                case "String": v = Conv.asString(map.get(propName)); break;
                case "JodaTime": {
                    if (map.get(propName) != null){
                        String propValue = String.valueOf(map.get(propName));
                        // JodaTime values must be epoch milliseconds, or Long.parseLong throws. A
                        // null entry leaves v as null.
                        v = new DateTime().withMillis(Long.parseLong(propValue));
                    }
                    break;
                }
                case "BigDecimal": v = Conv.asDecimal(map.get(propName)); break;
                case "Double": v = Conv.asDouble(map.get(propName)); break;
                case "Boolean": v = Conv.asBoolean(map.get(propName)); break;
                case "Integer": v = Conv.asInteger(map.get(propName)); break;
                case "Long": v = Conv.asLong(map.get(propName)); break;
                // Unknown column types receive the map value unconverted.
                default: v = map.get(propName);
            }
            value.putMember(propName, v);
        }
        return value;
    }

    public long newId () {
        return IdWorker.getId();
    }

}
