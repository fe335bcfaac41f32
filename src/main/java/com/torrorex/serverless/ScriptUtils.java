/*
 * Loads script modules by evaluating a require call in a given context, and turns polyglot values
 * into plain Java scalars and collections by walking them recursively.
 */
package com.torrorex.serverless;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;

/**
 * 脚本与 Java 之间的值转换
 */
public class ScriptUtils {

    /**
     * 在上下文中执行 require('path'), 所以路径里不能有引号
     */
    public static Value require(Context context, String path) {
        // The result is whatever require yields for that path, as a polyglot value bound to the
        // context.
        return context.eval("js", "require('" + path + "')");
    }

    /**
     * 把脚本值转成普通 Java 对象: 数组为 List, 对象为 LinkedHashMap, Date 为 java.util.Date;
     * 脚本持有的 Java 对象原样返回
     */
    public static Object toValue(Object obj) {
        if (obj == null) {
            return null;
        }
        // 脚本传给 Java 方法的 Map、List 先还原成脚本值
        Value value = obj instanceof Value ? (Value) obj : Value.asValue(obj);
        if (value.isNull()) {
            return null;
        }
        // Tested before the scalar and container checks, so Java objects held by the script keep
        // their identity instead of being taken apart into maps.
        if (value.isHostObject()) {
            return value.asHostObject();
        }
        if (value.isString()) {
            return value.asString();
        }
        if (value.isBoolean()) {
            return value.asBoolean();
        }
        // Picks the narrowest Java type: 12 becomes Integer 12, 5000000000 becomes Long, and 1.5
        // becomes Double.
        if (value.isNumber()) {
            if (value.fitsInInt()) {
                return value.asInt();
            }
            return value.fitsInLong() ? (Object) value.asLong() : (Object) value.asDouble();
        }
        if (value.isInstant()) {
            return Date.from(value.asInstant());
        }
        if (value.hasArrayElements()) {
            List<Object> list = Lists.newArrayList();
            for (long i = 0; i < value.getArraySize(); i++) {
                list.add(toValue(value.getArrayElement(i)));
            }
            return list;
        }
        // Anything left, such as a plain script object, becomes a map in member order; a value
        // with no members gives an empty map.
        Map<String, Object> map = Maps.newLinkedHashMap();
        for (String key : value.getMemberKeys()) {
            map.put(key, toValue(value.getMember(key)));
        }
        return map;
    }

    /**
     * Builds a new list, giving each element the same conversion as toValue.
     */
    public static List<Object> toList(List<Object> list) {
        List<Object> result = Lists.newArrayList();
        for (Object obj : list) {
            result.add(toValue(obj));
        }
        return result;
    }
}
