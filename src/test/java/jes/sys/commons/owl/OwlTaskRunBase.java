package jes.sys.commons.owl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import jes.WebContextTest;
import jes.ioc.s.owl.OwlJobFactoryService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * OWL 任务与流程测试的公共准备: 以测试类短名 p 为前缀的任务、流程和文件路径 p(指向临时目录 dir);
 * 流程用 OwlJobFactoryService.runJob4Djob 同步运行或等后台运行结束, 单个任务用 testTask.ajax 试运行
 */
public abstract class OwlTaskRunBase extends WebContextTest {
	private static final String CHECK_TIME = " where SS_ID='OWL' and ITEM_ID='OWL_CHECK_TMIE'";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Autowired
	protected OwlJobFactoryService factory;
	/** 本测试类的数据前缀, 也是文件路径编号 */
	protected String p;
	/** 文件路径 p 指向的目录 */
	protected File dir;
	private String checkTime;

	@Before
	public void setUpOwlRows() {
		p = getClass().getSimpleName();
		cleanOwlRows();
		dir = tmp.getRoot();
		jdbc.update("insert into owl_file_path (FILE_PATH_ID, REAL_FILE_PATH, FILE_PATH_DESC) values (?,?,?)", p, dir.getPath(), p);
	}

	/** 删除编号以 p 开头的流程、任务、日志、依赖、文件路径、FTP服务器, 还原作业循环的检查间隔 */
	@After
	public void cleanOwlRows() {
		for (String t : new String[] { "owl_job:JOB_ID", "owl_job_task:JOB_ID", "owl_task:TASK_ID", "owl_logger:JOB_ID", "owl_task_logger:JOB_ID",
				"owl_task_logger:TASK_ID", "owl_udf_logger:TASK_ID", "jes_depend_info:BUS_ID", "owl_file_path:FILE_PATH_ID", "owl_ftp_server:FTP_SERVER_ID" }) {
			jdbc.update("delete from " + t.replace(":", " where ") + " like ?", p + "%");
		}
		if (checkTime != null) {
			jdbc.update("update jes_ss_config set ITEM_VALUE=?" + CHECK_TIME, checkTime);
		}
	}

	/** 作业循环每 10 秒(OWL_CHECK_TMIE=0)重查 checkFail 的任务, @After 还原 */
	protected void checkEvery10s() {
		checkTime = jdbc.queryForObject("select ITEM_VALUE from jes_ss_config" + CHECK_TIME, String.class);
		jdbc.update("update jes_ss_config set ITEM_VALUE='0'" + CHECK_TIME);
	}

	/** 任务属性(OwlTask 的属性名): 编号 p+id, 文件路径 p, 不检查OK标识, 次日23:59超时, 不重试; more 为 名,值... */
	private Map<String, String> props(String id, String type, String fileName, String configInfo, String... more) {
		Map<String, String> t = new LinkedHashMap<>();
		for (String[] kv : new String[][] { { "taskId", p + id, "taskType", type, "fileName", fileName, "configInfo", configInfo, "localDir", p,
				"checkFlagType", "NONE", "timeOut", "1:23:59", "retryTimes", "0" }, more }) {
			for (int i = 0; i < kv.length; i += 2) {
				t.put(kv[i], kv[i + 1]);
			}
		}
		return t;
	}

	/** 新增任务, 返回任务编号 p+id */
	protected String task(String id, String type, String fileName, String configInfo, String... more) {
		Map<String, String> t = props(id, type, fileName, configInfo, more);
		List<Object> args = new ArrayList<>(t.values());
		args.add(0, id);
		jdbc.update("insert into owl_task (TASK_NAME," + String.join(",", t.keySet()).replaceAll("([a-z])([A-Z])", "$1_$2") + ") values (?"
				+ ",?".repeat(t.size()) + ")", args.toArray());
		return p + id;
	}

	/** 新增手工运行的日流程 p+id(00:00 开始), 任务按给出的次序顺序执行; 返回流程编号 */
	protected String job(String id, String... taskIds) {
		jdbc.update("insert into owl_job (JOB_ID, JOB_NAME, JOB_FREQ, DAY_OFFSET, TIME_OFFSET, AUTO_REG_FLAG) values (?,?,'D',0,'00:00','N')", p + id, id);
		for (int i = 0; i < taskIds.length; i++) {
			jdbc.update("insert into owl_job_task (JOB_ID, TASK_ID, TASK_ORDER) values (?,?,?)", p + id, taskIds[i], i + 1);
		}
		return p + id;
	}

	/** 同步运行流程, 返回流程的运行状态 */
	protected String run(String jobId, String dataDate) {
		factory.runJob4Djob(dataDate, jobId);
		return jobStatus(jobId, dataDate);
	}

	/** 流程在该数据日期的运行状态 */
	protected String jobStatus(String jobId, String dataDate) {
		return jdbc.queryForObject("select RUN_STATUS from owl_logger where JOB_ID=? and DATA_DATE=?", String.class, jobId, dataDate);
	}

	/** 任务日志的 RUN_STATUS, ERROR_MSG, FAIL_TIMES; 未运行为 null */
	protected Map<String, Object> taskLog(String jobId, String taskId, String dataDate) {
		List<Map<String, Object>> l = jdbc.queryForList("select RUN_STATUS, ERROR_MSG, FAIL_TIMES from owl_task_logger where JOB_ID=? and TASK_ID=? and DATA_DATE=?",
				jobId, taskId, dataDate);
		return l.isEmpty() ? null : l.get(0);
	}

	/** 用任务画面的"测试"按钮以今天为数据日期试运行任务(属性同 task), 返回应答 */
	protected String testTask(String id, String type, String fileName, String configInfo, String... more) throws Exception {
		List<String> params = new ArrayList<>(List.of("f", "OWL.0104.testTask"));
		props(id, type, fileName, configInfo, more).forEach((k, v) -> {
			if (v != null) {
				params.add(k);
				params.add(v);
			}
		});
		return text("testTask.ajax", params.toArray(new String[0]));
	}

	/** 轮询 sql 的第一行第一列直到等于 expected, 最多 60 秒; 返回最后的值 */
	protected String waitFor(String expected, String sql, Object... args) throws InterruptedException {
		return poll(expected::equals, sql, args);
	}

	/** 等流程在该数据日期结束(success 或 fail), 最多 60 秒; 返回 RUN_STATUS:TASK_ID */
	protected String waitEnd(String jobId, String dataDate) throws InterruptedException {
		return poll(s -> s != null && s.matches("(success|fail):.*"), "select concat(RUN_STATUS, ':', ifnull(TASK_ID, '')) from owl_logger where JOB_ID=? and DATA_DATE=?",
				jobId, dataDate);
	}

	private String poll(Predicate<String> done, String sql, Object... args) throws InterruptedException {
		String value = null;
		for (int i = 0; i < 300; i++) {
			List<String> values = jdbc.queryForList(sql, String.class, args);
			value = values.isEmpty() ? null : values.get(0);
			if (done.test(value)) {
				break;
			}
			Thread.sleep(200);
		}
		return value;
	}

	/** 脚本: 每运行一次在计数文件 name 中追加一个字符 */
	protected String count(String name) {
		return "appendFile('" + new File(dir, name).getPath() + "', 'UTF-8', 'x'); true";
	}

	/** 计数文件中的运行次数 */
	protected int runs(String name) throws Exception {
		File f = new File(dir, name);
		return f.exists() ? read(f).length() : 0;
	}

	protected static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	protected static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
