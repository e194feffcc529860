package jes.ioc.web.c.owl;

import static org.junit.Assert.*;

import jes.WebContextTest;
import jes.utils.third.DESEncrypter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 任务的增、查、改、删(OWL.0104), 文件名中 #密钥# 加密存储
 */
public class OwlTaskManagerControllerTest extends WebContextTest {
	private static final String ID1 = "OwlTaskMCT1";
	private static final String ID2 = "OwlTaskMCT2";

	@Before
	@After
	public void clean() {
		jdbc.update("delete from owl_task where TASK_ID in (?,?)", ID1, ID2);
		jdbc.update("delete from owl_job_task where TASK_ID in (?,?)", ID1, ID2);
		jdbc.update("delete from jes_depend_info where BUS_ID in (?,?)", ID1, ID2);
		jdbc.update("delete from jes_datasource where DS_NAME='OwlTaskMCT'");
	}

	private String add(String id, String fileName) throws Exception {
		return json("addTask.ajax", "f", "OWL.0104.add", "taskId", id, "taskName", "导入任务", "taskType", "FILE",
				"checkFlagType", "NONE", "fileName", fileName, "targetTable", "t_in", "timeOut", "30", "retryTimes", "2").toString();
	}

	private String storedFileName(String id) {
		return jdbc.queryForObject("select FILE_NAME from owl_task where TASK_ID=?", String.class, id);
	}

	/** 文件名中两个#之间的部分 */
	private static String key(String fileName) {
		return fileName.substring(fileName.indexOf('#') + 1, fileName.lastIndexOf('#'));
	}

	@Test
	public void taskRoundTrip() throws Exception {
		// 新增: #密钥# 加密存储, 其余部分不变
		assertEquals("1", text("hasTaskId.ajax", "f", "OWL.0104.hasTaskId", "taskId", ID1));
		assertEquals("{\"success\":\"此任务保存成功\"}", add(ID1, "in_${date1}.zip#secret#"));
		assertEquals("{\"success\":\"此任务保存成功\"}", add(ID2, "plain_${date1}.txt"));
		String stored = storedFileName(ID1);
		assertTrue(stored, stored.startsWith("in_${date1}.zip#") && stored.endsWith("#"));
		assertNotEquals("secret", key(stored));
		assertEquals("secret", DESEncrypter.decrypt(key(stored)));
		assertEquals("plain_${date1}.txt", storedFileName(ID2));
		assertEquals("0", text("hasTaskId.ajax", "f", "OWL.0104.hasTaskId", "taskId", ID1));
		// 重复编号
		assertEquals("{\"failure\":\"此任务已经存在\"}", add(ID1, "x#y#"));
		// 只有一个#的文件名, 修改未保存的任务: 回答失败信息
		assertTrue(add("OwlTaskMCT3", "x#y").contains("failure"));
		assertTrue(json("updateTask.ajax", "f", "OWL.0104.update", "taskId", "OwlTaskMCT3", "fileName", "a.txt").has("failure"));

		// 按条件分页列表
		JsonNode page = json("listTasks.ajax", "f", "OWL.0104.list", "start", "0", "limit", "10", "f.task_id:like", "OwlTaskMCT");
		assertEquals(2, page.get("total").asInt());
		JsonNode t1 = page.get("tasks").get(0);
		assertEquals(ID1, t1.get("taskId").asText());
		assertEquals(stored, t1.get("fileName").asText());
		assertEquals("t_in", t1.get("targetTable").asText());
		assertEquals(2, t1.get("retryTimes").asInt());

		// 修改: 回传原密文时不再加密, 输入新密钥时加密
		assertEquals("{\"success\":\"此任务修改成功\"}", json("updateTask.ajax", "f", "OWL.0104.update",
				"taskId", ID1, "taskName", "改后", "fileName", stored).toString());
		assertEquals(stored, storedFileName(ID1));
		assertEquals("改后", jdbc.queryForObject("select TASK_NAME from owl_task where TASK_ID=?", String.class, ID1));
		json("updateTask.ajax", "f", "OWL.0104.update", "taskId", ID1, "fileName", "in2.zip#newkey#");
		assertEquals("newkey", DESEncrypter.decrypt(key(storedFileName(ID1))));
		assertTrue(storedFileName(ID1).startsWith("in2.zip#"));
		// 原文件名没有密钥时加上密钥
		assertEquals("{\"success\":\"此任务修改成功\"}", json("updateTask.ajax", "f", "OWL.0104.update", "taskId", ID2, "fileName", "b.txt#k2#").toString());
		assertEquals("k2", DESEncrypter.decrypt(key(storedFileName(ID2))));

		// 删除多个, 连同流程中的关系与依赖
		jdbc.update("insert into owl_job_task (JOB_ID, TASK_ID, TASK_ORDER) values ('OwlTaskMCTjob', ?, 1)", ID1);
		jdbc.update("insert into jes_depend_info (SS_ID, BUS_ID, BUS_TYPE, DEPEND_TYPE, DEPEND_ID) values ('OWL', ?, 'TASK', 'OWL_TASK', ?)", ID1, ID2);
		assertEquals("删除任务信息成功", text("removeTask.ajax", "f", "OWL.0104.remove", "taskIds", ID1 + "," + ID2));
		assertEquals(0, jdbc.queryForObject("select count(*) from owl_task where TASK_ID in (?,?)", Integer.class, ID1, ID2).intValue());
		assertEquals(0, jdbc.queryForObject("select count(*) from owl_job_task where TASK_ID=?", Integer.class, ID1).intValue());
		assertEquals(0, jdbc.queryForObject("select count(*) from jes_depend_info where BUS_ID=?", Integer.class, ID1).intValue());
	}

	/** 依赖的增、查、删, 依赖类型的编号列表, 数据源列表 */
	@Test
	public void dependsFlagIdsAndDataSources() throws Exception {
		String[] dep = {"f", "OWL.0104.addDepend", "ssId", "OWL", "busId", ID2, "busType", "TASK", "dependType", "OWL_TASK", "dependId", ID1};
		assertEquals("请先保存任务再添加依赖", json("addDepend.ajax", dep).get("failure").asText());
		add(ID1, "a.txt");
		add(ID2, "b.txt");
		assertTrue(json("addDepend.ajax", dep).has("success"));
		assertEquals("该依赖已经添加", json("addDepend.ajax", dep).get("failure").asText());
		JsonNode deps = json("getDependInfoList.ajax", "f", "OWL.0104.getDependInfoList", "taskId", ID2);
		assertEquals(1, deps.size());
		assertEquals(ID1, deps.get(0).get("dependId").asText());

		String listSql = jdbc.queryForObject("select LIST_SQL from jes_depend_type where DEPEND_TYPE='OWL_TASK'", String.class);
		assertNotNull(find(json("flagIdList.ajax", "f", "OWL.0104", "sql", listSql), "flagId", ID1));
		// 未登记的SQL不执行
		assertEquals(0, json("flagIdList.ajax", "f", "OWL.0104", "sql", "select TASK_ID from owl_task").size());

		String key = "{\"ssId\":\"OWL\",\"busId\":\"" + ID2 + "\",\"busType\":\"TASK\",\"dependType\":\"OWL_TASK\",\"dependId\":\"" + ID1 + "\"}";
		assertEquals("此依赖删除成功", sendJson("removeDepend.ajax", key, "f", "OWL.0104.removeDepend"));
		assertEquals("此依赖删除失败", sendJson("removeDepend.ajax", key, "f", "OWL.0104.removeDepend"));

		jdbc.update("insert into jes_datasource (SS_ID, DS_NAME, DS_TYPE, ENABLE) values ('OWL','OwlTaskMCT','JDBC','Y')");
		assertNotNull(find(json("getOwlDataSource.ajax", "f", "OWL.0104.dataSource"), "DS_NAME", "OwlTaskMCT(OWL)"));
	}
}
