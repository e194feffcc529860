package jes.ioc.web.c.owl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.List;
import java.util.Map;

import jes.sys.commons.owl.OwlTaskRunBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;

/**
 * 任务补跑: taskAddRun.ajax 按频度在日期范围内逐期运行任务(出错即停)并记审计日志, deleteRunJobByTaskId.ajax 删除补跑日志
 */
public class OwlTaskAddRunControllerTest extends OwlTaskRunBase {

	@Before
	@After
	public void cleanAudit() {
		jdbc.update("delete from jes_audit_log where OPER_CONTENT like ?", "%" + getClass().getSimpleName() + "%");
	}

	private String addRun(String script) throws Exception {
		String body = "{\"taskId\":\"" + p + "x\",\"taskType\":\"java\",\"checkFlagType\":\"NONE\",\"timeOut\":\"1:23:59\",\"configInfo\":\"" + script + "\"}";
		String res = mvc.perform(post("/taskAddRun.ajax").param("f", "OWL.0110").param("startDataDate", "2024-01-15").param("endDataDate", "2024-04-30")
				.param("freq", "M").param("checkDepend", "true").contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse().getContentAsString();
		assertTrue(res, res.startsWith("{\"success\":true,\"message\":\"addRun"));
		return res;
	}

	/** 等补跑日志到达 n 条且都已结束, 返回 数据日期=状态 */
	private String waitLogs(int n) throws Exception {
		List<Map<String, Object>> logs = null;
		for (int i = 0; i < 300; i++) {
			logs = jdbc.queryForList("select DATA_DATE, RUN_STATUS from owl_task_logger where JOB_ID like 'addRun%' and TASK_ID=? order by DATA_DATE", p + "x");
			if (logs.size() == n && !logs.toString().contains("running")) {
				break;
			}
			Thread.sleep(200);
		}
		return logs.toString();
	}

	@Test
	public void runsEachPeriodUntilAFailureAndWritesTheAuditLog() throws Exception {
		// 1月15日至4月30日按月: 1、2、3、4月末; 3月出错, 4月不再运行
		addRun("'${date}' != '2024-03-31'");
		assertEquals("[{DATA_DATE=2024-01-31, RUN_STATUS=success}, {DATA_DATE=2024-02-29, RUN_STATUS=success}, {DATA_DATE=2024-03-31, RUN_STATUS=fail}]", waitLogs(3));
		Map<String, Object> audit = jdbc.queryForMap("select SS_ID, OPER_TYPE, OPER_USER, OPER_OBJECT, OPER_CONTENT from jes_audit_log where OPER_CONTENT like ?", "%" + p + "x%");
		assertEquals("{SS_ID=OWL, OPER_TYPE=任务补跑, OPER_USER=admin, OPER_OBJECT=owlTask, OPER_CONTENT=任务ID:" + p + "x,开始时间:2024-01-15,结束时间:2024-04-30,频度:M}", audit.toString());

		// 再次补跑: 先删除范围内的旧日志, 全部重跑
		addRun("true");
		assertEquals("[{DATA_DATE=2024-01-31, RUN_STATUS=success}, {DATA_DATE=2024-02-29, RUN_STATUS=success}, {DATA_DATE=2024-03-31, RUN_STATUS=success}, {DATA_DATE=2024-04-30, RUN_STATUS=success}]", waitLogs(4));
	}

	@Test
	public void deleteRunJobByTaskIdRemovesOnlyBackfillLogs() throws Exception {
		addRun("true");
		waitLogs(4);
		// 流程运行的日志不是补跑日志
		String t = task("x", "java", null, "true");
		assertEquals("success", run(job("j", t), "2024-01-31"));

		assertEquals("true", mvc.perform(post("/deleteRunJobByTaskId.ajax").param("f", "OWL.0110").param("taskIds", p + "x," + p + "y"))
				.andReturn().getResponse().getContentAsString());
		assertEquals("[{JOB_ID=" + p + "j}]", jdbc.queryForList("select JOB_ID from owl_task_logger where TASK_ID=?", t).toString());
	}
}
