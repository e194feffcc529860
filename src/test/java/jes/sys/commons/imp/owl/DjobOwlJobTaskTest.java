package jes.sys.commons.imp.owl;

import static org.junit.Assert.*;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jes.sys.commons.owl.OwlTaskRunBase;
import jes.utils.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.context.TestPropertySource;

/**
 * djob 任务: owlJobId= 运行另一个 OWL 流程; djobId= 下发 djob(计划开始时间), 等待其 SUCCESS 或 FAILURE
 */
@TestPropertySource(properties = "jes.djob.interval=1") // djob 轮询间隔1秒(默认60秒)
public class DjobOwlJobTaskTest extends OwlTaskRunBase {
	private static final String D = "2024-01-31";
	private String djobId;
	private String subOk;

	@Before
	public void setUpDjob() {
		djobId = p + "_dj";
		cleanDjob();
		// 测试登记的 djob: OwlJobOnDjobService.runJob(数据日期, clearAll, 流程编号)
		jdbc.update("insert into jes_djob_reg (DJOB_ID, CLASS_NAME, DJOB_PARAMS, SS_ID) values (?,?,?,?)", djobId, "jes.ioc.s.owl.OwlJobOnDjobService", "runJob", "OWL");
		subOk = job("subok", task("ok", "java", null, "true"));
	}

	@After
	public void cleanDjob() {
		jdbc.update("delete from jes_djob_reg where DJOB_ID=?", djobId);
		jdbc.update("delete from jes_djob_instance where DJOB_ID=?", djobId);
	}

	private String djobTask(String id, String config) {
		return job(id, task(id, "djob", null, config));
	}

	private String errorMsg(String jobId, String dataDate) {
		return jdbc.queryForObject("select ERROR_MSG from owl_task_logger where JOB_ID=? and DATA_DATE=?", String.class, jobId, dataDate);
	}

	@Test
	public void owlJobIdRunsTheOtherJobAndFailsWhenItFails() {
		assertEquals("success", run(djobTask("pok", "owlJobId=" + subOk), D));
		assertEquals("success", jobStatus(subOk, D));

		String subNo = job("subno", task("no", "java", null, "1 > 2"));
		String pno = djobTask("pno", "owlJobId= " + subNo);
		assertEquals("fail", run(pno, D));
		assertTrue(errorMsg(pno, D).contains("-owlJobId[" + subNo + "]没有成功."));
	}

	@Test
	public void djobIdIssuesTheDjobAtItsPlanStart() throws Exception {
		// 计划开始为数据日期次日 02:00, 不在今天(已过): 下发后等待其执行完
		String pj = djobTask("plan", "djobId=" + djobId + "\ndataDate=${date}\nrunningParams=true," + subOk + "\nplanStart=1 02:00");
		assertEquals("success", run(pj, D));
		assertEquals("2024-02-01 02:00:00", jdbc.queryForObject("select PLAN_START from jes_djob_instance where DJOB_ID=?", String.class, djobId));
		// 计划时间已过, 本服务器的 djob 轮询执行它: 运行子流程
		assertEquals("SUCCESS", waitFor("SUCCESS", "select RUN_STATUS from jes_djob_instance where DJOB_ID=?", djobId));
		assertEquals("success", jobStatus(subOk, D));
	}

	/** 任务每分钟查一次 djob 状态, 本测试约需1分钟 */
	@Test
	public void djobIdWaitsForSuccessOrFailure() throws Exception {
		final String today = DateUtil.getToday();
		final String ok = djobTask("wok", "djobId=" + djobId + "\ndataDate=${date}\nrunningParams=true," + subOk + "\nplanStart=0 00:00");
		// 流程不存在: djob 执行出错, 记 FAILURE
		final String no = djobTask("wno", "djobId=" + djobId + "\ndataDate=${date}\nrunningParams=true," + p + "none\nplanStart=0 00:00");
		// 计划不在今天的 djob 失败时任务也失败
		final String old = djobTask("wold", "djobId=" + djobId + "\ndataDate=${date}\nrunningParams=true," + p + "gone\nplanStart=1 02:00");
		ExecutorService pool = Executors.newFixedThreadPool(3);
		try {
			Future<String> fOk = pool.submit(() -> run(ok, today));
			Future<String> fNo = pool.submit(() -> run(no, today));
			Future<String> fOld = pool.submit(() -> run(old, D));
			assertEquals("success", fOk.get(100, TimeUnit.SECONDS));
			assertEquals("fail", fNo.get(100, TimeUnit.SECONDS));
			assertEquals("fail", fOld.get(100, TimeUnit.SECONDS));
		} finally {
			pool.shutdownNow();
		}
		assertTrue(errorMsg(no, today).contains("-djobId[" + djobId + "]没有成功."));
		Map<String, Object> inst = jdbc.queryForMap("select RUN_STATUS, PLAN_START from jes_djob_instance where DJOB_ID=? and RUNNING_PARAMS like '%none'", djobId);
		assertEquals("FAILURE", inst.get("RUN_STATUS"));
		assertEquals(today + " 00:00:00", inst.get("PLAN_START"));
		assertEquals("success", jobStatus(subOk, today));
	}
}
