package jes.ioc.web.c.owl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import jes.sys.commons.imp.owl.JavaTask;
import jes.sys.entity.owl.OwlRuntimeJob;
import jes.sys.entity.owl.OwlTask;
import jes.sys.exception.owl.OwlTaskRuntimeException;

import org.junit.After;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 脚本示例: 全部与按名称查找; SQL组执行示例作为java任务脚本可运行
 */
public class OwlScriptControllerQueryTest extends QueryTestBase {

	@After
	public void clean() {
		jdbc.update("delete from owl_order_sql where GROUP_ID like 'SCQT%'");
		jdbc.update("delete from owl_order_logger where GROUP_ID like 'SCQT%'");
	}

	private JsonNode samples(String name) throws Exception {
		return get("getScriptSample.ajax", "f", "OWL.0110", "selectname", name).get("scriptList");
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

	@Test
	public void sqlGroupSampleRunsAsJavaTask() throws Throwable {
		clean();
		jdbc.update("insert into owl_order_sql (GROUP_ID,SN,ACTION_SQL) values ('SCQT_G',1,?),('SCQT_F',1,'update SCQT_no_table set a=1')",
				"update owl_order_sql set DESCRIPTION='${date}' where GROUP_ID='SCQT_G'");
		OwlTask task = new OwlTask();
		task.setTaskId("SCQT_T");
		task.setConfigInfo(samples("SQL组").get(0).get("SCRIPT_CONTENT").asText());
		task.setTargetTable("groupId=SCQT_G");
		OwlRuntimeJob job = new OwlRuntimeJob();
		job.setDataDate("2026-05-06");
		new JavaTask().runCore(job, task);
		assertEquals("2026-05-06", jdbc.queryForObject("select DESCRIPTION from owl_order_sql where GROUP_ID='SCQT_G'", String.class));
		assertEquals("success", jdbc.queryForObject("select SQL_RESULT from owl_order_logger where GROUP_ID='SCQT_G' and DATADATE='2026-05-06'", String.class));
		// 组内语句失败时任务失败
		task.setTargetTable("groupId=SCQT_F");
		try {
			new JavaTask().runCore(job, task);
			fail("SQL组失败时java任务应失败");
		} catch (OwlTaskRuntimeException e) {
			assertEquals("faild", jdbc.queryForObject("select SQL_RESULT from owl_order_logger where GROUP_ID='SCQT_F'", String.class));
		}
	}
}
