/*
 * Copies rows from a configured source database into a target table. runCore splits the task's
 * data source id of the form name(ssId), looks up connection details in jes_datasource, and opens
 * a connection either through a JDBC driver or through a JNDI data source. It then runs the
 * clear-data SQL if one is set, executes the task's date-substituted select, and hands a
 * RowExtractor over the result set to the inherited extractAllRows, together with an insert
 * statement built from the configured columns. The result set, statement and connection are closed
 * in finally, each in its own try so one failed close does not skip the rest.
 */
package jes.sys.commons.imp.owl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jes.pub.runtime.JesMetaDataDefineException;
import jes.subsystem.s.JdbcSupportDAO;
import jes.sys.commons.owl.ExtactTask;
import jes.sys.commons.owl.RowExtractor;
import jes.sys.entity.owl.FieldInfo;
import jes.sys.entity.owl.OwlRuntimeJob;
import jes.sys.entity.owl.OwlTask;
import jes.sys.utils.owl.ClearDBTool;
import jes.sys.utils.owl.DateConvert;
import jes.sys.utils.owl.OwlSqlProvider;
import jes.utils.EncryptUtil;
import jes.utils.JndiUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;

/**
 * 数据库抽取
 */
public class DBExtractTask extends ExtactTask {

	private static final Logger logger = Logger.getLogger(DBExtractTask.class);

	@Override
	public void runCore(OwlRuntimeJob job, OwlTask task) throws Throwable {

		Connection c = null;
		Statement statment = null;
		ResultSet dbData = null;

		try {
			JdbcSupportDAO dao = job.getJdbcSupportDAO();

			OwlSqlProvider fact = new OwlSqlProvider();

			String dbSourceId = task.getDbSourceId(); // 获取数据源,之后用来获取数据库连接信息
			// The id must contain "(" and ")": for "erp(SYS1)" sourceName is "erp" and ssId is
			// "SYS1", and these are the two key values of the jes_datasource lookup below.
			String sourceName = dbSourceId.substring(0, dbSourceId.indexOf("("));
			String ssId = dbSourceId.substring(dbSourceId.indexOf("(") + 1, dbSourceId.indexOf(")"));
			// 获取连接数据库的一些信息
			Map<String, Object> map = dao.queryForMap(fact.selectOneRowSql("jes_datasource", "SS_ID", "DS_NAME"), new Object[] { ssId, sourceName });

			String dsType = map.get("ds_type").toString();
			String driverName = map.get("driver_name").toString();
			String nameOrUrl = map.get("name_or_url").toString();
			String jdbcUsername = map.get("jdbc_username").toString();
			// The stored password is encrypted and is decrypted only here, just before the
			// connection is opened.
			String jdbcPassword = EncryptUtil.decrypt(map.get("jdbc_password").toString());

			// Any ds_type other than "JDBC" is treated as a JNDI name held in name_or_url.
			if ("JDBC".equals(dsType)) { // 通过jdbc直接连接数据库
				Class.forName(driverName);
				c = DriverManager.getConnection(nameOrUrl, jdbcUsername, jdbcPassword);
			} else { // 通过数据源获取数据库连接对象
				c = JndiUtil.getDataSource(nameOrUrl).getConnection();
			}

			statment = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			String targetTable = task.getTargetTable();
			if (StringUtil.isEmpty(targetTable)) {
				throw new JesMetaDataDefineException("未定义目标表名，taskId:" + task.getTaskId());
			}
			// Field names and types of the target table; with the task config they decide which
			// columns are inserted and how.
			Map<String, String> metaInfo = JdbcSupportDAO.getFieldType(targetTable); // 所有字段和类型信息
			String dataDate = job.getDataDate();

			Properties cfg = getConfigProp(task.getConfigInfo(), dataDate); // 获取配置信息
			LinkedList<FieldInfo> colInfo = getColInfoFromConfig(cfg, metaInfo); // 获取要导入的字段信息

			// execute clearDBSql
			if (StringUtil.isNotEmpty(task.getClearDataSql())) {
				if (ClearDBTool.exClearDB(task.getClearDataSql(), dao, dataDate))
					logger.info("清理目标表:" + targetTable + "成功");
			}

			// Date placeholders in the configured select are replaced with the job's data date
			// before it runs.
			String selectSql = DateConvert.convertDate(task.getDbSql(), dataDate);
			dbData = statment.executeQuery(selectSql);

			// check
			if (colInfo.size() == 0) {
				// With no configured columns there is nothing to insert; the exception still
				// passes through finally, so the opened resources are closed.
				throw new JesMetaDataDefineException("未定义列抽取信息，taskId:" + task.getTaskId());
			}

			String insertSql = fact.insertSql(targetTable, colInfo);

			// Each row is read by position as the first colInfo.size() columns of the select, so
			// the select's column order must follow the configured column order.
			RowExtractor rowExtractor = implRowExtractor(dbData, colInfo.size());

			extractAllRows(dao, colInfo, rowExtractor, insertSql, dataDate);

		} finally {
			// Resources are closed in the reverse order of opening.
			if (null != dbData) {
				try {
					dbData.close();
				} catch (SQLException e) {
					logger.error("close()", e);
				}
			}
			if (null != statment) {
				try {
					statment.close();
				} catch (SQLException e) {
					logger.error("close()", e);
				}
			}
			if (null != c) {
				try {
					c.close();
				} catch (SQLException e) {
					logger.error("close()", e);
				}
			}
		}
	}

	/**
	 * The returned extractor advances the shared result set on each getNextRow call and reads
	 * every value with getString, so SQL NULL becomes a null entry in the row list.
	 */
	private RowExtractor implRowExtractor(ResultSet rs, final int fieldCount) throws Exception {
		return new RowExtractor() {

			ResultSet rs;
			int fieldCount;

			RowExtractor init(ResultSet rs, int fieldCount) {
				this.rs = rs;
				this.fieldCount = fieldCount;
				return this;
			}

			@Override
			public List<String> getNextRow() throws SQLException {
				return readOneRowOfResultSet(rs, fieldCount);
			}

			private List<String> readOneRowOfResultSet(ResultSet rs, int fieldCount) throws SQLException {
				List<String> dbRow = new LinkedList<String>();
				// Null tells the caller that the result set is exhausted.
				if (!rs.next()) {
					return null;
				}
				for (int i = 1; i <= fieldCount; i++) {
					dbRow.add(rs.getString(i));
				}
				return dbRow;
			}

		}.init(rs, fieldCount);
	}
}
