package jes.ioc.web.c.owl;

import static org.junit.Assert.*;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import jes.WebContextTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 任务运行日志: 条件分页查询、流程某日的全部任务、删除一条、删除N天前的日志
 */
public class OwlTaskLoggerControllerQueryTest extends WebContextTest {
	private static final String J = "TLQT_J";

	@Before
	public void setUp() {
		clean();
		jdbc.update("insert into owl_job_task (JOB_ID,TASK_ID,TASK_ORDER) values (?,'TLQT_3',3),(?,'TLQT_1',1),(?,'TLQT_2',2)", J, J, J);
		log("TLQT_1", "2026-02-01", "success", "2026-02-02 01:00:00");
		log("TLQT_2", "2026-02-01", "fail", "2026-02-02 02:00:00");
		log("TLQT_1", "2026-01-31", "success", "2026-02-01 01:00:00");
	}

	@After
	public void clean() {
		jdbc.update("delete from owl_job_task where JOB_ID like 'TLQT%'");
		jdbc.update("delete from owl_task_logger where JOB_ID like 'TLQT%'");
		jdbc.update("delete from owl_logger where JOB_ID like 'TLQT%'");
	}

	private void log(String task, String date, String status, String begin) {
		jdbc.update("insert into owl_task_logger (JOB_ID,TASK_ID,DATA_DATE,RUN_STATUS,BEGIN_TIME) values (?,?,?,?,?)", J, task, date, status, begin);
	}

	@Test
	public void queryByConditionsAndPage() throws Exception {
		JsonNode r = json("queryOwlTaskLogger.ajax", "f", "OWL.0106.query", "start", "1", "limit", "1", "f.job_id:eq", J);
		assertEquals(3, r.get("total").asInt());
		// 数据日期倒序, 同日按开始时间倒序
		assertEquals("TLQT_1", r.get("owlLoggers").get(0).get("taskId").asText());
		assertEquals("2026-02-01", r.get("owlLoggers").get(0).get("dataDate").asText());
		r = json("queryOwlTaskLogger.ajax", "f", "OWL.0106.query", "start", "0", "limit", "10", "f.job_id:eq", J, "f.run_status:eq", "fail");
		assertEquals(1, r.get("total").asInt());
		assertEquals("TLQT_2", r.get("owlLoggers").get(0).get("taskId").asText());
	}

	@Test
	public void listEveryTaskOfTheDay() throws Exception {
		// 按任务顺序列出流程的全部任务, 未运行的也列出
		JsonNode l = json("queryOwlTaskLoggerList.ajax", "f", "OWL.0106", "jobId", J, "dataDate", "2026-02-01");
		assertEquals(3, l.size());
		assertEquals("TLQT_1success", l.get(0).get("taskId").asText() + l.get(0).get("runStatus").asText());
		assertEquals("TLQT_2fail", l.get(1).get("taskId").asText() + l.get(1).get("runStatus").asText());
		assertEquals("TLQT_3", l.get(2).get("taskId").asText());
		assertTrue(l.get(2).get("runStatus").isNull());
	}

	@Test
	public void deleteOneAndOlderThanDays() throws Exception {
		sendJson("deleteTaskJob.ajax", "{\"jobId\":\"TLQT_J\",\"taskId\":\"TLQT_2\",\"dataDate\":\"2026-02-01\"}", "f", "OWL.0106.deleteTaskJob");
		assertEquals("2026-01-31,2026-02-01", jdbc.queryForObject("select group_concat(DATA_DATE order by DATA_DATE) from owl_task_logger where JOB_ID=?", String.class, J));
		// 开始于 1990-01-02 之前的流程日志和任务日志被删除, 返回删除的流程日志数; 没有可删的返回 -1
		jdbc.update("insert into owl_logger (JOB_ID,DATA_DATE,BEGIN_TIME) values (?,'1989-12-31','1990-01-01 10:00:00'),(?,'1990-01-01','1990-01-02 10:00:00')", J, J);
		log("TLQT_1", "1989-12-31", "success", "1990-01-01 10:00:00");
		String days = String.valueOf(ChronoUnit.DAYS.between(LocalDate.of(1990, 1, 2), LocalDate.now()));
		assertEquals(1, json("deleteOwlJobLogger.ajax", "f", "OWL.0106.deleteOwlJobLogger", "days", days).asInt());
		assertEquals("1990-01-01", jdbc.queryForObject("select group_concat(DATA_DATE) from owl_logger where JOB_ID=?", String.class, J));
		assertEquals(2, (int) jdbc.queryForObject("select count(*) from owl_task_logger where JOB_ID=?", Integer.class, J));
		assertEquals(-1, json("deleteOwlJobLogger.ajax", "f", "OWL.0106.deleteOwlJobLogger", "days", days).asInt());
	}
}
