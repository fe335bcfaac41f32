/*
 * Rewrites the date and time values of one result row in place and leaves every other value as it
 * is; a null row is ignored.
 */
package com.torrorex.serverless.dao;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 查询结果转换: 日期时间类型的值就地转为毫秒数, 即 JavaUtils.toEntity 读 JodaTime 字段的形式
 */
@Service
public class DaoResultTransformService {

    public void convert(Map<String, Object> row) {
        if (row == null) {
            return;
        }
        // setValue changes entries without changing the map's structure, so rewriting during
        // iteration is allowed.
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Date) {
                // java.sql.Date、Time、Timestamp 都是 java.util.Date
                entry.setValue(((Date) value).getTime());
            } else if (value instanceof LocalDateTime) {
                // A local value carries no zone, so the JVM default zone is applied: under UTC,
                // 1970-01-01T00:00:01 becomes 1000.
                entry.setValue(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            } else if (value instanceof LocalDate) {
                // Taken at the start of that day, so 1970-01-02 under UTC becomes 86400000.
                entry.setValue(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
            }
        }
    }
}
