package jes.ioc.s.owl;

import static jes.ioc.s.owl.OwlRunRows.count;
import static jes.ioc.s.owl.OwlRunRows.runs;
import static jes.ioc.s.owl.OwlRunRows.taskStatus;
import static jes.ioc.s.owl.OwlRunRows.waitEnd;
import static jes.ioc.s.owl.OwlRunRows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jes.WebContextTest;
import jes.pub.model.ResultMsg;
import jes.subsystem.s.JdbcSupportDAO;
import jes.sys.entity.owl.AfterTaskRun;
import jes.utils.DateUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 流程运行: 手动启动与续跑、顺序与并行、checkFail 重试、取消、任务依赖、AfterTaskRun 插件.
 * 服务器名自成一台: 同库上其他上下文启动时只把它们自己服务器上运行中的流程置为失败
 */
@TestPropertySource(properties = "jes.server.name=runt")
public class OwlJobRunTest extends WebContextTest {
	private static final String DATE = DateUtil.getToday();
	private static File dir;

	/** 插件: 记下本类流程的每次调用 */
	static class Heard implements AfterTaskRun {
		final List<String> calls = new CopyOnWriteArrayList<>();

		private void add(String jobId, String call) {
			if (jobId.startsWith("RUNT")) {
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

	private static final Heard heard1 = new Heard();
	private static final Heard heard2 = new Heard();

	@Autowired
	private OwlJobFactoryService factoryService;
	private String checkTime;

	@BeforeClass
	public static void makeDir() throws Exception {
		dir = Files.createTempDirectory("runt").toFile();
	}

	@Before
	public void setUp() {
		ConfigurableListableBeanFactory bf = ((ConfigurableApplicationContext) wac).getBeanFactory();
		if (!bf.containsSingleton("runtHeard1")) {
			bf.registerSingleton("runtHeard1", heard1);
			bf.registerSingleton("runtHeard2", heard2);
		}
		heard1.calls.clear();
		heard2.calls.clear();
		OwlRunRows.clean(jdbc, "RUNT");
		// 作业循环的检查间隔: 0 即 10 秒
		checkTime = jdbc.queryForObject("select ITEM_VALUE from jes_ss_config where SS_ID='OWL' and ITEM_ID='OWL_CHECK_TMIE'", String.class);
		jdbc.update("update jes_ss_config set ITEM_VALUE='0' where SS_ID='OWL' and ITEM_ID='OWL_CHECK_TMIE'");
	}

	@AfterClass
	public static void unregister() {
		JdbcSupportDAO.getJdbcTemplate().update("delete from jes_cluster_reg where SERVER_NAME='runt'");
	}

	@After
	public void tearDown() {
		jdbc.update("update jes_ss_config set ITEM_VALUE=? where SS_ID='OWL' and ITEM_ID='OWL_CHECK_TMIE'", checkTime);
		OwlRunRows.clean(jdbc, "RUNT");
	}

	private Map<?, ?> launchCheck(String jobId) throws Exception {
		String body = mvc.perform(post("/manualLaunchCheck.ajax").param("f", "OWL.0103.launch").param("jobId", jobId).param("dataDate", DATE))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		return new ObjectMapper().readValue(body, Map.class);
	}

	private void launch(String jobId, boolean resume) throws Exception {
		String body = mvc.perform(post("/manualLaunchJob.ajax").param("f", "OWL.0103.launch").param("resume", String.valueOf(resume))
				.param("jobId", jobId).param("dataDate", DATE)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		assertEquals("已经注册流程", body);
	}

	/** 未跑过的流程检查即启动; 跑过的报告各任务上次结果; resume=true 只跑未成功的任务, resume=false 全部重跑 */
	@Test
	public void manualLaunchCheckAndRerun() throws Exception {
		String flag = new File(dir, "man.flag").getPath();
		OwlRunRows.job(jdbc, "RUNT_MAN", null, "N", 0, null);
		OwlRunRows.task(jdbc, "RUNT_MAN", "RUNT_M1", 1, count(dir, "m1"), 0);
		OwlRunRows.task(jdbc, "RUNT_MAN", "RUNT_M2", 2, "new java.io.File('" + flag + "').exists()", 0);

		assertEquals("success", launchCheck("RUNT_MAN").get("success"));
		assertEquals("fail:任务出错", waitEnd(jdbc, "RUNT_MAN", DATE));
		Map<?, ?> r = launchCheck("RUNT_MAN");
		assertEquals("fail", r.get("success"));
		List<?> tasks = (List<?>) r.get("message");
		assertEquals(2, tasks.size());
		Map<?, ?> m1 = (Map<?, ?>) tasks.get(0), m2 = (Map<?, ?>) tasks.get(1);
		assertEquals(Arrays.asList("RUNT_M1", "跑过", "success"), Arrays.asList(m1.get("taskId"), m1.get("hasRun"), m1.get("runStatus")));
		assertEquals(Arrays.asList("RUNT_M2", "跑过", "fail"), Arrays.asList(m2.get("taskId"), m2.get("hasRun"), m2.get("runStatus")));
		assertTrue(String.valueOf(m2.get("errorMsg")), String.valueOf(m2.get("errorMsg")).contains("没有成功"));

		// 续跑: 已成功的 M1 不再运行
		new File(flag).createNewFile();
		launch("RUNT_MAN", true);
		assertEquals("success:任务全部成功", waitEnd(jdbc, "RUNT_MAN", DATE));
		assertEquals(1, runs(dir, "m1"));
		// 全部重跑
		launch("RUNT_MAN", false);
		assertEquals("success:任务全部成功", waitEnd(jdbc, "RUNT_MAN", DATE));
		assertEquals(2, runs(dir, "m1"));
	}

	/** 顺序任务一个接一个运行, 出错即停止流程('任务出错'); 每个 AfterTaskRun 插件都听到成功与失败 */
	@Test
	public void orderedTasksStopAtFailure() throws Exception {
		OwlRunRows.job(jdbc, "RUNT_ORD", null, "N", 0, null);
		OwlRunRows.task(jdbc, "RUNT_ORD", "RUNT_O1", 1, count(dir, "o1"), 0);
		OwlRunRows.task(jdbc, "RUNT_ORD", "RUNT_O2", 2, "false", 0);
		OwlRunRows.task(jdbc, "RUNT_ORD", "RUNT_O3", 3, count(dir, "o3"), 0);

		factoryService.munualRunJob("RUNT_ORD", true, DATE);
		assertEquals("fail:任务出错", waitEnd(jdbc, "RUNT_ORD", DATE));
		assertEquals("runt", jdbc.queryForObject("select SERVER_NAME from owl_logger where JOB_ID='RUNT_ORD'", String.class));
		assertEquals("success", taskStatus(jdbc, "RUNT_ORD", "RUNT_O1", DATE));
		assertEquals("fail", taskStatus(jdbc, "RUNT_ORD", "RUNT_O2", DATE));
		assertNull(taskStatus(jdbc, "RUNT_ORD", "RUNT_O3", DATE));
		assertEquals(0, runs(dir, "o3"));
		// O2 在 O1 结束后才开始
		Map<String, Object> times = jdbc.queryForMap("select (select END_TIME from owl_task_logger where JOB_ID='RUNT_ORD' and TASK_ID='RUNT_O1') e1,"
				+ " (select BEGIN_TIME from owl_task_logger where JOB_ID='RUNT_ORD' and TASK_ID='RUNT_O2') b2");
		assertTrue(times.toString(), ((String) times.get("b2")).compareTo((String) times.get("e1")) >= 0);
		List<String> expected = Arrays.asList("success RUNT_ORD RUNT_O1 " + DATE, "fail RUNT_ORD RUNT_O2 " + DATE + " true");
		assertEquals(expected, heard1.calls);
		assertEquals(expected, heard2.calls);
	}

	/** 并行任务同时启动; checkFail 的任务(出错可重试、依赖未满足)在下一轮重试; 依赖的任务成功后才运行; 全部成功流程才成功 */
	@Test
	public void parallelTasksRetryAndWaitForDependency() throws Exception {
		String flag = new File(dir, "p1.flag").getPath();
		OwlRunRows.job(jdbc, "RUNT_PAR", null, "N", 0, null);
		// P1 第一次出错(可重试一次), 第二次成功
		OwlRunRows.task(jdbc, "RUNT_PAR", "RUNT_P1", 0, "ok = new java.io.File('" + flag + "').exists(); makeFile('" + flag + "'); ok", 1);
		OwlRunRows.task(jdbc, "RUNT_PAR", "RUNT_P2", 0, count(dir, "p2"), 0);
		jdbc.update("insert into jes_depend_info (SS_ID, BUS_ID, BUS_TYPE, DEPEND_TYPE, DEPEND_ID) values ('OWL','RUNT_P2','TASK','OWL_TASK','RUNT_S1')");
		OwlRunRows.job(jdbc, "RUNT_DEP", null, "N", 0, null);
		OwlRunRows.task(jdbc, "RUNT_DEP", "RUNT_S1", 1, "true", 0);

		factoryService.munualRunJob("RUNT_PAR", true, DATE);
		String sql = "select RUN_STATUS from owl_task_logger where JOB_ID='RUNT_PAR' and TASK_ID=? and DATA_DATE=? and ";
		assertEquals("checkFail", waitFor(jdbc, "checkFail", sql + "FAIL_TIMES=1", "RUNT_P1", DATE));
		assertEquals("checkFail", waitFor(jdbc, "checkFail", sql + "ERROR_MSG='检查任务依赖失败'", "RUNT_P2", DATE));
		assertEquals("running", jdbc.queryForObject("select RUN_STATUS from owl_logger where JOB_ID='RUNT_PAR'", String.class));
		assertEquals(0, runs(dir, "p2"));
		assertTrue(heard1.calls.toString(), heard1.calls.contains("failCheck RUNT_PAR RUNT_P2 " + DATE));
		assertTrue(heard1.calls.contains("fail RUNT_PAR RUNT_P1 " + DATE + " true"));

		// 被依赖的任务成功后, 下一轮 P1、P2 都重试成功
		factoryService.munualRunJob("RUNT_DEP", true, DATE);
		assertEquals("success:任务全部成功", waitEnd(jdbc, "RUNT_DEP", DATE));
		assertEquals("success:任务全部成功", waitEnd(jdbc, "RUNT_PAR", DATE));
		assertEquals("success", taskStatus(jdbc, "RUNT_PAR", "RUNT_P1", DATE));
		assertEquals("success", taskStatus(jdbc, "RUNT_PAR", "RUNT_P2", DATE));
		assertEquals(1, runs(dir, "p2"));
		assertTrue(heard2.calls.toString(), heard2.calls.containsAll(Arrays.asList("success RUNT_PAR RUNT_P1 " + DATE, "success RUNT_PAR RUNT_P2 " + DATE)));
	}

	/** cancelJob.ajax 取消运行中的流程: 当前任务做完后不再运行后续任务, 流程失败 '流程被手工取消' */
	@Test
	public void cancelRunningJob() throws Exception {
		OwlRunRows.job(jdbc, "RUNT_CAN", null, "N", 0, null);
		OwlRunRows.task(jdbc, "RUNT_CAN", "RUNT_C1", 1, "Thread.sleep(3000); true", 0);
		OwlRunRows.task(jdbc, "RUNT_CAN", "RUNT_C2", 2, count(dir, "c2"), 0);

		assertEquals("success", launchCheck("RUNT_CAN").get("success"));
		assertEquals("running", waitFor(jdbc, "running", "select RUN_STATUS from owl_task_logger where TASK_ID='RUNT_C1'"));
		assertEquals("running", launchCheck("RUNT_CAN").get("success"));
		mvc.perform(post("/cancelJob.ajax").param("f", "OWL.0105.cancelJob").contentType(MediaType.APPLICATION_JSON)
				.content("{\"jobId\":\"RUNT_CAN\",\"dataDate\":\"" + DATE + "\"}")).andExpect(status().isOk());
		assertEquals("cancelling", launchCheck("RUNT_CAN").get("success"));
		assertEquals("fail:流程被手工取消", waitEnd(jdbc, "RUNT_CAN", DATE));
		assertEquals("success", taskStatus(jdbc, "RUNT_CAN", "RUNT_C1", DATE));
		assertNull(taskStatus(jdbc, "RUNT_CAN", "RUNT_C2", DATE));
		assertEquals(0, runs(dir, "c2"));
	}
}
