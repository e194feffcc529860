package jes.subsystem.s;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import jes.pub.runtime.DBType;
import jes.pub.runtime.JesDebugException;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;

/**
 * 平台的 JDBC 支持: 持有数据源, 静态方法供非 Spring 管理的对象(任务、脚本)访问数据库和 Spring bean
 */
@Service
public class JdbcSupportDAO implements ApplicationContextAware {
	private static final Logger logger = Logger.getLogger(JdbcSupportDAO.class);

	private static volatile JdbcTemplate jdbcTemplate;
	private static volatile ApplicationContext applicationContext;
	/** 数据库类型, 首次用到时从连接的元数据读取 */
	private static volatile DBType dbType;

	/** 数据库信息 */
	public static class DatabaseInfo {
		private final String schema;

		public DatabaseInfo(String schema) {
			this.schema = schema;
		}

		/** 当前模式; MySQL 为当前数据库名 */
		public String getSchema() {
			return schema;
		}
	}

	@Autowired
	public void setDataSource(DataSource dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
		dbType = null;
	}

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		applicationContext = context;
	}

	public static JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	/**
	 * 按类名取 Spring bean(该类型的 bean); 不是类名时按 bean 名称取
	 */
	public static Object getServiceBean(String className) {
		return getServiceBean(applicationContext, className);
	}

	/**
	 * 同 getServiceBean(className), 取上下文 context 中的 bean
	 */
	static Object getServiceBean(ApplicationContext context, String className) {
		Class<?> type;
		try {
			type = ClassUtils.forName(className, JdbcSupportDAO.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			return context.getBean(className);
		}
		return context.getBean(type);
	}

	/** 数据库类型 */
	public static DBType getDbType() {
		DBType type = dbType;
		if (type == null) {
			String product = getJdbcTemplate().execute(new ConnectionCallback<String>() {
				@Override
				public String doInConnection(Connection conn) throws SQLException, DataAccessException {
					return conn.getMetaData().getDatabaseProductName();
				}
			});
			type = toDbType(product);
			dbType = type;
		}
		return type;
	}

	private static DBType toDbType(String product) {
		String name = product == null ? "" : product.toLowerCase();
		if (name.contains("mysql") || name.contains("mariadb")) {
			return DBType.mysql;
		} else if (name.contains("oracle")) {
			return DBType.oracle;
		} else if (name.startsWith("db2")) {
			return DBType.db2;
		} else if (name.contains("sql server")) {
			return DBType.sqlserver;
		}
		throw new JesDebugException("不支持的数据库类型:" + product);
	}

	/** 当前连接的数据库信息 */
	public static DatabaseInfo getDatabaseInfo() {
		final DBType type = getDbType();
		return getJdbcTemplate().execute(new ConnectionCallback<DatabaseInfo>() {
			@Override
			public DatabaseInfo doInConnection(Connection conn) throws SQLException, DataAccessException {
				if (DBType.mysql.equals(type)) {
					return new DatabaseInfo(conn.getCatalog());
				}
				String schema = conn.getSchema();
				if (schema == null) {
					DatabaseMetaData meta = conn.getMetaData();
					schema = meta.getUserName() == null ? null : meta.getUserName().toUpperCase();
				}
				return new DatabaseInfo(schema);
			}
		});
	}

	/**
	 * 表的字段类型: 大写字段名 -> "s"(字符、日期时间等按字符串写入) 或 "n"(数值)
	 */
	public static Map<String, String> getFieldType(String table) {
		if (table == null || !table.matches("[\\w.$]+")) {
			throw new JesDebugException("表名不正确:" + table);
		}
		return getJdbcTemplate().query("select * from " + table + " where 1=0", new ResultSetExtractor<Map<String, String>>() {
			@Override
			public Map<String, String> extractData(ResultSet rs) throws SQLException, DataAccessException {
				ResultSetMetaData meta = rs.getMetaData();
				Map<String, String> types = new HashMap<String, String>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					types.put(meta.getColumnName(i).toUpperCase(), isNumberType(meta.getColumnType(i)) ? "n" : "s");
				}
				return types;
			}
		});
	}

	private static boolean isNumberType(int jdbcType) {
		switch (jdbcType) {
		case Types.BIT:
		case Types.BOOLEAN:
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return true;
		default:
			return false;
		}
	}

	/** 以第一列为键、第二列为值的映射 */
	public static Map<String, String> queryForValueMapBy2Column(String sql, Object... args) {
		return getJdbcTemplate().query(sql, new ResultSetExtractor<Map<String, String>>() {
			@Override
			public Map<String, String> extractData(ResultSet rs) throws SQLException, DataAccessException {
				Map<String, String> map = new LinkedHashMap<String, String>();
				while (rs.next()) {
					map.put(rs.getString(1), rs.getString(2));
				}
				return map;
			}
		}, args);
	}

	/** 第一行第一列的大文本, 无数据时为 null(各驱动的 getString 都能读 CLOB) */
	public static String queryForClob(String sql, Object... args) {
		List<String> values = getJdbcTemplate().query(sql, new SingleColumnRowMapper<String>(String.class), args);
		return values.isEmpty() ? null : values.get(0);
	}

	/** 执行一条 SQL 语句 */
	public void executeSql(String sql) {
		logger.debug("executeSql: " + sql);
		getJdbcTemplate().execute(sql);
	}

	/** 批量执行 */
	public int[] batchUpdate(String sql, BatchPreparedStatementSetter setter) {
		return getJdbcTemplate().batchUpdate(sql, setter);
	}

	/** 查询一行, 以列名为键(不区分大小写) */
	public Map<String, Object> queryForMap(String sql, Object... args) {
		return getJdbcTemplate().queryForMap(sql, args);
	}

	/** 第一行第一列的字符串, 无数据时为 null */
	public String queryForString(String sql, Object... args) {
		return queryForClob(sql, args);
	}
}
