/*
 * Each test calls a DemoService method that reads or writes the demo_order table through the
 * script DAO functions. It then reads the table back with JdbcTemplate to check what was actually
 * stored. Row names get a nanoTime suffix, so rows(name) picks up only the current test's rows,
 * not rows left by other tests or earlier runs. The tests cover entity CRUD, batch inserts,
 * generic table operations, mapper statements, paging, and failures that must roll back.
 */
package com.torrorex.serverless.dao;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrorex.serverless.ServerLessTestBase;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 脚本经 DaoFunctions 读写 MariaDB, 再用 JDBC 读回表中的结果
 */
class DaoFunctionsTest extends ServerLessTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Names made by two calls in a row, as in a and b below, differ only if nanoTime has advanced
     * between the calls.
     */
    private static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    private List<Map<String, Object>> rows(String name) {
        // Rows come back ordered by id, so index 0 is the earliest insert; the paging test depends
        // on this order.
        return jdbc.queryForList("select * from demo_order where name = ? order by id", name);
    }

    /**
     * Converts a local date-time to epoch milliseconds in the JVM default zone. The server runs in
     * the same JVM, so this matches how created is serialized as a number in the JSON reply.
     */
    private static long millis(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void entityInsertSelectUpdateDelete() throws Exception {
        String name = unique("e");
        // create returns the new row's id, which is then checked against the id stored in the
        // table.
        long id = call("create", "\"" + name + "\", 12.5, \"2024-01-02 03:04:05\"").asLong();
        Map<String, Object> row = rows(name).get(0);
        assertThat(((Number) row.get("id")).longValue()).isEqualTo(id);
        assertThat(row.get("created")).isEqualTo(LocalDateTime.of(2024, 1, 2, 3, 4, 5));

        JsonNode entity = call("get", String.valueOf(id));
        assertThat(entity.get("name").asText()).isEqualTo(name);
        assertThat(entity.get("amount").decimalValue()).isEqualByComparingTo("12.5");
        assertThat(entity.get("created").asLong()).isEqualTo(millis(LocalDateTime.of(2024, 1, 2, 3, 4, 5)));
        assertThat(call("get", "1").isNull()).isTrue();

        // created 列 updateIgnore, 更新时不改
        assertThat(call("update", id + ", \"" + name + "\", 7, \"2030-01-01\"").asInt()).isEqualTo(1);
        // After update, amount reads "7.00" but created keeps its original 2024 value even though
        // "2030-01-01" was passed in.
        row = rows(name).get(0);
        // Comparing the text "7.00" checks the column's scale as well as its value, so a scale
        // change breaks this line.
        assertThat(row.get("amount").toString()).isEqualTo("7.00");
        assertThat(row.get("created")).isEqualTo(LocalDateTime.of(2024, 1, 2, 3, 4, 5));

        assertThat(call("remove", String.valueOf(id)).asInt()).isEqualTo(1);
        assertThat(rows(name)).isEmpty();
    }

    @Test
    void insertBatchStoresJodaDateTimes() throws Exception {
        String a = unique("b");
        String b = unique("b");
        // Taking the start time 2000 ms early leaves slack below the call, so a stored time that
        // was rounded down still falls inside the range.
        long before = System.currentTimeMillis() - 2000;
        assertThat(call("createBatch", "[\"" + a + "\",\"" + b + "\"]").asInt()).isEqualTo(2);
        assertThat(rows(a)).hasSize(1);
        assertThat(rows(b).get(0).get("amount").toString()).isEqualTo("1.00");

        JsonNode entities = call("listEntities", "\"" + a + "\"");
        assertThat(entities).hasSize(1);
        assertThat(entities.get(0).get("created").asLong()).isBetween(before, System.currentTimeMillis());
    }

    @Test
    void anyTableInsertUpdateDelete() throws Exception {
        String a = unique("a");
        String b = unique("a");
        assertThat(call("insertAny", "\"demo_order\", \"" + a + "\", \"2024-03-04\"").asInt()).isEqualTo(1);
        // A date-only string is stored as midnight of that day, e.g. "2024-03-04" becomes
        // 2024-03-04 00:00.
        assertThat(rows(a).get(0).get("created")).isEqualTo(LocalDate.of(2024, 3, 4).atStartOfDay());

        assertThat(call("insertAnyBatch", "[\"" + b + "\",\"" + b + "\"]").asInt()).isEqualTo(2);
        // Both rows inserted with name b match, so updateAny reports 2 changed rows.
        assertThat(call("updateAny", "\"" + b + "\", 9").asInt()).isEqualTo(2);
        assertThat(rows(b)).allSatisfy(row -> assertThat(row.get("amount").toString()).isEqualTo("9.00"));

        // deleteAny takes a column-to-value map as its where condition, so this deletes only the
        // row named a.
        assertThat(call("deleteAny", "{\"name\":\"" + a + "\"}").asInt()).isEqualTo(1);
        assertThat(rows(a)).isEmpty();
        List<Map<String, Object>> rowsB = rows(b);
        // The two ids read back through JDBC are written into a JSON array for deleteByIds.
        assertThat(call("deleteByIds", "[" + rowsB.get(0).get("id") + "," + rowsB.get(1).get("id") + "]").asInt()).isEqualTo(2);
        assertThat(rows(b)).isEmpty();
    }

    @Test
    void mapperStatementsSaveRemoveAndSelect() throws Exception {
        String name = unique("m");
        call("insertAnyBatch", "[\"" + name + "\"]");
        assertThat(call("saveAmount", "\"" + name + "\", 3").asInt()).isEqualTo(1);
        assertThat(rows(name).get(0).get("amount").toString()).isEqualTo("3.00");

        JsonNode byName = call("listByName", "\"" + name + "\"");
        assertThat(byName).hasSize(1);
        assertThat(byName.get(0).get("amount").decimalValue()).isEqualByComparingTo("3");
        // An empty args string posts an empty argument list, and the size of the list is compared
        // with the table's full row count.
        assertThat(call("listAll", "").size()).isEqualTo(jdbc.queryForObject("select count(*) from demo_order", Integer.class));

        assertThat(call("removeByName", "\"" + name + "\"").asInt()).isEqualTo(1);
        assertThat(rows(name)).isEmpty();
    }

    @Test
    void pagingReturnsOnePageAndTheTotal() throws Exception {
        String name = unique("p");
        // Three rows are inserted with the same name. With limit 2 and offset 2, the page holds
        // only the third row, which is index 2 in id order. Because needCount is true, total still
        // reports all 3 rows.
        call("insertAnyBatch", "[\"" + name + "\",\"" + name + "\",\"" + name + "\"]");
        List<Map<String, Object>> all = rows(name);
        JsonNode page = MAPPER.readTree(post(DEMO + "page",
                "{\"limit\":2,\"limitOffset\":2,\"needCount\":true,\"params\":{\"name\":\"" + name + "\"}}").getBody());
        assertThat(page.get("total").asInt()).isEqualTo(3);
        assertThat(page.get("rows")).hasSize(1);
        assertThat(page.get("rows").get(0).get("id").asLong()).isEqualTo(((Number) all.get(2).get("id")).longValue());
    }

    @Test
    void errorsFailTheCallAndRollBack() throws Exception {
        String name = unique("x");
        // Each case lists the method, its raw JSON args and a text the 500 body must contain. For
        // example, "2024-01-01 10" is a date string the DAO rejects.
        String[][] cases = {
                {"get", "null", "Where cannot be empty"},
                {"insertAny", "\"no_such_table\", \"" + name + "\", null", "请检查表名是否正确"},
                {"deleteAny", "{\"no_such_column\": 1}", "请检查字段名是否正确"},
                {"insertAny", "\"demo_order\", \"" + name + "\", \"2024-01-01 10\"", "不支持的日期格式"},
                {"insertEmpty", "", "SQLException"},
                {"createThenFail", "\"" + name + "\"", "fail after insert"},
        };
        for (String[] c : cases) {
            ResponseEntity<String> response = post(DEMO + c[0], "{\"args\":[" + c[1] + "]}");
            assertThat(response.getStatusCodeValue()).as(c[0]).isEqualTo(500);
            assertThat(response.getBody()).as(c[0]).contains(c[2]);
        }
        // Three of the cases (both insertAny cases and createThenFail) use this name. No row with
        // it may remain, which shows that the insert made before createThenFail's error was rolled
        // back.
        assertThat(rows(name)).isEmpty();
    }
}
