package jes.ioc.web.c.owl;

import static org.junit.Assert.*;

import jes.WebContextTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * SQL组语句的增、查、改、删(OWL.0120)
 */
public class OwlSqlOrderActionControllerTest extends WebContextTest {
	private static final String GROUP = "OwlSqlOrderACT";

	@Before
	@After
	public void clean() {
		jdbc.update("delete from owl_order_sql where GROUP_ID=?", GROUP);
	}

	private String add(String sn, String sql) throws Exception {
		return json("addSqlOrder.ajax", "f", "OWL.0120", "groupId", GROUP, "sn", sn, "actionSql", sql, "description", "第" + sn + "步").toString();
	}

	@Test
	public void sqlOrderRoundTrip() throws Exception {
		assertEquals("{\"success\":true,\"message\":\"添加成功\"}", add("1", "delete from t_sum where d='${date}'"));
		assertEquals("{\"success\":true,\"message\":\"添加成功\"}", add("2", "insert into t_sum select 1"));
		// 同组同序号重复
		assertEquals("{\"success\":false,\"message\":\"添加失败\"}", add("1", "select 1"));

		// 分页列表: 按组、序号排列
		JsonNode page = json("getActionSqlList.ajax", "f", "OWL.0120", "start", "0", "limit", "10000");
		assertEquals(jdbc.queryForObject("select count(*) from owl_order_sql", Integer.class).intValue(), page.get("total").asInt());
		JsonNode s1 = find(page.get("sqlList"), "groupId", GROUP);
		assertEquals(1, s1.get("sn").asInt());
		assertEquals("delete from t_sum where d='${date}'", s1.get("actionSql").asText());
		assertEquals("第1步", s1.get("description").asText());

		// 修改, 不存在的语句修改失败
		assertEquals("{\"success\":true,\"message\":\"修改成功\"}", json("updateSqlOrder.ajax", "f", "OWL.0120",
				"groupId", GROUP, "sn", "2", "actionSql", "insert into t_sum select 2", "description", "改后").toString());
		assertEquals("insert into t_sum select 2", jdbc.queryForObject("select ACTION_SQL from owl_order_sql where GROUP_ID=? and SN=2", String.class, GROUP));
		assertEquals("{\"success\":false,\"message\":\"修改失败\"}", json("updateSqlOrder.ajax", "f", "OWL.0120",
				"groupId", GROUP, "sn", "9", "actionSql", "select 9").toString());

		// 删除: 单条, 再多选; 已删的再删答 false
		assertEquals("true", text("deleteSql.ajax", "f", "OWL.0120", "groupId", GROUP, "sn", "1"));
		assertEquals("false", text("deleteSql.ajax", "f", "OWL.0120", "groupId", GROUP, "sn", "1"));
		add("3", "select 3");
		assertEquals("true", text("deleteSql.ajax", "f", "OWL.0120", "groupId", GROUP + "," + GROUP, "sn", "2,3"));
		assertEquals(0, jdbc.queryForObject("select count(*) from owl_order_sql where GROUP_ID=?", Integer.class, GROUP).intValue());
	}
}
