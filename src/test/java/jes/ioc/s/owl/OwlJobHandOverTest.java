package jes.ioc.s.owl;

import static jes.ioc.s.owl.OwlRunRows.job;
import static jes.ioc.s.owl.OwlRunRows.task;
import static jes.ioc.s.owl.OwlRunRows.taskStatus;
import static jes.ioc.s.owl.OwlRunRows.waitEnd;
import static jes.ioc.s.owl.OwlRunRows.waitFor;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.util.HashMap;
import java.util.Map;

import jes.WebContextTest;
import jes.subsystem.s.ClusterService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.DateUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 同一库上的第二台服务器 owl2(本类自建的上下文, 每秒轮询 djob): 流程交给它运行.
 * owl2 先于测试上下文(owl1)启动, 平台的静态入口(JdbcSupportDAO、PluginService)因此属于 owl1
 */
public class OwlJobHandOverTest extends WebContextTest {
	private static final String DATE = DateUtil.getToday();
	private static GenericXmlApplicationContext owl2;

	@Autowired
	private ClusterService clusterService;

	@BeforeClass
	public static void startOwl2() {
		Map<String, Object> settings = new HashMap<>();
		settings.put("jes.server.name", "owl2");
		settings.put("jes.djob.interval", "1");
		owl2 = new GenericXmlApplicationContext();
		owl2.getEnvironment().getPropertySources().addFirst(new MapPropertySource("owl2", settings));
		owl2.load("classpath:applicationContext.xml");
		owl2.refresh();
		clean(JdbcSupportDAO.getJdbcTemplate());
	}

	@AfterClass
	public static void stopOwl2() {
		owl2.close();
		clean(JdbcSupportDAO.getJdbcTemplate());
		JdbcSupportDAO.getJdbcTemplate().update("delete from jes_cluster_reg where SERVER_NAME='owl2'");
	}

	private static void clean(JdbcTemplate jdbc) {
		OwlRunRows.clean(jdbc, "HANDT");
		jdbc.update("delete from jes_djob_instance where DJOB_ID='HANDT_RUNJOB' or (DJOB_ID='issue_owl_job' and RUNNING_PARAMS like 'HANDT%')");
		jdbc.update("delete from jes_djob_reg where DJOB_ID='HANDT_RUNJOB'");
	}

	/** 流程的服务器是另一台已注册的服务器 owl2: 本机下发 issue_owl_job, owl2 的 djob 轮询经 retryJob4Djob 运行它 */
	@Test
	public void jobHandedOverToItsServer() throws Exception {
		job(jdbc, "HANDT_J", "owl2", "N", 0, null);
		task(jdbc, "HANDT_J", "HANDT_T", 1, "true", 0);
		mvc.perform(post("/getAllServerName.ajax").param("f", "OWL.0103")).andExpect(content().string(containsString("owl2")));

		mvc.perform(post("/manualLaunchCheck.ajax").param("f", "OWL.0103.launch").param("jobId", "HANDT_J").param("dataDate", DATE))
				.andExpect(content().string("{\"success\":\"success\"}"));
		assertEquals("success:任务全部成功", waitEnd(jdbc, "HANDT_J", DATE));
		assertEquals("success", taskStatus(jdbc, "HANDT_J", "HANDT_T", DATE));
		// 只有 owl2 轮询 PLAN_SERVER 为 owl2 的实例
		Map<String, Object> inst = jdbc.queryForMap("select PLAN_SERVER, RUN_STATUS from jes_djob_instance where DJOB_ID='issue_owl_job' and RUNNING_PARAMS='HANDT_J' and DATA_DATE=?", DATE);
		assertEquals("owl2", inst.get("PLAN_SERVER"));
		assertEquals("SUCCESS", inst.get("RUN_STATUS"));
	}

	/** OwlJobOnDjobService.runJob 同样经 djob 到达: 未指定服务器的流程就在执行 djob 的 owl2 上运行 */
	@Test
	public void runJobReachedByDjob() throws Exception {
		jdbc.update("insert into jes_djob_reg (DJOB_ID, CLASS_NAME, DJOB_PARAMS, SS_ID) values ('HANDT_RUNJOB','jes.ioc.s.owl.OwlJobOnDjobService','runJob','OWL')");
		job(jdbc, "HANDT_J0", null, "N", 0, null);
		task(jdbc, "HANDT_J0", "HANDT_T0", 1, "true", 0);

		assertTrue(clusterService.issuedDjob("HANDT_RUNJOB", DATE, "true,HANDT_J0", "owl2"));
		assertEquals("SUCCESS", waitFor(jdbc, "SUCCESS", "select RUN_STATUS from jes_djob_instance where DJOB_ID='HANDT_RUNJOB'"));
		assertEquals("success:任务全部成功", OwlRunRows.status(jdbc, "HANDT_J0", DATE));
		assertEquals("owl2", jdbc.queryForObject("select SERVER_NAME from owl_logger where JOB_ID='HANDT_J0'", String.class));
	}
}
