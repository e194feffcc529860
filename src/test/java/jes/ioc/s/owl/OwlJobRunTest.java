package jes.ioc.s.owl;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jes.pub.model.ResultMsg;
import jes.subsystem.s.JdbcSupportDAO;
import jes.sys.commons.owl.OwlTaskRunBase;
import jes.sys.entity.owl.AfterTaskRun;
import jes.utils.DateUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.TestPropertySource;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 流程运行: 手动启动与续跑、顺序与并行、checkFail 重试、取消、任务依赖、AfterTaskRun 插件.
 * 服务器名自成一台: 同库上其他上下文启动时只把它们自己服务器上运行中的流程置为失败
 */
@TestPropertySource(properties = "jes.server.name=runt")
public class OwlJobRunTest extends OwlTaskRunBase {
	private static final String DATE = DateUtil.getToday();

	/** 插件: 记下本类流程的每次调用 */
	static class Heard implements AfterTaskRun {
		final List<String> calls = new CopyOnWriteArrayList<>();

		private void add(String jobId, String call) {
			if (jobId.startsWith("OwlJobRunTest")) {
				calls.add(call);
			}
		}

		public void afterSuccess(String jobId, String taskId, String dataDate) {
			add(jobId, "success " + jobId + " " + taskId + " " + dataDate);
		}

		public void afterFail(String jobId, String taskId, String dataDate, ResultMsg failReason, Exception failInfo) {
			add(jobId, "fail " + jobId + " " + taskId + " " + dataDate + " " + (failInfo != null));
		}

		public void afterFailCheck(String jobId, String taskId, String dataDate, ResultMsg failReason) {
			add(jobId, "failCheck " + jobId + " " + taskId + " " + dataDate);
		}
	}

	private static final Heard heard = new Heard();
	@Autowired
	private OwlLoggerService loggerService;

	@Before
	public void setUp() {
		ConfigurableListableBeanFactory bf = ((ConfigurableApplicationContext) wac).getBeanFactory();
		if (!bf.containsSingleton("runtHeard")) {
			bf.registerSingleton("runtHeard", heard);
		}
		heard.calls.clear();
		checkEvery10s();
	}

	@AfterClass
	public static void unregister() {
		JdbcSupportDAO.getJdbcTemplate().update("delete from jes_cluster_reg where SERVER_NAME='runt'");
	}

	private JsonNode launchCheck(String jobId) throws Exception {
		return json("manualLaunchCheck.ajax", "f", "OWL.0103.launch", "jobId", jobId, "dataDate", DATE);
	}

	private void launch(String jobId, boolean resume) throws Exception {
		assertEquals("已经注册流程", text("manualLaunchJob.ajax", "f", "OWL.0103.launch", "resume", String.valueOf(resume), "jobId", jobId, "dataDate", DATE));
	}

	/** 任务(流程、任务编号不带前缀 p)的运行状态, 未运行为 null */
	private String taskStatus(String jobId, String taskId) {
		Map<String, Object> log = taskLog(p + jobId, p + taskId, DATE);
		return log == null ? null : (String) log.get("RUN_STATUS");
	}

	/** 未跑过的流程检查即启动; 跑过的报告各任务上次结果; resume=true 只跑未成功的任务, resume=false 全部重跑 */
	@Test
	public void manualLaunchCheckAndRerun() throws Exception {
		String flag = new File(dir, "man.flag").getPath();
		String j = job("MAN", task("M1", "java", null, count("m1")), task("M2", "java", null, "new java.io.File('" + flag + "').exists()"));

		assertEquals("success", launchCheck(j).get("success").asText());
		assertEquals("fail:任务出错", waitEnd(j, DATE));
		JsonNode r = launchCheck(j);
		assertEquals("fail", r.get("success").asText());
		JsonNode tasks = r.get("message");
		assertEquals(2, tasks.size());
		JsonNode m1 = tasks.get(0), m2 = tasks.get(1);
		assertEquals(p + "M1 跑过 success", m1.get("taskId").asText() + " " + m1.get("hasRun").asText() + " " + m1.get("runStatus").asText());
		assertEquals(p + "M2 跑过 fail", m2.get("taskId").asText() + " " + m2.get("hasRun").asText() + " " + m2.get("runStatus").asText());
		assertTrue(m2.toString(), m2.get("errorMsg").asText().contains("没有成功"));

		// 续跑: 已成功的 M1 不再运行
		new File(flag).createNewFile();
		launch(j, true);
		assertEquals("success:任务全部成功", waitEnd(j, DATE));
		assertEquals(1, runs("m1"));
		// 全部重跑
		launch(j, false);
		assertEquals("success:任务全部成功", waitEnd(j, DATE));
		assertEquals(2, runs("m1"));
	}

	/** 顺序任务一个接一个运行, 出错即停止流程('任务出错'); AfterTaskRun 插件听到成功与失败 */
	@Test
	public void orderedTasksStopAtFailure() throws Exception {
		String j = job("ORD", task("O1", "java", null, count("o1")), task("O2", "java", null, "false"), task("O3", "java", null, count("o3")));

		factory.munualRunJob(j, true, DATE);
		assertEquals("fail:任务出错", waitEnd(j, DATE));
		assertEquals("runt", jdbc.queryForObject("select SERVER_NAME from owl_logger where JOB_ID=?", String.class, j));
		assertEquals("success", taskStatus("ORD", "O1"));
		assertEquals("fail", taskStatus("ORD", "O2"));
		assertNull(taskStatus("ORD", "O3"));
		assertEquals(0, runs("o3"));
		// O2 在 O1 结束后才开始
		Map<String, Object> times = jdbc.queryForMap("select (select END_TIME from owl_task_logger where JOB_ID=? and TASK_ID=?) e1,"
				+ " (select BEGIN_TIME from owl_task_logger where JOB_ID=? and TASK_ID=?) b2", j, p + "O1", j, p + "O2");
		assertTrue(times.toString(), ((String) times.get("b2")).compareTo((String) times.get("e1")) >= 0);
		List<String> expected = Arrays.asList("success " + j + " " + p + "O1 " + DATE, "fail " + j + " " + p + "O2 " + DATE + " true");
		assertEquals(expected, heard.calls);
	}

	/** 并行任务同时启动; checkFail 的任务(出错可重试、依赖未满足)在下一轮重试; 依赖的任务成功后才运行; 全部成功流程才成功 */
	@Test
	public void parallelTasksRetryAndWaitForDependency() throws Exception {
		String flag = new File(dir, "p1.flag").getPath();
		// P1 第一次出错(可重试一次), 第二次成功; 任务顺序 0 即并行
		String j = job("PAR", task("P1", "java", null, "ok = new java.io.File('" + flag + "').exists(); makeFile('" + flag + "'); ok", "retryTimes", "1"),
				task("P2", "java", null, count("p2")));
		jdbc.update("update owl_job_task set TASK_ORDER=0 where JOB_ID=?", j);
		jdbc.update("insert into jes_depend_info (SS_ID, BUS_ID, BUS_TYPE, DEPEND_TYPE, DEPEND_ID) values ('OWL',?,'TASK','OWL_TASK',?)", p + "P2", p + "S1");
		String dep = job("DEP", task("S1", "java", null, "true"));

		factory.munualRunJob(j, true, DATE);
		String sql = "select RUN_STATUS from owl_task_logger where JOB_ID=? and TASK_ID=? and DATA_DATE=? and ";
		assertEquals("checkFail", waitFor("checkFail", sql + "FAIL_TIMES=1", j, p + "P1", DATE));
		assertEquals("checkFail", waitFor("checkFail", sql + "ERROR_MSG='检查任务依赖失败'", j, p + "P2", DATE));
		assertEquals("running", jdbc.queryForObject("select RUN_STATUS from owl_logger where JOB_ID=?", String.class, j));
		assertEquals(0, runs("p2"));
		assertTrue(heard.calls.toString(), heard.calls.contains("failCheck " + j + " " + p + "P2 " + DATE));
		assertTrue(heard.calls.contains("fail " + j + " " + p + "P1 " + DATE + " true"));

		// 被依赖的任务成功后, 下一轮 P1、P2 都重试成功
		factory.munualRunJob(dep, true, DATE);
		assertEquals("success:任务全部成功", waitEnd(dep, DATE));
		assertEquals("success:任务全部成功", waitEnd(j, DATE));
		assertEquals("success", taskStatus("PAR", "P1"));
		assertEquals("success", taskStatus("PAR", "P2"));
		assertEquals(1, runs("p2"));
		assertTrue(heard.calls.toString(), heard.calls.containsAll(Arrays.asList("success " + j + " " + p + "P1 " + DATE, "success " + j + " " + p + "P2 " + DATE)));
	}

	/** 未指定服务器的流程手工启动后记在本服务器上: 重启时置为失败, 画面可再次启动 */
	@Test
	public void launchedJobWithoutServerFailsAtRestart() throws Exception {
		String j = job("RES", task("R1", "java", null, "Thread.sleep(3000); true"));

		assertEquals("success", launchCheck(j).get("success").asText());
		assertEquals("running", waitFor("running", "select RUN_STATUS from owl_task_logger where TASK_ID=?", p + "R1"));
		loggerService.updateJobBySysRestart();
		assertEquals("fail", launchCheck(j).get("success").asText());
		// 本进程中流程仍在运行: 等它结束
		waitFor("success", "select RUN_STATUS from owl_logger where JOB_ID=?", j);
	}

	/** cancelJob.ajax 取消运行中的流程: 当前任务做完后不再运行后续任务, 流程失败 '流程被手工取消' */
	@Test
	public void cancelRunningJob() throws Exception {
		String j = job("CAN", task("C1", "java", null, "Thread.sleep(3000); true"), task("C2", "java", null, count("c2")));

		assertEquals("success", launchCheck(j).get("success").asText());
		assertEquals("running", waitFor("running", "select RUN_STATUS from owl_task_logger where TASK_ID=?", p + "C1"));
		assertEquals("running", launchCheck(j).get("success").asText());
		sendJson("cancelJob.ajax", "{\"jobId\":\"" + j + "\",\"dataDate\":\"" + DATE + "\"}", "f", "OWL.0105.cancelJob");
		assertEquals("cancelling", launchCheck(j).get("success").asText());
		assertEquals("fail:流程被手工取消", waitEnd(j, DATE));
		assertEquals("success", taskStatus("CAN", "C1"));
		assertNull(taskStatus("CAN", "C2"));
		assertEquals(0, runs("c2"));
	}
}
