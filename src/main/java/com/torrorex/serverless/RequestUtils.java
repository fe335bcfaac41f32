/*
 * Parses the current HTTP request body into a JsonWapper and turns it into paging query parameters
 * for scripts. parseToJsonWapper parses the body on first use and caches the result as a request
 * attribute. getPageGridQuery and getArgs then share that one parse, so the stream is read only
 * once per request. INSTANCE is set when Spring finishes initializing the bean, so static access
 * before that point sees null. QueryParam clamps the paging values and packs them together with
 * the filter params into a DAO parameter map.
 */
package com.torrorex.serverless;

import com.google.common.collect.Maps;
import com.torrorex.mybatis.PageDb;
import com.torrorex.platform.JsonWapper;
import com.torrorex.springmvc.HttpUtils;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import org.springframework.beans.factory.InitializingBean;

public class RequestUtils implements InitializingBean {

    /**
     * Mutable static assigned in afterPropertiesSet; if several beans are created, the last one
     * initialized wins.
     */
    public static RequestUtils INSTANCE;

    /**
     * Request attribute key for the cached parse, so the cache lasts no longer than one request.
     */
    private static final String BODY_PARSED = "__BODY_PARSED__";

    @Override
    public void afterPropertiesSet() throws Exception {
        INSTANCE = this;
    }

    /**
     * 将请求体 InputStream 解析成 JsonWapper
     */
    @SneakyThrows
    JsonWapper parseToJsonWapper() {
        HttpServletRequest request = HttpUtils.currentRequest();
        // Outside a request there is no body to read, so an empty wrapper is returned and nothing
        // is cached.
        if (request == null) {
            return new JsonWapper();
        }

        // 如果已经被解析了, 直接返回
        Object jwRaw = request.getAttribute(BODY_PARSED);
        if (jwRaw != null) {
            return (JsonWapper) jwRaw;
        }

        // 解析请求体并缓存到 request 属性中, 供再次访问时复用
        JsonWapper jw;
        try (InputStream is = request.getInputStream()) {
            try {
                jw = new JsonWapper(is);
            } catch (Exception e) {
                jw = new JsonWapper();
            }
            // The wrapper is cached before the filter and sort steps, so later calls reuse it even
            // if those steps throw.
            request.setAttribute(BODY_PARSED, jw);

            // filterModel and sortModel are also exposed as request attributes, and only the first
            // parse sets them.
            Map<String, Object> filter = jw.asMap("filterModel");
            Object sort = jw.get("sortModel");
            request.setAttribute("__YV_FILTER__", filter);
            request.setAttribute("__YV_SORT__", sort);

            return jw;
        }
    }

    /**
     * 将请求体解析为分页查询参数
     *
     * @return QueryParam
     */
    public QueryParam getPageGridQuery() {
        QueryParam queryParam = new QueryParam();
        queryParam.parsePageGridQuery(this.parseToJsonWapper());
        return queryParam;
    }

    /**
     * 从请求体中取出 args 参数数组
     */
    public Object[] getArgs () {
        JsonWapper jw = this.parseToJsonWapper();
        // For example, a body of {"args":[1,"a"]} gives the array [1, "a"].
        return jw.asObject(Object[].class, "args");
    }

    @SneakyThrows
    JsonWapper parseToJsonWapperFromHeader() {
        HttpServletRequest request = HttpUtils.currentRequest();
        String param = request.getHeader("__upload__param");
        return new JsonWapper(param);
    }

    public Object[] getArgsFromHeader() {
        JsonWapper jw = this.parseToJsonWapperFromHeader();
        return jw.asObject(Object[].class, "args");
    }


    /**
     * Paging window and DAO parameters for one grid query, filled by parsePageGridQuery or through
     * its setters.
     */
    public static class QueryParam {
        private Integer limit;
        private Integer limitOffset;
        private Boolean needCount;
        private Map<String, Object> params = Maps.newLinkedHashMap();
        private PageDb pageDb;

        public void parsePageGridQuery(JsonWapper jw) {
            limit = jw.asInt("limit");
            limitOffset = jw.asInt("limitOffset");
            needCount = jw.asBoolean("needCount");
            // params is replaced by the body's map, which drops anything added before parsing.
            this.params = jw.asMap("params");
            // limit is clamped to 1..10000 and limitOffset to 0..10000, so both must be present in
            // the body for unboxing to succeed. For example, a limit of 20000 becomes 10000 and a
            // limit of 0 becomes 1.
            if (limit >= 10000) {
                limit = 10000;
            }
            if (limit <= 0) {
                limit = 1;
            }
            if (limitOffset > 10000){
                limitOffset = 10000;
            }
            if (limitOffset < 0) {
                limitOffset = 0;
            }
            // Converts the offset to a 1-based page number by integer division. An offset of 40
            // with a limit of 20 gives page 3, and so does an offset of 45, so an offset that is
            // not a multiple of limit rounds down to a page start.
            int current = limitOffset / limit + 1;
            pageDb = new PageDb(current, limit, needCount);
        }

        /**
         * 没有分页信息的 DAO 参数
         * @return Map
         */
        public Map<String, Object> toNoPageDaoParam() {
            // Builds a new map, so adding entries to the result leaves params unchanged.
            Map<String, Object> result = Maps.newHashMap();
            if (this.params != null) {
                result.putAll(this.params);
            }
            return result;
        }

        /**
         * 含有分页信息的 DAO 参数
         * @return Map
         */
        public Map<String, Object> toDaoParam() {
            Map<String, Object> result = this.toNoPageDaoParam();
            if (pageDb != null) {
                // PageDb travels inside the parameter map under __pageDb__, and is present only
                // after parsePageGridQuery or setPageDb.
                result.put("__pageDb__", this.pageDb);
            }
            return result;
        }
        
        // 传入 List, 经 ScriptUtils.toList 转换后放入参数
        public void addParamOfList(String key, List<Object> value){
            this.params.put(key, ScriptUtils.toList(value));
        }
        
        public void addParam(String key, Object value){
            this.params.put(key, value);
        }
        
        public void addParams(Map<String, Object> param){
            this.params.putAll(param);
        }
        
        public void removeParam(String key){
            this.params.remove(key);
        }

        public Integer getLimit() {
            return limit;
        }

        public Integer getLimitOffset() {
            return limitOffset;
        }

        public Boolean getNeedCount() {
            return needCount;
        }

        public Map<String, Object> getParams() {
            return params;
        }

        public PageDb getPageDb() {
            return pageDb;
        }

        public void setLimit(Integer limit) {
            this.limit = limit;
        }

        public void setLimitOffset(Integer limitOffset) {
            this.limitOffset = limitOffset;
        }

        public void setNeedCount(Boolean needCount) {
            this.needCount = needCount;
        }

        public void setParams(Map<String, Object> params) {
            this.params = params;
        }

        public void setPageDb(PageDb pageDb) {
            this.pageDb = pageDb;
        }
    }
    
}
