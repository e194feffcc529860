package jes.ioc.s.owl;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import jes.subsystem.s.JdbcSupportDAO;
import jes.sys.commons.owl.OwlTaskRunBase;
import jes.utils.DateUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * 同一库上的第二台服务器 owl2(本类自建的上下文, 每秒轮询 djob): 流程交给它运行.
 * owl2 先于测试上下文(owl1)启动, 平台的静态入口(JdbcSupportDAO、PluginService)因此属于 owl1
 */
public class OwlJobHandOverTest extends OwlTaskRunBase {
	private static final String DATE = DateUtil.getToday();
	private static GenericXmlApplicationContext owl2;

	@BeforeClass
	public static void startOwl2() {
		Map<String, Object> settings = new HashMap<>();
		settings.put("jes.server.name", "owl2");
		settings.put("jes.djob.interval", "1");
		owl2 = new GenericXmlApplicationContext();
		owl2.getEnvironment().getPropertySources().addFirst(new MapPropertySource("owl2", settings));
		owl2.load("classpath:applicationContext.xml");
		owl2.refresh();
	}

	@AfterClass
	public static void stopOwl2() {
		owl2.close();
		JdbcSupportDAO.getJdbcTemplate().update("delete from jes_cluster_reg where SERVER_NAME='owl2'");
	}

	@After
	public void cleanDjob() {
		jdbc.update("delete from jes_djob_instance where DJOB_ID='issue_owl_job' and RUNNING_PARAMS like ?", p + "%");
	}

	/** 流程的服务器是另一台已注册的服务器 owl2: 本机下发 issue_owl_job, owl2 的 djob 轮询经 retryJob4Djob 运行它 */
	@Test
	public void jobHandedOverToItsServer() throws Exception {
		String j = job("J", task("T", "java", null, "true"));
		jdbc.update("update owl_job set SERVER_NAME='owl2' where JOB_ID=?", j);
		assertTrue(text("getAllServerName.ajax", "f", "OWL.0103").contains("owl2"));

		assertEquals("{\"success\":\"success\"}", text("manualLaunchCheck.ajax", "f", "OWL.0103.launch", "jobId", j, "dataDate", DATE));
		assertEquals("success:任务全部成功", waitEnd(j, DATE));
		assertEquals("success", taskLog(j, p + "T", DATE).get("RUN_STATUS"));
		// 只有 owl2 轮询 PLAN_SERVER 为 owl2 的实例
		Map<String, Object> inst = jdbc.queryForMap("select PLAN_SERVER, RUN_STATUS from jes_djob_instance where DJOB_ID='issue_owl_job' and RUNNING_PARAMS=? and DATA_DATE=?", j, DATE);
		assertEquals("owl2", inst.get("PLAN_SERVER"));
		assertEquals("SUCCESS", inst.get("RUN_STATUS"));
	}
}
