package jes.ioc.web.c.owl;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Map;

import jes.sys.commons.owl.OwlTaskRunBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 任务补跑: taskAddRun.ajax 按频度在日期范围内逐期运行任务(出错即停)并记审计日志, deleteRunJobByTaskId.ajax 删除补跑日志
 */
public class OwlTaskAddRunControllerTest extends OwlTaskRunBase {

	@Before
	@After
	public void cleanAudit() {
		jdbc.update("delete from jes_audit_log where OPER_CONTENT like ?", "%" + p + "%");
	}

	private void addRun(String script) throws Exception {
		String res = sendJson("taskAddRun.ajax", "{\"taskId\":\"" + p + "x\",\"taskType\":\"java\",\"checkFlagType\":\"NONE\",\"timeOut\":\"1:23:59\",\"configInfo\":\"" + script + "\"}",
				"f", "OWL.0110", "startDataDate", "2024-01-15", "endDataDate", "2024-04-30", "freq", "M", "checkDepend", "true");
		assertTrue(res, res.startsWith("{\"success\":true,\"message\":\"addRun"));
	}

	/** 等补跑日志成为 expected(数据日期=状态,...) */
	private String waitLogs(String expected) throws Exception {
		return waitFor(expected, "select group_concat(DATA_DATE, '=', RUN_STATUS order by DATA_DATE) from owl_task_logger where JOB_ID like 'addRun%' and TASK_ID=?", p + "x");
	}

	@Test
	public void runsEachPeriodUntilAFailureWritesTheAuditLogAndDeletesOnlyBackfillLogs() throws Exception {
		// 1月15日至4月30日按月: 1、2、3、4月末; 3月出错, 4月不再运行
		addRun("'${date}' != '2024-03-31'");
		String logs = "2024-01-31=success,2024-02-29=success,2024-03-31=fail";
		assertEquals(logs, waitLogs(logs));
		Map<String, Object> audit = jdbc.queryForMap("select SS_ID, OPER_TYPE, OPER_USER, OPER_OBJECT, OPER_CONTENT from jes_audit_log where OPER_CONTENT like ?", "%" + p + "x%");
		assertEquals("{SS_ID=OWL, OPER_TYPE=任务补跑, OPER_USER=admin, OPER_OBJECT=owlTask, OPER_CONTENT=任务ID:" + p + "x,开始时间:2024-01-15,结束时间:2024-04-30,频度:M}", audit.toString());

		// 再次补跑: 先删除范围内的旧日志, 全部重跑
		addRun("true");
		logs = "2024-01-31=success,2024-02-29=success,2024-03-31=success,2024-04-30=success";
		assertEquals(logs, waitLogs(logs));

		// deleteRunJobByTaskId.ajax 只删补跑日志, 流程运行的日志保留
		String t = task("x", "java", null, "true");
		assertEquals("success", run(job("j", t), "2024-01-31"));
		assertEquals("true", text("deleteRunJobByTaskId.ajax", "f", "OWL.0110", "taskIds", p + "x," + p + "y"));
		assertEquals("[{JOB_ID=" + p + "j}]", jdbc.queryForList("select JOB_ID from owl_task_logger where TASK_ID=?", t).toString());
	}

	/** 补跑 FILE 任务: 每个日期都跳过表头, 只导入数据行 */
	@Test
	public void fileTaskSkipsTheHeaderOnEveryDate() throws Exception {
		jdbc.execute("create table if not exists add_run_tgt (ID varchar(20), AMT decimal(12,2), DDATE varchar(10))");
		jdbc.execute("delete from add_run_tgt where 1=1");
		for (int d = 1; d <= 3; d++) {
			write(new File(dir, "h_2024010" + d + ".dat"), "ID|AMT|\nH" + d + "|" + d + "|\n");
		}
		String res = sendJson("taskAddRun.ajax", "{\"taskId\":\"" + p + "h\",\"taskType\":\"FILE\",\"fileName\":\"h_${date1}.dat\",\"localDir\":\"" + p
				+ "\",\"targetTable\":\"add_run_tgt\",\"checkFlagType\":\"NONE\",\"timeOut\":\"1:23:59\",\"configInfo\":\"file.skipRowCount=1\\ncol.1=ID\\ncol.2=AMT\\ncol.dataDate=DDATE\\ncol.dataDate.format=${date}\"}",
				"f", "OWL.0110", "startDataDate", "2024-01-01", "endDataDate", "2024-01-03", "freq", "D", "checkDepend", "true");
		assertTrue(res, res.startsWith("{\"success\":true"));
		String logs = "2024-01-01=success,2024-01-02=success,2024-01-03=success";
		assertEquals(logs, waitFor(logs, "select group_concat(DATA_DATE, '=', RUN_STATUS order by DATA_DATE) from owl_task_logger where JOB_ID like 'addRun%' and TASK_ID=?", p + "h"));
		assertEquals("[H1|1.00|2024-01-01, H2|2.00|2024-01-02, H3|3.00|2024-01-03]", jdbc.queryForList("select concat_ws('|',ID,AMT,DDATE) from add_run_tgt order by DDATE, ID", String.class).toString());
	}
}
