package jes.ioc.s.owl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 流程运行测试共用: 建 java 任务(MVEL 脚本)与流程, 等待运行结果, 清理
 */
final class OwlRunRows {
	private OwlRunRows() {
	}

	/** 日频流程, 开始时间 00:00 */
	static void job(JdbcTemplate jdbc, String jobId, String serverName, String autoReg, int dayOffset, String workDayId) {
		jdbc.update("insert into owl_job (JOB_ID, JOB_NAME, JOB_FREQ, DAY_OFFSET, TIME_OFFSET, AUTO_REG_FLAG, SERVER_NAME, WORK_DAY_ID) values (?,?,'D',?,'00:00',?,?,?)",
				jobId, jobId, dayOffset, autoReg, serverName, workDayId);
	}

	/** java 任务: 脚本返回 false 或出错即失败; 超时为次日 23:59, 不查 OK 标识 */
	static void task(JdbcTemplate jdbc, String jobId, String taskId, int order, String script, int retryTimes) {
		jdbc.update("insert into owl_task (TASK_ID, TASK_NAME, TASK_TYPE, CHECK_FLAG_TYPE, TIME_OUT, CONFIG_INFO, RETRY_TIMES) values (?,?,'java','NONE','1:23:59',?,?)",
				taskId, taskId, script, retryTimes);
		jdbc.update("insert into owl_job_task (JOB_ID, TASK_ID, TASK_ORDER) values (?,?,?)", jobId, taskId, order);
	}

	/** 脚本: 每运行一次在计数文件中追加一个字符 */
	static String count(File dir, String name) {
		return "appendFile('" + new File(dir, name).getPath() + "', 'UTF-8', 'x'); true";
	}

	/** 计数文件中的运行次数 */
	static int runs(File dir, String name) throws Exception {
		File f = new File(dir, name);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).length() : 0;
	}

	/** 轮询 sql 的第一行第一列直到等于 expected, 最多 60 秒; 返回最后的值 */
	static String waitFor(JdbcTemplate jdbc, String expected, String sql, Object... args) throws InterruptedException {
		String value = null;
		for (int i = 0; i < 300; i++) {
			List<String> values = jdbc.queryForList(sql, String.class, args);
			value = values.isEmpty() ? null : values.get(0);
			if (expected.equals(value)) {
				break;
			}
			Thread.sleep(200);
		}
		return value;
	}

	/** 等流程在该数据日期结束(success 或 fail), 最多 60 秒; 返回 RUN_STATUS:TASK_ID */
	static String waitEnd(JdbcTemplate jdbc, String jobId, String dataDate) throws InterruptedException {
		String s = null;
		for (int i = 0; i < 300; i++) {
			s = status(jdbc, jobId, dataDate);
			if (s != null && (s.startsWith("success:") || s.startsWith("fail:"))) {
				break;
			}
			Thread.sleep(200);
		}
		return s;
	}

	/** 流程状态与进度说明 RUN_STATUS:TASK_ID */
	static String status(JdbcTemplate jdbc, String jobId, String dataDate) {
		List<String> s = jdbc.queryForList("select concat(RUN_STATUS, ':', ifnull(TASK_ID, '')) from owl_logger where JOB_ID=? and DATA_DATE=?",
				String.class, jobId, dataDate);
		return s.isEmpty() ? null : s.get(0);
	}

	/** 任务的运行状态, 未运行为 null */
	static String taskStatus(JdbcTemplate jdbc, String jobId, String taskId, String dataDate) {
		List<String> s = jdbc.queryForList("select RUN_STATUS from owl_task_logger where JOB_ID=? and TASK_ID=? and DATA_DATE=?",
				String.class, jobId, taskId, dataDate);
		return s.isEmpty() ? null : s.get(0);
	}

	/** 删除编号以 prefix 开头的流程、任务、日志与依赖 */
	static void clean(JdbcTemplate jdbc, String prefix) {
		for (String table : new String[] { "owl_job", "owl_job_task", "owl_logger", "owl_task_logger" }) {
			jdbc.update("delete from " + table + " where JOB_ID like ?", prefix + "%");
		}
		jdbc.update("delete from owl_task where TASK_ID like ?", prefix + "%");
		jdbc.update("delete from jes_depend_info where BUS_ID like ?", prefix + "%");
	}
}
