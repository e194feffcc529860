package jes.ioc.web.c.owl;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;

import jes.WebContextTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 流程运行日志: 条件分页查询、最新日志、删除(连同任务日志)
 */
public class OwlJobLoggerControllerQueryTest extends WebContextTest {
	private static final String A = "JLQT_A", B = "JLQT_B";

	@Before
	public void setUp() {
		clean();
		String today = LocalDate.now() + " 01:00:00";
		log(A, "2026-01-01", "success", "2026-01-02 01:00:00");
		log(A, "2026-01-03", "fail", "2026-01-04 01:00:00");
		log(A, "2025-06-30", "success", today); // 旧数据日期今天重跑
		log(B, "2026-01-02", "running", "2026-01-03 01:00:00");
		jdbc.update("insert into owl_task_logger (JOB_ID,TASK_ID,DATA_DATE,RUN_STATUS) values (?,'T1','2026-01-03','fail'),(?,'T2','2026-01-03','success'),(?,'T1','2026-01-01','success')", A, A, A);
	}

	@After
	public void clean() {
		jdbc.update("delete from owl_logger where JOB_ID like 'JLQT%'");
		jdbc.update("delete from owl_task_logger where JOB_ID like 'JLQT%'");
	}

	private void log(String job, String date, String status, String begin) {
		jdbc.update("insert into owl_logger (JOB_ID,DATA_DATE,RUN_STATUS,BEGIN_TIME) values (?,?,?,?)", job, date, status, begin);
	}

	@Test
	public void queryByConditionsAndPage() throws Exception {
		JsonNode r = json("queryOwlJobLogger.ajax", "f", "OWL.0105.query", "start", "0", "limit", "2", "f.job_id:like", "JLQT_");
		assertEquals(4, r.get("total").asInt());
		assertEquals(2, r.get("loggers").size());
		// 按开始时间倒序
		assertEquals("2025-06-30", r.get("loggers").get(0).get("dataDate").asText());
		r = json("queryOwlJobLogger.ajax", "f", "OWL.0105.query", "start", "0", "limit", "10", "f.job_id:like", "JLQT_",
				"f.run_status:eq", "success", "f.data_date:ge", "2026-01-01", "f.data_date:eq", "");
		assertEquals(1, r.get("total").asInt());
		assertEquals(A, r.get("loggers").get(0).get("jobId").asText());
		assertEquals("2026-01-01", r.get("loggers").get(0).get("dataDate").asText());
	}

	@Test
	public void latestOfEachJobOrOneDate() throws Exception {
		// 每个流程最新的数据日期, 以及今天开始运行的
		JsonNode r = json("listOwlJobLoggerLastest.ajax", "f", "OWL.0105", "start", "0", "limit", "10", "f.job_id:like", "JLQT_");
		assertEquals(3, r.get("total").asInt());
		JsonNode l = r.get("loggers");
		assertEquals(A + "2026-01-03", l.get(0).get("jobId").asText() + l.get(0).get("dataDate").asText());
		assertEquals(B + "2026-01-02", l.get(1).get("jobId").asText() + l.get(1).get("dataDate").asText());
		assertEquals(A + "2025-06-30", l.get(2).get("jobId").asText() + l.get(2).get("dataDate").asText());
		// 指定数据日期
		r = json("listOwlJobLoggerLastest.ajax", "f", "OWL.0105", "start", "0", "limit", "10", "f.job_id:like", "JLQT_",
				"f.data_date:eq", "2026-01-01");
		assertEquals(1, r.get("total").asInt());
		assertEquals("success", r.get("loggers").get(0).get("runStatus").asText());
	}

	@Test
	public void deleteWithTaskLogs() throws Exception {
		assertEquals("1", sendJson("deleteJob.ajax", "{\"jobId\":\"JLQT_A\",\"dataDate\":\"2026-01-03\"}", "f", "OWL.0105.deleteJob"));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from owl_logger where JOB_ID=? and DATA_DATE='2026-01-03'", Integer.class, A));
		// 该日的任务日志一并删除, 其他日期的保留
		assertEquals("2026-01-01", jdbc.queryForObject("select group_concat(DATA_DATE) from owl_task_logger where JOB_ID=?", String.class, A));
		assertEquals(3, (int) jdbc.queryForObject("select count(*) from owl_logger where JOB_ID like 'JLQT%'", Integer.class));
	}
}
