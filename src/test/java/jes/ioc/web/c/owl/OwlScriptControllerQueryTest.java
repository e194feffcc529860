package jes.ioc.web.c.owl;

import static org.junit.Assert.assertEquals;

import jes.WebContextTest;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 脚本示例: 全部与按名称查找(SQL组执行示例作为java任务运行见 JavaTaskTest)
 */
public class OwlScriptControllerQueryTest extends WebContextTest {

	private JsonNode samples(String name) throws Exception {
		return json("getScriptSample.ajax", "f", "OWL.0110", "selectname", name).get("scriptList");
	}

	@Test
	public void searchWithAndWithoutName() throws Exception {
		String all = samples("").toString();
		assertEquals(all, true, all.contains("\"RES_ID\":\"数据维护\"") && all.contains("\"RES_ID\":\"SQL组执行\""));
		JsonNode l = samples(" SQL ");
		assertEquals(1, l.size());
		assertEquals("SQL组执行", l.get(0).get("RES_ID").asText());
		assertEquals(0, samples("没有这个").size());
	}
}
