/*
 * Bridges script calls from GraalVM to MyBatis. Each public method turns its polyglot Value
 * arguments into Java maps or lists through ScriptUtils.toValue, opens its own SqlSession, runs
 * either a DaoExecuter operation or a mapped statement by id, and closes the session in a finally
 * block. The entity methods read the table name and column metadata from the JS object's prototype
 * through parseEntity. Query rows go through daoResultTransformService and come back to the script
 * either as proxy arrays or through the current script context's server API. The static INSTANCE
 * lets non-Spring callers reach the wired bean.
 */
package com.torrorex.serverless.dao;

import com.google.common.collect.Lists;
import com.torrorex.mybatis.MapperWatcher;
import com.torrorex.serverless.ScriptContext;
import com.torrorex.serverless.ScriptContextHolder;
import com.torrorex.serverless.ScriptUtils;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyArray;
import org.graalvm.polyglot.proxy.ProxyObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class DaoFunctions implements InitializingBean {
    
    private static final Logger log = LoggerFactory.getLogger(DaoFunctions.class);

    /**
     * Until afterPropertiesSet runs, this holds a plain instance whose autowired fields are null,
     * so static callers must only use it after the Spring bean is initialized.
     */
    public static DaoFunctions INSTANCE = new DaoFunctions();

    @Autowired
    private SqlSessionFactory sqlSessionFactory;

    @Autowired
    private ScriptContextHolder scriptContextHolder;

    @Autowired
    private DaoResultTransformService daoResultTransformService;

    @Autowired
    private DataSource dataSource;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after all the @Autowired fields are injected, so from here on INSTANCE
        // points at the fully wired bean.
        INSTANCE = this;
    }


    /**
     * The entity's constructor is kept so that javaToJsEntity can rebuild the row map as the same
     * JS type the script passed in.
     */
    public Object selectById(Value jsEntity) {

        //解析实体
        DaoEntity daoEntity = parseEntity(jsEntity);

        //获取js传入实体对象的类型
        Value prototype = jsEntity.getMember("constructor");

        SqlSession sqlSession = sqlSessionFactory.openSession();

        Map result = null;
        try {

            result = new DaoExecuter(sqlSession).selectById(daoEntity);

        } finally {
            // The result map is already in memory, so the session is closed before type conversion
            // and the JS conversion, and holds no connection during them.
            sqlSession.close();
        }
        //类型转换设置
        daoResultTransformService.convert(result);

        ScriptContext scriptContext = scriptContextHolder.getCurrentScriptContext();
        return scriptContext.invokeServerApi("javaToJsEntity", prototype, result);

    }

    /**
     * 插入一条entity记录
     *
     * @param jsEntity entity的js对象
     */
    public int insert(Value jsEntity) {

        //解析实体
        DaoEntity daoEntity = parseEntity(jsEntity);

        // The entity is parsed before the session is opened, so metadata that does not match the
        // expected shape fails without opening a connection.
        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {
            return new DaoExecuter(sqlSession).insert(daoEntity);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 插入一条记录
     *
     * @param tableName 表名
     * @param paramsRaw map结构
     * @return 影响的行数
     */
    public int insertAny(String tableName, Value paramsRaw) {

        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {

            // The script argument must convert to a map of column name to value, or the cast
            // throws ClassCastException.
            Map<String, Object> fieldAndValue = (Map<String, Object>) ScriptUtils.toValue(paramsRaw);

            return new DaoExecuter(sqlSession).insertAny(tableName, fieldAndValue);

        } finally {
            sqlSession.close();
        }
    }

    /**
     * 插入多条记录
     *
     * @param tableName    表名
     * @param paramsRawArr map结构的数组
     * @return 影响的行数
     */
    public int insertAnyBatch(String tableName, Value paramsRawArr) {

        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {

            // Expects a JS array of plain objects, each converting to one column-to-value map.
            List<Map<String, Object>> fieldAndValueList = (List<Map<String, Object>>) ScriptUtils.toValue(paramsRawArr);

            return new DaoExecuter(sqlSession).insertAnyBatch(tableName, fieldAndValueList);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * 插入实体数组
     *
     * @param jsEntityList js传入的实体数组
     */
    public int insertBatch(Value jsEntityList) {

        // The whole array is parsed into DaoEntity objects up front, so one bad element aborts the
        // call before any SQL runs.
        List<DaoEntity> entityList = parseEntityList(jsEntityList);

        SqlSession sqlSession = sqlSessionFactory.openSession();

        try {

            return new DaoExecuter(sqlSession).insertBatch(entityList);

        } finally {
            sqlSession.close();
        }
    }

    public int updateById(Value jsEntity) {

        //解析实体
        DaoEntity daoEntity = parseEntity(jsEntity);
        SqlSession sqlSession = sqlSessionFactory.openSession();

        try {

            return new DaoExecuter(sqlSession).updateById(daoEntity);

        } finally {
            sqlSession.close();
        }
    }

    public int updateAny(String tableName, Value setRaw, Value whereRaw) {

        // Both maps are converted before the session opens: the set map holds the columns to
        // assign and the where map holds the match conditions.
        Map<String, Object> sets = (Map<String, Object>) ScriptUtils.toValue(setRaw);
        Map<String, Object> wheres = (Map<String, Object>) ScriptUtils.toValue(whereRaw);

        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {

            return new DaoExecuter(sqlSession).updateAny(tableName, sets, wheres);

        } finally {
            sqlSession.close();
        }
    }

    public int save(String sqlId, Value paramsRaw) throws Exception {

        // If MapperWatcher has recorded an exception from loading the mapper XML, it is rethrown
        // before any statement runs. The same guard appears in every method that runs a statement
        // by id.
        if (MapperWatcher.getXmlException() != null) {
            throw MapperWatcher.getXmlException();
        }

        Map<String, Object> params = (Map<String, Object>) ScriptUtils.toValue(paramsRaw);

        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {

            // Uses SqlSession.update, which returns the affected row count for any write statement
            // id the script names.
            return sqlSession.update(sqlId, params);

        } finally {
            sqlSession.close();
        }
    }

    public int deleteById(Value jsEntity) {

        //解析实体
        DaoEntity daoEntity = parseEntity(jsEntity);

        SqlSession sqlSession = sqlSessionFactory.openSession();

        try {

            return new DaoExecuter(sqlSession).deleteById(daoEntity);
        } finally {
            sqlSession.close();
        }
    }

    public int deleteAny(String tableName, Value paramsRaw) {

        // The where map is converted before the session opens and passed to DaoExecuter.deleteAny
        // along with the table name.
        Map<String, Object> wheres = (Map<String, Object>) ScriptUtils.toValue(paramsRaw);

        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {

            return new DaoExecuter(sqlSession).deleteAny(tableName, wheres);
        } finally {
            sqlSession.close();
        }

    }

    /**
     * Unlike the other methods, ids arrives as a Java List and is passed through without script
     * conversion.
     */
    public int deleteByIds(String tableName, String idField, List<Object> ids) {

        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {

            return new DaoExecuter(sqlSession).deleteByIds(tableName, idField, ids);
        } finally {
            sqlSession.close();
        }
    }

    public int remove(String sqlId, Value paramsRaw) throws Exception {

        if (MapperWatcher.getXmlException() != null) {
            throw MapperWatcher.getXmlException();
        }

        // Parameters are kept as a plain Object, so a map, list or scalar can be bound to the
        // statement.
        Object params = ScriptUtils.toValue(paramsRaw);

        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {

            return sqlSession.delete(sqlId, params);

        } finally {
            sqlSession.close();
        }
    }

    public Object selectListAny(String sqlId) throws Exception {
        // Runs the statement with paramsRaw set to null.
        return selectListAny(sqlId, null);
    }

    public Object selectListAny(String sqlId, Value paramsRaw) throws Exception {

        if (MapperWatcher.getXmlException() != null) {
            throw MapperWatcher.getXmlException();
        }

        Object params = ScriptUtils.toValue(paramsRaw);

        SqlSession sqlSession = sqlSessionFactory.openSession();
        try {

            List<Map<String, Object>> result = sqlSession.selectList(sqlId, params);
            convert(result);
            // Rows are returned as untyped proxies instead of JS entities, because no prototype is
            // known here.
            return toAny(result);

        } finally {
            sqlSession.close();
        }
    }

    /**
     * 执行查询
     *
     * @param prototype js传入实体对象的类型
     * @param sqlId     sql-map-id
     * @param params    参数
     * @return js实体的list集合
     */
    public Object selectList(Value prototype, String sqlId, Map<String, Object> params) throws Exception {

        // Unlike selectListAny, params arrives here as a Java Map, so the caller does the script
        // conversion.
        if (MapperWatcher.getXmlException() != null) {
            throw MapperWatcher.getXmlException();
        }

        SqlSession sqlSession = sqlSessionFactory.openSession();

        try {
            List<Map<String, Object>> result = sqlSession.selectList(sqlId, params);
            convert(result);

            ScriptContext scriptContext = scriptContextHolder.getCurrentScriptContext();
            // The converted rows become an array of JS instances of the prototype's type through
            // the javaToJsEntityList server API.
            return scriptContext.invokeServerApi("javaToJsEntityList", prototype, result);

        } finally {
            sqlSession.close();
        }
    }

    /**
     * Passes each row to daoResultTransformService in order; an empty list does nothing.
     */
    private void convert(List<Map<String, Object>> result) {

        //类型转换设置
        for (Map<String, Object> row : result) {
            daoResultTransformService.convert(row);
        }
    }

    /**
     * Example: two rows give a two-element ProxyArray, each element a ProxyObject backed by that
     * row's map, so the script reads columns as properties.
     */
    private ProxyArray toAny(List<Map<String, Object>> result) {

        Object[] objs = new Object[result.size()];
        int i = 0;

        for (Map<String, Object> row : result) {
            objs[i++] = ProxyObject.fromMap(row);
        }

        return ProxyArray.fromArray(objs);
    }

    public void selectPageList(Object... objects) {

        // Only logs the arguments; it runs no query.
        log.info("{}", objects);
    }

    //解析js传入的实体对象
    private DaoEntity parseEntity(Value jsEntity) {

        // The instance values come from the object itself, while the table name and column
        // definitions come from its prototype.
        DaoEntity daoEntity = new DaoEntity();

        Map<String, Object> javaEntity = (Map<String, Object>) ScriptUtils.toValue(jsEntity);

        //获取实体原型中存储的信息
        Map<String, Object> meta = (Map<String, Object>) ScriptUtils.toValue(jsEntity.getMember("__proto__"));

        String tableName = (String) meta.get("_tableName");
        // __cols maps each JS property name to a setting with isId, field (the column name) and an
        // option map holding insertIgnore and updateIgnore; option must be present, or the get
        // calls below throw a NullPointerException.
        Map<String, Object> cols = (Map<String, Object>) meta.get("__cols");


        //拼装java实体对象
        for (Map.Entry<String, Object> col : cols.entrySet()) {

            String propName = col.getKey();
            Map<String, Object> propSetting = (Map<String, Object>) col.getValue();
            Boolean isId = (Boolean) propSetting.get("isId");//字段是否为主键
            String field = (String) propSetting.get("field");
            Map<String, Object> fieldSetting = (Map<String, Object>) propSetting.get("option");
            Boolean insertIgnore = (Boolean) fieldSetting.get("insertIgnore");
            Boolean updateIgnore = (Boolean) fieldSetting.get("updateIgnore");
            // Example: cols {userName:{field:"user_name",isId:false,option:{}}} with entity
            // {userName:"a"} gives a field with column user_name and value "a", and both ignore
            // flags are null. A property that is absent on the entity gives a null value.
            Object value = javaEntity.get(propName);

            DaoEntityField daoEntityField = new DaoEntityField(field, isId, propName, value, insertIgnore, updateIgnore);

            // Fields are added in the iteration order of the cols map.
            daoEntity.getFieldList().add(daoEntityField);
        }

        daoEntity.setTableName(tableName);
        return daoEntity;
    }

    //解析实体
    private List<DaoEntity> parseEntityList(Value jsEntity) {

        List<DaoEntity> daoEntityList = Lists.newArrayList();

        long size = jsEntity.getArraySize();
        // Each element is parsed on its own by parseEntity, so elements may carry different
        // prototypes and tables.
        for (int i = 0; i < size; i++) {


            Value v = jsEntity.getArrayElement(i);
            DaoEntity entity = parseEntity(v);
            daoEntityList.add(entity);
        }

        return daoEntityList;
    }


}
