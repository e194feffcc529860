package jes.ioc.web.c.owl;

import static org.junit.Assert.assertEquals;

import jes.WebContextTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 存储过程(UDF)运行日志: 条件分页查询
 */
public class OwlUdfLoggerControllerQueryTest extends WebContextTest {

	@Before
	public void setUp() {
		clean();
		String sql = "insert into owl_udf_logger (TASK_ID,DATA_DATE,JOB_ID,RUN_STATUS,RUN_TIME,ERROR_NUM,ERROR_MSG) values (?,?,'UDQT_J',?,?,?,?)";
		jdbc.update(sql, "UDQT_1", "2026-04-01", "success", "2026-04-02 01:00:00", "0", null);
		jdbc.update(sql, "UDQT_1", "2026-04-02", "fail", "2026-04-03 01:00:00", "ORA-01", "主键冲突");
		jdbc.update(sql, "UDQT_2", "2026-04-02", "success", "2026-04-03 02:00:00", "0", null);
	}

	@After
	public void clean() {
		jdbc.update("delete from owl_udf_logger where TASK_ID like 'UDQT%'");
	}

	@Test
	public void queryByConditionsAndPage() throws Exception {
		JsonNode r = json("queryOwlUdfLogger.ajax", "f", "OWL.0109.queryOwlUdfLogger", "start", "1", "limit", "1", "f.JOB_ID:eq", "UDQT_J");
		assertEquals(3, r.get("total").asInt());
		// 运行时间倒序
		assertEquals(1, r.get("loggers").size());
		assertEquals("UDQT_1fail主键冲突", r.get("loggers").get(0).get("taskId").asText() + r.get("loggers").get(0).get("runStatus").asText()
				+ r.get("loggers").get(0).get("errorMsg").asText());
		r = json("queryOwlUdfLogger.ajax", "f", "OWL.0109.queryOwlUdfLogger", "start", "0", "limit", "10", "f.JOB_ID:eq", "UDQT_J",
				"f.DATA_DATE:eq", "2026-04-02", "f.RUN_STATUS:eq", "success");
		assertEquals(1, r.get("total").asInt());
		assertEquals("UDQT_2", r.get("loggers").get(0).get("taskId").asText());
	}
}
