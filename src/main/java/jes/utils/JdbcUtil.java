package jes.utils;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import jes.pub.runtime.DBType;

import org.apache.log4j.Logger;

/**
 * JDBC 相关的 SQL 拼装工具
 */
public class JdbcUtil {
	private static final Logger logger = Logger.getLogger(JdbcUtil.class);

	/** 查询条件在 SQL 中的占位符 */
	private static final String CONDITION = "${condition}";

	/** 查询参数前缀: f.<列名>:<操作符> */
	private static final String PARAM_PREFIX = "f.";

	/** 合法的列名(可带表别名) */
	private static final Pattern COLUMN_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

	/**
	 * 把请求参数中非空的 f.<列名>:<操作符> 转成 " and 列名 操作符 '值'" 条件,
	 * 替换 SQL 中的 ${condition}, SQL 中没有占位符时追加到末尾; 其他参数忽略。
	 * 操作符: eq(=), ne(<>), like(like '%值%'), gt(>), ge(>=), lt(<), le(<=)
	 */
	public static String makeSqlCondition(Map<String, ?> params, String sql) {
		StringBuilder cond = new StringBuilder();
		// 按参数名排序, 使生成的 SQL 稳定
		for (Map.Entry<String, Object> e : new TreeMap<String, Object>(params).entrySet()) {
			String key = e.getKey();
			int colon = key.lastIndexOf(':');
			if (!key.startsWith(PARAM_PREFIX) || colon < PARAM_PREFIX.length()) {
				continue;
			}
			if (e.getValue() == null) {
				continue;
			}
			String value = String.valueOf(e.getValue()).trim();
			if (value.isEmpty()) {
				continue;
			}
			String column = key.substring(PARAM_PREFIX.length(), colon).trim();
			String op = key.substring(colon + 1).trim().toLowerCase();
			if (!COLUMN_PATTERN.matcher(column).matches()) {
				logger.warn("makeSqlCondition - 忽略非法的查询列名:" + key);
				continue;
			}
			if (value.contains("${") || value.contains("#{")) {
				logger.warn("makeSqlCondition - 忽略含${或#{的查询值:" + key + "=" + value);
				continue;
			}
			String sqlOp;
			String literal = quote(value);
			if ("eq".equals(op)) {
				sqlOp = "=";
			} else if ("ne".equals(op)) {
				sqlOp = "<>";
			} else if ("like".equals(op)) {
				sqlOp = "like";
				literal = quote("%" + value + "%");
			} else if ("gt".equals(op)) {
				sqlOp = ">";
			} else if ("ge".equals(op)) {
				sqlOp = ">=";
			} else if ("lt".equals(op)) {
				sqlOp = "<";
			} else if ("le".equals(op)) {
				sqlOp = "<=";
			} else {
				logger.warn("makeSqlCondition - 忽略不支持的操作符:" + key);
				continue;
			}
			cond.append(" and ").append(column).append(' ').append(sqlOp).append(' ').append(literal);
		}
		if (sql.contains(CONDITION)) {
			return sql.replace(CONDITION, cond.toString());
		}
		return sql + cond;
	}

	/**
	 * 分页 SQL: 从第 start 条(0 起)开始取 limit 条
	 */
	public static String getPagingSQL(DBType dbType, String sql, int start, int limit) {
		int end = start + limit;
		switch (dbType) {
		case oracle:
			return "SELECT * FROM (SELECT A.*, ROWNUM RN FROM (" + sql + ") A WHERE ROWNUM <= " + end + ") WHERE RN > " + start;
		case db2:
			return "SELECT * FROM (SELECT A.*, ROW_NUMBER() OVER() AS RN FROM (" + sql + ") A) B WHERE B.RN > " + start
					+ " AND B.RN <= " + end;
		case sqlserver:
			// OFFSET ... FETCH 须跟在 ORDER BY 之后
			String order = sql.toLowerCase().matches("(?s).*\\border\\s+by\\b.*") ? "" : " ORDER BY (SELECT 0)";
			return sql + order + " OFFSET " + start + " ROWS FETCH NEXT " + limit + " ROWS ONLY";
		default:
			return sql + " LIMIT " + limit + " OFFSET " + start;
		}
	}

	/**
	 * 查询 schema 下的表名(结果列 TABLE_NAME), condition 为追加的 "AND ..." 条件
	 */
	public static String getTablesSql(DBType dbType, String schema, String condition) {
		String cond = StringUtil.isBlank(condition) ? "" : " " + condition.trim();
		switch (dbType) {
		case oracle:
			return "SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER = " + schemaOf(dbType, schema) + cond + " ORDER BY TABLE_NAME";
		case db2:
			return "SELECT TABNAME AS TABLE_NAME FROM SYSCAT.TABLES WHERE TYPE = 'T' AND TABSCHEMA = " + schemaOf(dbType, schema) + cond
					+ " ORDER BY TABNAME";
		case sqlserver:
			return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA = "
					+ schemaOf(dbType, schema) + cond + " ORDER BY TABLE_NAME";
		default:
			return "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA = "
					+ schemaOf(dbType, schema) + cond + " ORDER BY TABLE_NAME";
		}
	}

	/**
	 * 查询表的列(结果列 COLUMN_NAME, DATA_TYPE), 表名不分大小写, condition 为追加的 "AND ..." 条件
	 */
	public static String getColumnsSql(DBType dbType, String schema, String table, String condition) {
		String cond = StringUtil.isBlank(condition) ? "" : " " + condition.trim();
		String tableName = quote(dbType, table == null ? "" : table.trim().toUpperCase());
		switch (dbType) {
		case oracle:
			return "SELECT COLUMN_NAME, DATA_TYPE FROM ALL_TAB_COLUMNS WHERE OWNER = " + schemaOf(dbType, schema)
					+ " AND UPPER(TABLE_NAME) = " + tableName + cond + " ORDER BY COLUMN_ID";
		case db2:
			return "SELECT COLNAME AS COLUMN_NAME, TYPENAME AS DATA_TYPE FROM SYSCAT.COLUMNS WHERE TABSCHEMA = " + schemaOf(dbType, schema)
					+ " AND UPPER(TABNAME) = " + tableName + cond + " ORDER BY COLNO";
		case sqlserver:
			return "SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = " + schemaOf(dbType, schema)
					+ " AND UPPER(TABLE_NAME) = " + tableName + cond + " ORDER BY ORDINAL_POSITION";
		default:
			return "SELECT COLUMN_NAME, DATA_TYPE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = " + schemaOf(dbType, schema)
					+ " AND UPPER(TABLE_NAME) = " + tableName + cond + " ORDER BY ORDINAL_POSITION";
		}
	}

	/**
	 * schema 的 SQL 表示, 为空时取当前连接的 schema
	 */
	private static String schemaOf(DBType dbType, String schema) {
		if (StringUtil.isNotBlank(schema)) {
			String s = schema.trim();
			return quote(dbType, dbType == DBType.oracle || dbType == DBType.db2 ? s.toUpperCase() : s);
		}
		switch (dbType) {
		case oracle:
			return "USER";
		case db2:
			return "CURRENT SCHEMA";
		case sqlserver:
			return "SCHEMA_NAME()";
		default:
			return "DATABASE()";
		}
	}

	/**
	 * 值转为 SQL 字符串常量: 单引号与反斜杠转义
	 */
	private static String quote(String value) {
		return quote(DBType.mysql, value);
	}

	/**
	 * 值转为 SQL 字符串常量: 单引号转义, 反斜杠只在 mysql 中转义
	 */
	private static String quote(DBType dbType, String value) {
		return "'" + (dbType == DBType.mysql ? value.replace("\\", "\\\\") : value).replace("'", "''") + "'";
	}
}
