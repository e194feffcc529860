/*
 * Returns SQL text for the Owl screens and data loading without running it. Most query methods
 * start from a base with "(1=1)" and a ${condition} slot, and JdbcUtil.makeSqlCondition turns the
 * parameter map into extra predicates there. List and count pairs share the same base filter, so a
 * change to one needs the same change in the other. The remaining methods build statements from
 * the table and column names passed in, use ? placeholders for values, and page with Oracle
 * ROWNUM.
 */
package jes.sys.utils.owl;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import jes.pub.runtime.LoginManager;
import jes.sys.entity.owl.FieldInfo;
import jes.utils.DateUtil;
import jes.utils.JdbcUtil;
import jes.utils.StringUtil;

/**
 * 用途说明:定义Owl子系统各种查询sql
 */

public class OwlSqlProvider {
	/**
	 * 
	 * @param params
	 */
	public String queryJobByConditon(Map<String, String> params) {

		String sql = "select * from owl_job where (1=1)";
		sql = JdbcUtil.makeSqlCondition(params, sql);

		return sql;
	}

	public String queryJobLogger(Map<String, String> params) {
		// Most recently started runs first, then newer data dates.
		String sql = "select * from owl_logger where (1=1)${condition} order by BEGIN_TIME desc,data_date desc";
		sql = JdbcUtil.makeSqlCondition(params, sql);

		return sql;
	}

	/**
	 * 
	 * @param params
	 */
	public String queryOwlTaskLogger(Map<String, String> params) {
		// Sorts by data date first, unlike queryJobLogger, which sorts by begin time first.
		String sql = "select * from owl_task_logger where (1=1)${condition} order by  data_date desc,BEGIN_TIME desc";
		sql = JdbcUtil.makeSqlCondition(params, sql);

		return sql;
	}

	/**
	 * 
	 * @param params
	 */
	public String getOwlTaskLoggerCount(Map<String, String> params) {
		String sql = "select count(1) from owl_task_logger where (1=1)${condition}";
		sql = JdbcUtil.makeSqlCondition(params, sql);
		return sql;
	}

	/**
	 * Builds the column and placeholder lists in iteration order: fields a, b, c give "insert into
	 * T (a,b,c) values (?,?,?)".
	 */
	public String insertSql(String tableName, Collection<FieldInfo> fields) {

		StringBuffer filedNames = new StringBuffer();
		StringBuffer insertFields = new StringBuffer();

		Iterator<FieldInfo> it = fields.iterator();
		while (it.hasNext()) {
			FieldInfo e = it.next();
			filedNames.append("," + e.getName());
			insertFields.append(",?");
		}

		// deleteCharAt(0) drops the leading comma; with an empty collection the buffers are empty
		// and it throws StringIndexOutOfBoundsException.
		return "insert into " + tableName + " (" + filedNames.deleteCharAt(0) + ") " + "values ("
				+ insertFields.deleteCharAt(0) + ")";
	}

	public String selectOneFieldSql() {

		return "select item_value from jes_ss_config where item_id = 'OWL_FILE_BATCHAUDATE' and ss_id = 'OWL'";
	}

	/**
	 * 获取一条数据
	 * 
	 * @param tableName
	 * @param key1
	 * @param key2
	 */
	public String selectOneRowSql(String tableName, String key1, String key2) {
		// Table and column names go straight into the text; only the two values are bound, key1's
		// value first.
		return "select * from " + tableName + " where " + key1 + " = ? and " + key2 + " = ?";
	}

	/**
	 * 获取数据的大小
	 * 
	 * @param tableName
	 */
	public String getDataSizeSql(String tableName) {
		// Counts every row of the table, with no filter.
		StringBuffer sb = new StringBuffer("select count(*)");
		sb.append(" from ").append(tableName);
		return sb.toString();
	}

	/**
	 * 获取批量数据sql
	 * 
	 * @param startRow
	 * @param endRow
	 * @param sql
	 */
	public String getBatchDataSql(int startRow, int endRow, String sql) {

		// 直接自定义Sql
		String selectSql = "SELECT * FROM (SELECT A.*, ROWNUM RN FROM (" + sql
				+ ") A WHERE ROWNUM <=" + endRow + ")WHERE RN >= " + startRow;

		// Oracle ROWNUM paging with inclusive bounds counted from 1: startRow 11 and endRow 20
		// return rows 11 to 20 of the inner query. Pages are only stable if the inner query is
		// ordered.
		return selectSql;
	}

	/**
	 * 
	 * @param params
	 */
	public String queryOwlUdfLogger(Map<String, String> params) {
		String sql = "SELECT * FROM owl_udf_logger WHERE (1=1)${condition} ORDER BY RUN_TIME DESC";
		sql = JdbcUtil.makeSqlCondition(params, sql);
		return sql;
	}

	/**
	 * 
	 * @param params
	 */
	public String getOwlUdfLoggerCount(Map<String, String> params) {
		String sql = "SELECT count(1) FROM owl_udf_logger WHERE (1=1) ${condition}";
		sql = JdbcUtil.makeSqlCondition(params, sql);
		return sql;
	}

	/**
	 * 获取任务分页信息列表
	 * 
	 * @param params
	 */
	public String getTaskByPage(Map<String, String> params) {
		String sql = "select * from owl_task  WHERE (1=1) ${condition} order by task_id";
		sql = JdbcUtil.makeSqlCondition(params, sql);
		return sql;
	}

	/**
	 * 获取任务分页信息数量
	 * 
	 * @param params
	 */
	public String getCountTaskByPage(Map<String, String> params) {
		String sql = "select count(*) from owl_task WHERE (1=1)${condition}";
		sql = JdbcUtil.makeSqlCondition(params, sql);
		return sql;
	}

	public String getJobByPage(Map<String, String> params) {
		// When onlyRun is "true", only jobs that the current login user holds OWL_JOB authority
		// for are listed; any other value, or no value, lists all jobs.
		String onlyRun = params.get("onlyRun");
		String sql = null;
		if ("true".equals(onlyRun)) {
			// The user id is read from LoginManager when the SQL is built, so the text is valid
			// only for that user's request.
			sql = "select * from owl_job WHERE (job_id in (select res_imp_id from jes_res_authority where SS_ID='OWL' and RES_ID='OWL_JOB' and USER_ID='"
					+ LoginManager.getUserId() + "')) ${condition} order by job_id ";

		} else {
			sql = "select * from owl_job WHERE (1=1) ${condition} order by job_id ";
		}
		sql = JdbcUtil.makeSqlCondition(params, sql);
		return sql;
	}

	public String getCountJobByPage(Map<String, String> params) {
		String onlyRun = params.get("onlyRun");
		String sql = null;
		// Uses the same onlyRun branch as getJobByPage, so the count matches the listed rows.
		if ("true".equals(onlyRun)) {
			sql = "select count(*) from owl_job WHERE (job_id in (select res_imp_id from jes_res_authority where SS_ID='OWL' and RES_ID='OWL_JOB' and USER_ID='"
					+ LoginManager.getUserId() + "')) ${condition}  ";
		} else {
			sql = "select count(*) from owl_job WHERE (1=1) ${condition} ";
		}
		sql = JdbcUtil.makeSqlCondition(params, sql);
		return sql;
	}

	/*
	 * 监控器查询最新注册的任务 (Join )
	 * 
	 * @params 参数信息
	 */
	public String listOwlJobLoggerLastest(Map<String, String> params) {
		String sql = null;
		String datadate = params.get("f.data_date:eq");

		// With an exact data-date filter, the plain filtered list is returned; without one, only
		// each job's records on its latest data date, plus those that began today, are kept.
		if (StringUtil.isNotEmpty(datadate)) {
			sql = "SELECT * FROM "
					+ " owl_logger where (1=1) ${condition} " + " ORDER BY BEGIN_TIME DESC";
		} else {
			// The w subquery groups over all of owl_logger without the filters, so when the
			// filters exclude a job's latest date, that job drops out unless it began today.
			sql = "SELECT l.* FROM (select * from owl_logger where (1=1) ${condition} ) l "
					+
					"JOIN (SELECT t.job_id,MAX(t.data_date) AS data_date FROM owl_logger t GROUP BY job_id) w "
					+ "ON l.job_id=w.job_id AND (l.data_date=w.data_date OR BEGIN_TIME like '"
					+ DateUtil.getToday() + "%') " + "ORDER BY l.data_date DESC";
		}

		return JdbcUtil.makeSqlCondition(params, sql);
	}

	/**
	 * 
	 * 监控器查询最新注册的任务数量 (Inner Join )
	 * 
	 * @param params
	 */
	public String countOwlJobLoggerLatest(Map<String, String> params) {
		String sql = null;
		String datadate = params.get("f.data_date:eq");

		// Uses the same branch rule as listOwlJobLoggerLastest, so the count matches the monitor
		// list.
		if (StringUtil.isNotEmpty(datadate)) {
			sql = "SELECT count(*) FROM "
					+ " owl_logger where (1=1) ${condition} ";
		} else {
			sql = "SELECT  count(l.job_id) FROM (select * from owl_logger where (1=1) ${condition} ) l "
					+
					"INNER JOIN (SELECT t.job_id,MAX(t.data_date) AS data_date FROM owl_logger t GROUP BY job_id) w "
					+ "ON l.job_id=w.job_id AND (l.data_date=w.data_date OR BEGIN_TIME like '"
					+ DateUtil.getToday() + "%')";
		}

		return JdbcUtil.makeSqlCondition(params, sql);
	}

	/**
	 * 
	 * @param params
	 */
	public String countQueryJobLogger(Map<String, String> params) {
		// Uses the same base filter as queryJobLogger, without its ordering.
		String sql = "select count(*) from owl_logger  where (1=1) ${condition}";
		sql = JdbcUtil.makeSqlCondition(params, sql);
		return sql;
	}

}
