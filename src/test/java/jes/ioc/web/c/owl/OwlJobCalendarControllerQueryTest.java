package jes.ioc.web.c.owl;

import static org.junit.Assert.*;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import jes.WebContextTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 流程日历: 流程列表, 按流程、按数据日期、按开始日期查看日、月频度流程的计划与运行
 */
public class OwlJobCalendarControllerQueryTest extends WebContextTest {
	private static final String D = "CALQT_D", M = "CALQT_M";
	/** 本月1日; 上月末、本月末、下月末 */
	private static final LocalDate FIRST_DAY = LocalDate.now().withDayOfMonth(1);
	private static final String FIRST = FIRST_DAY.toString(), PREV = FIRST_DAY.minusDays(1).toString(),
			CUR = FIRST_DAY.plusMonths(1).minusDays(1).toString(), NEXT = FIRST_DAY.plusMonths(2).minusDays(1).toString();

	@Before
	public void setUp() {
		clean();
		// 数据日期为开始日期前一天
		jdbc.update("insert into owl_job (JOB_ID,JOB_FREQ,DAY_OFFSET,TIME_OFFSET,AUTO_REG_FLAG) values (?,'D',-1,'02:00','N'),(?,'M',-1,'03:00','N')", D, M);
		jdbc.update("insert into owl_logger (JOB_ID,DATA_DATE,RUN_STATUS,BEGIN_TIME) values (?,?,'success',?),(?,?,'success',?)",
				D, day(-2), day(-1) + " 02:00:00", M, PREV, FIRST + " 03:00:00");
	}

	@After
	public void clean() {
		jdbc.update("delete from owl_job where JOB_ID like 'CALQT%'");
		jdbc.update("delete from owl_logger where JOB_ID like 'CALQT%'");
	}

	/** 今天加 n 天 yyyy-MM-dd */
	private static String day(int n) {
		return LocalDate.now().plusDays(n).toString();
	}

	private JsonNode query(String type, String condition, String before, String behind, int start, int limit) throws Exception {
		return json("queryOwlJobCalendar.ajax", "f", "OWL.0107.query", "start", "" + start, "limit", "" + limit, "beforeScope", before,
				"behindScope", behind, "queryType", type, "condition", condition);
	}

	/** 结果中本测试的流程 */
	private static Map<String, JsonNode> mine(JsonNode r) {
		Map<String, JsonNode> m = new HashMap<>();
		for (JsonNode n : r.get("loggers")) {
			if (n.get("jobId").asText().startsWith("CALQT")) {
				m.put(n.get("jobId").asText(), n);
			}
		}
		return m;
	}

	@Test
	public void jobIdsAndByJob() throws Exception {
		String ids = json("getAlljobIds.ajax", "f", "OWL.0107.list").toString();
		assertTrue(ids, ids.contains("{\"jobId\":\"CALQT_D\"}") && ids.contains("{\"jobId\":\"CALQT_M\"}"));
		// 日频度: 今天前3天到后2天, 按数据日期排序, 分页
		JsonNode r = query("f.JOB_ID:eq", D, day(-3), day(2), 0, 4);
		assertEquals(6, r.get("total").asInt());
		JsonNode l = r.get("loggers");
		assertEquals(4, l.size());
		assertEquals(day(-3), l.get(0).get("dataDate").asText());
		assertEquals(day(-2), l.get(1).get("dataDate").asText());
		assertEquals(day(-1), l.get(1).get("preBeginTime").asText());
		assertTrue(l.get(1).get("isRun").asText().contains("已运行"));
		assertEquals("success", l.get(1).get("runStatus").asText());
		assertTrue(l.get(2).get("isRun").asText().contains("未运行"));
		assertEquals(day(2), query("f.JOB_ID:eq", D, day(-3), day(2), 4, 4).get("loggers").get(1).get("dataDate").asText());
		// 月频度: 上月末已运行, 本月末未运行
		l = query("f.JOB_ID:eq", M, PREV, CUR, 0, 10).get("loggers");
		assertEquals(2, l.size());
		assertEquals(PREV + FIRST + "success", l.get(0).get("dataDate").asText() + l.get(0).get("preBeginTime").asText() + l.get(0).get("runStatus").asText());
		assertEquals(CUR + "<div style='color:red'>未运行</div>", l.get(1).get("dataDate").asText() + l.get(1).get("isRun").asText());
		// 频度不可识别的流程: 没有计划
		jdbc.update("insert into owl_job (JOB_ID,JOB_FREQ,DAY_OFFSET) values ('CALQT_X','X',0)");
		assertEquals(0, query("f.JOB_ID:eq", "CALQT_X", day(-3), day(2), 0, 4).get("total").asInt());
	}

	@Test
	public void byDataDateAndBeginDay() throws Exception {
		Map<String, JsonNode> m = mine(query("f.DATA_DATE:eq", PREV, "", "", 0, 1000));
		assertTrue(m.containsKey(D));
		assertTrue(m.get(M).get("isRun").asText().contains("已运行"));
		m = mine(query("f.DATA_DATE:eq", NEXT, "", "", 0, 1000));
		assertTrue(m.containsKey(D));
		assertEquals("未运行", m.get(M).get("isRun").asText());
		assertFalse(mine(query("f.DATA_DATE:eq", FIRST_DAY.minusDays(2).toString(), "", "", 0, 1000)).containsKey(M));
		// 按开始日期: 本月1日开始的是上月末的数据日期
		m = mine(query("f.BEGIN_TIME:like", FIRST, "", "", 0, 1000));
		assertEquals(PREV, m.get(D).get("dataDate").asText());
		assertEquals(PREV + "success", m.get(M).get("dataDate").asText() + m.get(M).get("runStatus").asText());
		assertTrue(m.get(M).get("isRun").asText().contains("已运行"));
	}
}
