// 替身(stand-in): 厂商工具库 com.torrorex 不在任何仓库中, 这里只写本项目调用到的成员。
package com.torrorex;

import java.math.BigDecimal;

/**
 * 值转换: null 保持 null, 数字与数字字符串按目标类型转换。
 */
public class Conv {

    public static String asString(Object o) {
        return o == null ? null : o.toString();
    }

    public static BigDecimal asDecimal(Object o) {
        if (o == null || o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        return new BigDecimal(o.toString().trim());
    }

    public static Double asDouble(Object o) {
        return o == null ? null : asDecimal(o).doubleValue();
    }

    public static Integer asInteger(Object o) {
        return o == null ? null : asDecimal(o).intValue();
    }

    public static Long asLong(Object o) {
        return o == null ? null : asDecimal(o).longValue();
    }

    public static Boolean asBoolean(Object o) {
        if (o == null || o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        return Boolean.valueOf(o.toString().trim());
    }
}
