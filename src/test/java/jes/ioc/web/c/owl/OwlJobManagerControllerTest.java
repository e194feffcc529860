package jes.ioc.web.c.owl;

import static org.junit.Assert.*;

import java.util.Map;

import jes.WebContextTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 流程的保存(有序/并行任务)、查询、关系与删除(OWL.0103)
 */
public class OwlJobManagerControllerTest extends WebContextTest {
	private static final String JOB = "OwlJobMCT1";
	private static final String TA = "OwlJobMCTa";
	private static final String TB = "OwlJobMCTb";

	@Before
	public void setUp() {
		clean();
		jdbc.update("insert into owl_task (TASK_ID, TASK_NAME, TASK_TYPE) values (?, '任务A', 'shell'), (?, '任务B', 'shell')", TA, TB);
	}

	@After
	public void clean() {
		jdbc.update("delete from owl_job where JOB_ID=?", JOB);
		jdbc.update("delete from owl_job_task where JOB_ID=?", JOB);
		jdbc.update("delete from owl_task where TASK_ID in (?,?)", TA, TB);
		jdbc.update("delete from jes_work_days where SS_ID='OWL' and CALENDAR_ID='OwlJobMCT'");
	}

	private String save(String name, String taskType, String taskIds) throws Exception {
		return json("saveJob.ajax", "f", "OWL.0103.save", "jobId", JOB, "jobName", name, "jobFreq", "D", "dayOffset", "-1",
				"timeOffset", "02:00", "autoRegFlag", "N", "serverName", "任意服务器", "workDayId", "",
				"taskType", taskType, "taskIds", taskIds).toString();
	}

	private JsonNode relations() throws Exception {
		return json("getJobTaskRelation.ajax", "f", "OWL.0103.queryRelation", "jobId", JOB);
	}

	@Test
	public void jobRoundTrip() throws Exception {
		// 新增: 任务按给出的顺序编号, "任意服务器"存为空, 修改人为登录用户
		assertEquals("{\"success\":\"此流程保存成功\"}", save("日终流程", "1", TB + "," + TA));
		Map<String, Object> row = jdbc.queryForMap("select * from owl_job where JOB_ID=?", JOB);
		assertNull(row.get("SERVER_NAME"));
		assertEquals("admin", row.get("MIDIFY_USER"));
		assertEquals(-1, ((Number) row.get("DAY_OFFSET")).intValue());
		JsonNode rel = relations();
		assertEquals(2, rel.size());
		assertEquals(TB, rel.get(0).get("taskId").asText());
		assertEquals(1, rel.get(0).get("taskOrder").asInt());
		assertEquals("任务B", rel.get(0).get("taskName").asText());
		assertEquals(TA, rel.get(1).get("taskId").asText());
		assertEquals(2, rel.get(1).get("taskOrder").asInt());

		// 按条件分页列表
		JsonNode page = json("listJobs.ajax", "f", "OWL.0103.list", "start", "0", "limit", "10", "f.job_id:eq", JOB);
		assertEquals(1, page.get("total").asInt());
		assertEquals("日终流程", page.get("jobs").get(0).get("jobName").asText());
		assertEquals("02:00", page.get("jobs").get(0).get("timeOffset").asText());
		assertNotNull(find(json("listAllJobs.ajax", "f", "OWL.0103.allList"), "jobId", JOB));

		// 再次保存即修改: 并行任务顺序为0, 去掉的任务不再关联
		assertEquals("{\"success\":\"此流程保存成功\"}", save("改后", "0", TA));
		assertEquals("改后", jdbc.queryForObject("select JOB_NAME from owl_job where JOB_ID=?", String.class, JOB));
		rel = relations();
		assertEquals(1, rel.size());
		assertEquals(TA, rel.get(0).get("taskId").asText());
		assertEquals(0, rel.get(0).get("taskOrder").asInt());

		// 删除流程连同关系, 任务保留
		assertEquals("删除流程信息成功", text("removeJob.ajax", "f", "OWL.0103.remove", "jobIds", JOB));
		assertEquals(0, jdbc.queryForObject("select count(*) from owl_job where JOB_ID=?", Integer.class, JOB).intValue());
		assertEquals(0, relations().size());
		assertEquals(2, jdbc.queryForObject("select count(*) from owl_task where TASK_ID in (?,?)", Integer.class, TA, TB).intValue());
	}

	/** 单独编辑流程的任务关系; 子系统的工作日历列表 */
	@Test
	public void relationsAndWorkCalendars() throws Exception {
		String rels = "[{\"jobId\":\"" + JOB + "\",\"taskId\":\"" + TA + "\",\"taskOrder\":1},{\"jobId\":\"" + JOB + "\",\"taskId\":\"" + TB + "\",\"taskOrder\":2}]";
		assertEquals("为流程添加任务成功", sendJson("addJobTaskRelation.ajax", rels, "f", "OWL.0103.addRelation"));
		assertEquals(TB, relations().get(1).get("taskId").asText());
		String key = "{\"jobId\":\"" + JOB + "\",\"taskId\":\"" + TA + "\"}";
		assertEquals("为流程删除任务成功", sendJson("removeJobTaskRelation.ajax", key, "f", "OWL.0103.removeRelation"));
		JsonNode rel = relations();
		assertEquals(1, rel.size());
		assertEquals(TB, rel.get(0).get("taskId").asText());
		// 空的关系列表: 回答失败信息
		assertTrue(sendJson("addJobTaskRelation.ajax", "[]", "f", "OWL.0103.addRelation").contains("IndexOutOfBounds"));

		jdbc.update("insert into jes_work_days (SS_ID, CALENDAR_ID, DATE_VALUE, IS_WORK_DAY) values ('OWL','OwlJobMCT','2026-01-01','N'),('OWL','OwlJobMCT','2026-01-02','Y')");
		JsonNode cal = find(json("getWorkCalendars.ajax", "f", "OWL.0103", "ssId", "OWL"), "name", "OwlJobMCT");
		assertEquals("OWL_OwlJobMCT", cal.get("id").asText());
	}
}
