package jes.ioc.s.owl;

import static org.junit.Assert.*;

import java.util.Map;

import jes.WebContextTest;
import jes.ioc.dao.owl.OwlTaskLoggerMapper;
import jes.sys.entity.owl.OwlTaskLoggerKey;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * 启动时的工作: 本服务器中断的运行置为失败, issue_owl_job 的 djob 注册.
 * 上下文启动前写好"中断"的日志; 本服务器用自己的名称, 不碰其他测试的 owl1 日志
 */
public class OwlLoggerServiceTest extends WebContextTest {
	private static final String ME = "OwlLoggerST";
	private static final String OTHER = "OwlLoggerST2";
	private static final String DAY = "2020-01-01";
	private static final String RESTART_MSG = "服务重启，任务未能正确执行";
	@Autowired
	private OwlTaskLoggerMapper taskLoggerMapper;

	private static JdbcTemplate plainJdbc() {
		DriverManagerDataSource ds = new DriverManagerDataSource(System.getProperty("jdbc.url", "jdbc:mariadb://127.0.0.1:3306/jes_test"), "jes", "jes");
		return new JdbcTemplate(ds);
	}

	@BeforeClass
	public static void beforeStart() {
		System.setProperty("jes.server.name", ME);
		JdbcTemplate db = plainJdbc();
		// 空库时先建表(与启动时执行的脚本相同, 可重复执行)
		new ResourceDatabasePopulator(new ClassPathResource("sql/jes-schema.sql"), new ClassPathResource("sql/schema.sql")).execute(db.getDataSource());
		clean(db);
		db.update("delete from jes_djob_reg where DJOB_ID='issue_owl_job'");
		String job = "insert into owl_logger (JOB_ID, DATA_DATE, RUN_STATUS, TASK_ID, SERVER_NAME) values (?,?,?,'step',?)";
		db.update(job, ME + "1", DAY, "running", ME);
		db.update(job, ME + "2", DAY, "waitting", ME);
		db.update(job, ME + "3", DAY, "success", ME);
		db.update(job, ME + "4", DAY, "running", OTHER);
		String task = "insert into owl_task_logger (JOB_ID, TASK_ID, DATA_DATE, RUN_STATUS, SERVER_NAME) values (?,?,?,?,?)";
		db.update(task, ME + "1", "t1", DAY, "running", ME);
		db.update(task, ME + "1", "t2", DAY, "checkFail", ME);
		db.update(task, ME + "1", "t3", DAY, "success", ME);
		db.update(task, ME + "4", "t4", DAY, "running", OTHER);
	}

	@AfterClass
	public static void afterAll() {
		JdbcTemplate db = plainJdbc();
		clean(db);
		// 重新登记的 djob 记的是本测试的服务器名, 还给 owl1
		db.update("update jes_djob_reg set SERVER_NAME='owl1' where DJOB_ID='issue_owl_job' and SERVER_NAME=?", ME);
		System.clearProperty("jes.server.name");
	}

	private static void clean(JdbcTemplate db) {
		db.update("delete from owl_logger where JOB_ID like 'OwlLoggerST%'");
		db.update("delete from owl_task_logger where JOB_ID like 'OwlLoggerST%'");
		db.update("delete from jes_cluster_reg where SERVER_NAME in (?,?)", ME, OTHER);
	}

	private Map<String, Object> job(String jobId) {
		return jdbc.queryForMap("select RUN_STATUS, TASK_ID from owl_logger where JOB_ID=? and DATA_DATE=?", jobId, DAY);
	}

	private Map<String, Object> task(String taskId) {
		return jdbc.queryForMap("select RUN_STATUS, ERROR_MSG from owl_task_logger where TASK_ID=? and JOB_ID like 'OwlLoggerST%'", taskId);
	}

	@Test
	public void interruptedRunsOfThisServerFailAtStart() {
		// 本服务器运行中/等待中的流程与运行中/待重试的任务置为失败
		for (String id : new String[] { ME + "1", ME + "2" }) {
			assertEquals("fail", job(id).get("RUN_STATUS"));
			assertEquals(RESTART_MSG, job(id).get("TASK_ID"));
		}
		for (String id : new String[] { "t1", "t2" }) {
			assertEquals("fail", task(id).get("RUN_STATUS"));
			assertEquals(RESTART_MSG, task(id).get("ERROR_MSG"));
		}
		// 已结束的和其他服务器的不动
		assertEquals("success", job(ME + "3").get("RUN_STATUS"));
		assertEquals("running", job(ME + "4").get("RUN_STATUS"));
		assertEquals("success", task("t3").get("RUN_STATUS"));
		assertEquals("running", task("t4").get("RUN_STATUS"));
	}

	@Test
	public void issueOwlJobRegisteredAsDjob() {
		// issue_owl_job 登记为 djob, 指向 OwlJobFactoryService.retryJob4Djob
		Map<String, Object> djob = jdbc.queryForMap("select * from jes_djob_reg where DJOB_ID='issue_owl_job'");
		assertEquals(OwlJobFactoryService.class.getName(), djob.get("CLASS_NAME"));
		assertEquals("retryJob4Djob", djob.get("DJOB_PARAMS"));
		assertEquals("OWL", djob.get("SS_ID"));
	}

	@Test
	public void failCountOfATaskWithoutLogIsZero() {
		assertEquals(0, taskLoggerMapper.getTaskFailCount(new OwlTaskLoggerKey(ME + "1", "t9", DAY)));
	}
}
