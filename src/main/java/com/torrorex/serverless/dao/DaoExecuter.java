/*
 * Runs single-table inserts, updates, deletes and id lookups over the JDBC connection of a MyBatis
 * SqlSession. Each public method records the table name and gets SQL text plus an ordered
 * parameter list from the matching DaoExecuter*Utils class. It then prepares the statement and
 * binds through setParam, which looks up column types so date-like values are converted first.
 * Connection, statement, result set and table name are instance fields rewritten by every call, so
 * one instance serves one call at a time. Every public method closes statement and result set in
 * finally but leaves the connection open.
 */
package com.torrorex.serverless.dao;

import com.alibaba.druid.pool.DruidDataSource;
import com.google.common.collect.Lists;
import com.p6spy.engine.wrapper.ConnectionWrapper;
import com.torrorex.platform.StringUtils;
import com.torrorex.serverless.dao.util.DaoExecuterDeleteUtils;
import com.torrorex.serverless.dao.util.DaoExecuterInsertUtils;
import com.torrorex.serverless.dao.util.DaoExecuterQueryUtils;
import com.torrorex.serverless.dao.util.DaoExecuterUpdateUtils;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.CommonDataSource;

import org.apache.ibatis.session.SqlSession;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dao执行器
 *
 */
public class DaoExecuter {
	
	private static final Logger logger = LoggerFactory.getLogger(DaoExecuter.class);
	/**
	 * Held as p6spy's wrapper because getDbType reaches the data source through its connection
	 * information; nothing in this class closes it.
	 */
	private ConnectionWrapper conn = null;
	private PreparedStatement pstmt = null;
	private ResultSet rs = null;
	/**
	 * Druid's database type name. It stays null for other data sources, which turns off date
	 * conversion in parseParamValue and is what the map-based insert builders receive.
	 */
	private String dbType = null;
	/**
	 * Table of the current call; parseParamValue needs it to look up column types, so each public
	 * method sets it before any binding.
	 */
	private String tableName = null;
	
	/**
	 * If the connection is not a ConnectionWrapper or the type lookup fails, the error is only
	 * logged and conn or dbType stays null. Later calls then fail inside their try and surface as
	 * RuntimeException.
	 */
	DaoExecuter(SqlSession sqlSession) {
		try {
			this.conn = (ConnectionWrapper) sqlSession.getConnection();
			this.dbType = this.getDbType();
			
		} catch (Exception e) {
			logger.error(e.getMessage());
			closeAll();
		}
	}
	
	/**
	 * 关闭自动提交后执行更新语句
	 *
	 * @param sql
	 * @param params
	 * @return
	 * @throws SQLException
	 */
	private int execute(String sql, List<DaoParam> params) throws SQLException {
		// Auto-commit is switched off and this class never commits, so the change becomes durable
		// only if the connection's owner commits it.
		setAutoCommit(false);
		this.pstmt = this.conn.prepareStatement(sql);
		setParam(params);
		// The driver's affected-row count, passed back unchanged by each public write method.
		return this.pstmt.executeUpdate();
	}
	
	/**
	 * DAO接口-根据ID查询
	 *
	 * @param entity
	 * @return 一条记录的Map集合, 未找到时为null
	 */
	public Map selectById(DaoEntity entity) {
		// Stays null when no row matches, which is how callers tell a miss from a hit.
		Map<String, Object> map = null;
		try {
			this.tableName = entity.getTableName();
			String sql = DaoExecuterQueryUtils.getSelectByIdSql(entity);
			this.pstmt = this.conn.prepareStatement(sql);// 预加载SQL
			List<DaoParam> values = DaoExecuterQueryUtils.getSelectByIdParams(entity);
			setParam(values);// 设置参数值
			this.rs = this.pstmt.executeQuery();
			ResultSetMetaData rsmd = this.rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			// Only the first row is read; any further rows are ignored.
			if (rs.next()) {
				map = new HashMap<>();
				for (int i = 1; i <= columnCount; i++) {
					// Keys are column labels, so a SQL alias replaces the column name in the map.
					String key = rsmd.getColumnLabel(i);
					Object value = this.rs.getObject(i);
					map.put(key, value);
				}
			}
		} catch (Exception e) {
			// Any failure, including a SQLException, is rethrown unchecked; finally still closes
			// the statement and result set.
			throw new RuntimeException(e);
		} finally {
			closeAll();
		}
		return map;
	}
	
	/**
	 * DAO接口-插入单条数据
	 *
	 * @param entity
	 * @return
	 */
	public int insert(DaoEntity entity) {
		int rz = 0;
		try {
			this.tableName = entity.getTableName();
			// The single entity is wrapped in a list so one SQL and parameter builder serves both
			// insert paths.
			List<DaoEntity> entityList = Lists.newArrayList();
			entityList.add(entity);
			String sql = DaoExecuterInsertUtils.getInsertSql(entityList);
			List<DaoParam> values = DaoExecuterInsertUtils.getInsertParams(entityList);
			rz = execute(sql, values);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeAll();
		}
		return rz;
	}
	
	/**
	 * DAO接口-批量插入
	 *
	 * @param entityList
	 * @return
	 */
	public int insertBatch(List<DaoEntity> entityList) {
		int rz = 0;
		try {
			// Column types are looked up only in the first entity's table; an empty list throws
			// here and comes back as RuntimeException.
			this.tableName = entityList.get(0).getTableName();
			String sql = DaoExecuterInsertUtils.getInsertSql(entityList);
			List<DaoParam> values = DaoExecuterInsertUtils.getInsertParams(entityList);
			rz = execute(sql, values);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeAll();
		}
		return rz;
	}
	
	/**
	 * DAO接口-插入单条数据(AnyMap)
	 *
	 * @param tableName
	 * @param fieldAndValue
	 * @return
	 */
	public int insertAny(String tableName, Map<String, Object> fieldAndValue) {
		int rz = 0;
		try {
			this.tableName = tableName;
			List<Map<String, Object>> fieldAndValueList = Lists.newArrayList();
			fieldAndValueList.add(fieldAndValue);
			// Only the map-based inserts hand dbType to the SQL builder.
			String sql = DaoExecuterInsertUtils.getInsertAnySql(tableName, fieldAndValueList, this.dbType);
			List<DaoParam> values = DaoExecuterInsertUtils.getInsertAnyParams(fieldAndValueList);
			rz = execute(sql, values);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeAll();
		}
		return rz;
	}
	
	/**
	 * DAO接口-批量插入(AnyMap)
	 *
	 * @param tableName
	 * @param fieldAndValueList
	 * @return
	 */
	public int insertAnyBatch(String tableName, List<Map<String, Object>> fieldAndValueList) {
		int rz = 0;
		try {
			this.tableName = tableName;
			String sql = DaoExecuterInsertUtils.getInsertAnySql(tableName, fieldAndValueList, this.dbType);
			List<DaoParam> values = DaoExecuterInsertUtils.getInsertAnyParams(fieldAndValueList);
			rz = execute(sql, values);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeAll();
		}
		return rz;
	}
	
	/**
	 * DAO接口-根据ID更新
	 *
	 * @param entity
	 * @return
	 */
	public int updateById(DaoEntity entity) {
		int rz = 0;
		try {
			this.tableName = entity.getTableName();
			String sql = DaoExecuterUpdateUtils.getUpdateSql(entity);
			List<DaoParam> values = DaoExecuterUpdateUtils.getUpdateParams(entity);
			rz = execute(sql, values);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeAll();
		}
		return rz;
	}
	
	/**
	 * DAO接口-通用更新
	 *
	 * @param tableName
	 * @param sets
	 * @param wheres
	 * @return
	 */
	public int updateAny(String tableName, Map<String, Object> sets, Map<String, Object> wheres) {
		int rz = 0;
		try {
			this.tableName = tableName;
			// sets and wheres become one parameter list, and setParam binds it in order, so its
			// order must match the placeholders in the SQL.
			String sql = DaoExecuterUpdateUtils.getUpdateAnySql(tableName, sets, wheres);
			List<DaoParam> values = DaoExecuterUpdateUtils.getUpdateAnyParams(sets, wheres);
			rz = execute(sql, values);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeAll();
		}
		return rz;
	}
	
	/**
	 * DAO接口-根据ID删除
	 *
	 * @param entity
	 * @return
	 */
	public int deleteById(DaoEntity entity) {
		int rz = 0;
		try {
			this.tableName = entity.getTableName();
			String sql = DaoExecuterDeleteUtils.getDeleteSql(entity);
			List<DaoParam> values = DaoExecuterDeleteUtils.getDeleteParams(entity);
			rz = execute(sql, values);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeAll();
		}
		return rz;
	}
	
	/**
	 * DAO接口-通用删除
	 *
	 * @param tableName
	 * @param wheres
	 * @return
	 */
	public int deleteAny(String tableName, Map<String, Object> wheres) {
		int rz = 0;
		try {
			this.tableName = tableName;
			String sql = DaoExecuterDeleteUtils.getDeleteAnySql(tableName, wheres);
			List<DaoParam> values = DaoExecuterDeleteUtils.getDeleteAnyParams(wheres);
			rz = execute(sql, values);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeAll();
		}
		return rz;
	}
	
	/**
	 * DAO接口-根据ID集合批量删除
	 *
	 * @param tableName
	 * @param idField
	 * @param ids
	 * @return
	 */
	public int deleteByIds(String tableName, String idField, List<Object> ids) {
		int rz = 0;
		try {
			this.tableName = tableName;
			String sql = DaoExecuterDeleteUtils.getDeleteByIdsSql(tableName, idField, ids);
			// idField goes to the parameter builder too, since parseParamValue needs each value's
			// column name to find its type.
			List<DaoParam> values = DaoExecuterDeleteUtils.getDeleteByIdsParams(idField, ids);
			rz = execute(sql, values);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeAll();
		}
		return rz;
	}
	
	/**
	 * SQL参数赋值
	 *
	 * @param values
	 * @throws SQLException
	 */
	private void setParam(List<DaoParam> values) throws SQLException {
		// Binds in list order at JDBC indices from 1, so three params land at 1, 2 and 3.
		int n = 0;
		for (DaoParam param : values) {
			// parseParamValue may replace the value inside param, so the value is read only after
			// it runs.
			parseParamValue(param);
			this.pstmt.setObject(++n, param.getColValue());
		}
	}
	
	/**
	 * 获取数据库类型
	 *
	 * @return
	 */
	private String getDbType() {
		String dbType = null;
		CommonDataSource dataSource = this.conn.getConnectionInformation().getDataSource();
		if (dataSource instanceof DruidDataSource) {
			// Only a DruidDataSource yields a type name; any other pool leaves null.
			dbType = ((DruidDataSource) dataSource).getDbType();
		}
		return dbType;
	}
	
	/**
	 * 取得当前表的字段类型
	 *
	 * @param tableName
	 * @return
	 * @throws SQLException
	 */
	private Map<String, String> getColumnsType(String tableName) throws SQLException {
		Map<String, String> columns = new HashMap<>();
		// This local result set shadows the field, so closing it leaves the field's set untouched.
		ResultSet rs = null;
		try {
			DatabaseMetaData metaData = this.conn.getMetaData();
			// Uses the connection's current catalog, and tableName acts as a JDBC name pattern,
			// where _ and % are wildcards.
			rs = metaData.getColumns(this.conn.getCatalog(), null, tableName, null);
			while (rs.next()) {
				String colName = rs.getString("COLUMN_NAME");
				String colType = rs.getString("TYPE_NAME");
				// Keys are lower-cased to match the lower-cased column name used in
				// parseParamValue.
				columns.put(colName.toLowerCase(), colType);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return columns;
	}
	
	/**
	 * 参数解析:DateTime类型的字段的参数值转换为指定的值
	 *
	 * @param param
	 * @throws SQLException
	 */
	private void parseParamValue(DaoParam param) throws SQLException {
		DateTime javaDate = null;
		// Checked before the null-value test, so even a null value needs the table name set.
		if (this.tableName == null) {
			throw new RuntimeException("表名不能为空");
		}
		String colName = param.getColName().toLowerCase();
		Object colValue = param.getColValue();
		// Null values are bound as they are, without any type lookup.
		if (colValue == null) {
			return;
		}
		// Metadata is fetched again for every non-null parameter; three non-null values mean three
		// lookups.
		Map<String, String> columnsType = getColumnsType(this.tableName);
		if (columnsType == null || columnsType.size() == 0) {
			throw new RuntimeException("未找到字段类型,请检查表名是否正确");
		}
		String colType = columnsType.get(colName);
		// A column missing from the table fails here even when its value is not a date.
		if (colType == null) {
			throw new RuntimeException("未找到字段类型,请检查字段名是否正确");
		}
		// On MySQL only these four exact type names are converted; other columns keep their value.
		if ("mysql".equals(this.dbType)) {
			if ("TIMESTAMP".equals(colType) || "DATETIME".equals(colType) || "DATE".equals(colType) || "TIME".equals(colType)) {
				// Only String and Joda DateTime are accepted; a java.util.Date or a number for a
				// date column throws below.
				if (colValue instanceof String) {
					javaDate = str2Date(String.valueOf(colValue));
				} else if (colValue instanceof DateTime) {
					javaDate = new DateTime(colValue);
				} else {
					throw new RuntimeException("不支持的日期类型");
				}
				
				// A blank string becomes SQL NULL.
				if (javaDate == null) {
					param.setColValue(null);
					return;
				}
				// TIME columns get java.sql.Time; DATE, DATETIME and TIMESTAMP all get
				// java.sql.Timestamp.
				if ("TIME".equals(colType)) {
					Time time = new Time(javaDate.getMillis());
					param.setColValue(time);
				} else {
					Timestamp timestamp = new Timestamp(javaDate.getMillis());
					param.setColValue(timestamp);
				}
			}
		} else if ("oracle".equals(this.dbType) && (colType.startsWith("TIMESTAMP") || colType.startsWith("DATE"))) {
			if (colValue instanceof String) {
				javaDate = str2Date(String.valueOf(colValue));
			} else if (colValue instanceof DateTime) {
				javaDate = new DateTime(colValue);
			} else {
				throw new RuntimeException("不支持的日期类型");
			}
			
			if (javaDate == null) {
				param.setColValue(null);
				return;
			}
			Timestamp timestamp = new Timestamp(javaDate.getMillis());
			param.setColValue(timestamp);
		}
	}
	
	/**
	 * 将String类型的日期转换为DateTime
	 *
	 * @param strDate
	 * @return
	 */
	private DateTime str2Date(String strDate) {
		if (StringUtils.isBlank(strDate)) {
			return null;
		}
		DateTime javaDate = null;
		// The format is picked by length alone: 10 characters as yyyy-MM-dd, 19 as yyyy-MM-dd
		// HH:mm:ss, 8 as HH:mm:ss. A string of the right length in another shape makes Joda's
		// parse throw. Parsing uses the JVM default time zone.
		if (strDate.length() == 10) {
			javaDate = DateTime.parse(strDate, DateTimeFormat.forPattern("yyyy-MM-dd"));
		} else if (strDate.length() == 19) {
			javaDate = DateTime.parse(strDate, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
		} else if (strDate.length() == 8) {
			javaDate = DateTime.parse(strDate, DateTimeFormat.forPattern("HH:mm:ss"));
		} else {
			throw new RuntimeException("不支持的日期格式!请输入yyyy-MM-dd HH:mm:ss或yyyy-MM-dd格式");
		}
		return javaDate;
	}
	
	/**
	 * 设置自动事务
	 *
	 * @param autoCommit
	 */
	private void setAutoCommit(boolean autoCommit) {
		try {
			// A failure is only logged, so the statement then runs in whatever commit mode the
			// connection already had.
			this.conn.setAutoCommit(autoCommit);
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
	}
	
	/**
	 * 关闭结果集和语句
	 */
	private void closeAll() {
		// Closes the result set before its statement. The fields keep pointing at the closed
		// objects until a later call replaces them, and closing an already closed JDBC object
		// again has no effect.
		if (this.rs != null) {
			try {
				this.rs.close();
			} catch (SQLException e) {
				logger.error(e.getMessage());
			}
		}
		if (this.pstmt != null) {
			try {
				this.pstmt.close();
			} catch (SQLException e) {
				logger.error(e.getMessage());
			}
		}
	}
}
