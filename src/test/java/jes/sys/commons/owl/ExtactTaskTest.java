package jes.sys.commons.owl;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Map;

import jes.utils.DateUtil;
import jes.utils.third.DESEncrypter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 任务运行前的检查(ExtactTask.owlRunTask): 超时, OK标识(LOCAL, DB, NONE), 重试次数
 */
public class ExtactTaskTest extends OwlTaskRunBase {
	private static final String D = "2024-01-31";

	@Before
	@After
	public void cleanDataSource() {
		jdbc.update("delete from jes_datasource where SS_ID=?", p);
	}

	@Test
	public void passedTimeOutFailsTheTaskWithoutRunningIt() {
		File done = new File(dir, "done");
		String script = "makeFile(\"" + done.getPath() + "\")";
		// 超时按流程开始的日期计算: 前一天 23:59 与当天 00:00 都已过
		for (String timeOut : new String[] { "-1:23:59", "00:00" }) {
			String t = task("t" + timeOut.length(), "java", null, script, "timeOut", timeOut);
			String j = job("j" + timeOut.length(), t);
			assertEquals("fail", run(j, D));
			Map<String, Object> log = taskLog(j, t, D);
			assertEquals("fail", log.get("RUN_STATUS"));
			assertTrue((String) log.get("ERROR_MSG"), ((String) log.get("ERROR_MSG")).startsWith("任务超时，不再执行"));
			assertFalse(done.exists());
		}
	}

	@Test
	public void okFlagsLocalDbAndNone() throws Exception {
		String today = DateUtil.getToday();
		String ok = "{\"success\":\"功能测试成功.\"}";
		String localMissing = "{\"failure\":\"功能测试出现异常:checkFail:ok标识未找到:未在本地找到文件 OK 标示，任务ID：" + p + "flag，文件路径："
				+ dir.getPath() + "/ok_" + today.replace("-", "") + ".flg\"}";
		// LOCAL: 文件路径下的标识文件, 名称中的日期变量按数据日期(今天)替换
		String[] local = { "checkFlagType", "LOCAL", "fileFlagName", "ok_${date1}.flg" };
		assertEquals(localMissing, flag(local));
		assertTrue(new File(dir, "ok_" + today.replace("-", "") + ".flg").createNewFile());
		assertEquals(ok, flag(local));

		// DB: 标识语句在主库上查到数据才通过
		assertEquals(ok, flag("checkFlagType", "DB", "dbFlagSql", "select 1 from dual where '${date}' = '" + today + "'"));
		assertEquals("{\"failure\":\"功能测试出现异常:checkFail:ok标识未找到:数据库标识语句未查询到数据，任务ID：" + p + "flag\"}",
				flag("checkFlagType", "DB", "dbFlagSql", "select 1 from dual where 1 = 0"));

		// DB: 指定 jes_datasource 数据源(密码加密保存)时在该数据源上查
		jdbc.update("insert into jes_datasource (SS_ID, DS_NAME, DS_TYPE, NAME_OR_URL, DRIVER_NAME, JDBC_USERNAME, JDBC_PASSWORD, ENABLE) values (?,?,?,?,?,?,?,?)",
				p, p, "JDBC", "jdbc:mariadb://127.0.0.1:3306/information_schema", "org.mariadb.jdbc.Driver", "jes", DESEncrypter.encrypt("jes"), "Y");
		String dsSql = "select 1 from dual where database() = 'information_schema'";
		assertEquals(ok, flag("checkFlagType", "DB", "dbSourceId", p + "(" + p + ")", "dbFlagSql", dsSql));
		assertTrue(flag("checkFlagType", "DB", "dbFlagSql", dsSql).startsWith("{\"failure\""));

		// NONE: 不检查
		assertEquals(ok, flag("checkFlagType", "NONE", "fileFlagName", "none.flg"));
	}

	/** 试运行一个检查了OK标识的 java 任务 */
	private String flag(String... check) throws Exception {
		return testTask("flag", "java", null, "log(\"flag ok\")", check);
	}

	@Test
	public void retryTimesTurnFirstFailuresIntoCheckFail() {
		checkEvery10s();
		// 第一次运行失败, 第二次成功(不重试时第一次失败即失败见 JavaTaskTest)
		String script = "if (new java.io.File(\"" + dir.getPath() + "/a\").exists()) { true } else { makeFile(\"" + dir.getPath() + "/a\"); false }";
		String retry = task("retry", "java", null, script, "retryTimes", "1");
		assertEquals("success", run(job("retry", retry), D));
		Map<String, Object> log = taskLog(p + "retry", retry, D);
		assertEquals("success", log.get("RUN_STATUS"));
		assertEquals(1, log.get("FAIL_TIMES"));
	}
}
