package jes.sys.commons.imp.owl;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Map;

import jes.sys.commons.owl.OwlTaskRunBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * java 任务: MVEL 脚本及 ScriptFunction 函数, 返回 false 失败, 种子脚本"SQL组执行"
 */
public class JavaTaskTest extends OwlTaskRunBase {
	private static final String D = "2024-01-31";

	@Before
	@After
	public void cleanGroup() {
		jdbc.update("delete from owl_order_sql where GROUP_ID like 'JavaTaskTest%'");
		jdbc.update("delete from owl_order_logger where GROUP_ID like 'JavaTaskTest%'");
		jdbc.execute("drop table if exists JavaTaskTest_t");
	}

	@Test
	public void runsMvelScriptWithScriptFunctionsAndTargetTableVariables() throws Exception {
		File out = new File(dir, "sub/out.txt");
		// 目标表中的 name=value 成为脚本变量, 配置信息中的日期变量按数据日期替换
		String t = task("ok", "java", null, "makeFile(out); writeFile(out, \"UTF-8\", \"${date1}\");"
				+ " appendFile(out, \"UTF-8\", \"|\" + getStartDate(\"M\", \"${date}\"));"
				+ " log(\"java任务\"); section(\"${date}\", 0, 4) + \"|\" + section(\"a-b\", \"-\", 1) + \"|\" + n + \"|\" + listFiles(dir).size() + \"|\" + getJdbcTemplate().queryForObject(\"select 40+2\", java.lang.Integer)",
				"targetTable", "out=" + out.getPath() + ",n=${dateM},dir=" + out.getParent());

		assertEquals("success", run(job("ok", t), D));
		assertEquals("20240131|2024-01-01", read(out));
		// 返回值记入任务日志
		assertEquals("任务完成，但有警告：返回值:2024|b|01|1|42", taskLog(p + "ok", t, D).get("ERROR_MSG"));
	}

	@Test
	public void falseResultFailsTheTask() {
		String t = task("no", "java", null, "1 > 2");
		assertEquals("fail", run(job("no", t), D));
		Map<String, Object> log = taskLog(p + "no", t, D);
		// 不重试: 第一次失败即失败
		assertEquals("fail", log.get("RUN_STATUS"));
		assertEquals(1, log.get("FAIL_TIMES"));
		assertTrue((String) log.get("ERROR_MSG"), ((String) log.get("ERROR_MSG")).contains("java脚本任务[" + t + "]没有成功"));
	}

	@Test
	public void scriptVariablesStayInTheirScriptAndWriteErrorsFail() {
		assertEquals("success", run(job("v1", task("v1", "java", null, "int v = 1; v == 1")), D));
		assertEquals("success", run(job("v2", task("v2", "java", null, "String v = 'a'; v == 'a'")), D));
		// /dev/full: 写出缓冲的内容时磁盘已满
		assertEquals("fail", run(job("full", task("full", "java", null, "writeFile('/dev/full', 'UTF-8', 'x'); true")), D));
	}

	@Test
	public void seededSqlGroupScriptRunsTheGroupAndFailsWithIt() {
		String script = jdbc.queryForObject("select SCRIPT_CONTENT from jes_script where SS_ID='OWL' and RES_ID='SQL组执行'", String.class);
		jdbc.execute("create table JavaTaskTest_t (DD varchar(10), N int)");
		jdbc.update("insert into owl_order_sql (GROUP_ID, SN, ACTION_SQL) values ('JavaTaskTest_g', 1, 'insert into JavaTaskTest_t values (''${date}'', 1)'),"
				+ " ('JavaTaskTest_g', 2, 'update JavaTaskTest_t set N = N + 1')");
		String t = task("sql", "java", null, script, "targetTable", "groupId=JavaTaskTest_g");
		assertEquals("success", run(job("sql", t), D));
		assertEquals(Integer.valueOf(2), jdbc.queryForObject("select N from JavaTaskTest_t where DD=?", Integer.class, D));

		// 组内语句出错: 脚本返回 false, 任务失败(组的执行规则见 OwlSqlOrderActionControllerQueryTest)
		jdbc.update("insert into owl_order_sql (GROUP_ID, SN, ACTION_SQL) values ('JavaTaskTest_g', 3, 'update JavaTaskTest_none set N = 0')");
		assertEquals("fail", run(job("sql2", t), D));
	}
}
