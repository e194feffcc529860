package jes.sys.commons.owl;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;
import java.util.Map;

import jes.WebContextTest;
import jes.ioc.s.owl.OwlJobFactoryService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * OWL 任务测试的公共准备: 以测试类短名为前缀的任务、流程和文件路径(指向临时目录),
 * 流程用 OwlJobFactoryService.runJob4Djob 同步运行, 单个任务用 testTask.ajax 试运行
 */
public abstract class OwlTaskRunBase extends WebContextTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Autowired
	protected OwlJobFactoryService factory;
	/** 本测试类的数据前缀, 也是文件路径编号 */
	protected String p;
	/** 文件路径 p 指向的目录 */
	protected File dir;

	@Before
	public void setUpOwlRows() {
		p = getClass().getSimpleName();
		cleanOwlRows();
		dir = tmp.getRoot();
		jdbc.update("insert into owl_file_path (FILE_PATH_ID, REAL_FILE_PATH, FILE_PATH_DESC) values (?,?,?)", p, dir.getPath(), p);
	}

	@After
	public void cleanOwlRows() {
		String like = p + "%";
		jdbc.update("delete from owl_job_task where JOB_ID like ?", like);
		jdbc.update("delete from owl_job where JOB_ID like ?", like);
		jdbc.update("delete from owl_task where TASK_ID like ?", like);
		jdbc.update("delete from owl_logger where JOB_ID like ?", like);
		jdbc.update("delete from owl_task_logger where TASK_ID like ? or JOB_ID like ?", like, like);
		jdbc.update("delete from owl_file_path where FILE_PATH_ID like ?", like);
	}

	/** 新增任务: 文件路径为 p, 不检查OK标识, 次日23:59超时, 不重试; 返回任务编号 */
	protected String task(String id, String type, String fileName, String configInfo) {
		jdbc.update("insert into owl_task (TASK_ID, TASK_NAME, TASK_TYPE, CHECK_FLAG_TYPE, LOCAL_DIR, FILE_NAME, CONFIG_INFO, TIME_OUT, RETRY_TIMES)"
				+ " values (?,?,?,'NONE',?,?,?,'1:23:59',0)", p + id, id, type, p, fileName, configInfo);
		return p + id;
	}

	/** 新增手工运行的日流程, 任务按给出的次序顺序执行; 返回流程编号 */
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
		return jdbc.queryForObject("select RUN_STATUS from owl_logger where JOB_ID=? and DATA_DATE=?", String.class, jobId, dataDate);
	}

	/** 任务日志的 RUN_STATUS, ERROR_MSG, FAIL_TIMES */
	protected Map<String, Object> taskLog(String jobId, String taskId, String dataDate) {
		return jdbc.queryForMap("select RUN_STATUS, ERROR_MSG, FAIL_TIMES from owl_task_logger where JOB_ID=? and TASK_ID=? and DATA_DATE=?", jobId, taskId, dataDate);
	}

	/** 用任务画面的"测试"按钮试运行任务(参数为 名称,值 对), 返回应答 */
	protected String testTask(String... nameValues) throws Exception {
		MockHttpServletRequestBuilder req = post("/testTask.ajax").param("f", "OWL.0104.testTask").param("localDir", p).param("timeOut", "1:23:59");
		for (int i = 0; i < nameValues.length; i += 2) {
			req.param(nameValues[i], nameValues[i + 1]);
		}
		return mvc.perform(req).andReturn().getResponse().getContentAsString();
	}
}
