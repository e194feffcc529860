package jes.ioc.web.c.owl;

import static org.junit.Assert.*;

import jes.WebContextTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * SQL组: 按数据日期依序执行(变量替换、逐条记日志、失败即停、再次执行从失败处继续)、日志列表、删除日志(删除语句见 OwlSqlOrderActionControllerTest)
 */
public class OwlSqlOrderActionControllerQueryTest extends WebContextTest {
	private static final String G = "SQLQT_G", L = "SQLQT_L";

	@Before
	public void setUp() {
		clean();
		jdbc.execute("create table sqlqt_t (d varchar(10), v varchar(100))");
		jdbc.update("insert into owl_order_sql (GROUP_ID,SN,ACTION_SQL) values (?,1,?),(?,2,?),(?,3,?)",
				G, "insert into sqlqt_t values ('${date}','${d_s_ym}|${d_s_jm}|${d_s_nm}|${d_b_bn}')",
				G, "insert into sqlqt_t2 values ('${date}')", G, "insert into sqlqt_t values ('${date}','3')");
	}

	@After
	public void clean() {
		jdbc.update("delete from owl_order_sql where GROUP_ID like 'SQLQT%'");
		jdbc.update("delete from owl_order_logger where GROUP_ID like 'SQLQT%'");
		jdbc.execute("drop table if exists sqlqt_t, sqlqt_t2");
	}

	private void execute(String dataDate) throws Exception {
		text("executeSql.ajax", "f", "OWL.0120", "groupId", G, "dataDate", dataDate);
	}

	private String rows() {
		return jdbc.queryForObject("select group_concat(concat(d,'|',v) order by v) from sqlqt_t", String.class);
	}

	private String results(String dataDate) {
		return jdbc.queryForObject("select group_concat(concat(SN,SQL_RESULT) order by SN) from owl_order_logger where GROUP_ID=? and DATADATE=?",
				String.class, G, dataDate);
	}

	@Test
	public void executeInOrderStopAndRetry() throws Exception {
		execute("2026-05-15");
		// 第2条失败: 第1条已执行并替换变量, 第3条未执行
		assertEquals("2026-05-15|2026-04-30|2026-03-31|2025-12-31|2026-06-30", rows());
		assertEquals("1success,2faild", results("2026-05-15"));
		assertTrue(jdbc.queryForObject("select MESSAGE from owl_order_logger where GROUP_ID=? and SN=2", String.class, G).contains("sqlqt_t2"));
		// 非法数据日期: 不执行
		execute("2026-05-1x");
		assertEquals("1success,2faild", results("2026-05-15"));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from owl_order_logger where GROUP_ID=? and DATADATE<>'2026-05-15'", Integer.class, G));
		// 再次执行: 从失败的第2条开始
		jdbc.execute("create table sqlqt_t2 (d varchar(10))");
		execute("2026-05-15");
		assertEquals("2026-05-15|2026-04-30|2026-03-31|2025-12-31|2026-06-30,2026-05-15|3", rows());
		assertEquals("1success,2success,3success", results("2026-05-15"));
		// 另一数据日期全组执行
		execute("2026-06-30");
		assertEquals("1success,2success,3success", results("2026-06-30"));
		assertTrue(rows().contains("2026-06-30|2026-05-31|2026-03-31|2025-12-31|2026-06-30"));
	}

	@Test
	public void loggerListAndDeletes() throws Exception {
		jdbc.update("insert into owl_order_logger (GROUP_ID,SN,DATADATE,SQL_RESULT) values (?,1,'2026-01-01','success'),(?,2,'2026-01-01','faild'),(?,1,'2026-01-02','success')", L, L, L);
		JsonNode r = json("getLoggerList.ajax", "f", "OWL.0120", "start", "0", "limit", "2", "f.GROUP_ID:eq", L);
		assertEquals(3, r.get("total").asInt());
		// 数据日期倒序, 同日按序号
		JsonNode l = r.get("loggerList");
		assertEquals(2, l.size());
		assertEquals("2026-01-02,2026-01-01,1", l.get(0).get("datadate").asText() + "," + l.get(1).get("datadate").asText() + "," + l.get(1).get("sn").asText());
		assertEquals(1, json("getLoggerList.ajax", "f", "OWL.0120", "start", "0", "limit", "9", "f.GROUP_ID:eq", L, "f.SQL_RESULT:eq", "faild").get("total").asInt());
		// 删除日志: 多条、一条、不存在的
		assertTrue(json("deleteLogger.ajax", "f", "OWL.0120", "groupId", L + "," + L, "sn", "1,2", "datadate", "2026-01-01,2026-01-01").asBoolean());
		assertEquals("2026-01-02", jdbc.queryForObject("select group_concat(DATADATE) from owl_order_logger where GROUP_ID=?", String.class, L));
		assertTrue(json("deleteLogger.ajax", "f", "OWL.0120", "groupId", L, "sn", "1", "datadate", "2026-01-02").asBoolean());
		assertEquals(false, json("deleteLogger.ajax", "f", "OWL.0120", "groupId", L, "sn", "1", "datadate", "2026-01-02").asBoolean());
	}
}
