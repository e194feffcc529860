package jes.sys.commons.imp.owl;

import static org.junit.Assert.*;

import java.util.Map;

import jes.sys.commons.owl.OwlTaskRunBase;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SP 任务: 调用 MariaDB 存储过程; owl_udf_logger 的 fail 行使任务失败; 连接断开后按 UDF 模式轮询到 success
 */
public class StoreProcedureTaskTest extends OwlTaskRunBase {
	private static final String D = "2024-03-15";

	/** 本 JVM 的数据库连接 3 秒读超时: 调用长时间运行的存储过程时连接断开, 过程在库中继续运行 (UDF 模式的情形) */
	@BeforeClass
	public static void socketTimeout() {
		System.setProperty("jdbc.url", System.getProperty("jdbc.url", "jdbc:mariadb://127.0.0.1:3306/jes_test") + "?socketTimeout=3000");
	}

	@Before
	public void setUp() {
		jdbc.execute("create table if not exists sp_target (DDATE varchar(10))");
		clean();
		checkEvery10s();
		jdbc.execute("create or replace procedure sp_ok(p_date varchar(10)) begin insert into sp_target values (p_date); end");
		jdbc.execute("create or replace procedure sp_fail(p_task varchar(64), p_date varchar(10)) begin"
				+ " replace into owl_udf_logger (TASK_ID, DATA_DATE, RUN_STATUS, ERROR_NUM, ERROR_MSG) values (p_task, p_date, 'fail', '42', '余额不平'); end");
		jdbc.execute("create or replace procedure sp_udf(p_task varchar(64), p_date varchar(10)) begin"
				+ " replace into owl_udf_logger (TASK_ID, DATA_DATE, RUN_STATUS) values (p_task, p_date, 'running');"
				+ " do sleep(5);"
				+ " update owl_udf_logger set RUN_STATUS='success', RUN_TIME=date_format(now(), '%Y-%m-%d %H:%i:%s') where TASK_ID=p_task and DATA_DATE=p_date;"
				+ " signal sqlstate '45000' set message_text = 'sp_udf: 连接仍在时调用出错'; end");
	}

	@After
	public void clean() {
		jdbc.execute("delete from sp_target where 1=1");
	}

	/** 流程中的 SP 任务: 按数据日期调用存储过程 */
	@Test
	public void procedureCalledInAJob() {
		assertEquals("success", run(job("", task("_OK", "SP", null, null, "clearDataSql", "call sp_ok('${date}')")), D));
		assertEquals(D, jdbc.queryForObject("select DDATE from sp_target", String.class));
	}

	/** 过程写了 fail 的 UDF 日志: 任务失败并带出错误; 调用本身出SQL错误: 直接失败, 不轮询(轮询时没有 UDF 日志即成功) */
	@Test
	public void udfFailRowOrSqlErrorFailsTheTask() throws Exception {
		String r = testTask("_F", "SP", null, null, "clearDataSql", "call sp_fail('" + p + "_F', '${date}')");
		assertTrue(r, r.startsWith("{\"failure\"") && r.contains("存储过程执行失败(UDF): ERROR_MSG-余额不平,ERROR_NUM-42"));
		r = testTask("_E", "SP", null, null, "clearDataSql", "call sp_missing('${date}')");
		assertTrue(r, r.startsWith("{\"failure\"") && r.contains("sp_missing"));
	}

	/**
	 * UDF 模式: 调用时连接超时, 任务轮询 owl_udf_logger 直到过程写入 success, 之后才结束.
	 * 过程最后出错: 连接仍在(不是 UDF 模式)时任务就会失败
	 */
	@Test
	public void udfModePolledUntilSuccess() {
		assertEquals("success", run(job("", task("_U", "SP", null, null, "clearDataSql", "call sp_udf('" + p + "_U', '${date}')")), D));
		Map<String, Object> udf = jdbc.queryForMap("select RUN_STATUS, RUN_TIME from owl_udf_logger where TASK_ID=?", p + "_U");
		assertEquals("success", udf.get("RUN_STATUS"));
		String end = jdbc.queryForObject("select END_TIME from owl_task_logger where TASK_ID=?", String.class, p + "_U");
		assertTrue(end + " < " + udf, end.compareTo((String) udf.get("RUN_TIME")) >= 0);
	}
}
