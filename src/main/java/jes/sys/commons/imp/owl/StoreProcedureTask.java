/*
 * Runs a stored procedure call taken from the task's clear-data SQL, after date conversion, and
 * checks the owl_udf_logger row for this task and data date. When the call returns, a fail status
 * throws and any other result ends the task. When the call throws a DataAccessException whose root
 * cause is not an SQLException, the method polls that row while getTimeOutResult reports success:
 * no row returns, a null or success status ends, fail throws, and any other status sleeps and
 * retries.
 */
package jes.sys.commons.imp.owl;

import java.sql.SQLException;
import java.util.Map;

import jes.pub.runtime.JesConfig;
import jes.subsystem.s.JdbcSupportDAO;
import jes.sys.commons.owl.ExtactTask;
import jes.sys.entity.owl.OwlRuntimeJob;
import jes.sys.entity.owl.OwlTask;
import jes.sys.utils.owl.DateConvert;
import jes.sys.utils.owl.TaskStatus;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class StoreProcedureTask extends ExtactTask {
	private static final Logger logger = Logger.getLogger(StoreProcedureTask.class);

	public void runCore(OwlRuntimeJob ortj, OwlTask owlTask) throws Throwable {

		String dataDate = ortj.getDataDate();
		String callString = DateConvert.convertDate(owlTask.getClearDataSql(), dataDate);

		JdbcTemplate jdbcTemplate = JdbcSupportDAO.getJdbcTemplate();

		try {
			jdbcTemplate.execute(callString);
			Map<String, Object> r = getUdfStatus(ortj, owlTask, jdbcTemplate);
			// Only the exact fail name counts as failure; a missing row or any other status lets
			// the task succeed.
			if (r != null && TaskStatus.fail.name().equals(r.get("RUN_STATUS")))
				throw new Exception("存储过程执行失败(UDF): ERROR_MSG-" + r.get("ERROR_MSG") + ",ERROR_NUM-" + r.get("ERROR_NUM"));
			return;
		} catch (DataAccessException e) {
			// Errors rooted in SQLException are logged and rethrown; any other DataAccessException
			// is swallowed and leads into the polling loop.
			if (e.getRootCause() instanceof SQLException) {
				logger.error("runCore(OwlRuntimeJob, OwlTask) - callString=" + callString, e);
				throw e;
			}
		}

		// 此段以下为UDF模式

		for (;;) {

			// Once the timeout check stops reporting success, the loop ends with the timeout
			// exception.
			if (getTimeOutResult(ortj, owlTask, dataDate, ortj.getOwlJobId()).isSuccess()) {
				
				Map<String, Object> r = getUdfStatus(ortj, owlTask, jdbcTemplate);
				if (r == null)
					return;

				String runStatus = (String) r.get("RUN_STATUS");

				// A row whose status is null ends polling, and the method returns normally.
				if (null == runStatus)
					break;

				if (TaskStatus.success.name().equals(runStatus))
					break;
				else if (TaskStatus.fail.name().equals(runStatus))
					throw new Exception("存储过程执行失败(UDF): ERROR_MSG-" + r.get("ERROR_MSG") + ",ERROR_NUM-" + r.get("ERROR_NUM"));

				// runStatus为无效值时，等待10分钟（可配置）,继续判断返回数据

				long millis = JesConfig.getConfigValue("OWL.OWL_CHECK_TMIE", 10L) * 60 * 1000;

				// A setting of 10 gives 600000 ms; zero or a negative setting falls back to 10000
				// ms.
				if (millis <= 0)
					millis = 10 * 1000;  // 配置无效时取10s
				

				Thread.sleep(millis);
				continue;

			}
			throw new Exception("存储过程超时:" + callString);
		}
	}

	

	private Map<String, Object> getUdfStatus(OwlRuntimeJob ortj, OwlTask owlTask, JdbcTemplate jdbcTemplate) {
		Map<String, Object> r = null;
		try {
			// More than one matching row raises a DataAccessException from queryForMap, which is
			// logged and rethrown here rather than treated as no row.
			r = jdbcTemplate.queryForMap("SELECT RUN_STATUS,ERROR_NUM,ERROR_MSG FROM owl_udf_logger WHERE TASK_ID=? AND DATA_DATE=?", new Object[] { owlTask.getTaskId(), ortj.getDataDate() });
		} catch (EmptyResultDataAccessException x) {
			// 无UDF状态记录时返回null
		} catch (DataAccessException e) {
			logger.error("getUdfStatus(OwlRuntimeJob, OwlTask, JdbcTemplate)", e);
			throw e;
		}
		return r;
	}

}
